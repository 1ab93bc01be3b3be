package com.garrilin.switcher.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.opentok.android.SubscriberKit
import com.garrilin.switcher.R
import com.garrilin.switcher.util.Logger

class VonageSubscribersAdapter(val items: ArrayList<SubscriberKit>, private val context: Activity) :
    RecyclerView.Adapter<VonageSubscribersAdapter.ViewHolder>(){

    private val TAG: String = VonageSubscribersAdapter::class.java.name


    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(context).inflate(R.layout.item_vonage_subscriber, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Logger.log(TAG, "item: ${items.get(position).toString()}")

        // The subscriber view is attached only once per holder
        if (holder.item_vonage_subscriber_wrapper.childCount == 0) {
            // addView throws if this view already has a parent, so it is first detached from any
            // wrapper of a holder that was dropped.
            val subscriberView = items[position].view
            (subscriberView.parent as? ViewGroup)?.removeView(subscriberView)
            holder.item_vonage_subscriber_wrapper.addView(subscriberView)
        }

        // A non-recyclable holder is never rebound to another position, so the child-count guard
        // keeps exactly one subscriber view in it.
        holder.setIsRecyclable(false)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val item_vonage_subscriber_wrapper = view.findViewById<FrameLayout>(R.id.item_vonage_subscriber_wrapper)
    }
}

/*
 * Binds Output entries into RecyclerView rows, each showing the title, a tint on the selection
 * icon, an optional live or error badge and an icon for the account type. Each bind sets every
 * visual property, either directly or to a default first, because RecyclerView reuses holders that
 * would otherwise keep an earlier row's state. When an AdapterOutputsButtonsListener is given,
 * tapping the delete icon or the row forwards that row's Output to it. With a null listener the
 * rows only display data.
 */
package com.garrilin.switcher.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.garrilin.switcher.R
import com.garrilin.switcher.interfaces.AdapterOutputsButtonsListener
import com.garrilin.switcher.model.Output
import com.garrilin.switcher.util.Logger

class UserOutputsAdapter(private val items: ArrayList<Output>, private val context: Activity, private val adapterListener: AdapterOutputsButtonsListener?) :
    RecyclerView.Adapter<UserOutputsAdapter.ViewHolder>(){

    private val TAG: String = UserOutputsAdapter::class.java.name


    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(context).inflate(R.layout.item_output, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Logger.log(TAG, "item: ${items.get(position).toString()}")

        holder.item_output_title.text = items[position].title

        // The tint uses SRC_IN, so the icon's shape is kept and filled with green_selected when
        // enabled or disabled_checkbox when not.
        if (items[position].enabled) {
            holder.item_output_selected.setColorFilter(ContextCompat.getColor(context, R.color.green_selected), android.graphics.PorterDuff.Mode.SRC_IN);
        } else {
            holder.item_output_selected.setColorFilter(ContextCompat.getColor(context, R.color.disabled_checkbox), android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // The badge is hidden first, and only the exact values "live" and "error" make it visible
        // again; null, blank or any other status leaves it hidden.
        holder.item_output_streaming_status.visibility = View.GONE
        if (!items[position].streamingStatus.isNullOrBlank()) {
            when (items[position].streamingStatus) {
                "live" -> {
                    holder.item_output_streaming_status.setImageResource(R.drawable.live_identifier)
                    // The tint is cleared because a reused holder may still carry the
                    // activated_color filter set for an earlier "error" row.
                    holder.item_output_streaming_status.clearColorFilter()
                    holder.item_output_streaming_status.visibility = View.VISIBLE
                }
                "error" -> {
                    holder.item_output_streaming_status.setImageResource(R.drawable.ic_warning)
                    holder.item_output_streaming_status.setColorFilter(context.getColor(R.color.activated_color))
                    holder.item_output_streaming_status.visibility = View.VISIBLE
                }
            }
        }

        // An account type not listed here shows the layout's default icon, custom_rtmp_blue. Both
        // local file types share local_file_blue.
        holder.item_output_type.setImageResource(R.drawable.custom_rtmp_blue)
        // The "rtmp" branch sets the same icon as the default above, and a null or unknown type
        // matches no branch and keeps that default.
        when (items[position].socialMediaAccountType) {
            "local-audio-file" -> holder.item_output_type.setImageResource(
                R.drawable.local_file_blue
            )
            "youtube" -> holder.item_output_type.setImageResource(
                R.drawable.youtube_blue
            )
            "twitch" -> holder.item_output_type.setImageResource(
                R.drawable.twitch_blue
            )
            "local-video-file" -> {
                holder.item_output_type.setImageResource(
                    R.drawable.local_file_blue
                )
            }
            "rtmp" -> holder.item_output_type.setImageResource(
                R.drawable.custom_rtmp_blue
            )
            "instagram" -> holder.item_output_type.setImageResource(
                R.drawable.instagram_blue
            )
            "facebook" -> holder.item_output_type.setImageResource(
                R.drawable.facebook_blue
            )
            "linkedin" -> holder.item_output_type.setImageResource(
                R.drawable.linkedin_blue
            )
        }

        // Handlers are set only when a listener exists; each captures the bind-time position and
        // reads the Output from items when the click happens.
        adapterListener?.let { listener ->
            holder.item_output_delete_icon.setOnClickListener {
                // The delete icon sends the row's Output to deleteOutput.
                listener.deleteOutput(items[position])
            }
            holder.item_output_wrapper.setOnClickListener {
                // A tap anywhere on the row sends the same Output to toggleOutputStatus.
                listener.toggleOutputStatus(items[position])
            }
        }
    }

    /**
     * Each of these views is looked up once when the holder is created, so binds reuse the
     * references instead of calling findViewById per row.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val item_output_wrapper = view.findViewById<RelativeLayout>(R.id.item_output_wrapper)
        val item_output_type = view.findViewById<ImageView>(R.id.item_output_type)
        val item_output_title = view.findViewById<TextView>(R.id.item_output_title)
        val item_output_streaming_status = view.findViewById<ImageView>(R.id.item_output_streaming_status)
        val item_output_selected = view.findViewById<ImageView>(R.id.item_output_selected)
        val item_output_delete_icon = view.findViewById<ImageView>(R.id.item_output_delete_icon)
    }
}

/*
 * Shows a list of SocialMediaComment objects as rows of R.layout.item_comment in a RecyclerView.
 * onCreateViewHolder inflates a row, and ViewHolder looks up the row's views once. On each bind,
 * onBindViewHolder fills in the platform icon, the selection border, the commenter picture, the
 * name and the text. It also sets a click handler that gives the position and the item to
 * adapterListener. The adapter reads items at bind time, so changes to that list appear once the
 * adapter is notified.
 */
package com.garrilin.switcher.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.garrilin.switcher.R
import com.garrilin.switcher.interfaces.AdapterListener
import com.garrilin.switcher.model.SocialMediaComment
import com.garrilin.switcher.util.Logger

class CommentsAdapter(
    val items: ArrayList<SocialMediaComment>,
    private val context: Activity,
    private val adapterListener: AdapterListener?
) : RecyclerView.Adapter<CommentsAdapter.ViewHolder>() {
    private val TAG: String = CommentsAdapter::class.java.name

    /**
     * Looks up each view once when the row is created, so later binds reuse the stored references
     * instead of searching the row again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val item_comment_wrapper = view.findViewById<ConstraintLayout>(R.id.item_comment_wrapper)
        val item_comment_activated = view.findViewById<View>(R.id.item_comment_activated)
        val item_comment_commenter_image = view.findViewById<ImageView>(R.id.item_comment_commenter_image)
        val item_comment_platform = view.findViewById<ImageView>(R.id.item_comment_platform)
        val item_comment_commenter_name = view.findViewById<TextView>(R.id.item_comment_commenter_name)
        val item_comment_text = view.findViewById<TextView>(R.id.item_comment_text)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Passing the parent with attachToRoot false applies the parent's layout params, while
        // RecyclerView attaches the row itself.
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_comment, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Logger.log(TAG, "item: " + items[position].toString())

        // Only "youtube", "instagram" and "facebook" set an icon; for null or any other value the
        // view shows the layout's default icon.
        holder.item_comment_platform.setImageResource(R.drawable.ic_menu_item)
        // The reset just above runs on every bind because holders are recycled. Without it, a row
        // whose platform is null or unknown would keep the icon of the item it showed before.
        items[position].platform?.let { platform ->
            when (platform) {
                "youtube" -> holder.item_comment_platform.setImageResource(R.drawable.youtube_blue)
                "instagram" -> holder.item_comment_platform.setImageResource(R.drawable.instagram_blue)
                "facebook" -> holder.item_comment_platform.setImageResource(R.drawable.facebook_blue)
            }
        }

        // Both branches set the background, so a recycled row never keeps the border of an
        // activated item it showed earlier.
        if (items[holder.adapterPosition].activated) {
            holder.item_comment_activated.setBackgroundResource(R.drawable.xml_border_selected)
        } else {
            holder.item_comment_activated.background = null
        }

        items[position].commenterPictureUrl?.let { url ->
            if (url.startsWith("http")) {
                holder.item_comment_commenter_image.visibility = View.VISIBLE
                Picasso.get().load(items[position].commenterPictureUrl).into(holder.item_comment_commenter_image)
            } else {
                holder.item_comment_commenter_image.visibility = View.INVISIBLE
            }
        } ?: run {
            holder.item_comment_commenter_image.visibility = View.INVISIBLE
        }

        holder.item_comment_commenter_name.text = items[position].commenterName

        holder.item_comment_text.text = items[position].comment

        // The lambda captures the position of this bind, so a click reports that index until the
        // row is bound again.
        holder.item_comment_wrapper.setOnClickListener { adapterListener!!.onItemClick(position, items[position]) }
    }
}

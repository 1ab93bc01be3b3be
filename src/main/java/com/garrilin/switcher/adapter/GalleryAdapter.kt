/*
 * Shows GalleryItem entries as thumbnails from R.layout.item_gallery. On each bind, the item's
 * location goes to FileUtil.retrieveVideoFrameFromVideo, and the returned bitmap fills the
 * thumbnail. When adapterListener is not null, a tap on the thumbnail calls onItemClick and a tap
 * on the delete button calls deleteGalleryItem, each with the tapped item.
 */
package com.garrilin.switcher.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.garrilin.switcher.R
import com.garrilin.switcher.interfaces.AdapterGalleryButtonsListener
import com.garrilin.switcher.model.GalleryItem
import com.garrilin.switcher.util.FileUtil
import com.garrilin.switcher.util.Logger

class GalleryAdapter(
    val items: ArrayList<GalleryItem>,
    private val context: Activity,
    private val adapterListener: AdapterGalleryButtonsListener?
) : RecyclerView.Adapter<GalleryAdapter.ViewHolder>() {
    private val TAG: String = GalleryAdapter::class.java.name

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val item_gallery_thumbnail = view.findViewById<ImageView>(R.id.item_gallery_thumbnail)
        val item_gallery_delete_button = view.findViewById<ImageView>(R.id.item_gallery_delete_button)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_gallery, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Logger.log(TAG, "item: " + items[holder.adapterPosition].toString())

        // The frame is fetched again on every bind, including when a recycled holder comes back on
        // screen. Nothing here caches it.
        holder.item_gallery_thumbnail.setImageBitmap(FileUtil.retrieveVideoFrameFromVideo(items[holder.adapterPosition].location))

        // adapterListener is fixed at construction, so either every holder gets both click
        // listeners or none does. With null, taps do nothing.
        if (adapterListener != null) {
            // The listeners read holder.adapterPosition when clicked, not when bound. After items
            // are inserted or removed, a tap therefore maps to the row's current item.
            holder.item_gallery_thumbnail.setOnClickListener { adapterListener.onItemClick(items[holder.adapterPosition]) }

            holder.item_gallery_delete_button.setOnClickListener { adapterListener.deleteGalleryItem(items[holder.adapterPosition]) }
        }
    }
}

/*
 * Lists GalleryFolder entries from R.layout.item_gallery_folder, each showing the folder name and
 * a count of its files. Binding sets the title and builds a count label from the number and a
 * singular or plural string. It then makes the whole wrapper clickable, so a tap hands the item to
 * adapterListener.onItemClick. The items list is public and read at bind time.
 */
package com.garrilin.switcher.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garrilin.switcher.R
import com.garrilin.switcher.interfaces.AdapterGalleryButtonsListener
import com.garrilin.switcher.model.GalleryFolder
import com.garrilin.switcher.util.Logger

class GalleryFoldersAdapter(
    val items: ArrayList<GalleryFolder>,
    private val context: Activity,
    private val adapterListener: AdapterGalleryButtonsListener?
) : RecyclerView.Adapter<GalleryFoldersAdapter.ViewHolder>() {
    private val TAG: String = GalleryFoldersAdapter::class.java.name

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val item_folder_wrapper = view.findViewById<RelativeLayout>(R.id.item_folder_wrapper)
        val item_folder_title = view.findViewById<TextView>(R.id.item_folder_title)
        val item_folder_count = view.findViewById<TextView>(R.id.item_folder_count)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_gallery_folder, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Logger.log(TAG, "item: " + items[position].toString())

        holder.item_folder_title.text = items[position].folder

        // The label starts as the plural string and is replaced only in the single case below.
        var filesString = context.getString(R.string.files)

        // Only a count of 1 takes R.string.file; 0, 2, 11, 21 and 111 keep R.string.files.
        if (items[position].count == 1L) {
            filesString = context.getString(R.string.file)
        }

        // Example: a count of 3 gives "3" plus two spaces plus the R.string.files text. count is
        // compared with 1L above, so it is a Long.
        holder.item_folder_count.text = items[position].count.toString() + "  " + filesString

        // The click captures the position of this bind, unlike GalleryAdapter, which reads
        // holder.adapterPosition when the tap happens.
        holder.item_folder_wrapper.setOnClickListener {
            adapterListener!!.onItemClick(items[position])
        }
    }
}

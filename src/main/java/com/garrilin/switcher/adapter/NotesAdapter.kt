/*
 * Shows each NoteWrapper as a row with its title and a count of its entries, and expands the row
 * on tap to list those entries. onCreateViewHolder inflates item_note, and the ViewHolder looks up
 * its views once. onBindViewHolder fills those views and attaches the edit and expand listeners.
 * The expanding container is emptied and hidden on every bind, so a recycled holder never shows
 * the previous item's entries. The container is filled on the first tap that opens it and only
 * toggled after that.
 */
package com.garrilin.switcher.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.garrilin.switcher.R
import com.garrilin.switcher.interfaces.AdapterListener
import com.garrilin.switcher.model.NoteWrapper
import com.garrilin.switcher.util.Logger

/**
 * The adapter keeps a reference to the caller's list and reads it on every bind and tap, so the
 * rows reflect whatever the list holds at that moment.
 */
class NotesAdapter(
    val items: ArrayList<NoteWrapper>,
    private val context: Activity,
    private val adapterListener: AdapterListener?
) : RecyclerView.Adapter<NotesAdapter.ViewHolder>() {

    /**
     * Log tag built from the fully qualified class name.
     */
    private val TAG: String = NotesAdapter::class.java.name

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_note, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Logger.log(TAG, "item: ${items[holder.adapterPosition]}")

        holder.apply {
            item_note_title.text = items[position].title
            // A recycled holder may still hold the previous item's entry views and visibility, so
            // both are reset before this item is shown.
            item_note_linear_wrapper.removeAllViews()
            item_note_linear_wrapper.visibility = View.GONE
            // The plural label is the default and is replaced only in the single-entry case below.
            var notesLabel = context.getString(R.string.notes_lowercase)
            // Singular label for a count of 1 only
            if (items[holder.adapterPosition].items?.size == 1) {
                notesLabel = context.getString(R.string.note_lowercase)
            }

            // Shows the size, two spaces, then the label: 3 entries give "3  notes", 1 gives "1
            // note".
            item_note_count.text = "${items[holder.adapterPosition].items?.size ?: 0}  $notesLabel"

            // Reports the holder's position at click time, together with the item, to the
            // listener.
            item_note_edit_icon.setOnClickListener {
                adapterListener!!.onItemClick(holder.adapterPosition, items[position])
            }

            // Toggles the entry list between shown and hidden.
            item_note_wrapper.setOnClickListener {
                Logger.log(TAG, "item_note_wrapper.setOnClickListener")
                if (item_note_linear_wrapper.visibility == View.GONE) {
                    // Entry views are inflated only while the container is empty. Later openings
                    // reuse them until a rebind clears the container again.
                    if (item_note_linear_wrapper.childCount == 0) {
                        // With a null or empty entry list nothing is added, but the container is
                        // still made visible below, empty.
                        if (items[holder.adapterPosition].items.isNullOrEmpty().not()) {
                            items[holder.adapterPosition].items!!.forEach {
                                // Each entry gets its own inflated part_textview that shows the
                                // entry's value.
                                val partTextView: View = context.layoutInflater.inflate(R.layout.part_textview, null)
                                val part_textview: TextView = partTextView.findViewById(R.id.part_textview)
                                part_textview.text = it.value
                                // The entry view takes the full width and wraps its height.
                                partTextView.layoutParams = RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                )
                                holder.item_note_linear_wrapper.addView(partTextView)
                                Logger.log(TAG, "item_note_wrapper.setOnClickListener addView")
                            }
                        }
                    }
                    item_note_linear_wrapper.visibility = View.VISIBLE
                } else {
                    item_note_linear_wrapper.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Looks up the row's views once per inflated layout, so binds do no view searches.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val item_note_wrapper: ConstraintLayout = view.findViewById(R.id.item_note_wrapper)
        val item_note_title: TextView = view.findViewById(R.id.item_note_title)
        val item_note_count: TextView = view.findViewById(R.id.item_note_count)
        val item_note_edit_icon: ImageView = view.findViewById(R.id.item_note_edit_icon)

        val item_note_linear_wrapper: LinearLayout = view.findViewById(R.id.item_note_linear_wrapper)
    }

}

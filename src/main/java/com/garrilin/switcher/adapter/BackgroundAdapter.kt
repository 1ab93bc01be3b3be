/*
 * Shows a list of ImageSource items as image rows and lets the user open or delete them. Each
 * bound row previews its item into the row's ImageView and reports taps on the wrapper to the
 * AdapterListener. When showDelete is set, the row also offers a one-item popup menu that calls
 * delete() on the item. During binding, each item is given an AdapterSourceUiChangesListener, and
 * only two of its callbacks do work: removeSourceFromAdapter edits this adapter's shared items
 * list, and showDeleteDialog asks for confirmation and then edits the activity's sourceAdapter
 * list before handing the source back to removeFromAdapter().
 */
package com.garrilin.switcher.adapter

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.skydoves.powermenu.MenuAnimation
import com.skydoves.powermenu.OnMenuItemClickListener
import com.skydoves.powermenu.PowerMenu
import com.skydoves.powermenu.PowerMenuItem
import com.garrilin.switcher.R
import com.garrilin.switcher.interfaces.AdapterListener
import com.garrilin.switcher.interfaces.AdapterSourceUiChangesListener
import com.garrilin.switcher.model.Source
import com.garrilin.switcher.model.source.ImageSource
import com.garrilin.switcher.model.source.StreamSource
import com.garrilin.switcher.model.source.VonageSource
import com.garrilin.switcher.ui.activity.BaseActivity
import com.garrilin.switcher.ui.activity.MainSwitcherActivity
import com.garrilin.switcher.util.Logger
import com.galleno.common.GlobalContext

/**
 * items is the live backing list: removeSourceFromAdapter removes from it directly, so the indices
 * passed to notifyItemRemoved must match this list at the moment of removal.
 */
class BackgroundAdapter(val items: ArrayList<ImageSource> , private val mainSwitcherActivity: MainSwitcherActivity,
        private val showDelete : Boolean,
        private val adapterListener: AdapterListener
)
    : RecyclerView.Adapter<BackgroundAdapter.ViewHolder>()
{
    private val TAG = BackgroundAdapter::class.java.name

    /**
     * The count is read straight from items, so any change to the list needs a matching notify
     * call before RecyclerView next lays out the rows.
     */
    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BackgroundAdapter.ViewHolder {
        // Passing parent with attach set to false gives the row the parent's layout params, while
        // RecyclerView itself does the attaching.
        val v = LayoutInflater.from(mainSwitcherActivity).inflate(R.layout.item_image, parent, false)
        return ViewHolder(v)
    }

    /**
     * Each bind replaces the item's adapterSourceUiChangesListener, so an item's callbacks always
     * reach the listener from its latest bind.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Logger.log(TAG, "item: ${items[holder.adapterPosition].toString()}")
        items[holder.adapterPosition].previewSource(holder.item_background_image)
        items[holder.adapterPosition].adapterSourceUiChangesListener = adapterSourceUiChangesListener(holder, items[holder.adapterPosition])

        // The click handler reads holder.adapterPosition when the tap happens, not when the row is
        // bound, so it still finds the right item after earlier rows have been removed.
        holder.item_background_wrapper.setOnClickListener {
            adapterListener.onItemClick(holder.adapterPosition, items[holder.adapterPosition])
        }

        if (showDelete) {
            holder.item_background_delete.visibility = View.VISIBLE
            holder.item_background_delete.setOnClickListener {
                // The variable is declared before it is assigned so the anonymous menu listener
                // can dismiss the menu built here; the !! holds because build() returns before any
                // item can be clicked.
                var powerMenu: PowerMenu? = null
                powerMenu = PowerMenu.Builder(mainSwitcherActivity)
                        .addItem(
                                PowerMenuItem(
                                        mainSwitcherActivity.getString(R.string.delete),
                                        false
                                )
                        )
                        .setAnimation(MenuAnimation.DROP_DOWN)
                        .setTextColor(ContextCompat.getColor(GlobalContext.context, R.color.buttonBlueColor))
                        .setSelectedTextColor(ContextCompat.getColor(GlobalContext.context, R.color.buttonBlueColorDark))
                        .setMenuColor(Color.WHITE)
                        .setTextGravity(Gravity.CENTER)
                        .setWidth(mainSwitcherActivity.resources.getDimensionPixelOffset(R.dimen.menu_size))
                        .setSelectedMenuColor(ContextCompat.getColor(GlobalContext.context, R.color.buttonGreyColor))
                        .setOnMenuItemClickListener(object :
                            OnMenuItemClickListener<PowerMenuItem> {
                            // The menu has exactly one entry, so position is not checked: any
                            // selection deletes the item at the holder's current position.
                            override fun onItemClick(position: Int, item: PowerMenuItem) {
                                items[holder.adapterPosition].delete()
                                powerMenu!!.dismiss()
                            }
                        })
                        .build()
                powerMenu!!.showAsAnchorCenter(holder.item_background_image)
            }
        }
    }

    private fun adapterSourceUiChangesListener(holder: ViewHolder, selectedItem: Source): AdapterSourceUiChangesListener {
        return object : AdapterSourceUiChangesListener {
            override fun showCameraSwitchIcon() {

            }

            /**
             * Always returns true for any VonageSource passed in.
             */
            override fun isLastVonageAudioStream(vonageSource: VonageSource): Boolean {
                return true
            }

            override fun setVideoOnOrOff(source: StreamSource) {

            }

            override fun setSourceTypeIcon(resource: Int) {
            }

            override fun setCombinationMark(source: Source) {
            }

            override fun setActivated(source: Source) {
            }

            /**
             * The match is by uid, not by reference. If no uid matches, indexOfFirst returns -1
             * and the list is left unchanged. The list is edited on the calling thread, and only
             * the notify call is posted to the UI thread.
             */
            override fun removeSourceFromAdapter(source: Source) {
                val sourceImage = source as ImageSource

                val removeIndex = items.indexOfFirst {
                    it.uid == sourceImage.uid
                }

                if (removeIndex >= 0) {
                    items.removeAt(removeIndex)

                    mainSwitcherActivity.runOnUiThread {
                        notifyItemRemoved(removeIndex)
                    }
                }
            }

            override fun setAudioOnOrOff(source: StreamSource) {

            }

            override fun addToFullscreenSourceList(source: Source, zOrder: Int?) {

            }

            override fun removeFromFullscreenSourceList(source: Source) {

            }

            override fun changeName(source: Source) {

            }

            override fun showDeleteDialog(source: Source) {

                val dialog = Dialog(mainSwitcherActivity)
                // Android requires requestFeature before content is added, so this line must stay
                // above setContentView.
                dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(mainSwitcherActivity.layoutInflater.inflate(R.layout.dialog_delete, null))
                dialog.show()
                dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

                dialog.findViewById<TextView>(R.id.dialog_delete_title).text =
                        mainSwitcherActivity.getString(R.string.delete_source)

                dialog.findViewById<TextView>(R.id.dialog_delete_question).text =
                        mainSwitcherActivity.getString(R.string.delete_source_text)

                // The yes button is found three times by id; each lookup returns the same view
                // inside the dialog.
                dialog.findViewById<Button>(R.id.dialog_delete_yes_button).text =
                        mainSwitcherActivity.getString(R.string.delete)

                dialog.findViewById<Button>(R.id.dialog_delete_no_button).setOnClickListener {
                    dialog.dismiss()
                }

                dialog.findViewById<Button>(R.id.dialog_delete_yes_button).setOnClickListener {

                    // The button is disabled first so that a second tap cannot run the removal
                    // twice while this one is being handled.
                    dialog.findViewById<Button>(R.id.dialog_delete_yes_button).isEnabled = false

                    // This bare cast narrows source to ImageSource for the lines below and throws
                    // ClassCastException for any other Source type.
                    source as ImageSource
                    // The lookup is by id in the activity's sourceAdapter, not by uid in this
                    // adapter's items.
                    val index = mainSwitcherActivity.sourceAdapter!!.items.indexOfFirst {
                        source.id == it.id
                    }

                    // Example: if the source sits at index 2 and is not activated, it is removed
                    // there and row 2 is notified. If it is activated, an OK dialog is shown and
                    // the handler returns without touching the source. If no entry matches (index
                    // -1), the code falls through to the lines below.
                    if (index >= 0) {
                        if (!mainSwitcherActivity.sourceAdapter!!.items[index].activated) {
                            mainSwitcherActivity.sourceAdapter!!.items.removeAt(index)
                            mainSwitcherActivity.sourceAdapter!!.notifyItemRemoved(index)
                        } else {
                            (GlobalContext.mainActivity as BaseActivity).showOkDialog(
                                    GlobalContext.mainActivity.getString(R.string.delete_source),
                                    GlobalContext.mainActivity.getString(R.string.cannot_delete_source))
                            dialog.dismiss()
                            return@setOnClickListener
                        }
                    }

                    // userUpload is cleared before removeFromAdapter() is called, so whatever that
                    // call does sees the flag already false.
                    source.userUpload = false
                    source.removeFromAdapter()

                    dialog.dismiss()
                }
            }

        }
    }

    /**
     * The row's views are looked up once, when the holder is created, and then reused on every
     * bind.
     */
    class ViewHolder (v: View): RecyclerView.ViewHolder(v) {
        val item_background_wrapper = v.findViewById<ConstraintLayout>(R.id.item_background_wrapper)
        val item_background_image = v.findViewById<ImageView>(R.id.item_background_image)
        val item_background_delete = v.findViewById<ImageView>(R.id.item_background_delete)
    }
}

/*
 * Bridges a source model's UI callbacks back to one RecyclerView row and to the list and mix state
 * held by the adapter's activity. Visual updates go to the UI thread through the activity, while
 * list edits and fullscreen-mix bookkeeping run on the caller's thread. Removal takes the source
 * out of adapter.items, notifies the row, clears a matching selected combination and, for a Vonage
 * source, disconnects its connection. Adding to the fullscreen mix evicts every other source that
 * reports itself fullscreen, then appends the new one, retrying the whole call on
 * ConcurrentModificationException.
 */
package com.garrilin.switcher.adapter

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.garrilin.switcher.R
import com.garrilin.switcher.interfaces.AdapterSourceUiChangesListener
import com.garrilin.switcher.model.Source
import com.garrilin.switcher.model.source.StreamSource
import com.garrilin.switcher.model.source.VonageSource
import com.garrilin.switcher.util.Logger
import java.util.ConcurrentModificationException

/**
 * Each instance is tied to one view holder and the source bound to it; methods taking a source
 * argument act on that argument, and only the camera switch uses selectedItem.
 */
class SourceAdapterAdapterSourceUiChangesListener constructor(
        private val adapter: SourceAdapter,
        private val holder: SourceAdapter.ViewHolder,
        private val selectedItem: Source
) : AdapterSourceUiChangesListener {

    /**
     * The video, audio, activation and combination-mark setters delegate to adapter helpers for
     * this holder and are posted through runOnUiThread, so callers on any thread can use them.
     */
    override fun setVideoOnOrOff(source: StreamSource) = adapter.mainSwitcherActivity.runOnUiThread {
        adapter.setupVideoButton(holder = holder, source = source)
    }

    override fun setAudioOnOrOff(source: StreamSource) = adapter.mainSwitcherActivity.runOnUiThread {
        adapter.setupAudioButton(holder = holder, source = source)
    }

    override fun setActivated(source: Source) = adapter.mainSwitcherActivity.runOnUiThread {
        adapter.setActivatedFrame(holder = holder, source = source)
    }

    /**
     * The index is found by equality, not id; if the source is absent, the list and selection are
     * left alone, but the Vonage disconnect below still runs.
     */
    override fun removeSourceFromAdapter(source: Source) {
        val position =
                adapter.items.indexOfFirst {
                    it == source
                }

        if (position >= 0) {
            adapter.items.removeAt(position)

            // The index captured before removeAt is reused for the notification, which is posted
            // to the UI thread.
            adapter.mainSwitcherActivity.runOnUiThread {
                adapter.notifyItemRemoved(position)
            }

            if (adapter.mainSwitcherActivity.selectedCombination != null && adapter.mainSwitcherActivity.selectedCombination!!.id == source.id) {
                adapter.mainSwitcherActivity.selectedCombination = null
            }
        }

        when (source) {
            is VonageSource -> {
                // If the subscriber stream or its connection is null, nothing is disconnected.
                val connectionId = source.subscriberStream?.connection?.connectionId

                if (connectionId != null) {
                    adapter.mainSwitcherActivity.disconnectFromVonage(connectionId)
                }
            }
        }
    }


    override fun showDeleteDialog(source: Source) {
        val dialog = Dialog(adapter.mainSwitcherActivity)

        // Android requires requestFeature before setContentView, otherwise it throws.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)

        val dialogView =
                adapter.mainSwitcherActivity.layoutInflater.inflate(R.layout.dialog_delete, null)

        dialog.setContentView(dialogView)
        dialog.show()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val dialogTitle = dialog.findViewById<TextView>(R.id.dialog_delete_title)

        dialogTitle.text = adapter.mainSwitcherActivity.getString(R.string.delete_source)

        val dialogQuestion =
                dialog.findViewById<TextView>(R.id.dialog_delete_question)

        dialogQuestion.text = adapter.mainSwitcherActivity.getString(R.string.delete_source_text)

        val dialogYes =
                dialog.findViewById<Button>(R.id.dialog_delete_yes_button)

        dialogYes.text = adapter.mainSwitcherActivity.getString(R.string.delete)

        dialog.findViewById<Button>(R.id.dialog_delete_no_button).setOnClickListener {
            dialog.dismiss()
        }

        dialog.findViewById<Button>(R.id.dialog_delete_yes_button)
                .setOnClickListener {
                    val deleteButton = dialog.findViewById<Button>(R.id.dialog_delete_yes_button)
                    // Disabling the button on the first tap keeps a second tap before dismissal
                    // from calling removeFromAdapter twice.
                    deleteButton.isEnabled = false
                    source.removeFromAdapter()
                    dialog.dismiss()
                }
    }

    override fun setSourceTypeIcon(resource: Int) {
        // Unlike the setters above, this and showCameraSwitchIcon touch views directly without
        // runOnUiThread, so they must be called on the UI thread.
        holder.item_template_image_type.setImageResource(resource)
    }

    override fun showCameraSwitchIcon() {
        holder.item_template_image_camera_switch.visibility = View.VISIBLE
        holder.item_template_image_camera_switch.setOnClickListener {
            selectedItem.switchCamera()
        }
    }

    /**
     * Counts activated Vonage sources that use audio and share the given audioStreamUniqueId; zero
     * or one match returns true, while two activated rows sharing that id return false.
     */
    override fun isLastVonageAudioStream(vonageSource: VonageSource): Boolean {
        val listWithUseAudio =
                adapter.items.filter {
                    it.activated && it is VonageSource && it.useAudio && it.audioStreamUniqueId == vonageSource.audioStreamUniqueId
                }

        return listWithUseAudio.isEmpty() || listWithUseAudio.size <= 1
    }

    override fun setCombinationMark(source: Source) = adapter.mainSwitcherActivity.runOnUiThread {
        adapter.setCombinationMark(holder = holder, source = source)
    }

    override fun addToFullscreenSourceList(
            source: Source,
            zOrder: Int?,
    ) {
        try {
            Logger.log(
                    adapter.TAG,
                    "addToFullscreenSourceList before size${adapter.mainSwitcherActivity.fullscreenSourcesInTheMix?.size}"
            )
            // A null zOrder leaves the activity's counter unchanged.
            if (zOrder != null) adapter.mainSwitcherActivity.zOrderCounter = zOrder
            adapter.mainSwitcherActivity.fullscreenSourcesInTheMix?.run {
                if (this.isNotEmpty()) {
                    this.forEach { sourceItem ->
                        if (sourceItem.isSourceFullscreen() && source.id != sourceItem.id) {
                            sourceItem.removeFromLiveStream()
                            sourceItem.removeAudioFromLiveStream()
                            // Removing from the list being iterated can raise
                            // ConcurrentModificationException; the handler retries the whole call,
                            // and removals made before the throw stay in effect.
                            adapter.mainSwitcherActivity.fullscreenSourcesInTheMix?.remove(
                                    sourceItem
                            )

                            // An evicted source that is the active combination also clears
                            // activeCombination.
                            if (adapter.mainSwitcherActivity.activeCombination != null && sourceItem.id == adapter.mainSwitcherActivity.activeCombination?.id) {
                                adapter.mainSwitcherActivity.activeCombination = null
                            }
                        }
                    }
                }
            }

            adapter.mainSwitcherActivity.fullscreenSourcesInTheMix.add(source)
            Logger.log(
                    adapter.TAG,
                    "addToFullscreenSourceList after size${adapter.mainSwitcherActivity.fullscreenSourcesInTheMix?.size}"
            )
        } catch (e: ConcurrentModificationException) {
            Logger.logError(
                    adapter.TAG,
                    "ConcurrentModificationException removeFromFullscreenSourceList retry", e
            )
            // The retry uses the same arguments, so zOrder is applied again.
            addToFullscreenSourceList(source, zOrder)
        } catch (e: Exception) {
            // Any other exception is logged and swallowed, and the source may not have been added.
            Logger.logError(
                    adapter.TAG,
                    "Exception addToFullscreenSourceList", e
            )

        }
    }

    /**
     * Matches by id rather than equality and removes only the first match, so a second entry with
     * the same id stays in the mix.
     */
    override fun removeFromFullscreenSourceList(source: Source) {
        try {
            adapter.mainSwitcherActivity.fullscreenSourcesInTheMix?.run {
                val itemToRemove =
                        adapter.mainSwitcherActivity.fullscreenSourcesInTheMix?.firstOrNull {
                            it.id == source.id
                        }

                if (itemToRemove != null) {
                    adapter.mainSwitcherActivity.fullscreenSourcesInTheMix?.remove(itemToRemove)
                }
            }

            Logger.log(
                    adapter.TAG,
                    "removeFromFullscreenSourceList size${adapter.mainSwitcherActivity.fullscreenSourcesInTheMix?.size}"
            )
        } catch (e: ConcurrentModificationException) {
            Logger.logError(
                    adapter.TAG,
                    "ConcurrentModificationException removeFromFullscreenSourceList retry", e
            )
            // Retries with the same source after a concurrent modification.
            removeFromFullscreenSourceList(source)
        } catch (e: Exception) {
            Logger.logError(
                    adapter.TAG,
                    "Exception removeFromFullscreenSourceList", e
            )

        }
    }

    /**
     * The cast throws ClassCastException on the UI thread if the source is not a StreamSource.
     */
    override fun changeName(source: Source) {
        adapter.mainSwitcherActivity.runOnUiThread {
            holder.item_template_player_camera_name.text = (source as StreamSource).name
        }
    }
}

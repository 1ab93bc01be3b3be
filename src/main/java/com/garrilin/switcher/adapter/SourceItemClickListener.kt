/*
 * Handles a click on one source row and decides what it means from two pieces of activity state: a
 * selected combination that is being prepared, and an active combination that is live. Combination
 * rows toggle going live, cancel preparation, or are passed to the adapter listener. Other rows
 * take one of three paths: they toggle directly through the adapter with a fresh z-order, go to
 * the listener to fill a selected slot, or open a dialog. That dialog's buttons hand the source,
 * the adapter and the view holder to separate click listeners. The clicked item arrives through a
 * shared reference, so the current element is read at click time.
 */
package com.garrilin.switcher.adapter

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.garrilin.switcher.R
import com.garrilin.switcher.model.Source
import com.garrilin.switcher.model.TemplateCombination
import com.garrilin.switcher.model.source.AnimationSource
import com.garrilin.switcher.model.source.CombinationSource
import com.garrilin.switcher.model.source.ImageSource
import com.garrilin.switcher.model.source.SoundSource
import com.garrilin.switcher.model.source.StreamSource
import com.garrilin.switcher.util.Logger
import kotlin.jvm.internal.Ref

/**
 * Bound to one row: adapter gives access to the activity and its listeners, selectedItem holds the
 * row's item, and holder supplies the row's position and template image.
 */
internal class SourceItemClickListener(
    private val adapter: SourceAdapter,
    private val selectedItem: Ref.ObjectRef<Any?>,
    private val holder: SourceAdapter.ViewHolder,
) : View.OnClickListener {
    /**
     * The duplicate check runs before every other branch, so during preparation a source already
     * placed in the selected combination is refused even when the clicked row is a combination.
     */
    override fun onClick(v: View) {
        if (adapter.mainSwitcherActivity.selectedCombination != null && adapter
                .mainSwitcherActivity
                .selectedCombination!!
                .combinationPreparing
        ) {
            // Collects the selected combination's slots whose source has the clicked item's id.
            // The cast assumes the element is a Source, and the assertion assumes the slot list is
            // set. For example, if one slot already holds the source with id 7 and that row is
            // clicked, the list has one entry and the dialog is shown.
            val combinationExists =
                adapter
                    .mainSwitcherActivity
                    .selectedCombination!!
                    .combinations!!
                    .filter { combination -> combination.source != null && combination.source!!.id == (selectedItem.element as Source).id }
            if (combinationExists.isNotEmpty()) {
                adapter.mainSwitcherActivity.showOkDialog(
                    adapter.mainSwitcherActivity.getString(R.string.source_already_exist_in_combination),
                    ""
                )
                return
            }
        }
        // For combination rows the live combination is matched by uid first, then the case with
        // nothing selected, then the selected one.
        if (selectedItem.element is CombinationSource) {
            Logger.log(
                adapter.TAG,
                "clicked CombinationSource activeCombination: " + adapter.mainSwitcherActivity.activeCombination
            )
            Logger.log(
                adapter.TAG,
                "clicked CombinationSource selectedCombination: " + adapter.mainSwitcherActivity.selectedCombination
            )
            // Clicking the combination that is currently live removes both its picture and its
            // audio from the stream. It then clears activeCombination, so later clicks see nothing
            // live.
            if (adapter
                    .mainSwitcherActivity
                    .activeCombination != null && adapter.mainSwitcherActivity.activeCombination!!.uid
                == (selectedItem.element as CombinationSource).uid
            ) {
                (selectedItem.element as Source).removeFromLiveStream()
                (selectedItem.element as Source).removeAudioFromLiveStream()
                adapter.mainSwitcherActivity.activeCombination = null
                return
            } else if (adapter.mainSwitcherActivity.selectedCombination == null && adapter.mainSwitcherActivity.activeCombination != null) {
                // Another combination is live and none is being prepared, so the adapter listener
                // decides what happens, given the row position.
                adapter.adapterListener.onItemClick(
                    holder.adapterPosition,
                    selectedItem.element as Source
                )
                return
            } else if (adapter.mainSwitcherActivity.selectedCombination != null) {
                if (adapter.mainSwitcherActivity.selectedCombination!!.uid
                    == (selectedItem.element as CombinationSource).uid
                ) {
                    // Clicking the selected combination again cancels its preparation: the
                    // selection and both preparing flags are cleared before its slots are emptied.
                    adapter.mainSwitcherActivity.selectedCombination = null
                    (selectedItem.element as CombinationSource).combinationPreparing = false
                    (selectedItem.element as Source).combinationMarkPreparing = null
                    // Each filled slot loses its mark before the UI listener is called, so the row
                    // redraws without it. The slot's source is unlinked last because the listener
                    // call still reads it.
                    for (combination in (selectedItem.element as CombinationSource?)!!.combinations!!) {
                        if (combination.source != null) {
                            combination.source!!.combinationMarkPreparing = null
                            combination.source!!.adapterSourceUiChangesListener?.setCombinationMark(
                                combination.source!!
                            )
                            combination.source = null
                        }
                    }
                    // Stops the animation on this row's template image. The preview message below
                    // is then hidden and its text emptied.
                    holder.item_template_image.clearAnimation()
                    adapter
                        .mainSwitcherActivity
                        .findViewById<TextView>(R.id.part_switcher_output_preview_message)
                        .visibility = View.GONE
                    adapter
                        .mainSwitcherActivity
                        .findViewById<TextView>(R.id.part_switcher_output_preview_message).text =
                        ""
                }
            } else {
                // Nothing is live or selected, so the listener decides what clicking a combination
                // row does.
                adapter.adapterListener.onItemClick(
                    holder.adapterPosition,
                    selectedItem.element as Source
                )
            }
        } else {
            Logger.log(
                adapter.TAG,
                "activeCombinationselectedCombination " + adapter.mainSwitcherActivity.selectedCombination
            )
            Logger.log(
                adapter.TAG,
                "activeCombinationactiveCombination " + adapter.mainSwitcherActivity.activeCombination
            )
            when {
                // With no combination live or selected, a plain source is toggled directly. The
                // counter is pre-incremented: if it was 3, the source gets 4 and the counter keeps
                // 4, a value above any handed out before through it.
                adapter
                    .mainSwitcherActivity
                    .selectedCombination == null && adapter.mainSwitcherActivity.activeCombination == null -> adapter.activateOrDeactivate(
                    selectedItem.element as Source, ++adapter.mainSwitcherActivity.zOrderCounter, holder
                )
                else -> {
                    // Because && binds tighter than ||, this reads as "selected combination
                    // present and (overlay image, or sound, or animation)". Those kinds are
                    // refused with a dialog while a combination is selected.
                    if (adapter
                            .mainSwitcherActivity
                            .selectedCombination != null && (selectedItem.element is ImageSource && (selectedItem.element as ImageSource).overlay || selectedItem.element is SoundSource || selectedItem.element is AnimationSource)
                    ) {
                        adapter.mainSwitcherActivity.showOkDialog(
                            adapter.mainSwitcherActivity.getString(R.string.cannot_add_animations),
                            ""
                        )
                        return
                    }
                    // Reached only with a live combination and nothing selected. Overlays, sounds
                    // and animations skip the option dialog and toggle directly with the same
                    // counter step.
                    if (adapter.mainSwitcherActivity.selectedCombination == null
                        && (selectedItem.element is ImageSource && (selectedItem.element as ImageSource).overlay || selectedItem.element is SoundSource || selectedItem.element is AnimationSource)
                    ) {
                        adapter.activateOrDeactivate(
                            selectedItem.element as Source, ++adapter.mainSwitcherActivity.zOrderCounter, holder
                        )
                    } else {
                        Logger.log(
                            adapter.TAG,
                            "sourceInStreamsourceInStream " + adapter.mainSwitcherActivity.selectedCombination
                        )
                        // Any other source clears the preview message before choosing between
                        // filling a slot and opening the dialog.
                        adapter
                            .mainSwitcherActivity
                            .findViewById<TextView>(R.id.part_switcher_output_preview_message)
                            .visibility = View.GONE
                        adapter
                            .mainSwitcherActivity
                            .findViewById<TextView>(R.id.part_switcher_output_preview_message).text =
                            ""
                        if (adapter.mainSwitcherActivity.selectedCombination != null) {
                            val selectedCombination =
                                adapter.mainSwitcherActivity.selectedCombination
                            // If the selected combination has a slot marked selected, the listener
                            // receives the source and the live-combination logic below is skipped.
                            if (selectedCombination!!.combinations!!.firstOrNull { it.selected } != null) {
                                val selectedTemplate =
                                    adapter.mainSwitcherActivity.selectedCombination
                                selectedTemplate!!.combinations!!.firstOrNull { it.selected }
                                adapter.adapterListener.onItemClick(
                                    holder.adapterPosition,
                                    selectedItem.element as Source
                                )
                                return
                            }
                        }
                        // With no live combination the click ends here. This also covers a
                        // selected combination whose slots are all unselected.
                        val template = adapter.mainSwitcherActivity.activeCombination ?: return
                        // Finds the live combination's slots holding the clicked source, matched
                        // by id. A non-empty result means the source is already part of that
                        // combination.
                        val sourceInStream = template!!.combinations!!.filter { combination: TemplateCombination.Combination ->
                            combination.source != null && combination.source!!.id ==
                                    (selectedItem.element as Source).id
                        }
                        Logger.log(
                            adapter.TAG,
                            "sourceInStreamsourceInStream $sourceInStream"
                        )
                        if (sourceInStream.isNotEmpty()) {

                            // A stream without video is refused with an explanatory dialog before
                            // any option dialog opens. The same check repeats in the other branch.
                            if (selectedItem.element is StreamSource && !(selectedItem.element as Source?)!!.streamHasVideo()) {
                                adapter.mainSwitcherActivity.showOkDialog(
                                    adapter.mainSwitcherActivity.getString(R.string.no_video_in_source),
                                    adapter.mainSwitcherActivity.getString(R.string.no_video_in_source_text)
                                )
                                return
                            }
                            val dialog = Dialog(adapter.mainSwitcherActivity)
                            // The title feature must be requested before setContentView, or
                            // Android throws, so this call cannot move below the content call.
                            dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
                            dialog.setContentView(
                                adapter.mainSwitcherActivity.layoutInflater
                                    .inflate(R.layout.dialog_add_to_livestream_options, null)
                            )
                            // The window background is made transparent after showing, so only the
                            // inflated layout's own drawing is visible.
                            dialog.show()
                            dialog.window!!
                                .setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                            val dialogSoloButton: Button =
                                dialog.findViewById(R.id.dialog_add_to_livestream_solo_button)
                            // Only the solo button is wired here, since the source already sits in
                            // the live combination. Each listener gets a fresh SourceDialogState
                            // wrapping the adapter, the item reference and the holder, plus the
                            // dialog.
                            dialogSoloButton.setOnClickListener(SoloInCombinationClickListener(SourceDialogState(adapter, selectedItem, holder), dialog))
                            //SOURCE IS NOT IN COMBINATION
                        } else {
                            if (selectedItem.element is StreamSource && !(selectedItem.element as Source?)!!.streamHasVideo()) {
                                adapter.mainSwitcherActivity.showOkDialog(
                                    adapter.mainSwitcherActivity.getString(R.string.no_video_in_source),
                                    adapter.mainSwitcherActivity.getString(R.string.no_video_in_source_text)
                                )
                                return
                            }
                            val dialog = Dialog(adapter.mainSwitcherActivity)
                            dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
                            dialog.setContentView(
                                adapter.mainSwitcherActivity.layoutInflater
                                    .inflate(R.layout.dialog_add_to_livestream_options, null)
                            )
                            dialog.show()
                            dialog.window!!
                                .setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                            val dialogSoloButton: Button =
                                dialog.findViewById(R.id.dialog_add_to_livestream_solo_button)
                            // For a source outside the live combination, the dialog also gets one
                            // button per slot of that combination, labelled with the slot's name.
                            dialogSoloButton.setOnClickListener(SoloOutOfCombinationClickListener(SourceDialogState(adapter, selectedItem, holder), dialog))
                            for (combination in adapter.mainSwitcherActivity.activeCombination!!.combinations!!) {
                                // A new reference per iteration gives each
                                // CombinationClickListener its own button, so later iterations do
                                // not change what an earlier listener sees.
                                val button = Ref.ObjectRef<View>()
                                button.element = adapter.mainSwitcherActivity.layoutInflater
                                    .inflate(R.layout.part_button, null)
                                (button.element as View).findViewById<Button>(R.id.part_button_button).text =
                                    combination.name

                                // Wrap-content size with weight 1 lets the slot buttons share the
                                // wrapper's spare space equally along its orientation. The 20
                                // pixel left margin separates each button from the previous one.
                                val params = LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    1f
                                )
                                params.setMargins(20, 0, 0, 0)
                                (button.element as View).layoutParams = params

                                val buttonWrapper =
                                    dialog.findViewById<LinearLayout>(R.id.dialog_add_to_livestream_other_buttons_wrapper)
                                buttonWrapper.addView(button.element)
                                button.element!!.setOnClickListener(
                                    CombinationClickListener(button, SourceDialogState(adapter, selectedItem, holder), dialog)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

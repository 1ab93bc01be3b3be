/*
 * Handles a tap on a combination button in the source dialog. It finds the active combination
 * whose name equals the button's label, assigns the selected Source to it at the holder's current
 * position, then closes the dialog.
 */
package com.garrilin.switcher.adapter

import android.app.Dialog
import android.view.View
import android.widget.Button
import com.garrilin.switcher.R
import com.garrilin.switcher.model.Source
import kotlin.jvm.internal.Ref

internal class CombinationClickListener(val button: Ref.ObjectRef<View>, val outer: SourceDialogState, val dialog: Dialog):
    View.OnClickListener {
    override fun onClick(it: View?) {
        // The label is read when the button is tapped. If no name matches, first throws and the
        // dialog stays open.
        outer.adapter.mainSwitcherActivity.activeCombination!!.combinations!!.first {
            it.name == button.element.findViewById<Button>(R.id.part_button_button).text.toString()
        }.let {
            outer.adapter.mainSwitcherActivity.setSourceToCombination(
                outer.selectedItem.element as Source,
                it,
                outer.holder.adapterPosition,
                true
            )
        }

        dialog.dismiss()
    }
}

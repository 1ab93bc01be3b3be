package com.garrilin.switcher.adapter

import android.app.Dialog
import android.view.View
import com.garrilin.switcher.model.Source

internal class SoloInCombinationClickListener(val outer: SourceDialogState, val dialog: Dialog): View.OnClickListener {
    override fun onClick(it: View?) {
        // Does exactly what SoloOutOfCombinationClickListener does; the cast throws unless a Source is selected.
        outer.adapter.clickSolo(outer.selectedItem.element as Source, dialog, outer.holder)
    }
}

/*
 * Click listener that dismisses the dialog passed in, regardless of the clicked view.
 */
package com.garrilin.switcher.ui.activity

import android.app.Dialog
import android.view.View

internal class StreamingErrorDismissListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}

/*
 * Toggles video for the source currently held in the shared Ref, read fresh on every click of the
 * wrapper.
 */
package com.garrilin.switcher.adapter

import android.view.View
import com.garrilin.switcher.model.Source
import kotlin.jvm.internal.Ref

class UseVideoWrapperClickListener constructor(private val selectedItem: Ref.ObjectRef<Source>) : View.OnClickListener {
    override fun onClick(it: View) {
        selectedItem.element.setVideoOnOrOff()
    }
}

/*
 * Accepts a string result and discards it.
 */
package com.garrilin.switcher.ui.fragment.addsource

import android.webkit.ValueCallback

internal object UploadImageCallback : ValueCallback<String> {

    override fun onReceiveValue(value: String?) {

    }
}

package com.garrilin.switcher.interfaces

import android.graphics.Bitmap

/**
 * Interface for clicks on templates items
 */

interface AdapterTemplateListener {
    /**
     * lastFrameBitmap may be null, so a click without a captured frame must still work.
     */
    fun onItemClick(position : Int, item: Any?, lastFrameBitmap: Bitmap?)
}

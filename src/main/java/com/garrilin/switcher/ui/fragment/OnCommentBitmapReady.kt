/*
 * Callback that hands over a Bitmap once it is ready.
 */
package com.garrilin.switcher.ui.fragment

import android.graphics.Bitmap

interface OnCommentBitmapReady {
    fun onCommentBitmapReady(bitmap: Bitmap)
}

package com.garrilin.switcher.util

import android.app.Activity
import android.content.res.Configuration
import android.view.Surface

/**
 * Orientation of the activity's display.
 */
class DisplayUtil {
    companion object {
        fun isPortrait(activity: Activity): Boolean {
            return activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        }

        /**
         * The display's rotation from its natural orientation in degrees: 0, 90, 180 or 270.
         */
        fun getRotation(activity: Activity): Int {
            return when (activity.windowManager.defaultDisplay.rotation) {
                Surface.ROTATION_90 -> 90
                Surface.ROTATION_180 -> 180
                Surface.ROTATION_270 -> 270
                else -> 0
            }
        }
    }
}

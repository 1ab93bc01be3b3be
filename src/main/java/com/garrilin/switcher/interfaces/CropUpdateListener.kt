/*
 * Reports the final crop rectangle as four integer edges when cropping stops.
 */
package com.garrilin.switcher.interfaces

interface CropUpdateListener {
    fun onCropStopped(left: Int, top: Int, right: Int, bottom:Int)
}

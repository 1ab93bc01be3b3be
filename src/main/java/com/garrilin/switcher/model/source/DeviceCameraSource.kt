/*
 * Represents a device camera as a stream source that also stores a type string. Its constructor
 * values go to StreamSource with null as the last argument, and hasVideo is not forwarded. Adding
 * to and removing from the live stream defer to StreamSource, while preview, audio hooks, on/off
 * toggles and delete do nothing.
 */
package com.garrilin.switcher.model.source

import android.graphics.Rect
import android.view.View

class DeviceCameraSource(
    id: String?,
    sourceFullscreenValue: Boolean,
    position: Int?,
    activatedValue: Boolean,
    locationValue: Rect?,
    hasVideo: Boolean,
    hasAudio: Boolean,
    videoStreamUniqueIdValue: String?,
    audioStreamUniqueIdValue: String?,
    cameraNameValue: String?,
    var type: String?
): StreamSource(
        id,
        sourceFullscreenValue,
        position,
        activatedValue,
        locationValue, hasAudio, videoStreamUniqueIdValue, audioStreamUniqueIdValue, cameraNameValue, null) {

    override fun previewSource(previewView: View) {

    }

    /**
     * Hands back the caller's zOrder unchanged.
     */
    override fun addToLiveStream(from: String, zOrder: Int): Int {
        super.addToLiveStream(from, zOrder)
        return zOrder
    }

    override fun addAudioToLiveStream() {

    }

    override fun removeAudioFromLiveStream() {

    }

    override fun setVideoOnOrOff() {

    }

    override fun setAudioOnOrOff() {

    }

    override fun removeFromLiveStream() {
        super.removeFromLiveStream()
    }

    override fun delete() {

    }

    override fun removeFromAdapter() {

    }

    /**
     * Both answers are fixed at true, whatever hasAudio and hasVideo were given.
     */
    override fun streamHasAudio(): Boolean {
        return true
    }

    override fun streamHasVideo(): Boolean {
        return true
    }

}

/*
 * Declares the actions a source supports: adding to or leaving the live stream, previewing into a
 * View, deleting, switching camera, and toggling or querying audio and video.
 */
package com.garrilin.switcher.interfaces

import android.view.View

/**
 * The interface for actions possible on sources
 */
interface SourceActionsInterface {

    fun addToLiveStream(from: String, zOrder:Int) : Int

    fun removeFromLiveStream()

    fun previewSource(previewView: View)

    fun delete()

    fun switchCamera()

    fun setVideoOnOrOff()

    fun setAudioOnOrOff()

    fun removeFromAdapter()

    fun streamHasAudio(): Boolean

    fun streamHasVideo(): Boolean

    fun addAudioToLiveStream()
    
    fun removeAudioFromLiveStream()
}

/*
 * Represents an RTMP source fed by a pulled stream and keeps the pull session and URL as mutable
 * properties. Adding does not run RTMPSource's addToLiveStream; it only marks the source activated
 * and tells the UI listener. Removal clears the location and activation, notifies the listener,
 * and only then runs RTMPSource's removal.
 */
package com.garrilin.switcher.model.source

import android.graphics.Rect

import com.galleno.media.IMediaSource
import com.galleno.player.LivePlayer
import com.galleno.rtmp.RtmpClientSource

/**
 * pullSession and pullUrl are stored but not read by any method here.
 */
class PullSource(id: String,
                 fullscreenSource: Boolean,
                 position: Int?,
                 activatedSource: Boolean,
                 locationSource: Rect?,
                 hasVideo: Boolean,
                 hasAudio: Boolean,
                 usePullVideo: Boolean,
                 usePullAudio: Boolean,
                 videoStreamUniqueIdValue: String?,
                 audioStreamUniqueIdValue: String?,
                 cameraNameValue: String?,
                 sourceStream: IMediaSource?,
                 livePlayer: LivePlayer?,
                 var pullSession: RtmpClientSource?,
                 var pullUrl: String?
) : RTMPSource(id,
                fullscreenSource,
                position,
                activatedSource,
                locationSource,
                hasVideo,
                hasAudio,
                usePullVideo,
                usePullAudio,
                videoStreamUniqueIdValue,
                audioStreamUniqueIdValue,
                cameraNameValue,
                sourceStream,
                livePlayer
) {

    /**
     * Returns the given zOrder unchanged.
     */
    override fun addToLiveStream(from: String, zOrder: Int) : Int {
        activated = true
        adapterSourceUiChangesListener?.setActivated(this)
        return zOrder
    }

    override fun addAudioToLiveStream() {

    }

    override fun removeAudioFromLiveStream() {

    }

    /**
     * The reset and notification happen before the superclass runs, so RTMPSource's removal
     * already sees a null location and an inactive source.
     */
    override fun removeFromLiveStream() {
        location = null
        activated = false
        adapterSourceUiChangesListener?.setActivated(this)
        super.removeFromLiveStream()
    }

}

/*
 * RTMPSource links a media stream (sourceStream) and a LivePlayer to the switcher. It previews the
 * stream on a SurfaceView and finds out whether the stream carries video or audio by scanning its
 * media types. It also adds the stream's video and audio to, or removes them from, the output mix
 * held by the main activity's videoSource and audioSource. The stream may not be started yet, so
 * previewSource and addToLiveStream can register one MediaStateListener per stream instance and
 * wait for MediaState.Started. pendingLiveZOrder carries the requested z-order across that wait.
 * UI updates go through adapterSourceUiChangesListener, and removeFromAdapter closes the player
 * and stops the stream.
 */
package com.garrilin.switcher.model.source

import android.graphics.Rect
import android.view.SurfaceView
import android.view.View

import com.garrilin.switcher.R
import com.garrilin.switcher.ui.activity.MainSwitcherActivity
import com.garrilin.switcher.util.Logger
import com.galleno.capture.AudioCaptureMode
import com.galleno.capture.AudioSourceAdditionalParameters
import com.galleno.capture.AudioSourceKind
import com.galleno.capture.VideoCaptureMode
import com.galleno.capture.VideoSourceAdditionalParameters
import com.galleno.capture.VideoSourceKind
import com.galleno.common.ContentType_t
import com.galleno.common.GlobalContext
import com.galleno.media.IMediaSource
import com.galleno.media.MediaState
import com.galleno.media.MediaStateListener
import com.galleno.player.LivePlayer

/**
 * Whether the source has video or audio is worked out from sourceStream each time it is asked, not
 * from the hasVideo and hasAudio constructor flags.
 */
open class RTMPSource(id: String, fullscreen: Boolean, order: Int?, activated: Boolean, location: Rect?,
                      hasVideo: Boolean, hasAudio: Boolean, useVideo: Boolean, useAudio: Boolean, videoStreamUniqueId: String?,
                      audioStreamUniqueId: String?, name: String?, var sourceStream: IMediaSource?, var livePlayer: LivePlayer?)
    : StreamSource(id, fullscreen, order, activated, location, useAudio, videoStreamUniqueId, audioStreamUniqueId, name, null) {
    /**
     * Set by previewSource to the view it receives, which is cast to SurfaceView.
     */
    var previewView: SurfaceView? = null
    private val TAG: String = RTMPSource::class.java.name
    /**
     * Holds the stream instance that already has the preview listener, so repeated previews do not
     * stack listeners. If sourceStream is replaced, the new stream gets its own listener.
     */
    private var previewListenerStream: IMediaSource? = null
    /**
     * Does the same job as previewListenerStream for the listener that adds the source to the live
     * mix.
     */
    private var liveListenerStream: IMediaSource? = null
    /**
     * Holds the z-order requested while the stream was not started. It is null when no add is
     * waiting, and removeFromLiveStream clears it so a late Started event adds nothing.
     */
    private var pendingLiveZOrder: Int? = null

    override fun setVideoOnOrOff() {

    }

    /**
     * Does nothing unless livePlayer is set. The view must be a SurfaceView, and the cast happens
     * before the try block.
     */
    override fun previewSource(previewView: View) {
        adapterSourceUiChangesListener?.setSourceTypeIcon(R.drawable.ic_camera_24dp)

        if (livePlayer != null) {
            this.previewView = previewView as SurfaceView
            // The player surface starts at the origin and uses the view's current width and
            // height.
            val surfaceRect = Rect(0, 0, this.previewView!!.width, this.previewView!!.height)

            try {
                Logger.log(TAG, "startPlaying")
                Logger.log(TAG, "startPlaying streamHasAudio() " + streamHasAudio())
                livePlayer!!.prepareAndStartPlayer(previewView, surfaceRect)
                livePlayer?.mute(false)

                // If the stream is already started, the video and audio UI is refreshed now;
                // otherwise the refresh is left to the listener.
                if (sourceStream!!.state() == MediaState.Started) {
                    Logger.log(TAG, "sourceStream.state is started, setup view")
                    adapterSourceUiChangesListener!!.setVideoOnOrOff(this)
                    adapterSourceUiChangesListener!!.setAudioOnOrOff(this)
                } else {
                    Logger.log(TAG, "SourceAdapter sourceStream.state is not started, setup media state listener")
                    // This is a reference comparison, so a listener is added only once for each
                    // stream instance.
                    if (previewListenerStream !== sourceStream) {
                    previewListenerStream = sourceStream
                    sourceStream!!.addMediaStateListener(object : MediaStateListener {
                        override fun onError(caller: Any, errorDescription: String, isCritical: Boolean) {
                            Logger.logError(TAG, "sourceStream.state onError " + errorDescription)
                        }

                        override fun onStateChanged(caller: Any, state: MediaState) {
                            if (state == MediaState.Started) {
                                Logger.log(TAG, "sourceStream.state is started onStateChanged, setup view")
                                adapterSourceUiChangesListener!!.setVideoOnOrOff(this@RTMPSource)
                                adapterSourceUiChangesListener!!.setAudioOnOrOff(this@RTMPSource)
                            }

                        }
                    })
                    }
                }


            } catch (e: Exception) {
                Logger.logError(TAG, "surfaceCreated error ", e, true)
            }
        }
    }

    /**
     * Checks every stream index and returns true if any of them is Video. For example, types
     * [Audio, Video] give true. A null stream, or one with zero streams (0..-1 is an empty range),
     * gives false.
     */
    override fun streamHasVideo(): Boolean {
        var liveHasVideo = false
        if(sourceStream != null) {
            for (    i in 0 .. sourceStream!!.streamCount() - 1) {
                val mediaType = sourceStream!!.getMediaType(i)
                val contentType: ContentType_t? = mediaType.ContentType
                if (contentType != null) {
                    when (contentType) {
                        com.galleno.common.ContentType_t.Video -> {
                            liveHasVideo = true
                        }
                        else -> {
                        }
                    }
                }
            }
        }
        Logger.log(TAG, "liveSourceHasVideo $liveHasVideo")
        return liveHasVideo
    }

    /**
     * Works the same way as streamHasVideo, but looks for Audio; a null or empty stream gives
     * false.
     */
    override fun streamHasAudio(): Boolean {
        var liveHasAudio = false

        if (sourceStream != null) {
            for (i in 0..sourceStream!!.streamCount() - 1) {
                val mediaType = sourceStream!!.getMediaType(i)
                val contentType: ContentType_t? = mediaType.ContentType
                if (contentType != null) {
                    when (contentType) {
                        com.galleno.common.ContentType_t.Audio -> {
                            liveHasAudio = true
                        }
                        else -> {
                        }
                    }
                }
            }
        }
        Logger.log(TAG, "liveSourceHasAudio $liveHasAudio")
        return liveHasAudio
    }

    /**
     * The parent's bookkeeping runs first. The source is then marked activated and the UI is told,
     * even while the video is still waiting for Started. It returns the same zOrder it was given,
     * and sourceStream must not be null.
     */
    override fun addToLiveStream(from: String, zOrder: Int): Int {
        super.addToLiveStream(from, zOrder)

        if (sourceStream!!.state() == MediaState.Started) {
            Logger.log(TAG, "addLiveSourceToOutputWhenIsStarted, source: $this, state is started, adding video and audio", true)
            addVideoToLiveStreamWhenReady(zOrder)
        } else {
            // The order is stored before the listener check, so a second call made while waiting
            // replaces it. For example, calls with 3 and then 5 before Started add the video once,
            // at 5.
            pendingLiveZOrder = zOrder
            if (liveListenerStream !== sourceStream) {
            liveListenerStream = sourceStream
            sourceStream!!.addMediaStateListener(object : MediaStateListener {
                override fun onError(caller: Any, errorDescription: String, isCritical: Boolean) {
                    Logger.logError(TAG, "addLiveSourceToOutputWhenIsStarted, state is error", errorDescription, true)
                }

                override fun onStateChanged(caller: Any, state: MediaState) {
                    val pendingOrder = pendingLiveZOrder
                    if (state == MediaState.Started && pendingOrder != null) {
                        // The pending order is cleared before adding, so a repeated Started event
                        // does not add the video again.
                        pendingLiveZOrder = null
                        Logger.log(TAG, "addLiveSourceToOutputWhenIsStarted, source: ${this@RTMPSource}, onStateChanged and state is started, adding video and audio", true)
                        addVideoToLiveStreamWhenReady(pendingOrder)
                    }
                }
            })
            }
        }
        activated = true
        adapterSourceUiChangesListener?.setActivated(this)


        return zOrder
    }

    /**
     * Width and height come from the last Video media type; with no video stream they stay 0x0.
     * The returned status string decides between registering a new mix entry and only updating an
     * existing one.
     */
    private fun addVideoToLiveStreamWhenReady(order: Int) {
        Logger.log(TAG, "addVideoToLiveStream", true)
        var width = 0
        var height = 0
        try {

            for (i in 0 .. sourceStream!!.streamCount() - 1) {
                val mediaType = sourceStream!!.getMediaType(i)
                val contentType: ContentType_t? = mediaType.ContentType
                if (contentType != null) {
                    when (contentType) {
                        com.galleno.common.ContentType_t.Video -> {
                            width = mediaType.Width
                            height = mediaType.Height
                        }
                        else -> {
                        }
                    }
                }
            }
            this.width = width
            this.height = height

            // videoStreamUniqueId must not be null. This call places or moves an existing entry
            // and reports which case applied.
            val addingStatus = addOrChangeLocationToSource(VideoSourceKind.IMediaSource, videoStreamUniqueId!!, this, location, order, this.width!!, this.height!!)
            Logger.log(TAG, "addVideoToLiveStream addingStatus: $addingStatus")
            // With no existing mix entry, the capture mode linking the id to sourceStream is set
            // first, and then the source is placed using parameters from calculatePosition with
            // the requested z-order.
            if (addingStatus == "mixing_not_exists") {

                var videoParameters = VideoSourceAdditionalParameters()
                videoParameters = calculatePosition(width, height, location)
                videoParameters.zOrder(order)
                val videoCaptureMode = VideoCaptureMode()
                videoCaptureMode.mediaSource = sourceStream
                (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.setCaptureMode(VideoSourceKind.IMediaSource, videoStreamUniqueId, videoCaptureMode)
                Logger.log(TAG, "addVideoToLiveStream, id: " + videoStreamUniqueId, true)

                Logger.log(TAG, "addVideoToLiveStream, id: " + videoStreamUniqueId, true)
                Logger.log(TAG, "addVideoToLiveStream, sourceStream: " + sourceStream, true)
                Logger.log(TAG, "addVideoToLiveStream, videoParameters: " + videoParameters.location(), true)


                (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.setSource(VideoSourceKind.IMediaSource, videoStreamUniqueId, videoParameters)

                // A fullscreen source goes in the fullscreen list only when it has no
                // combinationMark.
                if (isSourceFullscreen() && (combinationMark == null || combinationMark!!.isBlank())) {
                    adapterSourceUiChangesListener?.addToFullscreenSourceList(this)
                }

                //add name if has name
                addNameToCombination()


            } else if (addingStatus == "mixing_exists_same_location" ||
                    addingStatus == "mixing_exists_change_location") {
                if (isSourceFullscreen() && (combinationMark == null || combinationMark!!.isBlank())) {
                    adapterSourceUiChangesListener?.addToFullscreenSourceList(this)
                }
                // When the location changed, the name overlay is moved by removing it and adding
                // it again, but only if addNameInTheMix is set and the name is not blank.
                if (addingStatus == "mixing_exists_change_location" && addNameInTheMix && !(name == null || name!!.isBlank())) {
                    //remove the name and add it again at the new location
                    removeNameFromCombination()
                    addNameToCombination()
                }
            }
        } catch (e: Exception) {
            Logger.logError(TAG, "addVideoToLiveStream, id: " + videoStreamUniqueId, e, true)
        }

    }

    /**
     * Clears the pending order first, so a Started event that arrives afterwards cannot put the
     * source back in the mix. A failure to remove from the mixer is logged, and the name,
     * activation, location and fullscreen-list cleanup still runs.
     */
    override fun removeFromLiveStream() {
        super.removeFromLiveStream()
        pendingLiveZOrder = null

        try {
            Logger.log(TAG, "removeVideoFromLiveStream, removing source video id: $id", true)
            (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!
                    .removeSource(VideoSourceKind.IMediaSource, videoStreamUniqueId)
        } catch (e: Exception) {
            Logger.logError(TAG, "removeVideoFromLiveStream, id: $id error:", e, true)
        }
        removeNameFromCombination()
        activated = false
        location = null
        adapterSourceUiChangesListener?.setActivated(this)
        adapterSourceUiChangesListener?.removeFromFullscreenSourceList(this)
    }

    /**
     * Switches useAudio. If the stream has no audio track, nothing changes. Turning audio off
     * removes it from the mix and mutes the preview player; turning it on unmutes the player and
     * adds audio to the mix only while the source is activated.
     */
    override fun setAudioOnOrOff() {
        Logger.log(TAG, "setAudioOnOrOff, useAudio: $useAudio, streamHasAudio() ${streamHasAudio()}")

        if(!streamHasAudio()){
            Logger.log(TAG, "setAudioOnOrOff, the source has no audio at all")
            return
        }

        if (useAudio) {
            removeAudioFromLiveStream()
            // An audio-only source has nothing left in the mix once its audio is removed, so it is
            // shown as not activated.
            if(!streamHasVideo() && activated){
                activated = false

                adapterSourceUiChangesListener!!.setActivated(this)
            }
            livePlayer?.mute(true)
            useAudio = false
            adapterSourceUiChangesListener!!.setAudioOnOrOff(this)
        } else {
            useAudio = true
            livePlayer?.mute(false)
            adapterSourceUiChangesListener!!.setAudioOnOrOff(this)

            if(activated){
                addAudioToLiveStream()
            }
        }
    }


    /**
     * Adds the source's audio (if it has) to the output mix
     *
     */
     override fun addAudioToLiveStream() {
        // Audio is added only when the stream has an audio track and useAudio is on. It is always
        // added at volume 1.0, and the capture mode is set before the source, as with video.
        if (streamHasAudio() && useAudio) {
            val audioParameters = AudioSourceAdditionalParameters()
            audioParameters.volume(1.0f)
            val audioCaptureMode = AudioCaptureMode()
            audioCaptureMode.mediaSource = sourceStream

            (GlobalContext.mainActivity as MainSwitcherActivity).audioSource!!.setCaptureMode(AudioSourceKind.IMediaSource, audioStreamUniqueId, audioCaptureMode)
            Logger.log(TAG, "addAudioToLiveStream, stream audio", true)
            (GlobalContext.mainActivity as MainSwitcherActivity).audioSource!!.setSource(AudioSourceKind.IMediaSource, audioStreamUniqueId, audioParameters)
        }

    }

    /**
     * Removes the source's audio from the mix.
     */
     override fun removeAudioFromLiveStream() {
        // Errors are logged and not rethrown, so setAudioOnOrOff goes on to mute the player and
        // update the UI even if removal fails.
        try {
            Logger.log(TAG, "removeAudioFromLiveStream, id: $audioStreamUniqueId", true)
            (GlobalContext.mainActivity as MainSwitcherActivity).audioSource!!.removeSource(AudioSourceKind.IMediaSource, audioStreamUniqueId)
        } catch (e: Exception) {
            Logger.logError(TAG, "removeAudioFromLiveStream,  id: $audioStreamUniqueId error:", e)
        }
    }

    /**
     * The player is closed and the stream stopped before the parent cleanup, and both references
     * are nulled. After this, streamHasVideo and streamHasAudio return false.
     */
    override fun removeFromAdapter() {
        livePlayer?.close()
        livePlayer = null
        sourceStream?.stop()
        sourceStream = null
        super.removeFromAdapter()
    }
}

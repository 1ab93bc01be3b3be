package com.garrilin.switcher.model.source

import android.graphics.ImageFormat
import android.graphics.Rect
import android.view.View

import com.opentok.android.BaseVideoRenderer
import com.opentok.android.Publisher
import com.opentok.android.Stream
import com.opentok.android.Subscriber
import com.garrilin.switcher.R
import com.garrilin.switcher.ui.activity.MainSwitcherActivity
import com.garrilin.switcher.util.Logger
import com.galleno.capture.AudioCaptureMode
import com.galleno.capture.AudioSourceAdditionalParameters
import com.galleno.capture.AudioSourceKind
import com.galleno.capture.VideoCaptureMode
import com.galleno.capture.VideoSourceKind
import com.galleno.common.GlobalContext

/**
 * A video-call participant: this device's own publisher, or a guest's subscribed stream. The
 * renderer hands every received frame to pushFrame, which feeds it to the mix as a Manual source
 * under videoStreamUniqueId. Audio comes from the audio device as a Manual source under
 * audioStreamUniqueId, one shared by every guest and one for the publisher.
 */
class VonageSource(id: String?, fullscreen: Boolean, order: Int?, activated: Boolean, location: Rect?,
                   useAudio: Boolean, videoStreamUniqueId: String?, audioStreamUniqueId: String?, name: String?,
                   @Transient var subscriberStream: Stream?, width: Int?, height: Int?, val isPublisher: Boolean,
                   @Transient var publisher: Publisher?, @Transient var subscriber: Subscriber?)
    : StreamSource(id, fullscreen, order, activated, location, useAudio, videoStreamUniqueId, audioStreamUniqueId, name, null) {

    private val TAG: String = VonageSource::class.java.name

    // Size the mixer source was last registered with; frames are scaled to it. 0 before that.
    @Transient
    private var mixWidth = 0
    @Transient
    private var mixHeight = 0
    @Transient
    private var nv21: ByteArray? = null
    // Whether the publisher sends video; a publisher starts with video on.
    private var publishVideo = true

    init {
        this.width = width
        this.height = height
    }

    override fun previewSource(previewView: View) {
        adapterSourceUiChangesListener?.setSourceTypeIcon(R.drawable.ic_camera_24dp)
        if (isPublisher) {
            adapterSourceUiChangesListener?.showCameraSwitchIcon()
        }
        adapterSourceUiChangesListener?.setVideoOnOrOff(this)
        adapterSourceUiChangesListener?.setAudioOnOrOff(this)
    }

    override fun streamHasVideo(): Boolean {
        return if (isPublisher) publisher != null && publishVideo else subscriberStream?.hasVideo() ?: false
    }

    override fun streamHasAudio(): Boolean {
        return if (isPublisher) publisher != null else subscriberStream?.hasAudio() ?: false
    }

    override fun switchCamera() {
        publisher?.cycleCamera()
    }

    /**
     * Only the publisher's video can be turned off from here; a guest's follows its stream.
     */
    override fun setVideoOnOrOff() {
        if (isPublisher && publisher != null) {
            publishVideo = !publishVideo
            publisher!!.setPublishVideo(publishVideo)
            adapterSourceUiChangesListener?.setVideoOnOrOff(this)
        }
    }

    override fun addToLiveStream(from: String, zOrder: Int): Int {
        super.addToLiveStream(from, zOrder)
        val mainActivity = GlobalContext.mainActivity as MainSwitcherActivity
        // A removal still waiting in the activity's timer would take the source out again.
        videoStreamUniqueId?.let { mainActivity.noNeededSourcesIds.remove(it) }

        // An audio-only stream has no size and adds no video.
        if ((width ?: 0) > 0 && (height ?: 0) > 0) {
            try {
                val addingStatus = addOrChangeLocationToSource(VideoSourceKind.Manual, videoStreamUniqueId!!, this, location, zOrder, width!!, height!!)
                Logger.log(TAG, "addToLiveStream addingStatus: $addingStatus", true)
                if (addingStatus == "mixing_not_exists") {
                    val videoParameters = calculatePosition(width!!, height!!, location)
                    videoParameters.zOrder(zOrder)
                    // Frames arrive as NV21 at the size the stream reported.
                    val videoCaptureMode = VideoCaptureMode()
                    videoCaptureMode.width = width!!
                    videoCaptureMode.height = height!!
                    videoCaptureMode.pixelFormat = ImageFormat.NV21
                    mainActivity.videoSource!!.setCaptureMode(VideoSourceKind.Manual, videoStreamUniqueId, videoCaptureMode)
                    mainActivity.videoSource!!.setSource(VideoSourceKind.Manual, videoStreamUniqueId, videoParameters)
                    mixWidth = width!!
                    mixHeight = height!!

                    if (isSourceFullscreen() && (combinationMark == null || combinationMark!!.isBlank())) {
                        adapterSourceUiChangesListener?.addToFullscreenSourceList(this)
                    }
                    addNameToCombination()
                } else {
                    if (isSourceFullscreen() && (combinationMark == null || combinationMark!!.isBlank())) {
                        adapterSourceUiChangesListener?.addToFullscreenSourceList(this)
                    }
                    if (addingStatus == "mixing_exists_change_location" && addNameInTheMix && !(name == null || name!!.isBlank())) {
                        removeNameFromCombination()
                        addNameToCombination()
                    }
                }
            } catch (e: Exception) {
                Logger.logError(TAG, "addToLiveStream, id: $videoStreamUniqueId", e, true)
            }
        }
        activated = true
        adapterSourceUiChangesListener?.setActivated(this)
        return zOrder
    }

    /**
     * Frames stop going to the mixer at once; the mixer source itself is removed by the
     * activity's timer (noNeededSourcesIds), since the renderer thread may still be pushing.
     */
    override fun removeFromLiveStream() {
        super.removeFromLiveStream()
        activated = false
        val noNeededSourcesIds = (GlobalContext.mainActivity as MainSwitcherActivity).noNeededSourcesIds
        if (mixWidth > 0 && !noNeededSourcesIds.contains(videoStreamUniqueId)) {
            noNeededSourcesIds.add(videoStreamUniqueId!!)
        }
        removeNameFromCombination()
        location = null
        adapterSourceUiChangesListener?.setActivated(this)
        adapterSourceUiChangesListener?.removeFromFullscreenSourceList(this)
    }

    override fun setAudioOnOrOff() {
        if (!streamHasAudio()) {
            return
        }
        if (useAudio) {
            removeAudioFromLiveStream()
            useAudio = false
        } else {
            useAudio = true
            if (activated) {
                addAudioToLiveStream()
            }
        }
        adapterSourceUiChangesListener?.setAudioOnOrOff(this)
    }

    /**
     * Registers the shared Manual audio source once; a guest's audio reaches it only while
     * subscribed to.
     */
    override fun addAudioToLiveStream() {
        if (streamHasAudio() && useAudio) {
            subscriber?.setSubscribeToAudio(true)
            val audioSource = (GlobalContext.mainActivity as MainSwitcherActivity).audioSource!!
            if (audioSource.sourceExist(AudioSourceKind.Manual, audioStreamUniqueId) != true) {
                val audioParameters = AudioSourceAdditionalParameters()
                audioParameters.volume(1.0f)
                audioSource.setCaptureMode(AudioSourceKind.Manual, audioStreamUniqueId, AudioCaptureMode())
                Logger.log(TAG, "addAudioToLiveStream, id: $audioStreamUniqueId", true)
                audioSource.setSource(AudioSourceKind.Manual, audioStreamUniqueId, audioParameters)
            }
        }
    }

    /**
     * The shared audio source leaves the mix only with the last source that uses it.
     */
    override fun removeAudioFromLiveStream() {
        subscriber?.setSubscribeToAudio(false)
        try {
            if (adapterSourceUiChangesListener?.isLastVonageAudioStream(this) != false) {
                Logger.log(TAG, "removeAudioFromLiveStream, id: $audioStreamUniqueId", true)
                (GlobalContext.mainActivity as MainSwitcherActivity).audioSource!!.removeSource(AudioSourceKind.Manual, audioStreamUniqueId)
            }
        } catch (e: Exception) {
            Logger.logError(TAG, "removeAudioFromLiveStream, id: $audioStreamUniqueId error:", e)
        }
    }

    /**
     * Called on the renderer's thread with an I420 frame. While the source is in the mix, the
     * frame is converted to NV21 at the registered size (scaled by nearest pixel if the stream
     * changed size) and pushed to the mixer, stamped with the current time in milliseconds.
     */
    fun pushFrame(frame: BaseVideoRenderer.Frame) {
        val w = mixWidth
        val h = mixHeight
        val videoSource = (GlobalContext.mainActivity as MainSwitcherActivity).videoSource
        if (!activated || w == 0 || h == 0 || videoSource == null) {
            return
        }
        val frameWidth = frame.width
        val frameHeight = frame.height
        if (frameWidth <= 0 || frameHeight <= 0) {
            return
        }
        val size = w * h * 3 / 2
        if (nv21 == null || nv21!!.size != size) {
            nv21 = ByteArray(size)
        }
        val out = nv21!!
        val src = frame.buffer
        val yStride = frame.ystride
        val uvStride = frame.uvStride
        val uStart = yStride * frameHeight
        val vStart = uStart + uvStride * ((frameHeight + 1) / 2)

        var o = 0
        for (y in 0 until h) {
            val row = (y * frameHeight / h) * yStride
            for (x in 0 until w) {
                out[o++] = src.get(row + x * frameWidth / w)
            }
        }
        for (y in 0 until h / 2) {
            val row = (y * frameHeight / h) * uvStride
            for (x in 0 until w / 2) {
                val column = x * frameWidth / w
                out[o++] = src.get(vStart + row + column)
                out[o++] = src.get(uStart + row + column)
            }
        }

        val packet = videoSource.lockPacket(size) ?: return
        try {
            packet.Append(out, 0, size)
            packet.Position(0)
            packet.Dts = System.currentTimeMillis()
            packet.Pts = packet.Dts
            videoSource.pushFrame(VideoSourceKind.Manual, videoStreamUniqueId, packet)
        } catch (e: Exception) {
            Logger.logError(TAG, "pushFrame, id: $videoStreamUniqueId", e)
        } finally {
            packet.Release()
        }
    }
}

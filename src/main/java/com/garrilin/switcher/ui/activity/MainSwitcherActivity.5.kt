package com.garrilin.switcher.ui.activity

import android.graphics.PorterDuff
import android.graphics.SurfaceTexture
import android.view.TextureView
import com.garrilin.switcher.R
import com.garrilin.switcher.fcm.FirebaseAnalyticsTracker
import com.garrilin.switcher.interfaces.AdapterListener
import com.garrilin.switcher.interfaces.CommonFunctionsListener
import com.garrilin.switcher.interfaces.ItemsReorderListener
import com.garrilin.switcher.interfaces.VonageListener
import com.garrilin.switcher.model.PlanUsage
import com.garrilin.switcher.ui.fragment.adddestination.OutputsFragment
import com.garrilin.switcher.util.CameraUtil
import com.garrilin.switcher.util.Logger
import com.garrilin.switcher.util.PreferencesManager
import com.garrilin.switcher.util.constants.AppConfig
import com.garrilin.switcher.util.constants.AppConstants
import com.galleno.capture.AudioSourceAdditionalParameters
import com.galleno.capture.VersatileAudioSource
import com.galleno.capture.VersatileVideoSource
import com.galleno.capture.VideoSourceAdditionalParameters
import com.galleno.common.Codec_t
import com.galleno.common.Rational

/**
 * Switcher screen that builds the composited video and audio outputs, shows their preview and
 * drives streaming and local recording from a string status.
 */
class MainSwitcherActivity : BaseActivity(), CommonFunctionsListener, ItemsReorderListener, VonageListener, AdapterListener {

    val TAG: String = this::class.java.name

    private var outputsFragment: OutputsFragment? = null
    private var streamingStatus: String = "stopped"
    var totalUsage: PlanUsage? = null
    private var selectedResolution: String? = null

    /**
     * Only the value 1 changes anything below; any other value keeps width and height as the
     * quality preference gives them.
     */
    private var selectedOrientation: Int = 2

    private var videoSource: VersatileVideoSource? = null
    private var audioSource: VersatileAudioSource? = null
    private var overlayParameters0: VideoSourceAdditionalParameters? = null
    private var overlayParameters1: VideoSourceAdditionalParameters? = null
    private var overlayParameters2: VideoSourceAdditionalParameters? = null
    private var overlayParametersFrames: VideoSourceAdditionalParameters? = null
    private var overlayParametersNames: VideoSourceAdditionalParameters? = null
    private var audioParameters: AudioSourceAdditionalParameters? = null

    private var videoFileName: String? = null

    private fun prepareVideoAndAudioOutput() {
        Logger.log(TAG, "prepareVideoAndAudioOutput started", true)

        selectedResolution = PreferencesManager.getSelectedStreamingQualityResolution()
        var outputWidth: Int = CameraUtil.getOutputWidth(selectedResolution)
        var outputHeight: Int = CameraUtil.getOutputHeight(selectedResolution)

        // orientation 1: swap width and height
        if (selectedOrientation == 1) {
            // Both values are read again from CameraUtil rather than swapped in place, because
            // outputWidth is overwritten first. For example, 1280x720 becomes 720x1280.
            outputHeight = CameraUtil.getOutputWidth(selectedResolution)
            outputWidth = CameraUtil.getOutputHeight(selectedResolution)
        }

        this.videoSource = VersatileVideoSource()
        videoSource!!.addRef()
        Logger.log(TAG, "videoSource is created", true)

        videoSource!!.width(outputWidth)
        Logger.log(TAG, "videoSource width=" + videoSource!!.width(), true)

        videoSource!!.height(outputHeight)
        Logger.log(TAG, "videoSource height=" + videoSource!!.height(), true)

        // Rational(N, 1) gives N frames per second.
        videoSource!!.framerate(Rational(AppConfig.OUTPUT_FRAMERATE, 1))
        Logger.log(TAG, "videoSource framerate=" + videoSource!!.framerate(), true)

        videoSource!!.codec(Codec_t.H264)
        Logger.log(TAG, "videoSource codec=" + videoSource!!.codec(), true)

        videoSource!!.bitrate(CameraUtil.getBitrate(PreferencesManager.getSelectedStreamingQualityBitrate()))
        Logger.log(TAG, "videoSource bitrate=" + videoSource!!.bitrate(), true)

        videoSource!!.keyframeInterval(1)
        Logger.log(TAG, "videoSource keyframeInterval=" + videoSource!!.keyframeInterval(), true)

        videoSource!!.profile(1)
        Logger.log(TAG, "videoSource setting: profile = " + videoSource!!.profile(), true)

        videoSource!!.level(1024)
        Logger.log(TAG, "videoSource setting: level = " + videoSource!!.level(), true)

        // create additional parameters needed for placing new sources on an output
        this.overlayParameters0 = VideoSourceAdditionalParameters()
        // Each overlay slot gets its own z-order, so sources placed later on the output stack in a
        // fixed order. They are created before start() so they exist once the output runs.
        this.overlayParameters0!!.zOrder(AppConstants.Companion.Z_ORDER_0)

        this.overlayParameters1 = VideoSourceAdditionalParameters()
        this.overlayParameters1!!.zOrder(AppConstants.Companion.Z_ORDER_1)

        this.overlayParameters2 = VideoSourceAdditionalParameters()
        this.overlayParameters2!!.zOrder(AppConstants.Companion.Z_ORDER_2)

        this.overlayParametersFrames = VideoSourceAdditionalParameters()
        this.overlayParametersFrames!!.zOrder(AppConstants.Companion.Z_ORDER_FRAMES)

        this.overlayParametersNames = VideoSourceAdditionalParameters()
        this.overlayParametersNames!!.zOrder(AppConstants.Companion.Z_ORDER_NAMES)

        Logger.log(TAG, "videoSource setSource main_overlay", true)

        // start the video output
        videoSource!!.start()

        // AUDIO OUTPUT - CAPTURE
        this.audioSource = VersatileAudioSource()
        audioSource!!.addRef()
        Logger.log(TAG, "audioSource is created", true)

        audioSource!!.codec(Codec_t.AAC)
        Logger.log(TAG, "audioSource codec=" + audioSource!!.codec(), true)

        // Mono AAC at 44.1 kHz and 128 kbps.
        audioSource!!.channels(1)
        Logger.log(TAG, "audioSource channels=" + audioSource!!.channels(), true)

        audioSource!!.sampleRate(44100)
        Logger.log(TAG, "audioSource sampleRate=" + audioSource!!.sampleRate(), true)

        audioSource!!.bitrate(128000)
        Logger.log(TAG, "audioSource bitrate=" + audioSource!!.bitrate(), true)

        // create additional parameters needed for placing new sources on an output
        this.audioParameters = AudioSourceAdditionalParameters()
        // A volume of 1 leaves the captured level unchanged.
        this.audioParameters!!.volume(1f)

        // Runs last, so that videoSource is already set when the preview texture is attached.
        setupPreview()
    }

    private fun setupPreview() {

        Logger.log(TAG, "setupPreview started", true)

        val textureView: TextureView = findViewById(R.id.part_switcher_output_preview)

        // Covers a texture that becomes available later. The isAvailable check below handles one
        // that is already available, because the listener is not called for it.
        textureView.setSurfaceTextureListener(object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(s: SurfaceTexture, w: Int, h: Int) {
                try {
                    Logger.log(TAG, "onSurfaceTextureAvailable started", true)
                    getVideoSource()?.previewControl(s)
                    // Clear preview
                    val canvas = findViewById<TextureView>(R.id.part_switcher_output_preview).lockCanvas()
                    if (canvas != null) {
                        canvas.drawColor(0, PorterDuff.Mode.CLEAR)
                        findViewById<TextureView>(R.id.part_switcher_output_preview).unlockCanvasAndPost(canvas)
                    }
                } catch (e: Exception) {
                    Logger.logError(TAG, "onSurfaceTextureAvailable error", e, true)
                }
            }

            override fun onSurfaceTextureUpdated(s: SurfaceTexture) {}

            override fun onSurfaceTextureDestroyed(s: SurfaceTexture): Boolean {
                try {
                    Logger.log(TAG, "onSurfaceTextureDestroyed", true)
                    // Cleanup texture used for preview
                    getVideoSource()?.previewControl(null)
                } catch (e: Exception) {
                    Logger.logError(TAG, "onSurfaceTextureDestroyed error", e, true)
                }
                // Returning true lets TextureView release the SurfaceTexture. The source is
                // detached first so it stops drawing into it.
                return true
            }

            override fun onSurfaceTextureSizeChanged(s: SurfaceTexture, w: Int, h: Int) {
                try {
                    Logger.log(TAG, "onSurfaceTextureSizeChanged", true)
                    // The same texture is handed over again so the preview follows the new size.
                    getVideoSource()?.previewControl(s)
                } catch (e: Exception) {
                    Logger.logError(TAG, "onSurfaceTextureSizeChanged error", e, true)
                }
            }
        })

        if (textureView.isAvailable) {
            if (videoSource != null) {
                videoSource!!.previewControl(findViewById<TextureView>(R.id.part_switcher_output_preview).surfaceTexture);
            }
            val canvas = findViewById<TextureView>(R.id.part_switcher_output_preview).lockCanvas()
            if (canvas != null) {
                canvas.drawColor(0, PorterDuff.Mode.CLEAR)
                findViewById<TextureView>(R.id.part_switcher_output_preview).unlockCanvasAndPost(canvas);
            }
        }
    }

    private fun startStreamingButtonClicked() {
        Logger.log(TAG, "startStreamingButtonClicked streamingStatus: $streamingStatus", true)
        if (streamingStatus == "stopped") {
            //STOP
            stopStreamingOnServer()
            stopVideoWriterSession()
            openMetadataDialog()

        } else if (streamingStatus == "ready") {
            // NEW START

            // START OUTPUT
            val isRTMPOutputSet = outputsFragment?.userOutputsList?.filter { output ->
                output.enabled == true && output.socialMediaAccountType != "local-video-file"
            }?.isNotEmpty()

            // Null means the fragment or its list is missing, which is treated like having no
            // enabled RTMP output.
            if (isRTMPOutputSet != null && isRTMPOutputSet == true) {
                startStreamingOnServer()
                registerForCommentsNotifications()
            }

            val isLocalVideoFileOutputSet = outputsFragment?.userOutputsList?.filter { output ->
                output.enabled == true && output.socialMediaAccountType == "local-video-file"
            }

            // Local recording needs both an enabled local-video-file output and a non-blank file
            // name. Without either, only the server outputs start.
            if ((isLocalVideoFileOutputSet?.isNotEmpty() == true) && !videoFileName.isNullOrBlank()) {
                startVideoWriterSession(videoFileName.orEmpty())
            }

            // The countdown runs only once plan usage has been loaded.
            if (totalUsage != null) {
                startCountdownTimer()
            }

            // The status is set whatever outputs actually started, so the next press takes the
            // stop branch.
            setupStreamingStatus("started")
            setStreamingIndicatorToDestinations()

        } else if (streamingStatus == "preparing" || streamingStatus == "started") {

            // Analytics is sent for every enabled output, local file outputs included, before
            // anything is stopped.
            outputsFragment?.userOutputsList?.filter { it.enabled }?.forEach {
                FirebaseAnalyticsTracker.trackStopStreaming(this, it.socialMediaAccountType)
            }

            stopStreamingOnServer()
            stopVideoWriterSession()
        }
    }

}

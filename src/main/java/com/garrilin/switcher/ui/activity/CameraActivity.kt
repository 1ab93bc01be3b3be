/*
 * Captures camera video and microphone audio through the capture library's source objects, shows a
 * local preview and publishes both to an RTMP stream on the director's host. In onCreate,
 * setStreamingSettings builds and configures the sources. The join button then leads through
 * startStreaming to setStreamSession, which wraps the sources and an RTMP sink in a MediaSession.
 * The end button, session errors and lifecycle callbacks call stopStreaming, which closes the
 * session and rebuilds the sources through setStreamingSettings. A non-null streamingSession marks
 * a live session, and while it is set the camera, mic and video toggles refuse changes. Pausing or
 * destroying the activity releases everything, and onPause also finishes it.
 */
package com.garrilin.switcher.ui.activity

import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.garrilin.switcher.R
import com.garrilin.switcher.fcm.FirebaseAnalyticsTracker
import com.garrilin.switcher.util.CameraUtil
import com.garrilin.switcher.util.DisplayUtil
import com.garrilin.switcher.util.Helper
import com.garrilin.switcher.util.Logger
import com.garrilin.switcher.util.PreferencesManager
import com.garrilin.switcher.util.constants.AppConfig
import com.garrilin.switcher.util.constants.CameraOption
import com.garrilin.switcher.util.constants.IntentKeys
import com.galleno.capture.AudioSourceAdditionalParameters
import com.galleno.capture.AudioSourceKind
import com.galleno.capture.VersatileAudioSource
import com.galleno.capture.VersatileVideoSource
import com.galleno.capture.VideoCaptureMode
import com.galleno.capture.VideoSourceAdditionalParameters
import com.galleno.capture.VideoSourceKind
import com.galleno.common.Codec_t
import com.galleno.common.GlobalContext
import com.galleno.common.Rational
import com.galleno.media.MediaSession
import com.galleno.media.MediaState
import com.galleno.media.MediaStateListener
import com.galleno.rtmp.RtmpPublisherSink

import kotlinx.android.synthetic.main.activity_camera.*

class CameraActivity : BaseActivity() {

    // Log tag built from the fully qualified class name.
    private val TAG = CameraActivity::class.java.name

    // Current camera source; replaced each time setStreamingSettings runs and set to null once
    // released.
    private var videoSource: VersatileVideoSource? = null
    // Current microphone source; it is replaced only while audioStatus is "on".
    private var audioSource: VersatileAudioSource? = null
    // Non-null exactly while a publish session exists; the click handlers and setStreamingSettings
    // check it to decide whether changes are allowed.
    var streamingSession: MediaSession? = null

    // Set back to zero whenever the session reports Started.
    private var retryCounter: Int = 0

    // Guards the error path of setStreamingSettings so its call to stopStreaming, which re-enters
    // setStreamingSettings, happens at most once per failure.
    private var recoveringFromSettingsError = false

    // Toggled between FRONT and REAR by changeSelectedCamera; CameraUtil uses it to pick the
    // device id and capture size.
    private var selectedCamera: CameraOption = CameraOption.FRONT

    // String flags holding "on" or "off"; the toggle handlers flip them and setStreamingSettings
    // and setStreamSession read them.
    var cameraStatus = "on"
    var audioStatus = "on"

    // Replaced in onCreate by the intent extra, which may be null; it is read only when the join
    // button is clicked, so reading it after initViews still works.
    private var directorIp: String? = ""

    // Created lazily on the main looper by hideControlsDelayed and shared by the show and hide
    // paths so that pending hides can be cancelled.
    private var hideControlsHandler: Handler? = null

    // Sources are configured before the views are wired, so the first enableClicks posted by
    // setStreamingSettings and the one from initViews both attach the same listeners.
    override fun onCreate() {
        setContentView(R.layout.activity_camera)
        FirebaseAnalyticsTracker.trackScreen(this, "Local Camera")
        initStreaming()
        initViews()
        directorIp = intent.getStringExtra(IntentKeys.DIRECTOR_IP)
    }

    private fun initStreaming() {
        // Registers this activity in the library's global context before any source is created.
        GlobalContext.mainActivity = this
        local_camera_preview_surface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
        setStreamingSettings()
    }

    private fun initViews() {
        enableClicks()
        setupStartStreamingButton()
        guest_controls_join_session_button.requestFocus()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        Logger.log(TAG, "onConfigurationChanged newConfig: " + newConfig, false)
        super.onConfigurationChanged(newConfig)
        setStreamingSettings()
    }

    // Shows the control bar and, unless hide is false, schedules it to disappear again; any
    // pending hide is cancelled first so an older timer cannot hide it early.
    private fun showControls(hide: Boolean = true) {
        hideControlsHandler?.removeCallbacksAndMessages(null)
        guest_controls_wrapper.visibility = View.VISIBLE
        if (hide) {
            hideControlsDelayed()
        }
    }

    // Only one hide is ever pending: for example, a tap at 0 s and another at 3 s hide the bar at
    // 8 s, not at 5 s.
    private fun hideControlsDelayed() {
        if (hideControlsHandler == null) {
            hideControlsHandler = Handler(Looper.getMainLooper())
        }
        hideControlsHandler!!.removeCallbacksAndMessages(null)
        val delayHideControls = 5000L
        hideControlsHandler!!.postDelayed({ hideControls() }, delayHideControls)
    }

    private fun hideControls() {
        guest_controls_wrapper.visibility = View.GONE
    }

    // Toggling the camera has effect only through the rebuild in setStreamingSettings, which reads
    // selectedCamera for the size and the device id.
    internal fun changeSelectedCamera() {
        if (selectedCamera == CameraOption.FRONT) {
            selectedCamera = CameraOption.REAR
        } else if (selectedCamera == CameraOption.REAR) {
            selectedCamera = CameraOption.FRONT
        }
        setStreamingSettings()
    }

    private fun setupStartStreamingButton() {
        guest_controls_join_session_button.setOnClickListener {
            // Blocks a second tap from starting another session; startStreaming's early return or
            // stopStreaming makes the button clickable again.
            guest_controls_join_session_button.isClickable = false
            // Port 1935 is the standard RTMP port; the 12 random characters give each join its own
            // stream name under /live/.
            val uri = "rtmp://" + directorIp + ":1935/live/" + Helper.generateRandomString(12)
            startStreaming(uri)
        }

        guest_controls_end_call_button.setOnClickListener {
            guest_controls_end_call_button.isClickable = false
            stopStreaming("button click")
            guest_controls_join_session_button.isClickable = true
        }

    }

    // Rebuilds the sources from the current flags and selected camera. It is called at start, on
    // rotation, on every toggle and after each stop.
    internal fun setStreamingSettings() {
        Logger.log(TAG, "setting streaming settings started", true)

        // Toggle listeners are removed for the whole rebuild and put back by enableClicks one
        // second later, so rapid taps cannot start overlapping rebuilds.
        disableClicks()

        // While a session is live the rebuild is delegated: stopStreaming clears streamingSession
        // and then calls this method again, so the sources are rebuilt in that nested call and
        // this call just returns.
        if (streamingSession != null) {
            Logger.log(TAG, "streamingSession is not null, cannot continue", true)
            stopStreaming("setStreamingSettings")
            enableClicks()
            return
        }

        try {
            // The old source is stopped when it is in the Opened or Started state, and then it is
            // closed and released before the reference is cleared.
            if (videoSource != null) {
                if (videoSource!!.state() == MediaState.Opened || videoSource!!.state() == MediaState.Started) {
                    Logger.log(
                        TAG,
                        "videoSource is running, stopping it now and set to null",
                        true
                    )
                    videoSource!!.stop()
                }
                videoSource!!.close()
                videoSource!!.release()
                videoSource = null
            }

            // With the camera off, videoSource stays null after the release above, so
            // setStreamSession publishes audio only.
            if (cameraStatus == "on") {
                Logger.log(TAG, "videoSource is selected, creating new videoSource", true)
                videoSource = VersatileVideoSource()
                videoSource!!.framerate(Rational(AppConfig.OUTPUT_FRAMERATE, 1))
                Logger.log(
                    TAG,
                    "videoSource setting: framerate = " + videoSource!!.framerate().Num,
                    true
                )
                videoSource!!.codec(Codec_t.H264)
                Logger.log(TAG, "videoSource setting: codec = " + videoSource!!.codec(), true)
                videoSource!!.keyframeInterval(1)
                Logger.log(
                    TAG,
                    "videoSource setting: keyframeInterval = " + videoSource!!.keyframeInterval(),
                    true
                )
                videoSource!!.profile(1)
                Logger.log(TAG, "videoSource setting: profile = " + videoSource!!.profile(), true)
                videoSource!!.level(1024)
                Logger.log(TAG, "videoSource setting: level = " + videoSource!!.level(), true)

                // output size follows the display orientation
                val w: Int
                val h: Int
                // Output is swapped in portrait: if CameraUtil reports 1280 wide and 720 high,
                // portrait output becomes 720x1280 while landscape stays 1280x720.
                if (DisplayUtil.isPortrait(this)) {
                    w = CameraUtil.getHeight(this, selectedCamera)
                    h = CameraUtil.getWidth(this, selectedCamera)
                } else {
                    w = CameraUtil.getWidth(this, selectedCamera)
                    h = CameraUtil.getHeight(this, selectedCamera)
                }
                videoSource!!.width(w)
                Logger.log(
                    TAG,
                    "videoSource setting: width = " + videoSource!!.width(),
                    true
                )
                videoSource!!.height(h)
                Logger.log(
                    TAG,
                    "videoSource setting: height = " + videoSource!!.height(),
                    true
                )
                videoSource!!.bitrate(CameraUtil.getBitrate(PreferencesManager.selectedStreamingQualityBitrate))
                Logger.log(
                    TAG,
                    "videoSource setting: bitrate = " + videoSource!!.bitrate(),
                    true
                )

                // The frame occupies the whole output rectangle at the bottom layer, rotated to
                // match the current display rotation.
                val videoSourcePars = VideoSourceAdditionalParameters()
                videoSourcePars.location(Rect(0, 0, w, h))
                videoSourcePars.zOrder(0)
                videoSourcePars.rotation(DisplayUtil.getRotation(this))
                Logger.log(
                    TAG,
                    "videoSource setting: rotation = " + DisplayUtil.getRotation(this),
                    true
                )

                // The capture mode asks the device for its unswapped size; only the encoded output
                // above follows orientation.
                val width = CameraUtil.getWidth(this, selectedCamera)
                val height = CameraUtil.getHeight(this, selectedCamera)
                val captureMode = VideoCaptureMode()
                captureMode.width = width
                Logger.log(
                    TAG,
                    "videoSource captureMode setting: width = " + w,
                    true
                )
                captureMode.height = height
                Logger.log(
                    TAG,
                    "videoSource captureMode setting: height = " + h,
                    true
                )
                captureMode.framerate = AppConfig.OUTPUT_FRAMERATE.toDouble()
                Logger.log(
                    TAG,
                    "videoSource captureMode setting: framerate = " + AppConfig.OUTPUT_FRAMERATE.toDouble(),
                    true
                )

                // The same camera id goes to both setCaptureMode and setSource, so both refer to
                // the same device.
                val cameraId = CameraUtil.getCameraId(this, selectedCamera)
                videoSource!!.setCaptureMode(
                    VideoSourceKind.CaptureDevice,
                    cameraId,
                    captureMode
                )
                Logger.log(
                    TAG,
                    "videoSource captureMode setting: selectedCamera = " + cameraId, true
                )

                videoSource!!.setSource(
                    VideoSourceKind.CaptureDevice,
                    CameraUtil.getCameraId(this, selectedCamera),
                    videoSourcePars
                )
                // The preview wrapper is made visible and given its aspect ratio before the source
                // starts.
                setCameraPreview()
                if (videoSource != null) {
                    // A failure to start is logged without reaching the outer catch, so the audio
                    // source is still built and clicks are re-enabled.
                    try {
                        videoSource!!.start()
                        Logger.log(
                            TAG,
                            "videoSource is starting...",
                            true
                        )
                        // Handler() binds to the calling thread's looper. The texture is attached
                        // 200 ms after start, and videoSource is checked again because a stop or
                        // rebuild may have released it by then.
                        val h = Handler()
                        h.postDelayed({
                            if (videoSource != null) {
                                videoSource!!.previewControl(local_camera_preview_texture.getSurfaceTexture())
                                Logger.log(TAG, "videoSource previewControl set", true)
                            }
                        }, 200)
                    } catch (e: Exception) {
                        Logger.logError(
                            TAG,
                            "videoSource cannot be started or previewed",
                            e,
                            true
                        )
                    }
                }
            } else {
                Logger.log(
                    TAG,
                    "videoSource is not selected, the stream will be audio only",
                    true
                )
                // Hides the preview area because there is no video to show.
                local_camera_preview_wrapper.visibility = View.GONE
            }

            if (audioStatus == "on") {
                Logger.log(TAG, "audioSource is selected, creating new audioSource", true)
                // When audio is off, any existing audio source is left in place; setStreamSession
                // skips it by checking audioStatus.
                if (audioSource != null) {
                    audioSource!!.close()
                    audioSource!!.release()
                    audioSource = null
                }
                audioSource = VersatileAudioSource()
                audioSource!!.codec(Codec_t.AAC)
                Logger.log(TAG, "audioSource setting: codec = " + audioSource!!.codec(), true)

                // Mono AAC at 44.1 kHz and 128 kbps, with the additional parameters setting full
                // volume.
                audioSource!!.channels(1)
                Logger.log(
                    TAG,
                    "audioSource setting: channels = " + audioSource!!.channels(),
                    true
                )

                audioSource!!.sampleRate(44100)
                Logger.log(
                    TAG,
                    "audioSource setting: sampleRate = " + audioSource!!.sampleRate(),
                    true
                )

                audioSource!!.bitrate(128000)
                Logger.log(
                    TAG,
                    "audioSource setting: bitrate = " + audioSource!!.bitrate(),
                    true
                )

                val audioPars = AudioSourceAdditionalParameters()
                audioPars.volume(1f)
                Logger.log(
                    TAG,
                    "audioSource audioPars.volume setting: volume = " + audioPars.volume(),
                    true
                )
                // String.format("%s", 1) yields the device id string "1".
                audioSource!!.setSource(AudioSourceKind.CaptureDevice, String.format("%s", 1), audioPars)
            } else {
                Logger.log(
                    TAG,
                    "audioSource is not selected, the stream will be video only",
                    true
                )
            }
            enableClicks()
        } catch (e: Exception) {
            Logger.logError(TAG, "Failed to start streaming:", e, true)
            showOkDialog(getString(R.string.streaming_error_title), String.format(getString(R.string.streaming_error), e.message))
            if (!recoveringFromSettingsError) {
                recoveringFromSettingsError = true
                stopStreaming("setStreamingError")
                recoveringFromSettingsError = false
            }
            enableClicks()
        }
    }

    // Listeners are attached one second after the call on the main looper. While a session exists,
    // each toggle only shows a dialog instead of changing the setup.
    private fun enableClicks() {
        Logger.log(TAG, "enableClicks ", false)
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            guest_controls_camera_switch.setOnClickListener {
                if (streamingSession != null) {
                    showOkDialog("", getString(R.string.camera_no_changes_in_session))
                } else {
                    changeSelectedCamera()
                }
            }
            guest_controls_audio_on_off.setOnClickListener {
                if (streamingSession != null) {
                    showOkDialog("", getString(R.string.camera_no_changes_in_session))
                } else if (audioStatus == "on") {
                    audioStatus = "off"
                    guest_controls_audio_on_off.setImageResource(R.drawable.mic_off)
                    setStreamingSettings()
                } else if (audioStatus == "off") {
                    audioStatus = "on"
                    guest_controls_audio_on_off.setImageResource(R.drawable.mic_on)
                    setStreamingSettings()
                }
            }
            guest_controls_video_camera_on_off.setOnClickListener {
                if (streamingSession != null) {
                    showOkDialog("", getString(R.string.camera_no_changes_in_session))
                } else if (cameraStatus == "on") {
                    cameraStatus = "off"
                    guest_controls_video_camera_on_off.setImageResource(R.drawable.camera_off)
                    setStreamingSettings()
                } else if (cameraStatus == "off") {
                    cameraStatus = "on"
                    guest_controls_video_camera_on_off.setImageResource(R.drawable.camera_on)
                    setStreamingSettings()
                }
            }
        }, 1000)
    }

    // Clears the three toggle listeners immediately; only the delayed enableClicks puts them back.
    private fun disableClicks() {
        Logger.log(TAG, "disableClicks ", false)
        guest_controls_camera_switch.setOnClickListener(null)
        guest_controls_audio_on_off.setOnClickListener(null)
        guest_controls_video_camera_on_off.setOnClickListener(null)
    }

    // In ConstraintLayout a "W," ratio sizes the width from the height and an "H," ratio sizes the
    // height from the width. This keeps the preview 9:16 in portrait and 16:9 in landscape.
    private fun setCameraPreview() {
        Logger.log(TAG, "videoSource set camera preview", true)
        local_camera_preview_wrapper.visibility = View.VISIBLE
        val params = local_camera_preview_wrapper.layoutParams as ConstraintLayout.LayoutParams
        params.dimensionRatio = if (DisplayUtil.isPortrait(this)) "W,9:16" else "H,16:9"
        local_camera_preview_wrapper.layoutParams = params
    }

    // If both inputs are off, there is nothing to publish: the join button is re-armed and no
    // session is created.
    private fun startStreaming(destination: String) {
        if (cameraStatus == "off" && audioStatus == "off") {
            showOkDialog(getString(R.string.you_must_enable_audio_or_video), "")
            Logger.log(TAG,"Both video and audio are not selected, cannot continue")
            guest_controls_join_session_button.isClickable = true
            return
        }
        setStreamSession(destination)
    }

    // Swaps the join button for the end button, then assembles a new session from the prepared
    // sources and one RTMP sink and starts it.
    private fun setStreamSession(destination: String) {
        guest_controls_join_session_button.visibility = View.GONE
        guest_controls_end_call_button.visibility = View.VISIBLE
        guest_controls_end_call_button.isClickable = true
        val rtmpSink = RtmpPublisherSink()
        rtmpSink.uri(destination)
        Logger.log(TAG,"setStreamSession started, destination=$destination",true)
        Logger.log(TAG,"creating new streaming session",true)
        // Any earlier session is closed first, so at most one session holds the sources.
        if (streamingSession != null) {
            Logger.log(TAG,"streamingSession is not null, stop and set to null",true)
            streamingSession!!.close()
            streamingSession = null
        }
        streamingSession = MediaSession()
        // A source is added only if it exists and its flag is on, which covers audio-only and
        // video-only streams.
        if (videoSource != null && cameraStatus == "on") {
            Logger.log(TAG,"streamingSession add video source",true)
            streamingSession!!.addSource(videoSource)
        }
        if (audioSource != null && audioStatus == "on") {
            Logger.log(TAG,"streamingSession add audio source",true)
            streamingSession!!.addSource(audioSource)
        }
        Logger.log(TAG,"streamingSession add sink",true)
        streamingSession!!.addSink(rtmpSink)

        streamingSession!!.addMediaStateListener(object : MediaStateListener {
            override fun onStateChanged(caller: Any, mediaState: MediaState) {
                Logger.log(TAG,"streamingSession onStateChanged state=" + mediaState.name,true)
                // Only the Started state is acted on; every other state is only logged.
                if (mediaState == MediaState.Started) {
                    retryCounter = 0
                }
            }

            // Any error, critical or not, ends the session and resets the controls through
            // stopStreaming.
            override fun onError(caller: Any, errorDescription: String?, isCritical: Boolean) {
                Logger.logError(TAG,"streamingSession onError",errorDescription,true)
                stopStreaming("streamingSessionOnError")
            }
        })

        streamingSession!!.start()
        // Once the session is live, the control bar hides after five seconds and a tap on the main
        // area toggles it; showing it through the tap starts a new five-second timer.
        hideControlsDelayed()
        camera_main_wrapper.setOnClickListener {
            Logger.log(TAG, "local_camera_preview_texture CLICK " + guest_controls_wrapper.visibility, true)
            if (guest_controls_wrapper.visibility == View.VISIBLE) {
                hideControls()
            } else {
                showControls()
            }
        }
        Logger.log(TAG,"streamingSession started",true)

    }

    // Ends any session and restores the pre-join controls; the from argument is used only for
    // logging.
    private fun stopStreaming(from: String) {
        Logger.log(TAG,"stopStreaming called from: " + from,true)
        try {
            if (streamingSession != null) {
                streamingSession!!.close()
                // Must be cleared before setStreamingSettings runs, otherwise that method would
                // see a session and call back into this one.
                streamingSession = null
            }
            setStreamingSettings()
            // hide=false cancels the pending auto-hide so the controls stay visible after a stop.
            showControls(false)
            guest_controls_end_call_button.visibility = View.GONE
            guest_controls_wrapper.visibility = View.VISIBLE
            guest_controls_join_session_button.visibility = View.VISIBLE
            guest_controls_join_session_button.isClickable = true
            // Removing the tap listener keeps the control bar from being hidden while no session
            // runs.
            camera_main_wrapper.setOnClickListener(null)
        } catch (e: Exception) {
            guest_controls_end_call_button.visibility = View.GONE
            guest_controls_wrapper.visibility = View.VISIBLE
            guest_controls_join_session_button.visibility = View.VISIBLE
            guest_controls_join_session_button.isClickable = true
            camera_main_wrapper.setOnClickListener(null)
            Logger.logError(TAG, "Failed to stop streaming", e, true)
        }
    }

    // Clears both preview surfaces to transparent; each lockCanvas can return null when its
    // surface is not ready, and that surface is then skipped.
    private fun clearSurfaces() {
        var canvas: Canvas? = local_camera_preview_surface.getHolder().lockCanvas()
        if (canvas != null) {
            canvas!!.drawColor(0, PorterDuff.Mode.CLEAR)
            local_camera_preview_surface.getHolder().unlockCanvasAndPost(canvas)
        }
        canvas = local_camera_preview_texture.lockCanvas()
        if (canvas != null) {
            canvas!!.drawColor(0, PorterDuff.Mode.CLEAR)
            local_camera_preview_texture.unlockCanvasAndPost(canvas)
        }
    }

    // Leaving the screen always ends the session and releases the sources, and finish() keeps the
    // activity from being resumed with released sources.
    override fun onPause() {
        super.onPause()
        cleanUp("onPause")
        finish()
    }

    // stopStreaming runs setStreamingSettings, which builds new sources from the current flags;
    // the code below then closes and releases them, so none are left open.
    private fun cleanUp(from: String) {
        // Serialises stopStreaming on the activity instance.
        synchronized(this) {
            stopStreaming(from)
        }
        if (videoSource != null) {
            Logger.log(
                TAG,
                "cleanUp videoSource is running, stopping it now and set to null",
                true
            )
            videoSource!!.close()
            videoSource!!.release()
            videoSource = null
        }
        if (audioSource != null) {
            Logger.log(
                TAG,
                "cleanUp audioSource is running, stopping it now and set to null",
                true
            )
            audioSource!!.close()
            audioSource!!.release()
            audioSource = null
        }
    }


    // Only logs, then leaves back navigation to the default behaviour; onPause then performs the
    // cleanup.
    override fun onBackPressed() {
        Logger.log(TAG, "onBackPressed called")
        super.onBackPressed()
    }

    // After onPause, this runs cleanUp a second time: the session is already null, so only the
    // rebuild in stopStreaming and the release below take place.
    override fun onDestroy() {
        super.onDestroy()
        cleanUp("onDestroy")
    }

}

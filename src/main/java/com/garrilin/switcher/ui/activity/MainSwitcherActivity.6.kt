package com.garrilin.switcher.ui.activity

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.garrilin.switcher.R
import com.garrilin.switcher.api.ApiInterface
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.fcm.FirebaseAnalyticsTracker
import com.garrilin.switcher.interfaces.AdapterListener
import com.garrilin.switcher.interfaces.CommonFunctionsListener
import com.garrilin.switcher.interfaces.ItemsReorderListener
import com.garrilin.switcher.interfaces.VonageListener
import com.garrilin.switcher.model.Plan
import com.garrilin.switcher.model.PlanUsage
import com.garrilin.switcher.model.StreamingInitializationSettings
import com.garrilin.switcher.ui.fragment.adddestination.OutputsFragment
import com.garrilin.switcher.util.FileUtil
import com.garrilin.switcher.util.Logger
import com.galleno.capture.VersatileAudioSource
import com.galleno.capture.VersatileVideoSource
import com.galleno.media.IMediaSink
import com.galleno.media.MediaSession
import com.galleno.media.MediaState
import com.galleno.media.MediaStateListener
import com.galleno.rtmp.RtmpPublisherSink
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class MainSwitcherActivity : BaseActivity(), CommonFunctionsListener, ItemsReorderListener, VonageListener, AdapterListener {

    private var audioSource: VersatileAudioSource? = null

    internal val TAG = MainSwitcherActivity::class.java.name

    private var rtmpSink: IMediaSink? = null

    private var streamingSession: MediaSession? = null

    /**
     * Opens metadata dialog where the title, description and file names for the current stream can be set.
     */
    private fun openMetadataDialog() {
        // Does nothing when the plan is not yet loaded.
        if (currentPlan == null) {
            return
        }

        // plans without a store id are limited by the free usage time
        if (currentPlan!!.playStoreId.isNullOrBlank()) {
            // Without usage data, a plan with no store id cannot be checked, so the dialog is not
            // opened.
            if (totalUsage == null) {
                return
            }
            // A countdown showing "00:00" counts as no time left, even if minutesLeft is still
            // positive.
            if (totalUsage!!.minutesLeft <= 0.0 || findViewById<TextView>(R.id.toolbar_free_usage_countdown).text == "00:00") {
                showPromoDialog(0)
                return
            }
        }
        // Only enabled outputs count, both for the minimum of one and for which fields are shown.
        val outputsList = outputsFragment?.userOutputsList?.filter { it.enabled }
        Logger.log(TAG, "openMetadataDialog enabled outputs size: " + outputsList!!.size , true)
        if (outputsList.isEmpty()) {
            showOkDialog(getString(R.string.you_must_have_at_least_one_destination_enabled), "")
            return
        }

        Logger.log(TAG, "openMetadataDialog showing" , true)

        val dialog = Dialog(this)
        val window = dialog.window
        window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(layoutInflater.inflate(R.layout.dialog_streaming_metadata, null))
        dialog.show()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Clears the names from any previous stream; each stays null unless its field is shown and
        // filled in.
        audioFileName = null
        videoFileName = null
        // One generated name prefills both the video and the audio file fields.
        val fileName = FileUtil.generateFileName()

        var outputType = outputsList.firstOrNull { it.socialMediaAccountType == "local-video-file" }
        if (outputType != null && outputType.enabled) {
            dialog.findViewById<TextInputLayout>(R.id.dialog_metadata_video_filename_edittext_wrapper).visibility = View.VISIBLE
            dialog.findViewById<EditText>(R.id.dialog_metadata_video_filename_edittext).setText(fileName.toString())
        }

        outputType = outputsList.firstOrNull { it.socialMediaAccountType == "local-audio-file" }
        if (outputType != null && outputType.enabled) {
            dialog.findViewById<TextInputLayout>(R.id.dialog_metadata_audio_filename_edittext_wrapper).visibility = View.VISIBLE
            dialog.findViewById<EditText>(R.id.dialog_metadata_audio_filename_edittext).setText(fileName.toString())
        }

        dialog.findViewById<Button>(R.id.dialog_metadata_cancel_button).setOnClickListener(CancelMetadataClickListener(dialog))

        // A title is asked for only when at least one destination is not a local file; the
        // description is shown only if a YouTube output is also enabled.
        val filteredOutputList = outputsList.filter { it.socialMediaAccountType != "local-video-file" && it.socialMediaAccountType != "local-audio-file" }
        if (filteredOutputList.isNotEmpty()) {
            dialog.findViewById<TextInputLayout>(R.id.dialog_metadata_title_edittext_wrapper).visibility = View.VISIBLE
            if (outputsList.any { it.socialMediaAccountType == "youtube" }) {
                dialog.findViewById<TextInputLayout>(R.id.dialog_metadata_description_edittext_wrapper).visibility = View.VISIBLE
            }
        }

        dialog.findViewById<Button>(R.id.dialog_metadata_start_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val titleLayoutWrapper = dialog.findViewById<TextInputLayout>(R.id.dialog_metadata_title_edittext_wrapper)
                // Fields are required only while visible, so a hidden field never blocks the
                // start.
                if (titleLayoutWrapper.visibility == View.VISIBLE && dialog.findViewById<EditText>(R.id.dialog_metadata_title_edittext).text.isNullOrBlank()) {
                    showOkDialog(getString(R.string.title_is_mandatory), "")
                    return
                }
                val descriptionLayoutWrapper = dialog.findViewById<TextInputLayout>(R.id.dialog_metadata_description_edittext_wrapper)
                if (descriptionLayoutWrapper.visibility == View.VISIBLE && dialog.findViewById<EditText>(R.id.dialog_metadata_description_edittext).text.isNullOrBlank()) {
                    showOkDialog(getString(R.string.description_is_mandatory), "")
                    return
                }

                val customVideoName = dialog.findViewById<TextInputLayout>(R.id.dialog_metadata_video_filename_edittext_wrapper)
                val customAudioName = dialog.findViewById<TextInputLayout>(R.id.dialog_metadata_audio_filename_edittext_wrapper)

                if (customVideoName.visibility == View.VISIBLE && dialog.findViewById<EditText>(R.id.dialog_metadata_video_filename_edittext).text.isNullOrBlank()
                        || (customAudioName.visibility == View.VISIBLE && dialog.findViewById<EditText>(R.id.dialog_metadata_audio_filename_edittext).text.isNullOrBlank())) {
                    showOkDialog(getString(R.string.the_name_is_mandatory), "")
                    return
                }

                // The dialog stays open until every visible field passes, so the user can correct
                // input.
                dialog.dismiss()

                if (customVideoName.visibility == View.VISIBLE) {
                    videoFileName = dialog.findViewById<EditText>(R.id.dialog_metadata_video_filename_edittext).text.toString()
                }

                if (customAudioName.visibility == View.VISIBLE) {
                    audioFileName = dialog.findViewById<EditText>(R.id.dialog_metadata_audio_filename_edittext).text.toString()
                }

                // check if something else other than local files enabled
                val nonlocalFilteredOutputList = outputsList.filter { it.socialMediaAccountType != "local-video-file" && it.socialMediaAccountType != "local-audio-file" }
                if (nonlocalFilteredOutputList.isNotEmpty()) {
                    Logger.log(TAG, "metadataDialog everything ready, at least one social account added, initializing destination" , true)
                    // Orientation is always "landscape" and privacy always "public"; a hidden
                    // description is sent as whatever its field holds.
                    initializeDestination(dialog.findViewById<EditText>(R.id.dialog_metadata_title_edittext).text.toString(), dialog.findViewById<EditText>(R.id.dialog_metadata_description_edittext).text.toString(), "public")
                } else {
                    val localFilteredOutputList = outputsList.filter { it.socialMediaAccountType == "local-video-file" || it.socialMediaAccountType == "local-audio-file" }
                    if (localFilteredOutputList.isNotEmpty()) {
                        FirebaseAnalyticsTracker.trackPrepareStreaming(this@MainSwitcherActivity, "local-video-file")
                        Logger.log(TAG, "metadataDialog everything ready, only local files enabled, streaming is ready" , true)
                        setupStreamingStatus("ready")
                    }
                }
            }
        })
    }

    private fun initializeDestination(title: String, description: String, privacyMode: String) {
        // Comments are cleared before the new stream is requested.
        resetComments()

        val streamingValues = StreamingInitializationSettings(title, description, "landscape", privacyMode)
        Logger.log(TAG, "initializeStreaming sending request: $streamingValues")
        val request = AppController.retrofit.create(ApiInterface::class.java)
        // The request runs on the IO scheduler and its result is handled on the main thread; a
        // failure is only logged.
        request.initializeStreaming(streamingValues).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(InitializeDestinationConsumer(this),
            Consumer<Throwable> { throwable -> Logger.logError(TAG, "response initializeStreaming error:", throwable, true) })
    }

    /**
     * Exceptions from session setup or start reach the caller, and are declared for Java callers
     * too.
     */
    @Throws(Exception::class)
    private fun startStreamingSession(rtmpDestination: String) {
        Logger.log(TAG, "startStreamingSession: $rtmpDestination", true)
        Logger.log(TAG, "startStreamingSession RTMP streamingSession: $streamingSession" , true)

        // A new session is built only when none is held; if one exists, this call only logs and
        // the given destination is not used.
        if (streamingSession == null) {
            val session = MediaSession()
            Logger.log(TAG, "startStreamingSession RTMP adding videoSource" , true)
            // Both sources are added before the sink, and the sink gets its URI before it is
            // attached, so the session starts with a complete source-to-sink chain.
            session.addSource(videoSource)
            Logger.log(TAG, "startStreamingSession RTMP adding audioSource" , true)
            session.addSource(audioSource)
            rtmpSink = RtmpPublisherSink()
            rtmpSink!!.uri(rtmpDestination)
            session.addSink(rtmpSink)

            session.addMediaStateListener(object : MediaStateListener {
                override fun onStateChanged(caller: Any, state: MediaState) {
                    Logger.log(TAG, "startStreamingSession RTMP onStateChanged state:$state" , true)
                }

                // Any reported error, critical or not, ends the stream on the server and stops the
                // writer session.
                override fun onError(caller: Any, errorDescription: String, isCritical: Boolean) {
                    if (errorDescription.contains("Boolean")) {
                        showOkDialog(getString(R.string.error), String.format(getString(R.string.streaming_error), errorDescription))
                    }
                    if (getVideoSource() != null) {
                        getVideoSource()!!.bitrate()
                        getVideoSource()!!.width()
                        getVideoSource()!!.width()
                        // Resolution is sent as width and height joined by "x", for example
                        // "1280x720"; with no video source, a bitrate of 0 and "N/A" are sent
                        // instead.
                        FirebaseAnalyticsTracker.trackStreamingError(this@MainSwitcherActivity, errorDescription, getVideoSource()!!.bitrate(), getVideoSource()!!.width().toString() + "x" + getVideoSource()!!.height())
                    } else {
                        FirebaseAnalyticsTracker.trackStreamingError(this@MainSwitcherActivity, errorDescription, 0, "N/A")
                    }

                    Logger.logError(TAG, "startStreamingSession RTMP error:", errorDescription, true)
                    stopStreamingOnServer()
                    stopVideoWriterSession()
                }
            })

            // Started only after the state listener is registered, so state changes and errors
            // from startup are reported.
            session.start()
            Logger.log(TAG, "startStreamingSession RTMP started" , true)
        }
    }

    private var videoFileName: String? = null
    private var audioFileName: String? = null
    private var videoSource: VersatileVideoSource? = null
    private var outputsFragment: OutputsFragment? = null
    private var currentPlan: Plan? = null

    /**
     * While null, a plan without a store id cannot open the metadata dialog.
     */
    internal var totalUsage: PlanUsage? = null
}

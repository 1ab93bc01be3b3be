package com.garrilin.switcher.ui.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garrilin.switcher.R
import com.garrilin.switcher.api.ApiInterface
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.interfaces.AdapterListener
import com.garrilin.switcher.interfaces.CommonFunctionsListener
import com.garrilin.switcher.interfaces.ItemsReorderListener
import com.garrilin.switcher.interfaces.VonageListener
import com.garrilin.switcher.model.GalleryItem
import com.garrilin.switcher.model.Plan
import com.garrilin.switcher.model.SocialMediaComment
import com.garrilin.switcher.util.FileUtil
import com.garrilin.switcher.util.Logger
import com.galleno.capture.VersatileAudioSource
import com.galleno.capture.VersatileVideoSource
import com.galleno.media.FileSink
import com.galleno.media.IMediaSink
import com.galleno.media.MediaSession
import com.galleno.media.MediaState
import com.galleno.media.MediaStateListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MainSwitcherActivity : BaseActivity(), CommonFunctionsListener, ItemsReorderListener,
        VonageListener, AdapterListener {

    val TAG: String = MainSwitcherActivity::class.java.name

    private var currentPlan: Plan? = null
    private var getCommentsHandler: Handler? = null

    private var notificationBroadCastReceiver: BroadcastReceiver? = null

    private var videoSource: VersatileVideoSource? = null
    private var audioSource: VersatileAudioSource? = null

    private var rtmpSink: IMediaSink? = null
    private var streamingSession: MediaSession? = null

    private var videoFileName: String? = null
    private var videoFilePath: String? = null

    private var writerSessionVideo: MediaSession? = null

    //streaming

    private fun stopStreamingSession() {
        Logger.log(TAG, "stopStreamingSession called", true)

        // Passing null clears every pending callback and message, so no queued comment poll runs
        // after the stream stops.
        getCommentsHandler?.removeCallbacksAndMessages(null)
        getCommentsHandler = null

        // The sink and session are stopped and closed but the fields stay set.
        rtmpSink?.apply {
            stop()
            close()
        }

        streamingSession?.apply {
            stop()
            close()
        }

        setupStreamingStatus("stopped")
    }

    private fun startStreamingOnServer() {
        Logger.log(TAG, "startStreamingOnServer called")
        val service = AppController.getRetrofit().create<ApiInterface>(ApiInterface::class.java)
        val responseCall = service.startStreaming()
        // The request runs on the IO scheduler and the result comes back on the main thread; the
        // result is only logged.
        responseCall.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Logger.log(TAG, "response startStreamingOnServer $it")
                }, {
                    Logger.logError(TAG, " startStreamingOnServer error:", it, true)
                })
    }

    private fun stopStreamingOnServer() {
        Logger.log(TAG, "stopStreamingOnServer called")
        val service = AppController.getRetrofit().create<ApiInterface>(ApiInterface::class.java)
        val responseCall = service.stopStreaming()
        responseCall.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Logger.log(TAG, "response stopStreamingOnServer $it")
                    Logger.log(TAG, "response stopStreamingOnServer currentPlan ${getCurrentPlan()}")

                    stopCountdownTimer()

                    // The success and error branches run the same teardown, so the local stream,
                    // timer and free-plan refresh happen even when the server call fails.
                    stopStreamingSession()

                    if (getCurrentPlan() != null) {
                        //if user has free plan get the minutes used
                        if (getCurrentPlan()?.playStoreId.isNullOrBlank()) {
                            getFreePlanUsage(false)
                        }
                    }
                }, {
                    Logger.logError(TAG, " stopStreamingOnServer error:", it, true)
                    Logger.logError(TAG, " stopStreamingOnServer currentPlan:${getCurrentPlan()}", it, true)
                    stopCountdownTimer()

                    stopStreamingSession()

                    if (getCurrentPlan() != null) {
                        //if user has free plan get the minutes used
                        if (getCurrentPlan()?.playStoreId.isNullOrBlank()) {
                            getFreePlanUsage(false)
                        }
                    }

                })

        // This runs as soon as the request is subscribed, before the server answers either way.
        removeStreamingIndicatorsToDestinations()
    }

    private fun startVideoWriterSession(fileName: String?) {
        Logger.log(TAG, "startVideoWriterSession called for file: $fileName")
        Logger.log(TAG, "startVideoWriterSession writerSessionVideo: ${writerSessionVideo}")
        // An active recording is stopped first, which also saves it to the gallery, before a new
        // one starts.
        if (writerSessionVideo != null)
            stopVideoWriterSession()
        // A null or blank name starts nothing, even though any previous recording has already been
        // stopped.
        if (!fileName.isNullOrBlank()) {
            writerSessionVideo = MediaSession()
            writerSessionVideo!!.addSource(videoSource)
            Logger.log(TAG, "startVideoWriterSession writerSessionVideo adding videoSource")
            writerSessionVideo!!.addSource(audioSource)
            Logger.log(TAG, "startVideoWriterSession writerSessionVideo adding audioSource")
            val fSink = FileSink()
            try {
                // This sets only videoFilePath; the gallery entry made on stop also needs
                // videoFileName to be non-null.
                videoFilePath = FileUtil.createMp4File(this, fileName!!)
                Logger.log(TAG, "startVideoWriterSession writerSessionVideo into this file: $videoFilePath")
                fSink.uri(videoFilePath)
                writerSessionVideo!!.addSink(fSink)
                writerSessionVideo!!.addMediaStateListener(object : MediaStateListener {
                    override fun onStateChanged(caller: Any?, state: MediaState?) {
                        Logger.log(TAG, "writerSessionVideo onStateChanged: ${state!!.name}")
                    }

                    override fun onError(caller: Any?, errorDescription: String?, isCritical: Boolean) {
                        Logger.logError(TAG, "writerSessionVideo onError:", errorDescription, true)
                        // A failing recording goes through the normal stop path, so whatever was
                        // written is still offered to the gallery.
                        stopVideoWriterSession()
                    }
                })
                writerSessionVideo!!.start()
                Logger.log(TAG, "writerSessionVideo started...")

            } catch (ex: Exception) {
                Logger.logError(TAG, "writerSessionVideo exception:", ex, true)
            }
        }
    }

    private fun stopVideoWriterSession() {

        try {
            Logger.log(TAG, "stopVideoWriterSession writerSessionVideo: ${writerSessionVideo}", true)
            if (writerSessionVideo != null) {
                writerSessionVideo!!.stop()
                // Clearing the field right after stop makes a second call, such as onError
                // followed by a user stop, do nothing.
                writerSessionVideo = null
                Logger.log(TAG, "stopVideoWriterSession videoFile: $videoFileName", true)

                // The gallery entry and dialog need both the path and the name; otherwise the file
                // is left on disk with no database row.
                if (videoFilePath != null && videoFileName != null) {
                    // add this video to the gallery
                    Logger.log(TAG, "stopVideoWriterSession videoFile added to the Gallery", true)

                    AppController.getDatabaseInstance().galleryDao().insert(GalleryItem(null, videoFilePath!!, videoFileName!!, "video"
                            , System.currentTimeMillis(), FileUtil.generateFolderName()))

                    Logger.log(TAG, "stopVideoWriterSession videoFile added to the database", true)

                    val msg = String.format(getString(R.string.file_saved), videoFilePath)
                    showOkDialog(msg, "")
                    // Path and name are cleared only after the insert and dialog succeed; if
                    // either throws, the catch below logs it and they stay set.
                    videoFilePath = null
                    videoFileName = null
                }
            }
        } catch (ex: Exception) {
            Logger.logError(TAG, "stopVideoWriterSession exception", ex, true)
        }
    }

    private fun registerBroadcastReceiver(broadcastAction: String) {

        Logger.log(TAG, "registerBroadcastReceiver called, broadcastAction: $broadcastAction")

        // Each call replaces this field, so it holds only the receiver for the latest action.
        this.notificationBroadCastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                try {
                    Logger.log(TAG, "registerBroadcastReceiver onReceive, broadcastAction: $broadcastAction")
                    // Dispatch uses the captured broadcastAction rather than intent.action, and an
                    // unmatched action does nothing.
                    when (broadcastAction) {
                        "user_plan_changed" -> {
                            // getStringExtra returns null for a missing extra, so every handler
                            // must accept null values.
                            onNotificationReceivedSubscriptionPlanChange(intent.getStringExtra("changeTrigger"), intent.getStringExtra("oldPlanId"), intent.getStringExtra("newPlanId"))
                        }
                        "live_video_comment" -> {
                            onNotificationReceivedNewComment(SocialMediaComment(intent.getStringExtra("platform"),
                                    intent.getStringExtra("commenter_picture_url"),
                                    intent.getStringExtra("commenter_name"),
                                    intent.getStringExtra("comment")))
                        }
                        "device-rtmp-stream-failed" -> {
                            onNotificationReceivedDeviceStreamFailed(intent.getStringExtra("error_code"),
                                    intent.getStringExtra("error_account_id"))
                        }
                        "device-ready-go-live" -> {
                            onNotificationReceivedStartReadyForLive()
                        }
                        "start-rtmp-stream" -> {
                            onNotificationReceivedStartRtmpStream(intent.getStringExtra("url"))
                        }

                    }


                } catch (ex: Exception) {
                    Logger.logError(TAG, "registerBroadcastReceiver onReceive, broadcastAction: $broadcastAction", ex, true)
                }
            }
        }

        try {
            val intentFilter = IntentFilter()
            intentFilter.addAction(broadcastAction)

            // LocalBroadcastManager delivers only broadcasts sent inside this process.
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(notificationBroadCastReceiver!!, intentFilter)
        } catch (ex: Exception) {
            Logger.logError(TAG, "registerBroadcastReceiver exception", ex, true)
        }
    }

    /**
     *
     *  Notification & popups handlers
     *
     */

    private fun onNotificationReceivedSubscriptionPlanChange(changeTrigger: String?, oldPlanId: String?, newPlanId: String?) {

        val title = resources.getString(R.string.notification_title_plan_changed)

        var description = resources.getString(R.string.notification_message_default)
        // A null or unrecognised trigger keeps the default message.
        if (changeTrigger != null) {
            when (changeTrigger) {
                "subscription_renewed" -> {
                    description = resources.getString(R.string.notification_message_subscription_renewed)
                }
                "subscription_canceled" -> {
                    description = resources.getString(R.string.notification_message_subscription_canceled)
                }
                "new_subscription" -> {
                    description = resources.getString(R.string.notification_message_new_subscription)
                }
                "subscription_expired" -> {
                    description = resources.getString(R.string.notification_message_subscription_expired)
                }
            }
        }

        // The subscription is checked again before the dialog is shown, so the activity reflects
        // the new plan.
        checkIfUserIsSubscribed()

        showOkDialog(title, description)
    }
}

package com.garrilin.switcher.ui.activity

import android.app.ActivityManager
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.OneShotPreDrawListener
import com.facebook.CallbackManager
import com.opentok.android.Publisher
import com.opentok.android.Session
import com.garrilin.switcher.R
import com.garrilin.switcher.adapter.SourceAdapter
import com.garrilin.switcher.api.ApiInterface
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.fcm.FirebaseAnalyticsTracker
import com.garrilin.switcher.interfaces.AdapterListener
import com.garrilin.switcher.interfaces.CommonFunctionsListener
import com.garrilin.switcher.interfaces.ItemsReorderListener
import com.garrilin.switcher.interfaces.VonageListener
import com.garrilin.switcher.model.Plan
import com.garrilin.switcher.model.PlanUsage
import com.garrilin.switcher.model.Source
import com.garrilin.switcher.model.source.CombinationSource
import com.garrilin.switcher.model.source.ImageSource
import com.garrilin.switcher.ui.fragment.CommentsFragment
import com.garrilin.switcher.ui.fragment.InviteGuestsFragment
import com.garrilin.switcher.ui.fragment.NotesFragment
import com.garrilin.switcher.ui.fragment.adddestination.OutputsFragment
import com.garrilin.switcher.util.Logger
import com.garrilin.switcher.util.PreferencesManager
import com.garrilin.switcher.util.constants.AppConstants
import com.takusemba.spotlight.Spotlight
import com.galleno.capture.AudioSourceAdditionalParameters
import com.galleno.capture.VersatileAudioSource
import com.galleno.capture.VersatileVideoSource
import com.galleno.capture.VideoSourceAdditionalParameters
import com.galleno.capture.VideoSourceKind
import com.galleno.common.GlobalContext
import com.galleno.media.IMediaSink
import com.galleno.media.MediaSession
import com.galleno.rtmp.RtmpServer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException

class MainSwitcherActivity : BaseActivity(), CommonFunctionsListener, ItemsReorderListener,
    VonageListener, AdapterListener {

    private val TAG: String = MainSwitcherActivity::class.java.name

    var videoSource: VersatileVideoSource? = null
    var audioSource: VersatileAudioSource? = null
    private var audioParameters: AudioSourceAdditionalParameters? = null
    private var videoParameters: VideoSourceAdditionalParameters? = null
    var overlayParameters0: VideoSourceAdditionalParameters? = null
    var overlayParameters1: VideoSourceAdditionalParameters? = null
    var overlayParameters2: VideoSourceAdditionalParameters? = null
    var overlayParametersNames: VideoSourceAdditionalParameters? = null
    var overlayParametersFrames: VideoSourceAdditionalParameters? = null
    var zOrderCounter = AppConstants.Z_ORDER_0
    val fullscreenSourcesInTheMix = ArrayList<Source>()
    private var sourceIdsInCombination = HashMap<String, ArrayList<String>>()

    var sourceAdapter: SourceAdapter? = null
    private lateinit var sourceLiveAdapter: SourceAdapter
    private lateinit var sourceAudioAdapter: SourceAdapter

    var outputsFragment: OutputsFragment? = null
    private var commentsFragment: CommentsFragment? = null
    private var notesFragment: NotesFragment? = null
    private var inviteGuestsFragment: InviteGuestsFragment? = null

    var selectedCombination: CombinationSource? = null
    var activeCombination: CombinationSource? = null
    private var clickedCombinationItem: ImageSource? = null

    var intentStartedDontFinish = false
    var selectedResolution: String? = null
    var selectedOrientation = 2
    private var previewFullscreen = false
    private var streamingStatus = "stopped"

    private var videoFileName: String? = null
    private var videoFilePath: String? = null
    private var audioFileName: String? = null
    private var audioFilePath: String? = null

    private var streamingSession: MediaSession? = null
    private var writerSessionVideo: MediaSession? = null
    private var writerSessionAudio: MediaSession? = null
    private var rtmpSink: IMediaSink? = null
    private var server: RtmpServer? = null

    private var vonageSession: Session? = null
    private var publisher: Publisher? = null
    private var acceptDialogs = HashMap<String, Dialog>()

    private var facebookCallbackManager: CallbackManager? = null
    private var getCommentsHandler: Handler? = null
    private var notificationBroadCastReceiver: BroadcastReceiver? = null

    private var second: View? = null
    private var secondRoot: ConstraintLayout? = null
    private var sideTutorialRoot: ConstraintLayout? = null
    private var sideTutorialView: View? = null
    private lateinit var spotlight: Spotlight

    private var totalUsage: PlanUsage? = null

    // ids of sources waiting to be removed from the video source by the periodic timer
    var noNeededSourcesIds = ArrayList<String>()
    private var noNeededSourcesTimerRemoval: Handler? = null

    override fun onCreate() {
        setContentView(R.layout.activity_switcher)

        FirebaseAnalyticsTracker.trackScreen(this, "Director")
        setActivityFullscreen()

        cleanup()

        // The removal timer reaches the video source through GlobalContext.mainActivity cast to
        // this class. The cast throws if another activity has replaced it.
        GlobalContext.mainActivity = this;

        initViews()
        checkIfUserIsSubscribed()
        setupSettingsButtons()
        checkDeviceMaxMemory()
        prepareVideoAndAudioOutput()
        initSources()
        prepareStreamingServer()
        getInvitationHostId()
        registerBroadcastReceiver("start-rtmp-stream")
        registerBroadcastReceiver("device-rtmp-stream-failed")
        registerBroadcastReceiver("device-ready-go-live")
        registerBroadcastReceiver("live_video_comment")
        registerBroadcastReceiver("user_plan_changed")
        // Started last, after prepareVideoAndAudioOutput and the other setup steps have run.
        initTimer()
    }

    var currentPlan: Plan? = null
    private var freePlanCountdownTimer: CountDownTimer? = null

    /**
     * Runs a first pass 1 second after creation, then every 3 seconds for as long as the handler
     * keeps reposting.
     */
    private fun initTimer() {
        // Bound to the looper of the calling thread, which is the main thread when called from
        // onCreate. The !! throws if the thread has no looper.
        noNeededSourcesTimerRemoval = Handler(Looper.myLooper()!!)
        val runnable: Runnable = object : Runnable {
            override fun run() {
                try {
                    Logger.log(
                        TAG,
                        "noNeededSourcesTimerRemoval size: ${noNeededSourcesIds.size}",
                        true
                    )
                    if (noNeededSourcesIds.isNotEmpty()) {
                        // The loop removes ids from noNeededSourcesIds as it goes, so it iterates
                        // over a copy. Iterating the live list while removing would throw
                        // ConcurrentModificationException.
                        val noNeededSourcesIdsTemp = ArrayList<String>()
                        noNeededSourcesIdsTemp.addAll(noNeededSourcesIds)
                        for (id in noNeededSourcesIdsTemp) {
                            // Each id is tried on its own, so one failing removal does not stop
                            // the others.
                            try {
                                Logger.log(
                                    TAG,
                                    "noNeededSourcesTimerRemoval, id: $id",
                                    true
                                )
                                (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.removeSource(
                                    VideoSourceKind.Manual,
                                    id
                                )
                                // Only reached when removeSource did not throw. A failed id stays
                                // queued and is retried on the next tick.
                                noNeededSourcesIds.remove(id)
                            } catch (e: Exception) {
                                Logger.logError(
                                    TAG,
                                    "noNeededSourcesTimerRemoval, id: $id error:",
                                    e,
                                    true
                                )
                            }
                        }
                        videoSource?.printSources()
                    }
                } finally {
                    // Reposting in finally keeps the timer alive even when logging or printSources
                    // throws.
                    noNeededSourcesTimerRemoval?.postDelayed(this, 3000)
                }

            }

        }
        noNeededSourcesTimerRemoval?.postDelayed(runnable, 1000)
    }

    private fun checkDeviceMaxMemory() {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // largeMemoryClass is in megabytes. Devices below 512 get a warning unless a low
        // resolution is already selected. The setting itself is left unchanged.
        if (activityManager.largeMemoryClass < 512) {
            val qualityResolution = PreferencesManager.getSelectedStreamingQualityResolution()
            if (qualityResolution != "640x360" && qualityResolution != "480x270") {
                val title = getString(R.string.device_ram_to_low)
                showOkDialog(title, getString(R.string.device_ram_to_low_text))
            }
        }
    }

    override fun onResumeBase() {
        AppController.mInstance.startedListeningForSubscriptionChange()
    }

    override fun onPause() {
        Logger.log(TAG, "onPause")
        super.onPause()
        // The subscription-change listening started in onResumeBase is stopped in both onPause and
        // onStop.
        AppController.mInstance.stoppedListeningForSubscriptionChange()
    }

    override fun onStop() {
        Logger.log(TAG, "onStop intentStartedDontFinish=$intentStartedDontFinish")
        super.onStop()
        // Repeats the stop from onPause, so the listener is also stopped when onStop is reached.
        AppController.mInstance.stoppedListeningForSubscriptionChange()

        // Leaving the screen ends this activity unless intentStartedDontFinish was set before
        // another screen was started.
        if (!intentStartedDontFinish) {
            finish()
        }
    }

    private var nsdManager //service discovery
            : NsdManager? = null

    private var mRegistrationListener: NsdManager.RegistrationListener =
        object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(NsdServiceInfo: NsdServiceInfo) {
                Logger.log(TAG, "onServiceRegistered name : ${NsdServiceInfo.serviceName}")

            }

            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                Logger.log(TAG, "onRegistrationFailed errorCode $errorCode")

            }

            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {
                Logger.log(TAG, "onServiceUnregistered serviceName : ${serviceInfo.serviceName}")
            }

            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                Logger.log(TAG, "onUnregistrationFailed name : ${serviceInfo.serviceName}")
            }
        }

    /**
     * The service is advertised over DNS-SD under the given name, type and port. The listener only
     * logs, so a failed registration is not retried.
     */
    private fun registerService(port: Int, camera: String, type: String) {
        nsdManager = getSystemService(NSD_SERVICE) as NsdManager

        val serviceInfo = NsdServiceInfo()
        serviceInfo.serviceName = camera
        serviceInfo.serviceType = type
        serviceInfo.port = port
        Logger.log(TAG, "registering nds service $serviceInfo")

        nsdManager!!.registerService(
            serviceInfo, NsdManager.PROTOCOL_DNS_SD,
            mRegistrationListener
        )
    }

    fun checkIfUserIsSubscribed() {
        // The plan is fetched on the io scheduler and delivered on the main thread. Any failure is
        // only logged and does not change the UI.
        AppController.retrofit.create(ApiInterface::class.java)
            .getCurrentPlan()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                CheckIfUserIsSubscribedConsumer(this),
                Consumer { error: Throwable -> Logger.log(TAG, "checkIfUserIsSubscribed, not subscriber") })
    }

    /**
     * showDialog only controls the promo dialog. The free-usage views are shown regardless.
     */
    private fun getFreePlanUsage(showDialog: Boolean = true) {
        AppController.retrofit.create(ApiInterface::class.java)
            .getPlanUsage()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                GetFreePlanUsageConsumer(this, showDialog),
                Consumer { error: Throwable ->
                    if (error is HttpException) {
                        // A 404 is read as "no usage recorded yet". currentPlan must already be
                        // set here, or the !! throws.
                        if (error.response()!= null && error.response()!!.code() == 404) {
                            // no usage recorded yet: the whole plan is still available
                            totalUsage =
                                PlanUsage(0.0, currentPlan!!.totalMinutes)
                            Logger.log(TAG, "getFreePlanUsage 404 totalUsage= $totalUsage")
                            // Converts minutes to milliseconds. For example, 30 minutes left gives
                            // 30 * 60 * 1000 = 1,800,000 ms.
                            val totalMillis = totalUsage!!.minutesLeft * 60 * 1000
                            showFreeUsageViews(totalMillis.toLong())

                            // The tutorial is shown only once. The flag is set as soon as the
                            // tutorial is scheduled, so on that first run the promo dialog is
                            // skipped even when showDialog is true.
                            if (!PreferencesManager.getIsTutorialFinished()) {
                                val rootView = window.decorView.rootView
                                // Deferred until the next pre-draw of the root view, so the view
                                // has been laid out before the runnable uses it.
                                OneShotPreDrawListener.add(
                                    rootView,
                                    DoOnPreDrawRunnable(
                                        rootView,
                                        this
                                    )
                                )
                                PreferencesManager.putIsTutorialFinished(true)
                            } else {
                                if (showDialog) {
                                    showPromoDialog(totalMillis.toLong())
                                }
                            }
                        }
                    }
                    // Runs for every error, including the handled 404, so that case is logged
                    // twice.
                    Logger.log(
                        TAG,
                        "getFreePlanUsage error= $error"
                    )
                })
    }

}

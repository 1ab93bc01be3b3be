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
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import androidx.core.text.HtmlCompat
import com.garrilin.switcher.ui.fragment.AccountFragment
import com.garrilin.switcher.ui.fragment.subscription.SubscriptionFragment
import com.garrilin.switcher.util.DateTimeParser
import com.galleno.media.OverlayImage
import java.io.InputStream
import java.util.ArrayList
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.garrilin.switcher.adapter.DragAndDropAdapter
import com.garrilin.switcher.model.source.SoundSource
import com.garrilin.switcher.model.source.StreamSource
import com.garrilin.switcher.ui.fragment.addsource.AddSourceFragment
import com.garrilin.switcher.model.TemplateCombination
import com.garrilin.switcher.model.source.RTMPSource
import com.galleno.network.INetworkSink
import com.galleno.network.INetworkSource
import com.galleno.player.LivePlayer
import java.net.SocketAddress
import java.util.ConcurrentModificationException
import android.graphics.PorterDuff
import android.graphics.SurfaceTexture
import android.view.TextureView
import com.garrilin.switcher.util.CameraUtil
import com.garrilin.switcher.util.constants.AppConfig
import com.galleno.common.Codec_t
import com.galleno.common.Rational
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.garrilin.switcher.model.StreamingInitializationSettings
import com.garrilin.switcher.util.FileUtil
import com.galleno.media.MediaState
import com.galleno.media.MediaStateListener
import com.galleno.rtmp.RtmpPublisherSink
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garrilin.switcher.model.GalleryItem
import com.garrilin.switcher.model.SocialMediaComment
import com.galleno.media.FileSink
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.garrilin.switcher.ui.fragment.SettingsFragment
import com.garrilin.switcher.ui.fragment.gallery.GalleryFragment
import android.app.Activity
import android.widget.Toast
import androidx.fragment.app.FragmentTransaction
import com.facebook.login.LoginManager
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import com.garrilin.switcher.ui.fragment.adddestination.AddOutputOptionsFragment
import com.garrilin.switcher.ui.fragment.addsource.AddSourceImagesFragment
import com.garrilin.switcher.util.ImageUtil
import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import com.opentok.android.AudioDeviceManager
import com.opentok.android.OpentokError
import com.opentok.android.Stream
import com.opentok.android.Subscriber
import com.garrilin.switcher.model.VonageSessionParams
import com.garrilin.switcher.model.source.VonageSource
import com.garrilin.switcher.util.Helper
import com.garrilin.switcher.vonage.AdvancedAudioDevice
import java.util.Locale
import android.view.animation.DecelerateInterpolator
import android.widget.ScrollView
import com.garrilin.switcher.model.DisconnectVonageDTO
import com.garrilin.switcher.model.Output
import com.takusemba.spotlight.OnTargetListener
import com.takusemba.spotlight.Target
import com.takusemba.spotlight.effet.RippleEffect
import com.takusemba.spotlight.shape.Circle
import android.graphics.BitmapFactory
import com.garrilin.switcher.model.Theme

/**
 * Switcher screen that builds the composited video and audio outputs, shows their preview and
 * drives streaming and local recording from a string status.
 */
class MainSwitcherActivity : BaseActivity(), CommonFunctionsListener, ItemsReorderListener,
    VonageListener, AdapterListener {

    val TAG: String = MainSwitcherActivity::class.java.name

    /* video */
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

    /* fragments */
    var outputsFragment: OutputsFragment? = null
    private var commentsFragment: CommentsFragment? = null
    private var notesFragment: NotesFragment? = null
    private var inviteGuestsFragment: InviteGuestsFragment? = null

    var selectedCombination: CombinationSource? = null
    var activeCombination: CombinationSource? = null
    private var clickedCombinationItem: ImageSource? = null

    var intentStartedDontFinish = false
    var selectedResolution: String? = null
    /**
     * Only the value 1 changes anything below; any other value keeps width and height as the
     * quality preference gives them.
     */
    var selectedOrientation = 2
    private var previewFullscreen = false
    /* streaming */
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
    private val notificationBroadCastReceivers = ArrayList<BroadcastReceiver>()

    private var second: View? = null
    private var secondRoot: ConstraintLayout? = null
    private var sideTutorialRoot: ConstraintLayout? = null
    var sideTutorialView: View? = null
    lateinit var spotlight: Spotlight

    /**
     * While null, a plan without a store id cannot open the metadata dialog.
     */
    var totalUsage: PlanUsage? = null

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
            val qualityResolution = PreferencesManager.selectedStreamingQualityResolution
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
            .currentPlan
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                CheckSubscriptionConsumer(this),
                Consumer { error: Throwable -> Logger.log(TAG, "checkIfUserIsSubscribed, not subscriber") })
    }

    /**
     * showDialog only controls the promo dialog. The free-usage views are shown regardless.
     */
    internal fun getFreePlanUsage(showDialog: Boolean = true) {
        AppController.retrofit.create(ApiInterface::class.java)
            .planUsage
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                FreePlanUsageConsumer(this, showDialog),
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
                                    StartTutorialRunnable(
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

    /******************************************/
    /***************** UI SETUP ***************/
    /******************************************/

    internal fun showFreeUsageViews(totalRemainingMilliseconds: Long) {
        findViewById<LinearLayout>(R.id.toolbar_free_usage_countdown_wrapper)?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.toolbar_free_usage_plan_name)?.text = String.format(getString(R.string.current_plan), currentPlan?.title)
        findViewById<TextView>(R.id.toolbar_free_usage_countdown)?.text = DateTimeParser.convertMilisecondsToDurationmmSS(totalRemainingMilliseconds)
        addWatermarkImage()
    }

    private fun addWatermarkImage() {
        Logger.log(TAG, "addWatermarkImage")
        videoSource?.let { videoSource ->
            val videoSourceOptions = VideoSourceAdditionalParameters()
            videoSourceOptions.zOrder(AppConstants.Z_ORDER_WATERMARK)

            // reuse the existing overlay list, or start a new one if there is none
            var overlayImages: MutableList<OverlayImage>? = videoSourceOptions.overlayImages()
            if (overlayImages == null || overlayImages.isEmpty()) {
                overlayImages = ArrayList()
            }
            val res: Resources = GlobalContext.context.resources
            val watermarkStream: InputStream = res.openRawResource(R.raw.watermark_image_org)
            // Puts the watermark in the top-right corner with a 30 px margin, a third of the frame
            // wide and a twelfth high. For 1280x720 this gives left 824, right 1250, top 30,
            // bottom 90.
            val left = videoSource.width() - videoSource.width() / 3 - 30
            val right = videoSource.width() - 30
            val top = 30
            val bottom = videoSource.height() / 12 + 30
            val rect = Rect(left, top, right, bottom)
            val overlayImage = OverlayImage()
            overlayImage.location(rect)
            overlayImage.stream(watermarkStream)
            overlayImages.add(overlayImage)
            videoSourceOptions.overlayImages(overlayImages)

            // The overlay is registered under Z_WATERMARK_SOURCE_ID, which is the id
            // removeWatermarkImage() removes, so both must use the same constant.
            videoSource.setSource(VideoSourceKind.Overlay, AppConstants.Z_WATERMARK_SOURCE_ID, videoSourceOptions)
            Logger.log(TAG, "addWatermarkImage end")
        }
    }

    internal fun removeFreeUsageViews() {
        findViewById<LinearLayout>(R.id.toolbar_free_usage_countdown_wrapper).visibility = View.GONE
    }

    internal fun removeWatermarkImage() {
        try {
            // If videoSource is null, the !! throws and the catch ignores it, so a call before the
            // source exists has no effect.
            videoSource!!.removeSource(VideoSourceKind.Overlay, AppConstants.Z_WATERMARK_SOURCE_ID)
        } catch (exception: Exception) {
        }
    }

    /******************************************/
    /*************** FREE MINUTES *************/
    /******************************************/

    private fun startCountdownTimer() {
        // Cancels any earlier timer so only one countdown ever updates the toolbar and raises
        // prompts.
        if (freePlanCountdownTimer != null) {
            freePlanCountdownTimer?.cancel()
        }
        // Schedules a tick every second for the plan's remaining minutes; 10 minutes left gives 10
        // * 60 * 1000 = 600000 ms. totalUsage must already be set, or the !! throws.
        freePlanCountdownTimer = object : CountDownTimer((totalUsage!!.minutesLeft * 60 * 1000).toLong(), 1000) {
            //tick every second
            override fun onTick(millisUntilFinished: Long) {
                //prompt user to upgrade if there are only 5 or 1 minute left
                if (millisUntilFinished / 1000 == 300L || millisUntilFinished / 1000 == 60L) {
                    // The check uses whole seconds, so any remaining time from 300000 to 300999 ms
                    // counts as 300 and shows the 5-minute prompt.
                    showPromoDialog(millisUntilFinished)
                }
                findViewById<TextView>(R.id.toolbar_free_usage_countdown).text = DateTimeParser.convertMilisecondsToDurationmmSS(millisUntilFinished)
            }

            override fun onFinish() {
                // Only plans without a Play Store id are stopped on the server when time runs out.
                // currentPlan must be non-null here, or the !! throws.
                if (currentPlan!!.playStoreId.isNullOrBlank()) {
                    stopStreamingOnServer()
                    // Zero selects the "spent all minutes" text in the dialog.
                    showPromoDialog(0)
                }
            }
        }
        freePlanCountdownTimer?.start()
    }

    internal fun showPromoDialog(millisUntilFinished: Long) {
        try {
            val dialog = Dialog(this)
            // A window feature must be requested before setContentView() adds content.
            dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
            val inflater: LayoutInflater = this.layoutInflater
            dialog.setContentView(inflater.inflate(R.layout.dialog_subscription_promo, null))
            // Showing a dialog on a finishing activity would fail, so the dialog is only shown
            // while the activity is still alive.
            if (!this.isFinishing) {
                dialog.show()
            }
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.window!!.setLayout(resources.getDimensionPixelOffset(R.dimen.dialog_size_width), ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.findViewById<TextView>(R.id.dialog_subscription_current_plan_text).text = String.format(getString(R.string.current_plan), currentPlan?.title)
            //Finished minutes
            if (millisUntilFinished == 0L) {
                dialog.findViewById<TextView>(R.id.dialog_subscription_promo_text).text = getString(R.string.spent_all_minutes)
            } else {
                // The minutes are whole minutes rounded down; 300000 ms shows 5.
                dialog.findViewById<TextView>(R.id.dialog_subscription_promo_text).text =
                    HtmlCompat.fromHtml(String.format(getString(R.string.only_x_minutes_left), millisUntilFinished.div(1000).div(60)), HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
            dialog.findViewById<Button>(R.id.dialog_subscription_promo_subscribe_button).setOnClickListener {
                // The subscription screen opens in the main wrapper, not in the right-hand panel.
                openFragment(SubscriptionFragment.newInstance(currentPlan), true, findViewById<ConstraintLayout>(R.id.switcher_main_wrapper).id)
                FirebaseAnalyticsTracker.trackOpenPlans(this, "dialog")
                dialog.dismiss()
            }
            dialog.findViewById<Button>(R.id.dialog_subscription_promo_cancel_button).setOnClickListener {
                dialog.dismiss()
            }
        } catch (exception: Exception) {
        }
    }

    internal fun stopCountdownTimer() {
        freePlanCountdownTimer?.cancel()
    }

    /*********************************************/
    /****************** GENERAL ******************/
    /*********************************************/

    private fun initViews() {
        findViewById<ConstraintLayout>(R.id.switcher_fragment_full_wrapper).setOnClickListener {
            closeRightMenu()
        }

        findViewById<ImageView>(R.id.toolbar_grid).setOnClickListener(GridMenuClickListener(this))

        findViewById<ImageView>(R.id.toolbar_account).setOnClickListener {
            // The account screen only opens once a plan is known, because AccountFragment needs a
            // non-null plan.
            if (currentPlan != null) {
                openFragment(
                    AccountFragment.newInstance(currentPlan!!),
                    true,
                    findViewById<LinearLayout>(R.id.switcher_right_fragment_wrapper).id
                )
            }
        }

        //output preview fullscreen
        findViewById<ImageView>(R.id.part_switcher_output_preview_fullscreen)
            .setOnClickListener {
                if (previewFullscreen) {
                    turnOffFullscreen()
                } else {
                    //fullscreen true
                    findViewById<ImageView>(R.id.part_switcher_output_preview_fullscreen)
                        .setImageResource(R.drawable.fullscreen_out)
                    // These new layout params carry no constraints; MATCH_PARENT makes the preview
                    // fill its parent.
                    findViewById<View>(R.id.part_switcher_preview).layoutParams =
                        ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
                }
                // The flag flips after the layout change, so it always records the state just
                // applied.
                previewFullscreen = !previewFullscreen
                findViewById<View>(R.id.part_switcher_preview).requestLayout()
            }
    }

    private fun turnOffFullscreen() {
        findViewById<ImageView>(R.id.part_switcher_output_preview_fullscreen)
            .setImageResource(R.drawable.fullscreen)
        // Width 0 means the width follows the constraints. Replacing the params dropped the old
        // constraints, so they are rebuilt below.
        findViewById<View>(R.id.part_switcher_preview).layoutParams =
            ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT)
        val constraintSet = ConstraintSet()
        // Cloning keeps every other view's constraints as they are when applyTo() runs.
        constraintSet.clone(findViewById<ConstraintLayout>(R.id.switcher_main_wrapper))
        constraintSet.connect(
            findViewById<View>(R.id.part_switcher_preview).id,
            ConstraintSet.START,
            ConstraintSet.PARENT_ID,
            ConstraintSet.START,
            0
        )
        // Ends the preview at the guideline, so out of fullscreen it only spans from the left edge
        // to the guideline.
        constraintSet.connect(
            findViewById<View>(R.id.part_switcher_preview).id,
            ConstraintSet.END,
            findViewById<Guideline>(R.id.switcher_guideline).id,
            ConstraintSet.START,
            0
        )
        constraintSet.connect(
            findViewById<View>(R.id.part_switcher_preview).id,
            ConstraintSet.TOP,
            ConstraintSet.PARENT_ID,
            ConstraintSet.TOP,
            0
        )
        constraintSet.applyTo(findViewById(R.id.switcher_main_wrapper))
    }

    private fun initSources() {
        Logger.log(TAG, "initSources")
        sourceAdapter = SourceAdapter(
            ArrayList(),
            this,
            this,
            this
        )
        ItemTouchHelper(DragAndDropAdapter(sourceAdapter!!, this)).attachToRecyclerView(findViewById(R.id.switcher_sources_recycler))
        // With no item animator, moves and inserts redraw at once instead of animating.
        findViewById<RecyclerView>(R.id.switcher_sources_recycler).itemAnimator = null
        // The main grid's column count comes from preferences, while the live and audio grids are
        // fixed at 3 and 6.
        findViewById<RecyclerView>(R.id.switcher_sources_recycler).layoutManager = GridLayoutManager(this, PreferencesManager.numberOfGridColumns)
        findViewById<RecyclerView>(R.id.switcher_sources_recycler).adapter = sourceAdapter

        sourceLiveAdapter = SourceAdapter(
            ArrayList(),
            this,
            this,
            this
        )
        ItemTouchHelper(
            DragAndDropAdapter(
                sourceLiveAdapter,
                this
            )
        ).attachToRecyclerView(findViewById(R.id.switcher_sources_live_recycler))
        findViewById<RecyclerView>(R.id.switcher_sources_live_recycler).itemAnimator = null
        findViewById<RecyclerView>(R.id.switcher_sources_live_recycler).layoutManager = GridLayoutManager(this, 3)
        findViewById<RecyclerView>(R.id.switcher_sources_live_recycler).adapter = sourceLiveAdapter

        sourceAudioAdapter = SourceAdapter(
            ArrayList(),
            this,
            this,
            this
        )
        ItemTouchHelper(
            DragAndDropAdapter(
                sourceAudioAdapter,
                this
            )
        ).attachToRecyclerView(findViewById(R.id.switcher_sources_audio_recycler))
        findViewById<RecyclerView>(R.id.switcher_sources_audio_recycler).itemAnimator = null
        findViewById<RecyclerView>(R.id.switcher_sources_audio_recycler).layoutManager = GridLayoutManager(this, 6)
        findViewById<RecyclerView>(R.id.switcher_sources_audio_recycler).adapter = sourceAudioAdapter

        // The order of addAll sets the display order: combinations, then animations, then
        // dashboard images.
        val sources = ArrayList<Source>()
        val combinations = AppController.databaseInstance.combinationDao().getAll()
        val animations = AppController.databaseInstance.animationsSourceDao().getAll()
        val liveImages = AppController.databaseInstance.imageSourceDao().getAllForDashboard()
        sources.addAll(combinations)
        sources.addAll(animations)
        sources.addAll(liveImages)

        val audios = AppController.databaseInstance.soundEffectSourceDao().getAll()
        // The live grid gets nothing from the database here; it fills only through addNewSource.
        sourceAudioAdapter.items.addAll(audios)
        sourceAudioAdapter.notifyDataSetChanged()

        sourceAdapter!!.items.addAll(sources)
        sourceAdapter!!.notifyDataSetChanged()

        Logger.log(TAG, "initSources sourceLiveAdapter set")

        findViewById<ImageView>(R.id.switcher_add_source_button).setOnClickListener {
            openFragment(AddSourceFragment.newInstance(), true, findViewById<LinearLayout>(R.id.switcher_right_fragment_wrapper).id)
        }
    }

    /**
     * The cast throws ClassCastException unless adapter is a SourceAdapter. Both positions must be
     * valid indices of its items.
     */
    override fun reorderItems(fromPosition: Int, toPosition: Int, adapter: Any?) {
        Logger.log(TAG, "reorderItems, adapter: $adapter, fromPosition: $fromPosition, toPosition: $toPosition")
        (adapter as SourceAdapter).let {
            // Remove-then-insert leaves the item at toPosition in the final list: [A,B,C] moving
            // 0→2 gives [B,C] and then [B,C,A]. This matches the single notifyItemMoved below.
            val source = it.items[fromPosition]
            it.items.removeAt(fromPosition)
            it.items.add(toPosition, source)

            it.notifyItemMoved(fromPosition, toPosition)
            // Only ImageSource items are saved, and every one of them is rewritten. Its order is
            // its index in the whole mixed list, so other item types still count toward the
            // numbers.
            it.items.forEachIndexed { index, item ->
                if (item is ImageSource) {
                    Logger.log(TAG, "reorderItems, update element position in database: $item")
                    item.order = index
                    AppController.databaseInstance.imageSourceDao().update(item)
                }
            }
        }
    }

    fun addNewSource(source: Source, closeSideMenu: Boolean) {
        if (closeSideMenu) {
            // Popping with a null name and POP_BACK_STACK_INCLUSIVE clears the whole back stack,
            // closing every open side fragment before the wrapper is hidden.
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            findViewById<ConstraintLayout>(R.id.switcher_fragment_full_wrapper).visibility = View.GONE
        }

        // Insert position; -1 appends the source at the end of the list
        var position = -1

        Logger.log(TAG, "addNewSource, source: $source, position: $position")

        // StreamSource goes to the live grid, SoundSource to the audio grid, and every other
        // Source to the main grid.
        if (source is StreamSource) {
            if (position != -1) {
                findViewById<RecyclerView>(R.id.switcher_sources_live_recycler).smoothScrollToPosition(position)
                sourceLiveAdapter.items.add(position, source)
                // The list has already changed on the calling thread; only the notification and
                // scroll are posted to the UI thread.
                runOnUiThread {
                    sourceLiveAdapter.notifyItemInserted(position)
                    findViewById<RecyclerView>(R.id.switcher_sources_live_recycler).smoothScrollToPosition(position)
                }
            } else {
                sourceLiveAdapter.items.add(source)
                runOnUiThread {
                    // After the append, size - 1 is the new item's index; with 4 items it is 3.
                    sourceLiveAdapter.notifyItemInserted(sourceLiveAdapter.items.size - 1)
                    findViewById<RecyclerView>(R.id.switcher_sources_live_recycler).smoothScrollToPosition(sourceLiveAdapter.items.size - 1)
                }
            }
        } else if (source is SoundSource) {
            sourceAudioAdapter.items.add(source)
            runOnUiThread {
                sourceAudioAdapter.notifyItemInserted(sourceAudioAdapter.items.size - 1)
                findViewById<RecyclerView>(R.id.switcher_sources_audio_recycler).smoothScrollToPosition(sourceAudioAdapter.items.size - 1)
            }
        } else {
            if (position != -1) {
                sourceAdapter!!.items.add(position, source)
                runOnUiThread {
                    sourceAdapter!!.notifyItemInserted(position)
                    findViewById<RecyclerView>(R.id.switcher_sources_recycler).smoothScrollToPosition(position)
                }
            } else {
                sourceAdapter!!.items.add(source)
                runOnUiThread {
                    sourceAdapter!!.notifyItemInserted(sourceAdapter!!.items.size - 1)
                    findViewById<RecyclerView>(R.id.switcher_sources_recycler).smoothScrollToPosition(sourceAdapter!!.items.size - 1)
                }
            }
        }
    }

    override fun onItemClick(position: Int, item: Any?) {
        if (item  is Source) {
            if (item is CombinationSource){
                if (selectedCombination==null){
                    val combinations = AppController.databaseInstance.combinationOptionsDao().getAll(item.uid!!)
                    if (!combinations.isNullOrEmpty()) {
                        item.combinationPreparing = true
                        item.combinations = combinations
                        this.selectedCombination = item

                        val options = selectedCombination!!.combinations!!.first()
                        options.selected = true
                        (sourceAdapter!!.items[position] as CombinationSource).combinationPreparing = true
                        sourceAdapter!!.notifyItemChanged(position)
                        findViewById<TextView>(R.id.part_switcher_output_preview_message).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.part_switcher_output_preview_message).text = getString(R.string.select_source) + options.name
                    }
                }
            }
            else {
                Logger.log(TAG,"selectedCombination1 $selectedCombination")
                val options = selectedCombination?.combinations?.firstOrNull { (it).selected }
                if (options!=null) {
                    if (setSourceToCombination(item,options,position,false)){
                        // The next option still waiting for a source becomes the selected one
                        var optionsWithAnotherSelected = selectedCombination!!.combinations!!.firstOrNull { (it).source ==null }
                        selectedCombination!!.combinations!!.forEach { (it).selected=false }
                        if (optionsWithAnotherSelected !=null) {
                            optionsWithAnotherSelected.selected = true
                            findViewById<TextView>(R.id.part_switcher_output_preview_message).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.part_switcher_output_preview_message).text = getString(R.string.select_source) + optionsWithAnotherSelected.name
                        }
                        else {
                                val combinationSelections = activeCombination
                                if (combinationSelections != null) {
                                    for (sourceOptionInSelections in combinationSelections.combinations!!) {
                                        for (sourceOptionInAnotherCombination in selectedCombination!!.combinations!!) {
                                            if (sourceOptionInSelections.source?.id == sourceOptionInAnotherCombination.source?.id) {
                                                sourceOptionInSelections.source = null
                                            }
                                        }
                                    }
                                    activeCombination = null;
                                }
                            Logger.log(TAG, "removeremovefullscreenSourcesInTheMix=" + fullscreenSourcesInTheMix.size)
                            removeFromFullscreen()
                                selectedCombination!!.combinationPreparing = false
                                selectedCombination!!.combinationAddAutomatically = true
                                val selectedCombinationInAdapterPosition = sourceAdapter!!.items.indexOfFirst { it == selectedCombination }
                                Logger.log(TAG, "selectedCombinationInAdapterPosition "  + selectedCombinationInAdapterPosition)
                                sourceAdapter!!.items[selectedCombinationInAdapterPosition] = selectedCombination!!
                                sourceAdapter!!.notifyItemChanged(selectedCombinationInAdapterPosition)
                                findViewById<RecyclerView>(R.id.switcher_sources_recycler).smoothScrollToPosition(selectedCombinationInAdapterPosition)
                                activeCombination = selectedCombination
                                selectedCombination = null
                            }
                    }
                }
            }
        }

    }

    private fun removeFromFullscreen() {
                try {
                    selectedCombination!!.combinations!!.forEach {
                        if (fullscreenSourcesInTheMix.isNotEmpty()) {
                            val sourcesIterator = fullscreenSourcesInTheMix.iterator()
                            while (sourcesIterator.hasNext()) {
                                val mixSource = sourcesIterator.next()
                                if (it.source?.id == mixSource?.id) {
                                    Logger.log(TAG, "removeremove " + mixSource?.id)
                                    fullscreenSourcesInTheMix.remove(mixSource)
                                }
                            }
                        }
                    }
                    } catch (e: ConcurrentModificationException){
                        Logger.logError(TAG, "ConcurrentModificationException removeFromFullscreenSourceList retry", e)
                        removeFromFullscreen()
                    }
                    catch (e: Exception){}
    }


    fun setSourceToCombination(item: Source, selectedSourceInCombination : TemplateCombination.Combination, position: Int, replace: Boolean): Boolean {
        if (item is StreamSource && !item.streamHasVideo()) {
            showOkDialog(getString(R.string.no_video_in_source), getString(R.string.no_video_in_source_text))
            return false
        }

        val scale = videoSource!!.width() / 960.0f
        Logger.log(TAG, "setSourceToCombination scale $scale")
        item.location = Rect(
                (selectedSourceInCombination.x * scale).toInt(),
                (selectedSourceInCombination.y * scale).toInt(),
                ((selectedSourceInCombination.x + selectedSourceInCombination.width) * scale).toInt(),
                ((selectedSourceInCombination.y + selectedSourceInCombination.height)  * scale).toInt()
        )
        Logger.log(TAG, "setSourceToCombination item.location ${item.location}")
        Logger.log(TAG, "setSourceToCombination selectedSourceInCombination.zOrder  ${selectedSourceInCombination.zOrder}")


        if (item is ImageSource) {
            if (selectedSourceInCombination.zOrder == AppConstants.Z_ORDER_0) {
                item.zOrder = AppConstants.Z_ORDER_0
                item.overlayParameters = overlayParameters0
                Logger.log(TAG, "${item.id} getOverlayParam set2 = overlayParameters0:")
            } else if (selectedSourceInCombination.zOrder == AppConstants.Z_ORDER_1) {
                item.zOrder = AppConstants.Z_ORDER_1
                item.overlayParameters = overlayParameters1
                Logger.log(TAG, "${item.id} getOverlayParam set2 = overlayParameters1:")
            }
        }
        setSourceCombinationMark(position, item,selectedSourceInCombination.name)

        if (replace) {
            item.addToLiveStream("setSourceToCombination-replace", selectedSourceInCombination.zOrder)
            item.addAudioToLiveStream()
            selectedSourceInCombination.source?.removeFromLiveStream()
            selectedSourceInCombination.source?.removeAudioFromLiveStream()
            selectedSourceInCombination.source = item
        }
        else {
            selectedSourceInCombination.source = item
        }
        return true

    }

    private fun setSourceCombinationMark(position: Int, item: Source, name: String?) {
        if (selectedCombination != null) {
            if (selectedCombination!!.combinationPreparing) {
                item.combinationMarkPreparing = name
            } else {
                item.combinationMarkPreparing = null
                item.combinationMark = name
            }
        } else {
            item.combinationMarkPreparing = null
            item.combinationMark = name
        }
        item.changeOnlyCombinationMark = true
        if (item is StreamSource) {
            sourceLiveAdapter.notifyItemChanged(position, item)
        } else {
            sourceAdapter!!.notifyItemChanged(position, item)
        }
    }
    private fun prepareStreamingServer() {
        try {
            Logger.log(TAG, "prepareStreamingServer started",true)
            server = RtmpServer()
            server!!.addEventListener(object : RtmpServer.EventListener {
                override fun onConnected(endPoint: SocketAddress?) {
                    Logger.log(TAG, "RtmpServer onConnected $endPoint",true)
                }

                override fun onDisconnected(endPoint: SocketAddress?, socketError: Int) {
                    Logger.logError(TAG, "RtmpServer onDisconnected socketError: ", socketError,true)
                    sourceLiveAdapter.items.firstOrNull { it.id == createRTMPPublisherId("$endPoint")}?.let { (it as StreamSource).removeFromAdapter() }
                }
                override fun onClientConnected(session: INetworkSink?) {
                    Logger.log(TAG, "onClientConnected ${session?.endPoint()?.toString()}",true)
                }

                override fun onPublisherConnected(session: INetworkSource?) {
                    session!!.accept(true)
                    Logger.log(TAG, "onPublisherConnected endPoint: ${session.endPoint()}",true)
                    val id = createRTMPPublisherId(session.endPoint().toString())
                    Logger.log(TAG, "onPublisherConnected id: $id",true)

                    var ip = session.endPoint().toString()

                    if (ip.contains(":")) {
                        ip = session.endPoint().toString().split(":")[0]
                    }
                    // The camera is named after the last octet of the publisher's address
                    val name = String.format(getString(R.string.camera_number), ip.split(".").last());
                    Logger.log(TAG, "onPublisherConnected name: $name",true)

                    val rtmpSource = RTMPSource(id, true, 0, false, null, true, true, true, true, id, id, name, session, livePlayer = LivePlayer(session))
                    addNewSource(rtmpSource,false)
                }
            })
            server!!.startServer(1935)
            Logger.log(TAG, "RtmpServer started on port 1935",true)
            registerService(AppConstants.NETWORK_DISCOVERY_SWITCHER_PORT, AppConstants.NETWORK_DISCOVERY_SWITCHER, AppConstants.NETWORK_DISCOVERY_SWITCHER_TYPE)
        } catch (e: Exception) {
            Logger.logError(TAG, "RTMPServer cannot be started ", e,true)
            cleanup()
        }
    }

    private fun createRTMPPublisherId(pointString: String): String {
        return pointString.replace(":", "_").replace(".", "_").replace("/", "")
    }

    private fun prepareVideoAndAudioOutput() {
        Logger.log(TAG, "prepareVideoAndAudioOutput started", true)

        selectedResolution = PreferencesManager.selectedStreamingQualityResolution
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

        videoSource!!.bitrate(CameraUtil.getBitrate(PreferencesManager.selectedStreamingQualityBitrate))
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
                    videoSource?.previewControl(s)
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
                    videoSource?.previewControl(null)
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
                    videoSource?.previewControl(s)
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

        dialog.findViewById<Button>(R.id.dialog_metadata_cancel_button).setOnClickListener(MetadataDismissListener(dialog))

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
        request.initializeStreaming(streamingValues).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(StreamingInitConsumer(this),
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
                    if (videoSource != null) {
                        videoSource!!.bitrate()
                        videoSource!!.width()
                        videoSource!!.width()
                        // Resolution is sent as width and height joined by "x", for example
                        // "1280x720"; with no video source, a bitrate of 0 and "N/A" are sent
                        // instead.
                        FirebaseAnalyticsTracker.trackStreamingError(this@MainSwitcherActivity, errorDescription, videoSource!!.bitrate(), videoSource!!.width().toString() + "x" + videoSource!!.height())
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
            streamingSession = session
            Logger.log(TAG, "startStreamingSession RTMP started" , true)
        }
    }

    //streaming

    private fun stopStreamingSession() {
        Logger.log(TAG, "stopStreamingSession called", true)

        // Passing null clears every pending callback and message, so no queued comment poll runs
        // after the stream stops.
        getCommentsHandler?.removeCallbacksAndMessages(null)
        getCommentsHandler = null

        // The sink and session are stopped and closed; the session field is cleared for the next start.
        rtmpSink?.apply {
            stop()
            close()
        }

        streamingSession?.apply {
            stop()
            close()
        }
        streamingSession = null

        setupStreamingStatus("stopped")
    }

    private fun startStreamingOnServer() {
        Logger.log(TAG, "startStreamingOnServer called")
        val service = AppController.retrofit.create<ApiInterface>(ApiInterface::class.java)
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
        val service = AppController.retrofit.create<ApiInterface>(ApiInterface::class.java)
        val responseCall = service.stopStreaming()
        responseCall.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Logger.log(TAG, "response stopStreamingOnServer $it")
                    Logger.log(TAG, "response stopStreamingOnServer currentPlan ${currentPlan}")

                    stopCountdownTimer()

                    // The success and error branches run the same teardown, so the local stream,
                    // timer and free-plan refresh happen even when the server call fails.
                    stopStreamingSession()

                    if (currentPlan != null) {
                        //if user has free plan get the minutes used
                        if (currentPlan?.playStoreId.isNullOrBlank()) {
                            getFreePlanUsage(false)
                        }
                    }
                }, {
                    Logger.logError(TAG, " stopStreamingOnServer error:", it, true)
                    Logger.logError(TAG, " stopStreamingOnServer currentPlan:${currentPlan}", it, true)
                    stopCountdownTimer()

                    stopStreamingSession()

                    if (currentPlan != null) {
                        //if user has free plan get the minutes used
                        if (currentPlan?.playStoreId.isNullOrBlank()) {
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
                writerSessionVideo!!.close()
                // Clearing the field right after stop makes a second call, such as onError
                // followed by a user stop, do nothing.
                writerSessionVideo = null
                Logger.log(TAG, "stopVideoWriterSession videoFile: $videoFileName", true)

                // The gallery entry and dialog need both the path and the name; otherwise the file
                // is left on disk with no database row.
                if (videoFilePath != null && videoFileName != null) {
                    // add this video to the gallery
                    Logger.log(TAG, "stopVideoWriterSession videoFile added to the Gallery", true)

                    AppController.databaseInstance.galleryDao().insert(GalleryItem(null, videoFilePath!!, videoFileName!!, "video"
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
            notificationBroadCastReceivers.add(notificationBroadCastReceiver!!)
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

    private fun onNotificationReceivedDeviceStreamFailed(
        errorCode: String?,
        errorAccountId: String?
    ) {
        Logger.log(TAG, "onNotificationReceivedDeviceStreamFailed errorCode $errorCode")
        if (errorCode != null) {
            // The account-less codes stop the server stream before the dialog appears. The dialog
            // can still offer Continue when local recordings are enabled. Null codes and codes not
            // listed here do nothing.
            when (errorCode) {
                "110" -> {
                    FirebaseAnalyticsTracker.trackStreamingNotificationError(this, errorCode, null)
                    stopStreamingOnServer()
                    showStreamingErrorDialog(
                        getText(R.string.streaming_error_upload).toString(),
                        null,
                        null
                    )
                }
                "111" -> {
                    FirebaseAnalyticsTracker.trackStreamingNotificationError(this, errorCode, null)
                    stopStreamingOnServer()
                    showStreamingErrorDialog(
                        getText(R.string.streaming_error_upload).toString(),
                        null,
                        null
                    )
                }
                "100", "112", "114" -> {
                    FirebaseAnalyticsTracker.trackStreamingNotificationError(this, errorCode, null)
                    stopStreamingOnServer()
                    showStreamingErrorDialog(getString(R.string.streaming_error_restreaming), null, null)
                }
                "113" -> {
                    FirebaseAnalyticsTracker.trackStreamingNotificationError(this, errorCode, null)
                    stopStreamingOnServer()
                    showStreamingErrorDialog(
                        getString(R.string.streaming_error_other_device),
                        null,
                        null
                    )
                }
                "120" -> {
                    var outputFailedToStream = outputsFragment?.userOutputsList?.firstOrNull {
                        it.id == errorAccountId
                    }

                    // The empty argument keeps the format slot filled when the outputs list is not
                    // available.
                    var mainQuestion = String.format(getString(R.string.streaming_error_instagram_login), "")
                    if (outputFailedToStream != null) {
                        mainQuestion = String.format(
                            getString(R.string.streaming_error_instagram_login),
                            "\"${outputFailedToStream.title}\""
                        )
                    }
                    showStreamingErrorDialog(
                        mainQuestion,
                        errorAccountId
                    )
                    FirebaseAnalyticsTracker.trackStreamingNotificationError(
                        this,
                        errorCode,
                        outputFailedToStream?.socialMediaAccountType
                    )
                }
                "141" -> {
                    var outputFailedToStream = outputsFragment?.userOutputsList?.firstOrNull {
                        it.id == errorAccountId
                    }

                    // The channel token is replaced before HTML parsing, so the quoted title
                    // becomes part of the markup.
                    var youtubeMainQuestion: Spanned? = Html.fromHtml(
                        resources.getString(R.string.alert_message_check_youtube_account).replace("%YOUTUBE_CHANNEL_NAME%", "")
                    )
                    if (outputFailedToStream != null) {
                        youtubeMainQuestion = Html.fromHtml(
                            resources.getString(R.string.alert_message_check_youtube_account).replace("%YOUTUBE_CHANNEL_NAME%", "\"${outputFailedToStream.title}\"")
                        )
                    }

                    // The empty plain message makes the dialog show the Spanned YouTube text
                    // instead.
                    showStreamingErrorDialog("", errorAccountId, youtubeMainQuestion)
                    FirebaseAnalyticsTracker.trackStreamingNotificationError(
                        this,
                        errorCode,
                        outputFailedToStream?.socialMediaAccountType
                    )
                }
                "121", "131", "151", "152", "161", "115", "142" -> {
                    var outputFailedToStream = outputsFragment?.userOutputsList?.firstOrNull {
                        it.id == errorAccountId
                    }
                    // For code 115 the platform name is empty, so the message has an empty
                    // platform slot.
                    var platform: String = getPlatform(errorCode)

                    var mainQuestion = String.format(
                        getString(R.string.streaming_error_general_account_streaming),
                        "",
                        platform
                    )
                    if (outputFailedToStream != null) {
                        mainQuestion = String.format(
                            getString(R.string.streaming_error_general_account_streaming),
                            "\"${outputFailedToStream.title}\"",
                            platform
                        )
                    }

                    FirebaseAnalyticsTracker.trackStreamingNotificationError(
                        this,
                        errorCode,
                        outputFailedToStream?.socialMediaAccountType
                    )
                    showStreamingErrorDialog(mainQuestion, errorAccountId)
                }
            }
        }
    }

    /**
     * Maps a destination error code to the platform name shown in the message. Codes 141 and 142
     * both map to YouTube, and unknown codes give "".
     */
    private fun getPlatform(errorCode: String?): String {
        return when (errorCode) {
            "121" -> getString(R.string.instagram)
            "131" -> getString(R.string.facebook)
            "151", "152" -> getString(R.string.linkedin)
            "161" -> getString(R.string.twitch)
            "142", "141" -> getString(R.string.youtube)
            else -> ""
        }
    }

    /**
     * Shows a streaming error. While other destinations are still enabled the user
     * can choose to stop streaming or to continue on the remaining ones.
     */
    private fun showStreamingErrorDialog(
        mainQuestion: String,
        errorAccountId: String? = null,
        youtubeMainQuestion: Spanned? = null
    ) {
        // Kotlin parameters are read-only, so they are shadowed with vars to allow appending the
        // continue hint. The Spanned one is widened to CharSequence because TextUtils.concat
        // returns a CharSequence, which keeps the HTML spans.
        var mainQuestion = mainQuestion
        var youtubeMainQuestion: CharSequence? = youtubeMainQuestion
        Logger.log(TAG, "streamingErrorDialog accountId $errorAccountId")
        var positiveButtonText: String? = null
        var negativeButtonText = getString(R.string.ok)
        // An account id means a single destination failed (codes 120 and up). Without one the
        // failure is global, so only enabled local recordings can keep going.
        if (!errorAccountId.isNullOrBlank()) {

            val otherEnabledDestinations =
                outputsFragment?.userOutputsList?.filter {
                    it.enabled && it.id != errorAccountId
                }
            Logger.log(
                TAG,
                "showStreamingErrorDialog otherEnabledDestinations ${otherEnabledDestinations!!.size}"
            )
            if (otherEnabledDestinations.isNotEmpty()) {
                // The failed destination is marked only while streaming can go on elsewhere.
                setStreamingErrorIndicatorToDestination(errorAccountId)
                Logger.log(
                    TAG,
                    "streamingErrorDialog accountId $errorAccountId, there are still other enabled destinations"
                )
                // The list is non-empty here, so exactly one of the two branches runs. Any
                // remaining non-local destination gives the "continue on other" hint. The
                // "continue locally" hint is used only when every remaining destination is a local
                // recording.
                if (otherEnabledDestinations.filter {
                        it.socialMediaAccountType != "local-video-file" &&
                                it.socialMediaAccountType != "local-audio-file"
                    }.isNotEmpty()) {
                    Logger.log(
                        TAG,
                        "streamingErrorDialog accountId $errorAccountId, there are still other enabled destinations, but social media accounts"
                    )
                    // Each call fills only one of the two message forms. The hint is appended to
                    // whichever one carries text.
                    if (mainQuestion.isNotBlank()) {
                        mainQuestion += getString(R.string.you_can_continue_streaming_on_other)
                    }
                    if (!youtubeMainQuestion.isNullOrBlank()) {
                        youtubeMainQuestion = TextUtils.concat(
                            youtubeMainQuestion,
                            getText(R.string.you_can_continue_streaming_on_other)
                        )
                    }
                    positiveButtonText = getString(R.string.stop)
                    negativeButtonText = getString(R.string._continue)
                } else if (otherEnabledDestinations.filter {
                        it.socialMediaAccountType == "local-video-file" ||
                                it.socialMediaAccountType == "local-audio-file"
                    }.isNotEmpty()) {
                    Logger.log(
                        TAG,
                        "streamingErrorDialog accountId $errorAccountId, there are still other enabled destinations, but local recordings"
                    )
                    if (mainQuestion.isNotBlank()) {
                        mainQuestion += getString(R.string.you_can_continue_streaming_locally)
                    }
                    if (!youtubeMainQuestion.isNullOrBlank()) {
                        youtubeMainQuestion = TextUtils.concat(
                            youtubeMainQuestion,
                            getText(R.string.you_can_continue_streaming_locally)
                        )
                    }
                    positiveButtonText = getString(R.string.stop)
                    negativeButtonText = getString(R.string._continue)
                }
            } else {
                Logger.log(
                    TAG,
                    "streamingErrorDialog accountId $errorAccountId, there is nothing left enabled"
                )
                // The failed destination was the last enabled one, so the server stream is stopped
                // and the dialog offers only OK.
                stopStreamingOnServer()
            }
        } else {
            // No destination is excluded here because no single account failed.
            val otherLocalEnabledDestinations =
                outputsFragment?.userOutputsList?.filter {
                    it.enabled && (it.socialMediaAccountType == "local-video-file" ||
                            it.socialMediaAccountType == "local-audio-file")
                }
            if (otherLocalEnabledDestinations?.isNotEmpty() == true) {
                Logger.log(
                    TAG,
                    "streamingErrorDialog accountId $errorAccountId, there are still other enabled destinations, but local recordings"
                )
                if (mainQuestion.isNotBlank()) {
                    mainQuestion += getString(R.string.you_can_continue_streaming_locally)
                }
                if (!youtubeMainQuestion.isNullOrBlank()) {
                    youtubeMainQuestion = TextUtils.concat(
                        youtubeMainQuestion,
                        getText(R.string.you_can_continue_streaming_locally)
                    )
                }
                positiveButtonText = getString(R.string.stop)
                negativeButtonText = getString(R.string._continue)
            } else {
                Logger.log(
                    TAG,
                    "streamingErrorDialog accountId $errorAccountId, there is nothing left enabled"
                )
            }
        }
        // custom dialog
        val dialog = Dialog(this)
        // requestFeature must run before setContentView, or the window throws.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(layoutInflater.inflate(R.layout.dialog_delete, null))
        dialog.show()
        // A transparent window background lets the layout's own background and shape show.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        //Main content
        (dialog.findViewById(R.id.dialog_delete_title) as TextView).text =
            getString(R.string.streaming_error_title)
        // Plain text takes precedence. The Spanned message gets LinkMovementMethod so that links
        // from its HTML are clickable.
        if (mainQuestion.isNotBlank()) {
            (dialog.findViewById(R.id.dialog_delete_question) as TextView).text = mainQuestion
        } else if (!youtubeMainQuestion.isNullOrBlank()) {
            (dialog.findViewById(R.id.dialog_delete_question) as TextView).text = youtubeMainQuestion
            (dialog.findViewById(R.id.dialog_delete_question) as TextView).movementMethod = LinkMovementMethod.getInstance()
        } else {
            (dialog.findViewById(R.id.dialog_delete_question) as TextView).text = youtubeMainQuestion
            (dialog.findViewById(R.id.dialog_delete_question) as TextView).movementMethod = LinkMovementMethod.getInstance()
        }

        //positive button
        if (positiveButtonText.isNullOrEmpty()) {
            (dialog.findViewById(R.id.dialog_delete_yes_button) as Button).visibility = View.GONE
        } else {
            (dialog.findViewById(R.id.dialog_delete_yes_button) as Button).visibility =
                View.VISIBLE
            (dialog.findViewById(R.id.dialog_delete_yes_button) as Button).text =
                positiveButtonText
            (dialog.findViewById(R.id.dialog_delete_yes_button) as Button).setOnClickListener(object :
                View.OnClickListener {
                // The button is disabled on the first tap so repeated taps cannot run the stop
                // calls again before the dismiss takes effect.
                override fun onClick(view: View) {
                    (dialog.findViewById(R.id.dialog_delete_yes_button) as Button).isEnabled = false
                    // Every branch that shows this button sets its text to the Stop string, so a
                    // visible button always stops both the server stream and the local writer
                    // session.
                    if (positiveButtonText == getString(R.string.stop)) {
                        stopStreamingOnServer()
                        stopVideoWriterSession()
                    }
                    dialog.dismiss()
                }
            })
        }

        //negative button
        (dialog.findViewById(R.id.dialog_delete_no_button) as Button).text = negativeButtonText
        (dialog.findViewById(R.id.dialog_delete_no_button) as Button).setOnClickListener { dialog.dismiss() }
    }

    private fun onNotificationReceivedStartRtmpStream(url: String?) {
        Logger.log(TAG, "onNotificationReceivedStartRtmpStream called, url: $url")
        // A null url throws here instead of starting a session.
        startStreamingSession(url!!)
    }

    private fun onNotificationReceivedStartReadyForLive() {
        Logger.log(TAG, "onNotificationReceivedStartReadyForLive called")
        setupStreamingStatus("ready")

        // the success message is only shown while the switcher sources are on screen
        if (findViewById<RecyclerView>(R.id.switcher_sources_recycler) != null) {
            val successMessage: String = getString(R.string.everything_ready_for_live)
            showOkDialog(successMessage, "")
        }
    }

    /* COMMENTS AND GUESTS */
    private fun registerForCommentsNotifications() {
        val commentsApi: ApiInterface = AppController.retrofit.create(ApiInterface::class.java)
        // The response is only logged. New comments reach the screen through
        // onNotificationReceivedNewComment.
        commentsApi.getLiveComments()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            Logger.log(TAG, "registerForCommentsNotifications response: $it")
                        },
                        {
                            Logger.logError(TAG, "registerForCommentsNotifications error: ", it, true)
                        }
                )
    }

    /**
     * The comment is added to the fragment even when it is not on screen, so the list is complete
     * when it is opened.
     */
    private fun onNotificationReceivedNewComment(comment: SocialMediaComment) {
        Logger.log(TAG, "onNotificationReceivedNewComment called, comment: $comment")

        // add the new comment to the list
        commentsFragment?.addNewComment(comment)

        // check if we are already on the comments fragment, if not display the circle
        val fm: FragmentManager = supportFragmentManager
        val fragmentHolder: LinearLayout = findViewById(R.id.switcher_settings_fragment_wrapper)
        val currentFragment: Fragment? = fm.findFragmentById(fragmentHolder.id)
        // This compares classes rather than instances, so any CommentsFragment in the wrapper
        // counts as open. An empty wrapper (null) also shows the unread circle.
        if (currentFragment == null || currentFragment::class != CommentsFragment::class) {
            val commentCircle: ImageView = findViewById(R.id.switcher_settings_menu_comments_circle)
            commentCircle.visibility = View.VISIBLE
        }
    }

    /* clears the received comments and hides the new comment indicator */
    private fun resetComments() {
        Logger.log(TAG, "resetComments...")

        // The circle is hidden even when the fragment was never created.
        commentsFragment?.resetComments()
        val commentsCircle: ImageView = findViewById(R.id.switcher_settings_menu_comments_circle)
        commentsCircle.visibility = View.GONE
    }

    /**
     * Rendering depends only on the stored status. The "preparing" branch also sends one analytics
     * event per enabled output each time it runs.
     */
    fun setupStreamingStatus(streamingStatus: String?) {
        Logger.log(TAG, "setupStreamingStatus called")

        // A null or blank argument keeps the previous status, so the call only redraws the
        // controls for the current state. A value matching no branch below is still stored but
        // leaves the controls unchanged.
        if (!streamingStatus.isNullOrBlank()) {
            this.streamingStatus = streamingStatus
        }

        when (this.streamingStatus) {
            "stopped" -> {
                val startButton: ImageView = findViewById(R.id.start_streaming_button)
                startButton.setImageResource(R.drawable.prepare)

                val statusText: TextView = findViewById(R.id.start_streaming_status_text)
                statusText.text = getString(R.string.prepare_to_go_live)

                val cancelButton: TextView = findViewById(R.id.start_streaming_cancel_button)
                cancelButton.visibility = View.GONE
            }

            "preparing" -> {
                val startButton: ImageView = findViewById(R.id.start_streaming_button)
                startButton.setImageResource(R.drawable.stop)

                val statusText: TextView = findViewById(R.id.start_streaming_status_text)
                statusText.text = getString(R.string.streaming_is_preparing)

                val cancelButton: TextView = findViewById(R.id.start_streaming_cancel_button)
                cancelButton.visibility = View.VISIBLE

                // One prepare event is sent per enabled output. Nothing is tracked when the
                // outputs fragment or its list is null.
                outputsFragment?.userOutputsList?.filter { it.enabled }?.forEach {
                    // track prepare streaming event
                    FirebaseAnalyticsTracker.trackPrepareStreaming(
                            this,
                            it.socialMediaAccountType
                    )
                }
            }

            "ready" -> {
                val startButton: ImageView = findViewById(R.id.start_streaming_button)
                startButton.setImageResource(R.drawable.go_live)

                val statusText: TextView = findViewById(R.id.start_streaming_status_text)
                statusText.text = getString(R.string.go_live)

                val cancelButton: TextView = findViewById(R.id.start_streaming_cancel_button)
                cancelButton.visibility = View.VISIBLE
            }

            "started" -> {
                val startButton: ImageView = findViewById(R.id.start_streaming_button)
                startButton.setImageResource(R.drawable.stop)

                val statusText: TextView = findViewById(R.id.start_streaming_status_text)
                statusText.text = getString(R.string.live)

                val cancelButton: TextView = findViewById(R.id.start_streaming_cancel_button)
                cancelButton.visibility = View.GONE
            }
        }
    }

    private fun setupSettingsButtons() {
        Logger.log(TAG, "setupSettingsButtons called")
        val startButton: ImageView = findViewById(R.id.start_streaming_button)
        startButton.setOnClickListener {
            startStreamingButtonClicked()
        }

        val cancelButton: TextView = findViewById(R.id.start_streaming_cancel_button)
        cancelButton.setOnClickListener {
            // Cancel events are tracked for every enabled output before the session is stopped. No
            // event is sent if the fragment or its list is null.
            outputsFragment?.userOutputsList?.filter { it.enabled }?.forEach {
                // track cancel streaming event
                FirebaseAnalyticsTracker.trackCancelStreaming(
                        this,
                        it.socialMediaAccountType
                )
            }

            // The server stream is stopped first, then the local writer session.
            stopStreamingOnServer()
            stopVideoWriterSession()
        }

        val outputsButton: ImageView = findViewById(R.id.switcher_settings_menu_outputs_button)
        outputsButton.setOnClickListener {
            // All icons are reset to white first, so only the tapped button stays highlighted.
            makeAllSettingButtonInactive()
            // SRC_IN tints only the non-transparent pixels of the icon.
            outputsButton.setColorFilter(ContextCompat.getColor(this, R.color.buttonBlueColor), PorterDuff.Mode.SRC_IN)
            // addToStack is false, so each tab replaces the previous one and Back does not step
            // through tabs.
            openFragment(fragment = outputsFragment!!, addToStack = false, destinationId = (findViewById<LinearLayout>(R.id.switcher_settings_fragment_wrapper)).id)

            // track open new fragment event
            FirebaseAnalyticsTracker.trackOpenLeftDestinations(this)
        }

        val settingsButton: ImageView = findViewById(R.id.switcher_settings_menu_settings_button)
        settingsButton.setOnClickListener {
            makeAllSettingButtonInactive()
            settingsButton.setColorFilter(ContextCompat.getColor(this, R.color.buttonBlueColor), PorterDuff.Mode.SRC_IN)
            openFragment(fragment = SettingsFragment.newInstance(), addToStack = false, destinationId = (findViewById<LinearLayout>(R.id.switcher_settings_fragment_wrapper)).id)

            // track open new fragment event
            FirebaseAnalyticsTracker.trackOpenLeftSettings(this)
        }

        val galleryButton: ImageView = findViewById(R.id.switcher_settings_menu_gallery_button)
        galleryButton.setOnClickListener {
            makeAllSettingButtonInactive()
            galleryButton.setColorFilter(ContextCompat.getColor(this, R.color.buttonBlueColor), PorterDuff.Mode.SRC_IN)
            openFragment(fragment = GalleryFragment.newInstance(), addToStack = false, destinationId = (findViewById<LinearLayout>(R.id.switcher_settings_fragment_wrapper)).id)

            // track open new fragment event
            FirebaseAnalyticsTracker.trackOpenLeftGallery(this)
        }

        val guestsButton: ImageView = findViewById(R.id.switcher_settings_menu_guests_button)
        guestsButton.setOnClickListener {
            // The fragment is opened only when it exists, but the event below is tracked either
            // way.
            inviteGuestsFragment?.let {
                makeAllSettingButtonInactive()
                guestsButton.setColorFilter(ContextCompat.getColor(this, R.color.buttonBlueColor), PorterDuff.Mode.SRC_IN)
                openFragment(fragment = inviteGuestsFragment!!, addToStack = false, destinationId = (findViewById<LinearLayout>(R.id.switcher_settings_fragment_wrapper)).id)
            }

            // track open new fragment event
            FirebaseAnalyticsTracker.trackOpenLeftGuests(this)
        }

        val commentsButton: ImageView = findViewById(R.id.switcher_settings_menu_comments_button)
        commentsButton.setOnClickListener {
            makeAllSettingButtonInactive()
            commentsButton.setColorFilter(ContextCompat.getColor(this, R.color.buttonBlueColor), PorterDuff.Mode.SRC_IN)
            val commentsCircle: ImageView = findViewById(R.id.switcher_settings_menu_comments_circle)
            commentsCircle.visibility = View.GONE // remove the circle indicator
            // The circle is hidden before opening, because the user is now viewing the comments.
            openFragment(fragment = commentsFragment!!, addToStack = false, destinationId = (findViewById<LinearLayout>(R.id.switcher_settings_fragment_wrapper)).id)

            // track open new fragment event
            FirebaseAnalyticsTracker.trackOpenLeftComments(this)
        }

        val notesButton: ImageView = findViewById(R.id.switcher_settings_menu_notes_button)
        notesButton.setOnClickListener {
            makeAllSettingButtonInactive()
            notesButton.setColorFilter(ContextCompat.getColor(this, R.color.buttonBlueColor), PorterDuff.Mode.SRC_IN)
            openFragment(fragment = notesFragment!!, addToStack = false, destinationId = (findViewById<LinearLayout>(R.id.switcher_settings_fragment_wrapper)).id)

            // track open new fragment event
            FirebaseAnalyticsTracker.trackOpenLeftNotes(this)
        }

        // This sets the initial state to "stopped" and draws the prepare button before any
        // streaming event arrives.
        setupStreamingStatus("stopped")

        // prepare fragment objects
        commentsFragment = CommentsFragment.newInstance()
        outputsFragment = OutputsFragment.newInstance()
        notesFragment = NotesFragment.newInstance()

        // this will trigger the outputs button as default
        outputsButton.performClick()
    }

    /**
     * Resets the six menu icons to white. Every menu button calls this before highlighting itself.
     */
    private fun makeAllSettingButtonInactive() {
        Logger.log(TAG, "makeAllSettingButtonInactive called")
        findViewById<ImageView>(R.id.switcher_settings_menu_outputs_button).setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN)
        findViewById<ImageView>(R.id.switcher_settings_menu_settings_button).setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN)
        findViewById<ImageView>(R.id.switcher_settings_menu_gallery_button).setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN)
        findViewById<ImageView>(R.id.switcher_settings_menu_guests_button).setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN)
        findViewById<ImageView>(R.id.switcher_settings_menu_comments_button).setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN)
        findViewById<ImageView>(R.id.switcher_settings_menu_notes_button).setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN)
    }

    private fun setStreamingIndicatorToDestinations() {
        // Only outputs with no status yet are marked and tracked, so a repeated call does not send
        // a second start event for outputs already live. The resolution is built as width x
        // height, for example 1280 and 720 give "1280x720". videoSource is dereferenced only when
        // at least one output matches, and it throws if it is null then.
        outputsFragment?.userOutputsList?.filter { it.enabled && (it.streamingStatus.isNullOrBlank()) }?.forEach {
            it.streamingStatus = "live"
            FirebaseAnalyticsTracker.trackStartStreaming(
                    this,
                    it.socialMediaAccountType,
                    videoSource!!.bitrate(),
                    "${videoSource!!.width()}x${videoSource!!.height()}"
            )
        }
        // The adapter is refreshed after the statuses are changed so the list shows "live". It
        // throws if the fragment exists but its list is null.
        outputsFragment?.let {
            it.notifyDataSetChanges(it.userOutputsList!!)
        }
    }

    private fun setStreamingErrorIndicatorToDestination(destinationId: String) {
        // Only the destination with the matching id is marked as "error", and then the whole list
        // is redrawn.
        outputsFragment?.userOutputsList?.find { it.id == destinationId }?.streamingStatus = "error"
        outputsFragment?.notifyDataSetChanges(outputsFragment?.userOutputsList!!)
    }

    private fun removeStreamingIndicatorsToDestinations() {
        // Every destination's streaming status is cleared, not just those with an error.
        outputsFragment?.userOutputsList?.forEach { it.streamingStatus = null }
        outputsFragment?.notifyDataSetChanges(outputsFragment?.userOutputsList!!)
    }

    fun prepareLoginWithFacebook(add_output_add_facebook_button_hidden: LoginButton, addPages: Boolean) {
        // Logging out first means the click below starts a new login asking for
        // FACEBOOK_ACCOUNT_SCOPES, not reusing a previous session.
        LoginManager.getInstance().logOut()
        add_output_add_facebook_button_hidden.setPermissions(AppConstants.FACEBOOK_ACCOUNT_SCOPES)
        // A fresh CallbackManager is made for each login. onActivityResult forwards a result to it
        // once and then drops it.
        facebookCallbackManager = CallbackManager.Factory.create()
        facebookCallbackManager?.let {
            add_output_add_facebook_button_hidden.registerCallback(
                it,
                FacebookLoginCallback(this, addPages)
            )
        }
        // The flag is set before the hidden button launches the external login. Every
        // onActivityResult clears it, whatever the request code.
        intentStartedDontFinish = true
        add_output_add_facebook_button_hidden.performClick()
    }

    override fun openFragment(
        fragment: Fragment?,
        addToStack: Boolean,
        destinationId: Int
    ) {
        fragment ?: return
        val currentFragment = supportFragmentManager.findFragmentById(destinationId)
        Logger.log(TAG, "openFragment called, currentFragment: $currentFragment")
        // An early return happens only when the same fragment class is already shown in this
        // container. OutputsFragment and GalleryFragment are always replaced again, so reopening
        // them rebuilds them.
        if ((currentFragment != null && currentFragment::class == fragment::class) && (fragment::class != OutputsFragment::class && fragment::class != GalleryFragment::class)) {
            return
        }

        val rightWrapper = findViewById<LinearLayout>(R.id.switcher_right_fragment_wrapper)
        if (destinationId == rightWrapper.id) {
            val fullWrapper = findViewById<ConstraintLayout>(R.id.switcher_fragment_full_wrapper)
            fullWrapper.visibility = View.VISIBLE
        }
        if (addToStack) {
            Logger.log(TAG, "openFragment and add to stack, fragment: $fragment")
            supportFragmentManager.inTransaction {
                replace(destinationId, fragment)
                    .addToBackStack(fragment.tag)
            }
        } else {
            Logger.log(TAG, "openFragment without adding to stack, fragment: $fragment")
            supportFragmentManager.inTransaction {
                replace(destinationId, fragment)
            }
        }
    }

    override fun closeRightMenu() {
        hideKeyboard(currentFocus)
        // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry, so all stacked
        // right-menu fragments close together.
        supportFragmentManager.popBackStack(
            null,
            FragmentManager.POP_BACK_STACK_INCLUSIVE
        )
        // Hiding the wrapper waits 300 ms, so the container stays visible while the popped
        // fragments play their slide-out animations.
        Handler().postDelayed(
            {
                val fullWrapper =
                    findViewById<ConstraintLayout>(R.id.switcher_fragment_full_wrapper)
                fullWrapper.visibility = View.GONE
            },
            300
        )
    }

    // Begins a transaction with the slide animations, applies func to it and commits it.
    private inline fun FragmentManager.inTransaction(func: FragmentTransaction.() -> Unit) {
        val transaction = beginTransaction()
        // The four animations are enter, exit, pop-enter and pop-exit. They are set before func
        // runs because they apply only to operations added after this call.
        transaction.setCustomAnimations(
            R.anim.slide_in_from_right,
            R.anim.slide_out_to_left,
            R.anim.slide_in_from_left,
            R.anim.slide_out_to_right
        )
        transaction.func()
        transaction.commit()
    }

    override fun onBackPressed() {
        Logger.log(
            TAG,
            "onBackPressed called ${supportFragmentManager.backStackEntryCount}"
        )
        // A count of exactly 1 means the last stacked fragment is leaving, so the full wrapper is
        // hidden before the pop. In this branch, fullscreen preview is never checked.
        if (supportFragmentManager.backStackEntryCount == 1) {
            Logger.log(TAG, "onBackPressed hide full wrapper")
            val fullWrapper = findViewById<ConstraintLayout>(R.id.switcher_fragment_full_wrapper)
            fullWrapper.visibility = View.GONE
            super.onBackPressed()
        } else {
            // With 0 or more than 1 entries, a fullscreen preview takes the back press first, and
            // nothing is popped.
            if (this.previewFullscreen) {
                turnOffFullscreen()
                this.previewFullscreen = false
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.log(
            TAG,
            "onActivityResult requestCode: $requestCode, resultCode: $resultCode, data: $data"
        )
        intentStartedDontFinish = false
        // REQUEST_GET_SINGLE_FILE carries a picked image and GOOGLE_SIGN_IN a Google sign-in. Any
        // other code goes to the Facebook callback manager, if one is pending.
        if (requestCode == AppConstants.REQUEST_GET_SINGLE_FILE) {
            Logger.log(TAG, "onActivityResult resultCode is uploading image")
            if (resultCode == Activity.RESULT_OK) {
                val base64Image = ImageUtil.encodeImage(this, data!!.data!!)
                val rightWrapper = findViewById<LinearLayout>(R.id.switcher_right_fragment_wrapper)
                val currentFragment = supportFragmentManager.findFragmentById(rightWrapper.id)
                // The image reaches the fragment only if AddSourceImagesFragment is still in the
                // right wrapper and encoding gave a non-null result. Otherwise it is dropped.
                if (currentFragment != null && currentFragment::class == AddSourceImagesFragment::class && base64Image != null) {
                    Logger.log(
                        TAG,
                        "onActivityResult uploading image to AddSourceFragment"
                    )
                    (currentFragment as AddSourceImagesFragment).setBase64Image(base64Image)
                }
            }
        } else if (requestCode == AppConstants.GOOGLE_SIGN_IN) {
            Logger.log(
                TAG,
                "onActivityResult login with Google, resultCode: $resultCode"
            )
            if (resultCode == Activity.RESULT_OK) {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                // getResult throws ApiException when the sign-in task failed.
                val signInAccount = task.getResult(ApiException::class.java)
                var allGranted = true
                // Every requested scope must be granted. One missing scope shows a toast, records
                // an analytics error and adds no destination.
                for (item in signInAccount!!.requestedScopes) {
                    if (!signInAccount.grantedScopes.contains(item)) {
                        allGranted = false
                    }
                }
                if (!allGranted) {
                    Toast.makeText(
                        this,
                        R.string.sm_account_permissions_required,
                        Toast.LENGTH_SHORT
                    ).show()
                    FirebaseAnalyticsTracker.trackAddDestinationError(
                        this,
                        "youtube",
                        "google_premissions_error"
                    )
                    return
                }
                val rightWrapper = findViewById<LinearLayout>(R.id.switcher_right_fragment_wrapper)
                val currentFragment = supportFragmentManager.findFragmentById(rightWrapper.id)
                // The account is passed on only while AddOutputOptionsFragment is still the
                // visible right-wrapper fragment.
                if (currentFragment != null && currentFragment::class == AddOutputOptionsFragment::class) {
                    Logger.log(
                        TAG,
                        "onActivityResult adding google as destination"
                    )
                    (currentFragment as AddOutputOptionsFragment).addYoutubeDestination(
                        signInAccount
                    )
                }
            } else {
                FirebaseAnalyticsTracker.trackAddDestinationError(
                    this,
                    "youtube",
                    "google_error_code $resultCode"
                )
            }
        } else {
            if (facebookCallbackManager != null) {
                Logger.log(
                    TAG,
                    "onActivityResult login with facebook"
                )
                facebookCallbackManager!!.onActivityResult(requestCode, resultCode, data)
                // Clearing the manager after one result keeps a later unrelated result from
                // reaching a finished login.
                facebookCallbackManager = null
            }
        }
    }

    /**
     * Each released resource is set to null, so a second call skips whatever is already gone.
     */
    private fun cleanup() {
        Logger.log(TAG, "cleanup called")
        stopStreamingOnServer()
        stopVideoWriterSession()
        if (videoSource != null) {
            Logger.log(
                TAG,
                "cleanup videoSource is not null, releasing and set to null"
            )
            // The preview is detached before the source is stopped and released.
            videoSource?.previewControl(null)
            videoSource!!.stop()
            videoSource!!.release()
            videoSource = null
        }
        if (audioSource != null) {
            Logger.log(
                TAG,
                "cleanup audioSource is not null, releasing and set to null"
            )
            audioSource!!.stop()
            audioSource!!.release()
            audioSource = null
        }
        if (vonageSession != null) {
            Logger.log(
                TAG,
                "cleanup vonageSession is not null, stopping and set to null"
            )
            vonageSession!!.disconnect()
            disconnectFromVonage()
            vonageSession = null
        }
        if (publisher != null) {
            if (publisher!!.capturer != null) {
                publisher!!.capturer.stopCapture()
            }
        }

        if (noNeededSourcesTimerRemoval != null) {
            // A null token removes every pending callback and message on this handler.
            noNeededSourcesTimerRemoval?.removeCallbacksAndMessages(null)
        }
        if (server != null) {
            Logger.log(
                TAG,
                "cleanup server is not null, stopping and set to null"
            )
            server!!.stopServer()
            server = null
        }
        Logger.log(
            TAG,
            "cleanup set videoParameters to null"
        )
        videoParameters = null
        Logger.log(
            TAG,
            "cleanup set audioParameters to null"
        )
        audioParameters = null
        Logger.log(
            TAG,
            "cleanup set overlayParameters to null"
        )
        if (clickedCombinationItem != null) {
            if (sourceAdapter != null) {
                val currentCombinationItem =
                    sourceAdapter!!.items.find { it is ImageSource && it.id == clickedCombinationItem!!.id }
                (currentCombinationItem as CombinationSource?)?.combinationPreparing = false
            }
            Logger.log(
                TAG,
                "cleanup set clickedCombinationItem to null"
            )
            clickedCombinationItem = null
        }

        if (sourceAdapter != null) {
            // find returns only the first activated item, so only that one is reset before the
            // adapter refreshes.
            val source = sourceAdapter?.items?.find { it.activated }
            if (source != null) {
                source.activated = false
            }
            Logger.log(
                TAG,
                "cleanup set all adapter items inactive"
            )
            sourceAdapter?.notifyDataSetChanged()
        }

    }


    override fun onDestroy() {
        Logger.log(TAG, "onDestroy, clean up everything")
        // Locking on the activity keeps cleanup from overlapping other blocks that synchronize on
        // this instance.
        synchronized(this) { cleanup() }
        if (nsdManager != null) {
            try {
                Logger.log(
                    TAG,
                    "onDestroy, try to unregister nsdManager mRegistrationListener"
                )
                // unregisterService throws if the listener is not registered. The exception is
                // logged, and teardown continues.
                nsdManager?.unregisterService(mRegistrationListener)
            } catch (e: Exception) {
                Logger.logError(
                    TAG,
                    "onDestroy, cannot unregister nsdManager mRegistrationListener",
                    e
                )
            }
        }
        try {
            setContentView(null)
        } catch (e: Exception) {

        }
        try {
            Logger.log(
                TAG,
                "onDestroy, try to unregister notificationBroadCastReceiver"
            )
            // Every receiver registered with the local broadcast manager is removed. Any
            // exception is logged so super.onDestroy still runs.
            notificationBroadCastReceivers.forEach {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
            }
            notificationBroadCastReceivers.clear()
        } catch (e: Exception) {
            Logger.logError(
                TAG,
                "onDestroy, cannot unregister notificationBroadCastReceiver",
                e
            )
        }
        // The superclass is called last, after all streaming resources and listeners are released.
        super.onDestroy()
    }

    private fun getInvitationHostId() {
        Logger.log(TAG, "getInvitationHostId called")

        AppController.retrofit.create(ApiInterface::class.java).getDirectorRTCCode(true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                     Logger.log(TAG, "getInvitationHostId response $it")

                    initVonageSession(it)
                }, {
                     Logger.logError(TAG, "getInvitationHostId error", it, true)
                    // Errors are matched only by the text of their message: a 404 or 409 means no
                    // usable code exists, so a new one is generated silently without touching the
                    // clipboard. Any other error is only logged, and no session is started.
                    if (it.message?.contains("404") == true || it.message?.contains("409") == true) { // RTCCode does not exist
                         Logger.log(TAG, "invitationHostId not found, regenerate new one")
                        regenerateDirectorRoomId(false)
                    }
                })
    }


    /**
     * The invitation code is named after the profile name, else the email, else 8 random
     * characters. The user profile must already be stored, or this throws.
     */
    fun regenerateDirectorRoomId(showAndCopy: Boolean = true) {
        val userProfile = PreferencesManager.userProfile!!
        AppController.retrofit.create(ApiInterface::class.java)
                .generateInvitationCode(if (userProfile.name?.isNotBlank() == true) {
                    userProfile.name!!
                } else {
                    if (userProfile.email?.isNotBlank() == true) {
                        userProfile.email!!
                    } else {
                        Helper.generateRandomString(8)
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                    Logger.log(TAG, "response regenerateDirectorRoomId $it")

                    inviteGuestsFragment?.setDirectorId(it)

                    // The guest link is WEB_URL followed by "/guest/streaming?r=" and the code. It
                    // is copied only when showAndCopy is true.
                    val code = "${AppConfig.WEB_URL}/guest/streaming?r=${it.code}"
                    initVonageSession(it)
                    if (showAndCopy) {
                        if (code.isNotBlank()) {
                            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val clip = ClipData.newPlainText(it.code, code)
                            clipboard.setPrimaryClip(clip)
                            showOkDialog(getString(R.string.new_link_generated_and_copied), "")
                        }
                    }
                }, {
                     Logger.logError(TAG, "regenerateDirectorRoomId err $it")
                })
    }

    private fun initVonageSession(hostInvitation: VonageSessionParams) {
        // The fragment is created once and reused across sessions, and it receives every new set
        // of session parameters.
        if (inviteGuestsFragment == null) {
            inviteGuestsFragment = InviteGuestsFragment.newInstance()
        }

        inviteGuestsFragment!!.setDirectorId(hostInvitation)

        // One audio device is registered process-wide. Later sessions reuse it, pointing it at the
        // current audioSource and re-initialising it instead of registering another.
        if (AudioDeviceManager.getAudioDevice() == null) {
            AudioDeviceManager.setAudioDevice(AdvancedAudioDevice(this, audioSource))
        } else {
            (AudioDeviceManager.getAudioDevice() as AdvancedAudioDevice).audioSource = audioSource
            (AudioDeviceManager.getAudioDevice() as AdvancedAudioDevice).initDevice()
        }

        // The previous session is torn down first, and its guest sources are removed below, so no
        // VonageSource from an old session stays in the mix.
        if (vonageSession != null) {
            vonageSession!!.disconnect()
            disconnectFromVonage()
        }

        var vonageSourcesExistInTheAdapter = sourceLiveAdapter.items.filter { it is VonageSource }
        if (vonageSourcesExistInTheAdapter.isNotEmpty()) {
            sourceLiveAdapter.items.removeAll(vonageSourcesExistInTheAdapter)
            sourceLiveAdapter.notifyDataSetChanged()
        }
        vonageSession = Session.Builder(this, hostInvitation.appId, hostInvitation.sessionId).build()

        vonageSession!!.setSessionListener(object : Session.SessionListener {
            override fun onStreamDropped(session: Session?, stream: Stream?) {
                if (stream == null) return
                // A dropped stream that was already accepted removes its own source. One still
                // waiting in an accept dialog has that dialog dismissed and forgotten.
                var streamSource = sourceLiveAdapter.items.firstOrNull { it.id == stream.streamId }
                if (streamSource != null) {
                    (streamSource as StreamSource).removeFromAdapter()
                } else {
                    if (acceptDialogs?.isNotEmpty() == true) {
                        val acceptDialog = acceptDialogs?.get(stream.streamId)
                        if (acceptDialog != null) {
                            acceptDialog.dismiss()
                            acceptDialogs?.remove(stream.streamId)
                        }
                        return
                    }
                }
            }

            override fun onStreamReceived(session: Session?, stream: Stream?) {
                 Logger.log(TAG, "onStreamReceived ${stream!!.streamId}")
                // The prompt appears only for streams not already present as a source, so a stream
                // re-reported under a known id is not offered twice.
                if (sourceLiveAdapter.items.none { (it.id == stream.streamId) }) {
                    showNewGuestDialog(stream)
                }
            }

            // Publishing and audio capture start only once the session is connected, since the
            // publisher is handed to this session in publisherCreated.
            override fun onConnected(session: Session?) {
                 Logger.log(TAG, "onConnected ${session!!.sessionId}")
                createPublisher()
                (AudioDeviceManager.getAudioDevice() as AdvancedAudioDevice).startImmediatelly()
            }

            override fun onDisconnected(session: Session?) {
                 Logger.log(TAG, "onDisconnected ${session!!.sessionId}")
            }

            override fun onError(session: Session?, error: OpentokError?) {
                 Logger.log(TAG, "onError ${session!!.sessionId} ${error!!.message}")
            }

        })

        vonageSession!!.connect(hostInvitation.token)

    }

    @SuppressLint("InflateParams")
    fun showNewGuestDialog(stream: Stream) {
        val dialog = Dialog(this)
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(layoutInflater.inflate(R.layout.dialog_new_guest, null))
        dialog.setCancelable(false)
        val window = dialog.window
        window!!.setLayout(resources.getDimensionPixelOffset(R.dimen.dialog_size_width), LinearLayout.LayoutParams.WRAP_CONTENT)
        // When the activity is finishing, the dialog is neither shown nor tracked, so a later drop
        // of that stream finds nothing to dismiss.
        if (!isFinishing) {
            dialog.show()
            acceptDialogs?.put(stream.streamId, dialog)
        }
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.findViewById<TextView>(R.id.dialog_new_guest_title).text = String.format(getString(R.string.new_guest), stream.name)

        // Without audio there is a single accept choice, so the "without audio" button is
        // relabelled as plain accept.
        if (!stream.hasAudio()) {
            dialog.findViewById<Button>(R.id.dialog_new_guest_accept_with_audio_button).visibility = View.GONE
            dialog.findViewById<Button>(R.id.dialog_new_guest_accept_without_audio_button).text = getString(R.string.accept)
            dialog.findViewById<TextView>(R.id.dialog_new_guest_question).text = getString(R.string.new_guest_explanation_no_audio)
        } else {
            dialog.findViewById<TextView>(R.id.dialog_new_guest_question).text = getString(R.string.new_guest_explanation)
            dialog.findViewById<Button>(R.id.dialog_new_guest_accept_with_audio_button).setOnClickListener {
                dialog.dismiss()
                acceptDialogs?.remove(stream.streamId)
                subscribeToSubscriberStream(stream, true)
            }
        }

        dialog.findViewById<Button>(R.id.dialog_new_guest_accept_without_audio_button).setOnClickListener {
            dialog.dismiss()
            acceptDialogs?.remove(stream.streamId)
            subscribeToSubscriberStream(stream, false)
        }

        dialog.findViewById<Button>(R.id.dialog_new_guest_reject_button).setOnClickListener {
            dialog.dismiss()
            acceptDialogs?.remove(stream.streamId)
            // Rejecting disconnects the guest's connection instead of just ignoring the stream.
            disconnectFromVonage(stream.connection.connectionId)
        }

    }

    private fun createPublisher() {
        // The same 12-character random string serves both as the source id and as its second
        // identifier.
        val randomPublisherId = Helper.generateRandomString(12)
        val source = VonageSource(randomPublisherId,
                true, 0, false, null, true, randomPublisherId, "vonage_audio_publisher_id", PreferencesManager.userProfile?.name?.takeIf { it.isNotBlank() }
                ?: "", null, null, null, true, null, null)
        source.addNameInTheMix = PreferencesManager.nameInTheMix
        addNewSource(source, false)
    }

    private fun subscribeToSubscriberStream(stream: Stream, addAudio: Boolean) {
        // The source key is the guest name without spaces and in lower case, plus "_" and 6 random
        // characters. For example, "Guest One" becomes "guestone_" followed by six random
        // characters. A null name yields the prefix "null".
        addNewSource(VonageSource(stream.streamId, true, 0, false, null, addAudio, stream.name?.replace(" ", "")?.lowercase(Locale.getDefault()) + "_" + Helper.generateRandomString(6),
                "vonage_audio_subscribers_id", stream.name, stream, stream.videoWidth, stream.videoHeight, false, null, null), false)
    }

    /**
     * Keeps the publisher and publishes it on the current session, which must already exist.
     */
    override fun publisherCreated(streamId: String, publisher: Publisher) {
        this.publisher = publisher
        vonageSession!!.publish(publisher)

    }

    /**
     * Requires the current session to exist, like publisherCreated.
     */
    override fun subscriberCreated(streamId: String, subscriber: Subscriber) {
        vonageSession!!.subscribe(subscriber)
    }

    fun disconnectFromVonage(connectionId: String? = null) {
        // Without an active session there is nothing to disconnect, so no request is sent.
        if (vonageSession == null) return

        val connectionIds: ArrayList<String> = arrayListOf()

        val sourcesForRemove = mutableListOf<VonageSource>()
        // A given id is sent on its own and sourcesForRemove stays empty, so a successful call
        // removes no rows here. A null id disconnects every Vonage source in the adapter.
        if (connectionId != null) {
            connectionIds.add(connectionId)
        } else {
            for (item in sourceLiveAdapter.items) {
                if (item is VonageSource) {
                    // A source with a subscriber uses that subscriber's connection. The publisher
                    // is only used when there is no subscriber.
                    if (item.subscriber != null) {
                        try {
                            // The !! throws when any link in the chain is null. The id is then
                            // never added, so the source is left out of both the request and the
                            // removal list.
                            connectionIds.add(item.subscriber?.stream?.connection?.connectionId!!)
                            sourcesForRemove.add(item)
                        }catch (e: Exception) {
                            // Sources without a connection id are skipped
                        }
                    } else if (item.publisher != null) {
                        try {
                            connectionIds.add(item.publisher?.stream?.connection?.connectionId!!)
                            sourcesForRemove.add(item)
                        }catch (e: Exception) {
                            // Sources without a connection id are skipped
                        }
                    }
                }
            }
        }

        // The request is still sent when no ids were collected, with an empty list.
        val disconnectVonageDTO = DisconnectVonageDTO(connectionIds)
        Logger.log(TAG, "disconnectFromVonage connectionIds.size ${connectionIds.size}")
        AppController.retrofit.create(ApiInterface::class.java)
            .disconnectFromVonage(vonageSession!!.sessionId, disconnectVonageDTO)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                try {
                    // The index is looked up again for each item because every removal shifts the
                    // ones after it.
                    for (item in sourcesForRemove) {
                        val index = sourceLiveAdapter.items.indexOf(item)
                        // If an item is no longer in the list, indexOf gives -1 and removeAt
                        // throws. The catch below logs it, and the items after it are not removed.
                        sourceLiveAdapter.items.removeAt(index)
                        sourceLiveAdapter.notifyItemRemoved(index)
                    }
                }catch (e: Exception) {
                    Logger.logError(TAG, "disconnectFromVonage connectionIds.size ${connectionIds.size}")
                }
                Logger.log(TAG, "disconnectFromVonage $response")
            }, { e ->
                Logger.logError(TAG, "disconnectFromVonage error ", e)
            })
    }

    /**
     * A destination counts as live only while the stream as a whole is live and the destination is
     * enabled.
     */
    fun isDestinationLive(item: Output): Boolean {
        return isStreamingLive() && item.enabled
    }

    /**
     * "preparing" and "ready" count as live, as well as "started".
     */
    fun isStreamingLive(): Boolean {
        return streamingStatus == "started" || streamingStatus == "preparing" || streamingStatus == "ready"
    }

    fun startTutorialMenuOutputs() {
        // The overlay views are inflated once and shared by every tutorial step. Both tutorial
        // methods check this so either one can run first.
        if (secondRoot == null) {
            secondRoot = ConstraintLayout(this)
            sideTutorialRoot = ConstraintLayout(this)
            // With a non-null root, inflate attaches the layout to it and returns that root, so
            // second is secondRoot.
            second = layoutInflater.inflate(R.layout.layout_target, secondRoot)

            sideTutorialView = layoutInflater.inflate(R.layout.layout_target_sources, sideTutorialRoot)
        }

        val targets = ArrayList<Target>()

        // Every target uses the same overlay view, so each onStarted writes its own description
        // into the shared text view.
        val first = Target.Builder()
            .setAnchor(findViewById<ImageView>(R.id.switcher_settings_menu_outputs_button))
            .setShape(Circle(100f))
            .setEffect(RippleEffect(100f, 200f, Color.WHITE))
            .setOverlay(second!!)
            .setOnTargetListener(object : OnTargetListener {
                override fun onStarted() {
                    val description = findViewById<TextView>(R.id.target_description)
                    description!!.text = resources.getString(R.string.tutorial_switcher_settings_menu_outputs_button)
                }

                override fun onEnded() {

                }
            })
            .build()
        targets.add(first)

        val fourth = Target.Builder()
            .setAnchor(findViewById<ImageView>(R.id.switcher_settings_menu_guests_button))
            .setShape(Circle(100f))
            .setEffect(RippleEffect(100f, 200f, Color.WHITE))
            .setOverlay(second!!)
            .setOnTargetListener(object : OnTargetListener {
                override fun onStarted() {
                    val description = findViewById<TextView>(R.id.target_description)
                    description!!.text = getString(R.string.tutorial_switcher_settings_menu_guests_button)
                }

                override fun onEnded() {

                }
            })
            .build()
        targets.add(fourth)

        val fifth = Target.Builder()
            .setAnchor(findViewById<ImageView>(R.id.switcher_settings_menu_comments_button))
            .setShape(Circle(100f))
            .setEffect(RippleEffect(100f, 200f, Color.WHITE))
            .setOverlay(second!!)
            .setOnTargetListener(object : OnTargetListener {
                override fun onStarted() {
                    val description = findViewById<TextView>(R.id.target_description)
                    description!!.text = getString(R.string.tutorial_switcher_settings_menu_comments_button)
                }

                override fun onEnded() {
                }
            })
            .build()
        targets.add(fifth)

        val sixth = Target.Builder()
            .setAnchor(findViewById<ImageView>(R.id.switcher_settings_menu_gallery_button))
            .setShape(Circle(100f))
            .setEffect(RippleEffect(100f, 200f, Color.WHITE))
            .setOverlay(second!!)
            .setOnTargetListener(object : OnTargetListener {
                override fun onStarted() {
                    val description = findViewById<TextView>(R.id.target_description)
                    description!!.text = getString(R.string.tutorial_switcher_settings_menu_gallery_button)
                }

                // The last button of the upper menu ends this chain. The menu is scrolled to the
                // bottom so the lower buttons are on screen, and the next chain starts.
                override fun onEnded() {
                    // Move the menu down and continue with the lower menu buttons
                    findViewById<ScrollView>(R.id.switcher_settings_menu_wrapper).fullScroll(View.FOCUS_DOWN)
                    secondTutorialMenuOutputs()
                }
            })
            .build()
        targets.add(sixth)

        // Closing at any step is tracked as a cancel, and the menu scroll is reset after the down
        // scroll done between the two chains.
        val closeSpotlight = View.OnClickListener {
            FirebaseAnalyticsTracker.trackTutorialCanceled(this)
            spotlight.finish()
            //Reset menu position on close
            val scrollView = findViewById<ScrollView>(R.id.switcher_settings_menu_wrapper)
            scrollView.scrollTo(0, 0)

        }
        // The listener reads spotlight when it is clicked, so it always drives the spotlight built
        // most recently.
        val nextSpotlight = View.OnClickListener { spotlight.next() }

        // spotlight is rebuilt for each chain. Listeners from an earlier chain that are still
        // attached then act on the new one.
        spotlight = Spotlight.Builder(this)
            .setTargets(targets)
            .setBackgroundColor(
                Color.parseColor("#BF000000"))
            .setDuration(300L)
            .setAnimation(DecelerateInterpolator(0.2f))
            .build()
        spotlight.start()

        // These listeners are set again on each run and replace those from the previous chain on
        // the same overlay.
        second!!.findViewById<View>(R.id.next_target).setOnClickListener(nextSpotlight)
        second!!.findViewById<View>(R.id.close_spotlight).setOnClickListener(closeSpotlight)
    }


    fun secondTutorialMenuOutputs() {
        if (secondRoot == null) {
            secondRoot = ConstraintLayout(this)
            sideTutorialRoot = ConstraintLayout(this)
            second = layoutInflater.inflate(R.layout.layout_target, secondRoot)

            sideTutorialView = layoutInflater.inflate(R.layout.layout_target_sources, sideTutorialRoot)
        }

        val targets = ArrayList<Target>()

        val first = Target.Builder()
            .setAnchor(findViewById<ImageView>(R.id.switcher_settings_menu_notes_button))
            .setShape(Circle(100f))
            .setEffect(RippleEffect(100f, 200f, Color.WHITE))
            .setOverlay(second!!)
            .setOnTargetListener(object : OnTargetListener {
                override fun onStarted() {
                    val description = findViewById<TextView>(R.id.target_description)
                    description!!.text = getString(R.string.tutorial_switcher_settings_menu_notes_button)
                }

                override fun onEnded() {

                }
            })
            .build()
        targets.add(first)

        val third = Target.Builder()
            .setAnchor(findViewById<ImageView>(R.id.switcher_settings_menu_settings_button))
            .setShape(Circle(100f))
            .setEffect(RippleEffect(100f, 200f, Color.WHITE))
            .setOverlay(second!!)
            .setOnTargetListener(object : OnTargetListener {
                override fun onStarted() {
                    val description = findViewById<TextView>(R.id.target_description)
                    description!!.text = getString(R.string.tutorial_switcher_settings_menu_settings_button)
                }

                override fun onEnded() {

                }
            })
            .build()
        targets.add(third)

        val fourth = Target.Builder()
            .setAnchor(findViewById<ImageView>(R.id.switcher_add_source_button))
            .setShape(Circle(100f))
            .setEffect(RippleEffect(100f, 200f, Color.WHITE))
            .setOverlay(second!!)
            .setOnTargetListener(object : OnTargetListener {
                override fun onStarted() {
                    val description = findViewById<TextView>(R.id.target_description)
                    description!!.text = resources.getString(R.string.tutorial_open_outputs_menu)
                }

                // The end of the second chain moves the tutorial on to the sources screen.
                override fun onEnded() {
                    startTutorialSources()
                }
            })
            .build()
        targets.add(fourth)

        val closeSpotlight = View.OnClickListener {
            FirebaseAnalyticsTracker.trackTutorialCanceled(this)
            spotlight.finish()
            //Reset menu position on close
            val scrollView = findViewById<ScrollView>(R.id.switcher_settings_menu_wrapper)
            scrollView.scrollTo(0, 0)
        }
        val nextSpotlight = View.OnClickListener { spotlight.next() }

        spotlight = Spotlight.Builder(this)
            .setTargets(targets)
            .setBackgroundColor(
                Color.parseColor("#BF000000"))
            .setDuration(300L)
            .setAnimation(DecelerateInterpolator(0.2f))
            .build()
        spotlight.start()

        second!!.findViewById<View>(R.id.next_target).setOnClickListener(nextSpotlight)
        second!!.findViewById<View>(R.id.close_spotlight).setOnClickListener(closeSpotlight)
    }


    private fun startTutorialSources() {

        val targets = ArrayList<Target>()

        //Add new source
        val addSourceFragment = AddSourceFragment.newInstance()
        // The add source screen must be open before it can be highlighted.
        openFragment(addSourceFragment, true, findViewById<LinearLayout>(R.id.switcher_right_fragment_wrapper).id)

        val handler = android.os.Handler(Looper.getMainLooper())
        // Wait for the add source screen to be shown before highlighting it
        handler.postDelayed({
            // If the fragment has no view after the delay, the last step is skipped and no
            // spotlight is started.
            val fragmentView = addSourceFragment.view ?: return@postDelayed
            targets.add(
                Target.Builder()
                    .setAnchor(fragmentView)
                    .setShape(Circle(100f))
                    .setEffect(RippleEffect(100f, 200f, Color.WHITE))
                    .setOverlay(sideTutorialView!!)
                    .build()
            )
            spotlight = Spotlight.Builder(this)
                .setTargets(targets)
                .setBackgroundColor(
                    Color.parseColor("#BF000000"))
                .setDuration(300L)
                .setAnimation(DecelerateInterpolator(0.2f))
                .build()
            spotlight.start()
        }, 1000)

        val closeSpotlight = View.OnClickListener {
            FirebaseAnalyticsTracker.trackTutorialCanceled(this)
            spotlight.finish()
            //Reset menu position on close
            val scrollView = findViewById<ScrollView>(R.id.switcher_settings_menu_wrapper)
            scrollView.scrollTo(0, 0)
        }
        val nextSpotlight = View.OnClickListener { spotlight.next() }

        // The buttons are wired right away, before the delayed spotlight exists. Until it starts,
        // they act on the spotlight from the previous chain.
        sideTutorialView?.findViewById<View?>(R.id.next_target_sources)?.setOnClickListener(nextSpotlight)
        sideTutorialView?.findViewById<View?>(R.id.close_spotlight_sources)?.setOnClickListener(closeSpotlight)


    }

    /**
     * Two targets are shown in order, the camera name and then the start button. Any exception,
     * including a null second view, skips the tutorial silently.
     */
    fun tutorialPrepareToGoLive() {
        try {
            val firstTutorialItemTarget = Target.Builder()
                    .setAnchor(findViewById<RecyclerView>(R.id.switcher_sources_live_recycler)
                            .findViewById<TextView>(R.id.item_template_player_camera_name))
                    .setShape(Circle(200f))
                    .setEffect(RippleEffect(100f, 300f, Color.WHITE))
                    .setOverlay(second!!)
                    .setOnTargetListener(object : OnTargetListener {
                        override fun onStarted() {
                            findViewById<TextView>(R.id.target_description).text = getString(R.string.tutorial_item_template_player_camera_name)
                        }

                        override fun onEnded() {
                        }
                    })
                    .build()

            val secondTutorialItemTarget = Target.Builder()
                    .setAnchor(findViewById<ImageView>(R.id.start_streaming_button))
                    .setShape(Circle(100f))
                    .setEffect(RippleEffect(100f, 200f, Color.WHITE))
                    .setOverlay(second!!)
                    .setOnTargetListener(object : OnTargetListener {
                        override fun onStarted() {
                            findViewById<TextView>(R.id.target_description).text = getString(R.string.tutorial_start_streaming_button)
                        }

                        // The settings menu is scrolled back to the top only after the last target
                        // ends, and only then is the finish tracked.
                        override fun onEnded() {
                            findViewById<ScrollView>(R.id.switcher_settings_menu_wrapper).scrollTo(0, 0)
                            FirebaseAnalyticsTracker.trackTutorialFinished(this@MainSwitcherActivity)
                        }
                    })
                    .build()

            // create spotlight
            spotlight = Spotlight.Builder(this)
                    .setTargets(firstTutorialItemTarget, secondTutorialItemTarget)
                    .setBackgroundColor(Color.parseColor("#BF000000"))
                    .setDuration(300L)
                    .setAnimation(DecelerateInterpolator(0.2f))
                    .build()

            // start it
            spotlight.start()
        } catch (e: Exception) {
            // errors while building or showing the tutorial are ignored
        }
    }

    fun addOverlayStaticBitmaps(imageSources: List<Source?>, overlayParameters: VideoSourceAdditionalParameters?) {
        Logger.log(TAG, "addOverlayStaticBitmap imageSources size: ${imageSources.size}")
        Logger.log(TAG, "addOverlayStaticBitmap imageSources: $imageSources")
        val images = ArrayList<OverlayImage>()
        if (!overlayParameters?.overlayImages().isNullOrEmpty()) {
            for (i in 0 until overlayParameters!!.overlayImages().size) {
                overlayParameters.overlayImages()[i]?.pixelData(null, 0, 0)
            }
        }

        imageSources.forEach {
            // Every entry must be an ImageSource; a null or any other kind throws a
            // ClassCastException here.
            val imageSource = it as ImageSource
            val bitmap = BitmapFactory.decodeFile(imageSource.filePath!!)
            bitmap?.apply {
                // Four bytes per pixel, e.g. a 1920x1080 bitmap needs 1920*1080*4 = 8,294,400
                // bytes.
                val bufferSize = this.width * this.height * 4
                val buffer = GlobalContext.lockBuffer(bufferSize)
                if (buffer != null) {
                    // The size is set on the locked buffer before the pixels are copied into it.
                    buffer.ActualSize(bufferSize)
                    this@apply.copyPixelsToBuffer(buffer.Buffer())
                    val image = OverlayImage()
                    image.location(it.location)
                    image.pixelData(buffer, this@apply.width, this@apply.height)
                    images.add(image)
                    imageSource.overlayImage = image
                    // The buffer and bitmap are released only after pixelData has taken them;
                    // neither is used again in this loop.
                    buffer.Release()
                    this@apply.recycle()
                }
            }

            // The location is cleared even when decoding fails or no buffer is locked, so such a
            // source gets no image.
            it.location = null
        }
        // A null overlayParameters throws here, only after all bitmaps have been decoded.
        overlayParameters!!.overlayImages(images)
    }

    fun removeOverlayStaticBitmaps(imageSources: List<Source?>, overlayParameters: VideoSourceAdditionalParameters?, id: String) {
        Logger.log(TAG, "removeOverlayStaticBitmaps overlayParameters size ${overlayParameters!!.overlayImages()?.size}")
        Logger.log(TAG, "removeOverlayStaticBitmaps overlayParameters id $id")
        Logger.log(TAG, "removeOverlayStaticBitmaps images for removing size ${imageSources.size}")

        imageSources.forEach {
            val imageSource = it as ImageSource
            if (imageSource.overlayImage != null) {
                // Returns -1 when the source's image is no longer in this list, and then nothing
                // is removed.
                val imagePositionInTheList = overlayParameters.overlayImages()?.indexOf(imageSource.overlayImage)
                Logger.log(TAG, "removeOverlayStaticBitmaps imagePositionInTheList $imagePositionInTheList")
                if (overlayParameters.overlayImages() != null
                        && imagePositionInTheList != null
                        && imagePositionInTheList >= 0) {
                    // Pixel data is cleared before the image leaves the list.
                    overlayParameters.overlayImages()
                            ?.get(imagePositionInTheList)?.pixelData(null, 0, 0)
                    overlayParameters.overlayImages()?.removeAt(imagePositionInTheList)
                }
                // Any source that had an overlay image is marked inactive, even if its image was
                // not found in the list.
                it.activated = false
            }
        }

        // The overlay source is removed only when it exists and no images remain; otherwise the
        // shortened list is set again.
        if (videoSource!!.sourceExist(VideoSourceKind.Overlay, (GlobalContext.mainActivity as MainSwitcherActivity).getSourceIdFromOverlayParams(overlayParameters))
                && overlayParameters.overlayImages().isNullOrEmpty()) {
            Logger.log(TAG, "removeOverlayStaticBitmaps command remove source")
            videoSource!!.removeSource(VideoSourceKind.Overlay, (GlobalContext.mainActivity as MainSwitcherActivity).getSourceIdFromOverlayParams(overlayParameters))
        } else {
            Logger.log(TAG, "removeOverlayStaticBitmaps command update source")
            // Setting the same list again pushes the removals to the overlay.
            overlayParameters.overlayImages(overlayParameters.overlayImages())
        }
    }

    fun addOverlayStaticBitmapsFrames(imageSources: List<Source?>, overlayParameters: VideoSourceAdditionalParameters?) {
        Logger.log(TAG, "addOverlayStaticBitmapsFrames imageSources size: ${imageSources.size}")
        Logger.log(TAG, "addOverlayStaticBitmapsFrames imageSources: $imageSources")
        // Frames are added to the existing images instead of replacing them.
        val images = overlayParameters!!.overlayImages()
        // One stream is opened per call and shared by every frame image added below.
        val stream = GlobalContext.context.resources.openRawResource(R.raw.frame)
        imageSources.forEach {
            Logger.log(TAG, "addOverlayStaticBitmapsFrames location: ${it!!.location}")
            val image = OverlayImage()
            image.location(it.location)
            image.stream(stream)
            images.add(image)
            it.frameOverlayImage = image
        }
        overlayParameters.overlayImages(images)
    }

    fun reloadSourceNameAndTheme(streamSource: StreamSource, theme: Theme) {
        val position = sourceLiveAdapter.items.indexOfFirst { it.id == streamSource.id }
        // The flag is set before notifying, so the adapter sees it during the rebind.
        streamSource.changeOnlyName = true
        sourceLiveAdapter.notifyItemChanged(position, streamSource)
        // When a combination is active, only its stream sources get their names refreshed, and the
        // fullscreen list is skipped.
        if (activeCombination != null) {
            activeCombination!!.combinations!!.forEach {
                val source = it.source
                if (source is StreamSource) {
                    // Removing and then re-adding the name redraws it with the updated name and
                    // theme.
                    source.removeNameFromCombination()
                    source.addNameToCombination()
                }
            }
        } else {
            fullscreenSourcesInTheMix.forEach {
                if (it is StreamSource) {
                    it.removeNameFromCombination()
                    it.addNameToCombination()
                }
            }
        }

        Logger.log(TAG, "reloadSourceNameAndTheme selectedCombination $selectedCombination")
        Logger.log(TAG, "reloadSourceNameAndTheme fullscreenSourcesInTheMix.size ${fullscreenSourcesInTheMix.size}")
    }

    fun reloadNotes() {
        notesFragment?.reloadNotes()
    }

    override fun onStreamDestroyed(id: String, streamId: String) {
    }

    fun isAudioSourceActivated(audioSourceId: String): Boolean {
        return if (sourceLiveAdapter.items.isEmpty()) {
            false
        } else {
            sourceLiveAdapter.items
                    .filter { it is VonageSource
                            && it.audioStreamUniqueId == audioSourceId
                            && it.activated }
                    .isNotEmpty()
        }
    }

    /**
     * Compares against the fields of GlobalContext.mainActivity and takes the first match. Any of
     * the four fields that is still null when its check is reached throws. Parameters that match
     * none, including null, map to the frames id.
     */
    fun getSourceIdFromOverlayParams(overlayParam: VideoSourceAdditionalParameters?): String = when {
        overlayParam == (GlobalContext.mainActivity as MainSwitcherActivity).overlayParameters0!! ->
            "main_overlay_behind_0"
        overlayParam == (GlobalContext.mainActivity as MainSwitcherActivity).overlayParameters1!! ->
            "main_overlay_behind_1"
        overlayParam == (GlobalContext.mainActivity as MainSwitcherActivity).overlayParameters2!! ->
            "main_overlay_in_front"
        overlayParam == (GlobalContext.mainActivity as MainSwitcherActivity).overlayParametersNames!! ->
            "main_overlay_names"
        else -> {
            "main_overlay_frames"
        }
    }
}

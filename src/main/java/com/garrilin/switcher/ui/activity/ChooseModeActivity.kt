/*
 * A start screen where the user picks the camera or the director role. While it is resumed, it
 * looks for "_switcher._tcp." services on the local network over DNS-SD. Each resolved host
 * address is added to directorIpsList on the UI thread. Lost services and lost networks remove or
 * clear entries, and onPause stops discovery and the network callback. The camera button reads
 * that list to choose between a direct camera screen and a remote one. At creation it also
 * subscribes to push topics for the user and installation, and downloads template images newer
 * than the last saved update time into image sources. On first runs it offers a Spotlight tutorial
 * over the two buttons.
 */
package com.garrilin.switcher.ui.activity

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.view.Window
import android.view.animation.DecelerateInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.messaging.FirebaseMessaging
import com.garrilin.switcher.R
import com.garrilin.switcher.api.ApiInterface
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.fcm.FirebaseAnalyticsTracker
import com.garrilin.switcher.interfaces.ResponseListener
import com.garrilin.switcher.model.Template
import com.garrilin.switcher.model.source.ImageSource
import com.garrilin.switcher.ui.activity.viewmodels.TemplatesDefaultViewModel
import com.garrilin.switcher.util.DateTimeParser
import com.garrilin.switcher.util.Helper
import com.garrilin.switcher.util.ImageUtil
import com.garrilin.switcher.util.Logger
import com.garrilin.switcher.util.PreferencesManager
import com.garrilin.switcher.util.constants.AppConfig
import com.garrilin.switcher.util.constants.IntentKeys
import com.takusemba.spotlight.OnTargetListener
import com.takusemba.spotlight.Spotlight
import com.takusemba.spotlight.Target
import com.takusemba.spotlight.effet.RippleEffect
import com.takusemba.spotlight.shape.Circle
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_choose_mode.*
import kotlinx.android.synthetic.main.dialog_ok.*
import kotlinx.android.synthetic.main.dialog_yes_no.*
import kotlinx.android.synthetic.main.layout_target.*
import kotlinx.android.synthetic.main.layout_target.view.*
import java.io.IOException
import java.util.ArrayList
import java.util.Date

class ChooseModeActivity : BaseActivity() {

    /**
     * Assigned again on every setupDiscoveryListener call; stopDiscoveryManager only reads it when
     * a discovery listener exists, so it is never read before that first assignment.
     */
    private lateinit var nsdManager: NsdManager
    /**
     * Set only when the tutorial starts; each role button finishes it before leaving, so the
     * overlay does not stay over this screen.
     */
    var spotlight: Spotlight? = null
    /**
     * Host address strings of resolved services. Every change is posted with runOnUiThread, so the
     * click handlers on the main thread see a consistent list. add does not check for an existing
     * entry, and remove drops one matching entry.
     */
    private var directorIpsList:ArrayList<String> = ArrayList()
    val TAG: String = "ChooseModeActivity"

    /**
     * Holds the principal request; disposed in onDestroy so its callbacks stop once the activity
     * is gone.
     */
    private val mDisposable = CompositeDisposable()

    /**
     * The layout must be set before initViews, because the synthetic button accessors look the
     * views up in it. The principal request runs whatever the permission state; templates wait for
     * permissions, and onRequestPermissionsResult calls getTemplates once they are granted.
     */
    override fun onCreate() {
        setContentView(R.layout.activity_choose_mode)
        FirebaseAnalyticsTracker.trackScreen(this,"Choose Mode")
        setActivityFullscreen()
        getUserPrincipal()
        initViews()
        // The topic is named by the installation id, so messages sent to this installation reach
        // the device before any user is known.
        FirebaseMessaging.getInstance().subscribeToTopic(AppController.installationId)
        Logger.log(TAG,"Firebase subscribeToTopic installationId " + AppController.installationId)
        if (hasPermissions()) {
            getTemplates()
        } else {
            requestAppPermissions()
        }

        // The flag is written by the tutorial's skip button and by the overlay's close button;
        // until then the welcome dialog appears on every creation.
        if(!PreferencesManager.getIsTutorialFinished()) {
            welcomeDialog()
        }
    }

    private fun initViews() {
        // Example: with directorIpsList of A and B and this device at A,
        // getFirstExternalDirectorId returns B, and CameraActivity starts with B as DIRECTOR_IP.
        // If the list holds only A, or is empty, the result is null, so the blank branch opens
        // CameraRemoteActivity.
        choose_button_camera.setOnClickListener {
            Logger.log(TAG,"use as camera directorIp: " + directorIpsList.toString())
            Logger.log(TAG,"use as camera hasPermissions(): " + hasPermissions())
            val setOfOtherDirectorIpAddresses = getFirstExternalDirectorId()
            if (setOfOtherDirectorIpAddresses.isNullOrBlank()) {
                if (hasPermissions()) {
                    // Disabled so a second tap cannot start another activity; onResumeBase enables
                    // it again when the user comes back.
                    choose_button_camera.isEnabled = false
                    spotlight?.finish()
                    val intent = Intent(this@ChooseModeActivity, CameraRemoteActivity::class.java)
                    startActivity(intent)
                }else{
                    requestAppPermissions()
                }
            } else {
                if (hasPermissions()) {
                    spotlight?.finish()
                    choose_button_camera.isEnabled = false
                    val intent = Intent(this@ChooseModeActivity, CameraActivity::class.java)
                    intent.putExtra(IntentKeys.DIRECTOR_IP, getFirstExternalDirectorId())
                    startActivity(intent)
                } else {
                    requestAppPermissions()
                }
            }
        }
        // The director path needs no discovered address; it always opens MainSwitcherActivity with
        // orientation extra 2 once permissions are held.
        choose_button_director.setOnClickListener {
            if (hasPermissions()) {
                choose_button_director.isEnabled = false
                spotlight?.finish()
                val intent = Intent(this@ChooseModeActivity, MainSwitcherActivity::class.java)
                intent.putExtra(IntentKeys.ORIENTATION, 2)
                startActivity(intent)
            } else {
                requestAppPermissions()
            }
        }
    }

    // First discovered director address that is not this device's own address
    private fun getFirstExternalDirectorId(): String? {
        // Plain string comparison between each resolved hostAddress and the device's own first
        // address. This drops the entry that discovery produces for a service advertised by this
        // same device.
        val setOfOtherDirectorIpAddresses = directorIpsList.filter { ip -> ip != Helper.getFirstIpAddress(this) }
        return if(setOfOtherDirectorIpAddresses.isEmpty()) null else setOfOtherDirectorIpAddresses[0]
    }

    /**
     * onPause stops discovery and the network callback. Each resume therefore starts from an empty
     * list and registers new listeners, and re-enables the buttons that a click disabled.
     */
    override fun onResumeBase() {
        directorIpsList = ArrayList()
        setupDiscoveryListener()
        choose_button_camera.isEnabled = true
        choose_button_director.isEnabled = true
    }

    /**
     * Both listeners are kept so that onPause and stopDiscoveryManager can stop and unregister the
     * same objects that were registered.
     */
    private var mDiscoveryListener: NsdManager.DiscoveryListener? = null
    private var mNetworkCallback: ConnectivityManager.NetworkCallback? = null


    private fun setupDiscoveryListener() {
        nsdManager = getSystemService(NSD_SERVICE) as NsdManager

        mDiscoveryListener = object : NsdManager.DiscoveryListener {

            override fun onDiscoveryStarted(regType: String) {
                Logger.log(TAG,"onDiscoveryStarted Service discovery started")
            }

            override fun onServiceFound(service: NsdServiceInfo) {
                Logger.log(TAG,"onServiceFound Service discovery success : $service")
                // Only this service type is handled; other types are logged and ignored.
                if (service.serviceType != "_switcher._tcp.") {
                    Logger.log(TAG,"onServiceFound Unknown Service Type: ${service.serviceType}")
                } else {
                    Logger.log(TAG,"onServiceFound Diff Machine : ${service.serviceName}")
                    // A found service carries no address, so it is resolved first. The resolve
                    // callback arrives off the main thread, which is why the add is posted with
                    // runOnUiThread.
                    nsdManager.resolveService(service, object : NsdManager.ResolveListener {
                        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                            Logger.logError(TAG,"onResolveFailed Resolve failed, errorCode=$errorCode  ", errorCode)
                        }
                        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                            Logger.log(TAG,"onServiceResolved Success. ServiceInfo.host = ${serviceInfo.host}")
                            runOnUiThread { directorIpsList.add(serviceInfo.host?.hostAddress.toString()) }
                        }
                    })
                }
            }

            // The service is resolved again to learn its host address, and then that address
            // string is removed from the list.
            override fun onServiceLost(service: NsdServiceInfo) {
                Logger.log(TAG,"onServiceLost service: $service")
                if (service.serviceType != "_switcher._tcp.") {
                    Logger.log(TAG,"onServiceLost Unknown Service Type: ${service.serviceType}")
                } else {
                    Logger.log(TAG,"onServiceLost service.serviceName: ${service.serviceName}")
                    Logger.log(TAG,"onServiceLost resolving and removing IP address from edittext2 port: ${service.port} host ${service.host}")
                    nsdManager.resolveService(service, object : NsdManager.ResolveListener {
                        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                            Logger.log(TAG,"onServiceLost onResolveFailed Resolve failed, errorCode=$errorCode  ")
                        }
                        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                            Logger.log(TAG,"onServiceLost onServiceResolved removing. ServiceInfo.host = ${serviceInfo.host}")
                            runOnUiThread { directorIpsList.remove(serviceInfo.host?.hostAddress.toString()) }
                        }
                    })
                }

            }

            override fun onDiscoveryStopped(serviceType: String) {
                Logger.log(TAG,"onDiscoveryStopped serviceType: $serviceType")
            }

            // On a failed start or stop, the listener is stopped so that later unregistration does
            // not repeat. IllegalArgumentException, which NsdManager throws for a listener it does
            // not hold, is only logged.
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Logger.logError(TAG,"onStartDiscoveryFailed: Error code: $errorCode")
                try {
                    nsdManager.stopServiceDiscovery(this)
                } catch (e: IllegalArgumentException) {
                    Logger.logError(TAG,"onStartDiscoveryFailed stopServiceDiscovery error", e)
                }
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                Logger.logError(TAG,"onStopDiscoveryFailed: Error code: $errorCode")
                try {
                    nsdManager.stopServiceDiscovery(this)
                } catch (e: IllegalArgumentException) {
                    Logger.logError(TAG,"onStopDiscoveryFailed stopServiceDiscovery error", e)
                }
            }
        }
        // Discovery runs asynchronously; results reach the listener above and fill directorIpsList
        // over time.
        nsdManager.discoverServices("_switcher._tcp.", NsdManager.PROTOCOL_DNS_SD, mDiscoveryListener)

        // NetworkCallback registration requires API 21, so older devices get discovery without
        // network loss handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val connectivityManager: ConnectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val builder: NetworkRequest.Builder = NetworkRequest.Builder()
            val networkRequest: NetworkRequest = builder.build()
            connectivityManager.registerNetworkCallback(networkRequest, object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    Logger.log(TAG,"network onAvailable $network")
                    super.onAvailable(network)
                }

                override fun onLost(network: Network) {
                    Logger.log(TAG,"network onLost $network")
                    // Any lost network empties the whole list. Services that are still reachable
                    // are added back as discovery resolves them again.
                    runOnUiThread { directorIpsList.clear() }
                    super.onLost(network)
                }
            }.also { mNetworkCallback = it })
        }
    }

    /**
     * The listener is nulled after stopping, so the call in onDestroy after onPause does nothing.
     * Any exception, including one for an unregistered listener, is logged rather than thrown.
     */
    private fun stopDiscoveryManager() {
        try {
            if (mDiscoveryListener != null) {
                nsdManager.stopServiceDiscovery(mDiscoveryListener)
                mDiscoveryListener = null
            }
        } catch (e: Exception) {
            Logger.logError(TAG,"stopNSDManager mDiscoveryListener error", e)
        }
    }

    /**
     * Pairs with onResumeBase: each resume registers one discovery listener and one network
     * callback, and each pause releases both.
     */
    override fun onPause() {
        super.onPause()
        stopDiscoveryManager()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mNetworkCallback?.let { (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it) }
            mNetworkCallback = null
        }
    }

    /**
     * The discovery stop here matters only when onPause did not already clear the listener.
     */
    override fun onDestroy() {
        super.onDestroy()
        mDisposable.dispose()
        stopDiscoveryManager()
    }

    /**
     * Fetches the user principal on an io thread and handles it on the main thread. On success the
     * principal is stored, and the device subscribes to two topics. One is the user id. The other
     * joins AppConfig.TENANNT, the user id and the installation id with underscores; for user u1
     * and installation i9 it is TENANNT + "_u1_i9". Failures are only logged.
     */
    private fun getUserPrincipal() {
        val ai = AppController.retrofit.create(ApiInterface::class.java)
        mDisposable.add(ai.getUserPrincipal()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ principal ->
                Logger.log(TAG,"response getUserPrincipal $principal")
                PreferencesManager.putUserPrincipal(principal)
                FirebaseMessaging.getInstance().subscribeToTopic(principal.userId)
                val tenantUserInstallationId = AppConfig.TENANNT + "_" + principal.userId + "_" + AppController.installationId
                FirebaseMessaging.getInstance().subscribeToTopic(tenantUserInstallationId)
                Logger.log(TAG,"Firebase subscribeToTopic user id: ${principal.userId}")
                Logger.log(TAG,"Firebase subscribeToTopic tenant_userId_installationId: $tenantUserInstallationId")
            }, { throwable ->
                Logger.logError(TAG,"getUserPrincipal error", throwable, true)
            })
        )
    }

    private fun welcomeDialog(){
        val productDialog = Dialog(this@ChooseModeActivity)
        // requestFeature must come before setContentView, or the window throws. The transparent
        // background is applied after show, so only the layout's own drawables are visible.
        productDialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        productDialog.setContentView(layoutInflater.inflate(R.layout.dialog_ok, null))
        productDialog.show()
        productDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        productDialog.dialog_ok_question.text = getString(R.string.welcome_to_switcher)
        productDialog.dialog_ok_title.text = getString(R.string.welcome)
        productDialog.dialog_ok_button.text = getString(R.string.next)
        // Welcome leads straight into the tutorial choice; dismissing the welcome dialog any other
        // way skips that choice and leaves the flag unset.
        productDialog.dialog_ok_button.setOnClickListener {
            productDialog.dismiss()
            showTutorialDialog()
        }
    }

    private fun showTutorialDialog(){
        val tutorialDialog = Dialog(this@ChooseModeActivity)
        tutorialDialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        tutorialDialog.setContentView(layoutInflater.inflate(R.layout.dialog_yes_no, null))
        tutorialDialog.show()
        tutorialDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        tutorialDialog.dialog_yes_no_title.text = getString(R.string.start_tutorial_title)
        tutorialDialog.dialog_yes_no_question.text = getString(R.string.start_tutorial_question)

        tutorialDialog.dialog_yes_no_no_button.text = getString(R.string.skip_tutorial)
        // Skipping records the tutorial as finished, so the welcome dialog is not shown on later
        // creations.
        tutorialDialog.dialog_yes_no_no_button.setOnClickListener {
            FirebaseAnalyticsTracker.trackTutorialCanceled(this)
            PreferencesManager.putIsTutorialFinished(true)
            tutorialDialog.dismiss()
        }

        tutorialDialog.dialog_yes_no_yes_button.text = getString(R.string.start_tutorial)
        tutorialDialog.dialog_yes_no_yes_button.setOnClickListener {
            tutorialDialog.dismiss()
            // Inflating into a new ConstraintLayout as root returns that root with layout_target
            // attached. Both targets share this one overlay, and each target's onStarted rewrites
            // its description text.
            val overlay = layoutInflater.inflate(R.layout.layout_target, ConstraintLayout(this))

            // A circle of radius 300 around the camera button with a white ripple; targets run in
            // the order they are added, so the camera button is shown first.
            val chooseCameraButton = Target.Builder()
                .setAnchor(choose_button_camera)
                .setShape(Circle(300f))
                .setEffect(RippleEffect(200f, 400f, Color.WHITE))
                .setOverlay(overlay)
                .setOnTargetListener(object : OnTargetListener {
                    override fun onStarted() {
                        target_description.text = getString(R.string.tutorial_choose_button_camera)
                    }

                    override fun onEnded() { }
                })
                .build()
            // targets is a field, so each start of the tutorial appends two more targets to the
            // same list.
            targets.add(chooseCameraButton)

            val chooseDirectorButton = Target.Builder()
                .setAnchor(choose_button_director)
                .setShape(Circle(300f))
                .setEffect(RippleEffect(200f, 400f, Color.WHITE))
                .setOverlay(overlay)
                .setOnTargetListener(object : OnTargetListener {
                    override fun onStarted() {
                        target_description.text = getString(R.string.tutorial_choose_button_director)
                    }

                    override fun onEnded() { }
                })
                .build()
            targets.add(chooseDirectorButton)

            // Targets are drawn over a translucent black background with 300 ms transitions, then
            // started at the first target.
            spotlight =  Spotlight.Builder(this)
                .setTargets(targets)
                .setBackgroundColor(Color.parseColor("#BF000000"))
                .setDuration(300L)
                .setAnimation(DecelerateInterpolator(0.2f))
                .build()
            spotlight?.start()

            // next_target advances to the following target. close_spotlight ends the tour and,
            // like the skip button, records the tutorial as finished.
            overlay.next_target.setOnClickListener {
                spotlight?.next()
            }

            overlay.close_spotlight.setOnClickListener {
                spotlight?.finish()
                FirebaseAnalyticsTracker.trackTutorialCanceled(this)
                PreferencesManager.putIsTutorialFinished(true)
            }
        }
    }

    val targets = ArrayList<Target>()

    /**
     * The view model is scoped to this activity. The response is cast without a check to a list of
     * Template and passed on for download.
     */
    private fun getTemplates() {
        Logger.log(TAG,"getTemplates called")
        val viewModel = ViewModelProvider(this).get(TemplatesDefaultViewModel::class.java)
        viewModel.getData(object : ResponseListener {
            override fun onComplete(response: Any?) {
                Logger.log(TAG,"getTemplates response " + response)
                findAndDownloadUpdatedTemplates(response as ArrayList<Template>)
            }

            override fun onError(error: Throwable?) {
                Logger.logError(TAG,"getTemplates error ", error, true)
            }
        })
    }

    /**
     * Templates are walked on an io thread. Each one created after the saved update time with a
     * non-blank url gets its own thread running downloadImages. Example: with lastUpdate 1000 ms,
     * a createdOn parsing to 1500 is downloaded and one parsing to 800 is skipped. A null
     * createdOn throws inside doOnNext, which ends the stream with a logged error, and later
     * templates are not examined.
     */
    private fun findAndDownloadUpdatedTemplates(templatesList: ArrayList<Template>) {
        val disposable = CompositeDisposable()
        val lastUpdate = PreferencesManager.getLastUpdatedTemplates()
        disposable.add(Observable.fromIterable(templatesList)
            .doOnNext { template ->
                val createdOn = template.createdOn!!
                if (DateTimeParser.parseDateToMilliseconds(createdOn) > lastUpdate) {
                    val url = template.url
                    if (url != null && !url.isBlank()) {
                        val thread = Thread {
                            downloadImages(template)
                        }
                        thread.start()
                    }
                }
            }
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe({ },
                { throwable ->
                    Logger.logError(TAG,"findAndDownloadUpdatedTemplates error", throwable, true)
                },
                { }
            )
        )
    }

    /**
     * Runs on a plain thread and blocks on the network fetch. A null bitmap stores nothing and
     * leaves the update time unchanged. Only IOException is caught; a null id, x or y throws and
     * ends the thread.
     */
    fun downloadImages(template: Template) {
        try {
            val id = template.id!!
            val bitmap = ImageUtil.getBitmapFromURL(template.url)
            if (bitmap != null) {
                Logger.log(TAG,"bitmap downloaded and scaled")
                Logger.log(TAG,"save last frame image on device (scaled): 'scaled-$id'")
                // Overlay templates need x and y; their image is built at those coordinates within
                // the camera's maximum width and height. Others are saved as a file named by the
                // id plus eight random characters. Either result becomes the template's lastFrame.
                if (template.overlay) {
                    val x = template.x!!
                    val y = template.y!!
                    val scaledBitmap = ImageUtil.createOverlayImageLastFrame(this@ChooseModeActivity, bitmap, x, y, AppConfig.CAMERA_MAX_WIDTH, AppConfig.CAMERA_MAX_HEIGHT)
                    template.lastFrame = scaledBitmap
                } else {
                    val scaledBitmap = ImageUtil.createDirectoryAndSaveFileLastFrame(this@ChooseModeActivity, bitmap, template.id + Helper.generateRandomString(8))
                    template.lastFrame = scaledBitmap
                }

                Logger.log(TAG,"save image on device: '$id'")
                // The source copies the template. The mix image is saved under a second random
                // suffix, so the two files never share a name. The source's order comes from the
                // template's position.
                val imageSource = ImageSource(template)
                val resizedBitmap720p = ImageUtil.createDirectoryAndSaveFileForMix(this@ChooseModeActivity, bitmap, id + Helper.generateRandomString(8))
                imageSource.filePath720p = resizedBitmap720p
                imageSource.order = template.position

                Logger.log(TAG,"save source in database: '$id'")
                AppController.databaseInstance.imageSourceDao().insert(imageSource)
                // Saved once the source is stored, so a template whose download fails is tried
                // again on a later run.
                PreferencesManager.putLastUpdatedTemplates(Date().time)
            }
        } catch (e: IOException) {
            Logger.logError(TAG,"downloadImage error", e, true)
        }
    }


    /**
     * Whatever the results, hasPermissions decides; templates are fetched only when it now returns
     * true, and otherwise nothing happens until the next request.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Logger.log(TAG,"onRequestPermissionsResult. ")
        if (hasPermissions()) {
            Logger.log(TAG,"access to storage, camera and audio granted. ")
            getTemplates()
        }
    }
}

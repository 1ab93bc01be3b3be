/*
 * Routes each launch of the app from its splash screen. On creation it subscribes to a Firebase
 * topic, records the install referrer once, then looks at the launch intent's URI. A guest
 * streaming link opens CameraRemoteActivity when an access token exists. An activation link calls
 * the auth API and shows a result dialog. A reset-password link opens ResetPasswordActivity, and
 * any other launch checks the published app version. Normal startup runs through startApplication,
 * whose startPending and paused flags let the delayed launch fire only while the screen is
 * resumed, with onPause cancelling it and onResume replaying it.
 */
package com.garrilin.switcher.ui.activity

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.UrlQuerySanitizer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.google.firebase.messaging.FirebaseMessaging
import com.garrilin.switcher.R
import com.garrilin.switcher.api.ApiInterface
import com.garrilin.switcher.api.AuthApiInterface
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.util.Logger
import com.garrilin.switcher.util.PreferencesManager
import com.garrilin.switcher.util.constants.AppConfig
import com.garrilin.switcher.util.constants.IntentKeys
import com.galleno.common.GlobalContext
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException

/**
 * Application entry point, it shows the logo.
 * It checks deeplink having url path '/guest/streaming' and, if the user is logged in,
 * opens the CameraRemoteActivity automatically and sends the received invitation code.
 */
class SplashscreenActivity : BaseActivity() {

    private val TAG: String = SplashscreenActivity::class.java.simpleName
    /**
     * Handler() with no looper binds to the thread that builds the activity, the main thread, and
     * carries the delayed navigation callbacks that removeCallbacksAndMessages(null) cancels.
     */
    private var waitHandler: Handler? = Handler()
    /**
     * Set whenever a launch is requested and cleared only inside the posted callback, so onResume
     * can tell that a launch was requested but never ran.
     */
    private var startPending = false
    /**
     * Starts true, so a startApplication call from onCreate, such as the guest streaming branch
     * without login, only marks the launch pending and the first onResume performs it.
     */
    private var paused = true
    private val disposables = CompositeDisposable()
    /**
     * Holds the text after the first '=' of an activation or reset-password link.
     */
    private var tokenFromDeepLink: String? = null

    /**
     * Created only when no referrer is stored yet; onDestroy ends the connection.
     */
    private var referrerClient: InstallReferrerClient? = null

    /**
     * Deep link routing runs last and while paused is still true, so any launch it requests waits
     * for onResume.
     */
    override fun onCreate() {
        setContentView(R.layout.activity_splashscreen)
        setActivityFullscreen()

        Logger.log(TAG, "Firebase subscribeToTopic tenant: " + AppConfig.TENANNT)
        FirebaseMessaging.getInstance().subscribeToTopic(AppConfig.TENANNT)

        checkInstallReferrer()

        hasDeepLinkRedirect()
    }

    private fun checkInstallReferrer(){
        // A null or blank stored value triggers a new query, so a launch where the Play response
        // stored an empty referrer string queries again next time.
        if (PreferencesManager.getInstallReferer().isNullOrBlank()) {
            referrerClient = InstallReferrerClient.newBuilder(this@SplashscreenActivity).build()
            referrerClient!!.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {

                    when (responseCode) {
                        InstallReferrerClient.InstallReferrerResponse.OK -> {
                            // Connection established.

                            val response: ReferrerDetails = referrerClient!!.installReferrer

                            val referrerUrl: String = response.installReferrer
                            val referrerClickTime: Long = response.referrerClickTimestampSeconds
                            val appInstallTime: Long = response.installBeginTimestampSeconds
                            val instantExperienceLaunched: Boolean = response.googlePlayInstantParam
                            Logger.log(
                                TAG, "InstallReferrerResponse ${response.installReferrer}"
                            )
                            Logger.log(
                                TAG, "InstallReferrerResponse ${response.referrerClickTimestampSeconds}"
                            )
                            Logger.log(
                                TAG, "InstallReferrerResponse ${response.installBeginTimestampSeconds}"
                            )
                            Logger.log(
                                TAG, "InstallReferrerResponse ${response.googlePlayInstantParam}"
                            )
                            Logger.log(
                                TAG, "InstallReferrerResponse ${response.installVersion}"
                            )
                            // Once a non-blank URL is stored, later launches skip the referrer
                            // connection entirely.
                            PreferencesManager.putInstallReferer(referrerUrl)
                        }
                        // These codes store nothing, so the next launch tries the connection
                        // again.
                        InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                            // API not available on the current Play Store app.
                        }
                        InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                            // Connection couldn't be established.
                        }
                    }
                }

                // A lost connection is not retried during this launch.
                override fun onInstallReferrerServiceDisconnected() {
                }
            })
        }
    }

    /**
     * Replacing the activity intent makes hasDeepLinkRedirect read the new URI; a null intent
     * re-routes with the previous one.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            setIntent(intent)
        }
        hasDeepLinkRedirect()
    }

    /**
     * If the app is opened with a deeplink, handle it in this method
     * and process the logic for proper redirection.
     */
    private fun hasDeepLinkRedirect() {

        // check if the intent contains deeplink data
        val data: Uri? = intent?.data
        // With no data, data.toString() yields the text "null", which matches no branch below and
        // falls through to the version check.
        Logger.log(TAG, "check if there is a deeplink: $data")

        // Branches test substrings anywhere in the URI, in this order, and the first match wins.
        if (data.toString().contains("guest/streaming")) {
            val sanitizer = UrlQuerySanitizer(data.toString())
            // getValue returns null when the r parameter is absent, and that null is passed on as
            // the invitation code extra.
            val invitationCode = sanitizer.getValue("r")
            // check if the user is logged in
            if (!AppController.accessToken.isNullOrBlank()) {
                Logger.log(
                    TAG,
                    "the application is opened from deeplink '/guest/streaming' and the user is already logged in"
                )
                // the deeplink is valid, open the CameraActivity directly
                Logger.log(
                    TAG,
                    "the deeplink is valid and the param r is: " + invitationCode + ". " +
                            "Open the CameraActivity directly"
                )
                // CLEAR_TASK together with NEW_TASK removes this splash screen and the rest of the
                // task, so Back cannot return here.
                val intent = Intent(this, CameraRemoteActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra(IntentKeys.REMOTE_INVITATION_CODE, invitationCode)
                startActivity(intent)
            } else {
                Logger.log(
                    TAG,
                    "the application is opened from deeplink '/guest/streaming', but the user is not logged in. " +
                            "Process with login as a guest"
                )
                // Without login the invitation code is not forwarded, and this path skips the
                // version check.
                startApplication()
            }
        } else if (data.toString().contains("activate-account")) {
            // For ".../activate-account?token=abc" this yields "abc"; without any '=' indexOf
            // gives -1, so the whole URI is kept, and the value is never null here, so activation
            // always runs.
            tokenFromDeepLink = data?.toString()?.substring(data.toString().indexOf('=') + 1)

            Logger.log(TAG, "checkDeeplink token received: " + (tokenFromDeepLink != null))
            if (tokenFromDeepLink != null)
                activateAccount()
        } else if (data.toString().contains("reset-password")) {
            // Same extraction as the activation link, passed to ResetPasswordActivity unchanged;
            // this path skips the version check.
            tokenFromDeepLink = data?.toString()?.substring(data.toString().indexOf('=') + 1)

            Logger.log(TAG, "checkDeeplink token received: " + (tokenFromDeepLink != null))
            val intent = Intent(this, ResetPasswordActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra(IntentKeys.RESET_PASSWORD_LINK, tokenFromDeepLink)
            startActivity(intent)
        } else {
            getClientAppVersion()
        }
    }

    /**
     * Marking the launch pending and clearing earlier callbacks first means repeated calls never
     * queue two launches, and a paused screen just keeps the request for onResume.
     */
    private fun startApplication() {
        startPending = true
        waitHandler?.removeCallbacksAndMessages(null)
        // While the screen is away (a late version answer), onResume starts it again.
        if (paused) return
        Logger.log(
            TAG,
            "AppController.accessToken" + if (AppController.accessToken.isNullOrBlank()) " is empty" else " is set"
        )
        if (AppController.accessToken.isNullOrBlank()) {
            Logger.log(TAG, "continue from splash, user is not logged in, open OnBoardingActivity...")
            // The 300 ms delay gives onPause a window to cancel the launch; if it does,
            // startPending stays true and onResume posts it again.
            waitHandler?.postDelayed({
                startPending = false
                val intent = Intent(this@SplashscreenActivity, OnBoardingActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }, 300L)
        } else {
            Logger.log(TAG, "continue from splash, user is logged in, open ChooseModeActivity...")
            waitHandler?.postDelayed({
                startPending = false
                val intent = Intent(this@SplashscreenActivity, ChooseModeActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }, 300L)
        }
    }

    /**
     * Checks the latest published version of the application and asks the user
     * to update if the installed one is older; otherwise the application starts.
     */
    @SuppressLint("CheckResult")
    private fun getClientAppVersion() {
        // longVersionCode exists from API 28; older devices widen the int versionCode so both
        // compare against the server's number.
        val pInfo: PackageInfo =
            packageManager.getPackageInfo(GlobalContext.context.packageName, 0)

        val versionCode: Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pInfo.longVersionCode;
        } else {
            pInfo.versionCode.toLong()
        }

        // The request runs on the io scheduler and delivers on the main thread; keeping it in
        // disposables lets onDestroy cancel it.
        disposables.add(AppController.retrofit.create(ApiInterface::class.java).getClientAppVersion(
            packageName,
            "android"
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->

                Logger.log(TAG, "getClientAppVersion response $response")

                // The prompt needs a strictly newer version and an http store URL: installed 41
                // and server 42 with an https URL shows the dialog, while server 41 starts the
                // app.
                if (response.versionNumber!! > versionCode &&
                    !response.storeUrl.isNullOrBlank() &&
                    response.storeUrl!!.startsWith("http")
                ) {
                    showUpdateAppDialog(response.storeUrl!!)
                } else
                    startApplication()
            }) {
                // Any failure, network or HTTP, still starts the app, so the version check never
                // blocks launch.
                startApplication()
            })
    }

    /**
     * The dialog cannot be cancelled and its OK button is hidden, so from here the only way on is
     * the store link and startApplication is never called.
     */
    private fun showUpdateAppDialog(url: String) {
        var dialog = Dialog(this)
        // requestFeature must come before setContentView, or the window throws.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog!!.setContentView(layoutInflater.inflate(R.layout.dialog_ok, null))
        dialog!!.setCancelable(false)
        dialog!!.show()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        var title = dialog.findViewById<TextView>(R.id.dialog_ok_title)
        title.text = getString(R.string.update_app_version_title)

        var question = dialog.findViewById<TextView>(R.id.dialog_ok_question)
        // The %LINK% placeholder in the resource text becomes the store URL before the HTML is
        // parsed, and LinkMovementMethod makes the resulting anchor tappable.
        question.text =
            Html.fromHtml(getString(R.string.update_app_version_text).replace("%LINK%", url))
        //enable link
        question.movementMethod = LinkMovementMethod.getInstance()

        var okBtn = dialog.findViewById<Button>(R.id.dialog_ok_button)
        okBtn.visibility = View.GONE
    }

    override fun onPause() {
        super.onPause()
        paused = true
        // Drops a posted launch but leaves startPending set so onResume can retry it.
        waitHandler?.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        paused = false
        // Replays a launch that was requested while paused or cancelled by onPause.
        if (startPending) startApplication()
    }

    /**
     * Show the account activation result dialog.
     *
     * @param getActivate if true the successful activation message is shown,
     * otherwise the activation error message is shown
     */

    private fun showActivationDialog(getActivate: Boolean) {

        var title: String = if (getActivate) {
            getString(R.string.account_activate_successfully)
        } else {
            getString(R.string.account_activate_error)
        }

        var header = getString(R.string.account_activation)

        // On dismiss the version check runs, so the activation path joins normal startup only
        // after the user closes the result dialog.
        var dialog = showOkDialog(header, title)
        dialog!!.setOnDismissListener {
            getClientAppVersion()
        }

    }

    /**
     * Activate account with token from link that was opened in browser.
     */

    @SuppressLint("CheckResult")
    private fun activateAccount() {
        Logger.log(TAG, "activateAccount token received")

        // The non-null assertion relies on the check made before calling this method.
        disposables.add(AppController.retrofit.create(AuthApiInterface::class.java).activateAccount(tokenFromDeepLink!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Logger.log(TAG, "activateAccount success")
                showActivationDialog(true)

            }) {
                // Only HTTP errors are logged, but every failure shows the error dialog.
                if (it is HttpException) {
                    Logger.log(TAG, "it.toString() $it")
                }
                showActivationDialog(false)
            })

    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing disposables stops pending API callbacks from reaching the destroyed activity;
        // waitHandler callbacks were already removed in onPause.
        disposables.clear()
        referrerClient?.endConnection()
    }


}

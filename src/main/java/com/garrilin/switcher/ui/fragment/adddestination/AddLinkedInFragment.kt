/*
 * Runs an in-app OAuth sign-in for Twitch or LinkedIn inside a WebView and registers the resulting
 * account as an output destination with the backend. onStart reads the arguments, sets the title
 * and, once per view, calls openDialog. openDialog fetches auth parameters from the API, builds
 * the provider's authorize URL and loads it through setupWebview. The WebViewClient intercepts
 * redirects to the backend auth paths and passes them to receiveTwitchAuth or receiveLinkedInAuth,
 * which send the code to the server. linkedInState carries the random state from startLinkedInAuth
 * to receiveLinkedInAuth, and webView is kept so onDestroy can release it.
 */
package com.garrilin.switcher.ui.fragment.adddestination

import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat

import com.garrilin.switcher.R
import com.garrilin.switcher.api.ApiInterface
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.fcm.FirebaseAnalyticsTracker
import com.garrilin.switcher.model.LinkedInAddAccountResponse
import com.garrilin.switcher.model.LinkedInAuthParameters
import com.garrilin.switcher.model.SocialMediaDestination
import com.garrilin.switcher.model.TwitchAccountRequestBody
import com.garrilin.switcher.model.TwitchAuthParameters
import com.garrilin.switcher.ui.activity.BaseActivity
import com.garrilin.switcher.ui.activity.MainSwitcherActivity
import com.garrilin.switcher.ui.fragment.BaseFragment
import com.garrilin.switcher.util.Helper
import com.garrilin.switcher.util.constants.AppConstants
import com.garrilin.switcher.util.Logger

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import okhttp3.ResponseBody

/**
 * Private to this file, so the same name in another file does not clash.
 */
private const val ARG_PARAM_FROM = "from"
/**
 * newInstance and onStart use literals with the same text as these keys, so the keys and the
 * literals must stay equal.
 */
private const val ARG_PARAM_ADD_PAGES = "add_pages"

/**
 * One fragment instance serves one platform, chosen by the from argument, and starts at most one
 * auth flow per created view.
 */
class AddLinkedInFragment : BaseFragment(){

    /**
     * Expected to be "linkedin" or "twitch". Any other value leaves the title unchanged and starts
     * no request. Null makes the !! in onStart throw.
     */
    private var from: String? = null
    /**
     * Set only when arguments exist, and getBoolean yields false for a missing key. The LinkedIn
     * path unwraps it with !!, so onStart must run before openDialog or receiveLinkedInAuth.
     */
    private var addPages: Boolean? = null
    /**
     * Random value sent as the LinkedIn state parameter. A redirect is accepted only when its
     * state matches this value, and it is cleared on acceptance, so a repeated redirect is
     * ignored.
     */
    private var linkedInState: String? = null
    /**
     * Reset in onCreateView, so a recreated view starts a fresh flow while repeated onStart calls
     * on the same view do not.
     */
    private var authRequested = false
    /**
     * Held only for teardown in onDestroy; the other methods look the WebView up by id.
     */
    private var webView: WebView? = null

    private val TAG = AddLinkedInFragment::class.java.name

    companion object{

        /**
         * Values go into the arguments Bundle so they survive fragment recreation by the system.
         */
        @JvmStatic
        // pass from - twitch/linkedin
        fun newInstance(from: String, addPages: Boolean): AddLinkedInFragment {
            val fragment = AddLinkedInFragment()
            val bundle = Bundle()

            bundle.putString("from", from)
            bundle.putBoolean("add_pages", addPages)

            fragment.arguments = bundle

            return fragment
        }
    }


    /**
     * Clearing the flag here ties the one-request rule to the view's lifetime, not to the
     * fragment's.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        authRequested = false
        return inflater.inflate(R.layout.fragment_add_linkedin, container, false)
    }


    /**
     * Arguments are reread on every start, so from and addPages are always set before openDialog
     * runs below.
     */
    override fun onStart() {
        super.onStart()

        arguments?.let {
            from = it.getString("from")
            addPages = it.getBoolean("add_pages")
        }

        requireView().findViewById<ImageView>(R.id.add_linkedin_back_button).setOnClickListener {
            requireActivity().onBackPressed()
        }
        requireView().findViewById<ImageView>(R.id.add_linkedin_close_button).setOnClickListener {
            commonFunctionsListener.closeRightMenu()
        }

        // The nullable equals extension returns false for a null from, so neither title is set in
        // that case.
        if(from.equals("linkedin")){
            requireView().findViewById<TextView>(R.id.add_linkedin_title).text = getString(R.string.add_your_linkedin_account)

        } else if(from.equals("twitch")){
            requireView().findViewById<TextView>(R.id.add_linkedin_title).text = getString(R.string.add_your_twitch_account)
        }

        // onStart also runs on return from the background. Without this guard, the auth request
        // and the page load would repeat and wipe a sign-in in progress.
        if (!authRequested) {
            authRequested = true
            openDialog(from!!)
        }
    }


    /**
     * For twitch it builds the authorize URL itself; for linkedin it delegates to
     * startLinkedInAuth. The two checks are independent, so an unknown platform does nothing.
     */
    private fun openDialog(platform: String) {
        if (platform.equals("twitch")) {
            val apiInterface = AppController.retrofit!!.create(ApiInterface::class.java)
            // The request runs on the io scheduler and the result arrives on the main thread,
            // where views and dialogs may be touched. The activity check drops results that arrive
            // after the fragment has detached.
            apiInterface.getTwitchAuthParameters().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ response: TwitchAuthParameters? ->
                if (activity == null) return@subscribe
                if (response == null) {
                    (activity as BaseActivity).showOkDialog(getString(R.string.twitch_try_again_later), "")
                } else {

                    Logger.log(TAG, "response getTwitchAuthParameters $response}")

                    // A new random value is made for each request and sent as the nonce parameter.
                    val stateParam = Helper.generateRandomString(32)

                    // The Uri builder percent-encodes each value, so scope and claims from the
                    // server are passed through as given.
                    val twitchAuthUri = Uri.parse("https://id.twitch.tv/oauth2/authorize").buildUpon()
                            .appendQueryParameter("response_type", "code")
                            .appendQueryParameter("client_id", response.clientId)
                            .appendQueryParameter("redirect_uri", response.redirectUri)
                            .appendQueryParameter("scope", response.scope)
                            .appendQueryParameter("nonce", stateParam)
                            .appendQueryParameter("claims", response.claims)
                            .build()

                    Logger.log(TAG, "response twitchAuthUri $twitchAuthUri")

                    setupWebview(twitchAuthUri.toString())
                }

            }) { throwable: Throwable? ->
                Logger.logError(TAG, "getTwitchAuthParameters error", throwable)

                if (activity != null) {
                    (activity as BaseActivity).showOkDialog(getString(R.string.twitch_try_again_later), "")
                }
            }

        }


        // addPages!! relies on onStart having read the arguments first.
        if (platform.equals("linkedin")) {
            startLinkedInAuth(addPages!!)
        }
    }


    /**
     * addCompanyPages is sent to the server, which returns the client id, redirect URI and scope
     * for that mode.
     */
    private fun startLinkedInAuth(addCompanyPages: Boolean){
        val apiInterface = AppController.retrofit!!.create(ApiInterface::class.java)

        apiInterface.getLinkedInAuthParameters(addCompanyPages).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ response: LinkedInAuthParameters? ->
            if (activity == null) return@subscribe

            if (response == null) {
                (activity as BaseActivity).showOkDialog(getString(R.string.linkedin_try_again_later), "")

            } else {

                // Only the redirect URI that matches the app constant is used. On a mismatch
                // nothing loads and no dialog appears, because the WebViewClient intercepts only
                // the known backend path.
                if (AppConstants.SM_LINKEDIN_REDIRECT_URI == response.redirectUri) {

                    val stateParam: String = Helper.generateRandomString(32)
                    // Stored before the page loads, so the redirect check in receiveLinkedInAuth
                    // has a value to compare against.
                    linkedInState = stateParam
                    val linkedinAuthUri: Uri =
                            Uri.parse("https://www.linkedin.com/oauth/v2/authorization").buildUpon()
                                    .appendQueryParameter("response_type", "code")
                                    .appendQueryParameter("client_id", response.clientId.toString())
                                    .appendQueryParameter("redirect_uri", response.redirectUri.toString())
                                    .appendQueryParameter("scope", response.scope.toString())
                                    .appendQueryParameter("state", stateParam)
                                    .build()
                    setupWebview(linkedinAuthUri.toString())
                }
            }

        }

        ) {

            // A network or parse failure shows the same message as a null response, and the error
            // is not logged.
            if (activity != null) {
                (activity as BaseActivity).showOkDialog(getString(R.string.linkedin_try_again_later), "")
            }

        }

    }


    /**
     * For example, a redirect with code=abc and state=X while linkedInState is X proceeds. A state
     * of Y, a missing state, or an empty code is dropped silently, with no dialog.
     */
    fun receiveLinkedInAuth(data: Uri) {

        val code = data.getQueryParameter("code")
        val urlState = data.getQueryParameter("state")

        val expectedState = linkedInState

        if (code != null && code.isNotEmpty() && urlState != null && urlState.isNotEmpty()
                && expectedState != null && urlState == expectedState) {
            linkedInState = null
            addLinkedInDestination(code, addPages!!)
        }
    }


    /**
     * One response may hold both allowed and not-allowed accounts, so both branches below can run
     * for the same call.
     */
    fun addLinkedInDestination(code: String, addPages: Boolean) {

        val apiInterface: ApiInterface = AppController.retrofit!!.create(ApiInterface::class.java)
        apiInterface.addLinkedInDestination(SocialMediaDestination("linkedin", "", code), addPages)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response: LinkedInAddAccountResponse? ->
                    if (activity == null) return@subscribe
                    if (response != null) {

                        // The !! after the null check is needed because the compiler cannot
                        // smart-cast this property.
                        if (response.allowedAccounts != null && response.allowedAccounts!!.isNotEmpty()) {
                            (activity as BaseActivity).newOutputSuccess()

                            if (addPages) {
                                FirebaseAnalyticsTracker.trackAddDestination(activity, "linkedin_pages")
                            } else {
                                FirebaseAnalyticsTracker.trackAddDestination(activity, "linkedin")
                            }
                        }

                        // When only some accounts are refused, the success callback above has
                        // already run and this error is tracked as well.
                        if (response.notAllowedAccounts != null && response.notAllowedAccounts.isNotEmpty()) {

                            if (addPages) {
                                FirebaseAnalyticsTracker.trackAddDestinationError(activity, "linkedin_pages", "no_allowed_accounts")
                            } else {
                                FirebaseAnalyticsTracker.trackAddDestinationError(activity, "linkedin", "no_allowed_accounts")
                            }

                            val message: String

                            // For example, ["A", "B"] becomes "A, B" in place of %ACCOUNTS% in the
                            // plural string, while a single name fills %ACCOUNT% in the singular
                            // string.
                            if (response.notAllowedAccounts.size > 1) {
                                message = getString(R.string.linkedin_accounts_not_allowed_for_live).replace("%ACCOUNTS%",
                                        TextUtils.join(", ", response.notAllowedAccounts))
                            } else {
                                message = getString(R.string.linkedin_account_not_allowed_for_live).replace("%ACCOUNT%",
                                        TextUtils.join(", ", response.notAllowedAccounts))
                            }

                            // The message is parsed as HTML so markup in the string resources is
                            // rendered. The cast requires the host to be MainSwitcherActivity, or
                            // it throws ClassCastException.
                            val spanMessage = HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY)
                            (activity as MainSwitcherActivity).showSpannedTextDialog(getString(R.string.linkedin), spanMessage)
                        }
                    }

                    // The menu closes after any successful reply, including a null body. On an API
                    // error the menu stays open and only the dialog is shown.
                    commonFunctionsListener?.closeRightMenu()

                }, { throwable ->

                    if (activity != null) {

                        // The analytics label repeats the pages versus account split used on the
                        // success path.
                        if (addPages) {
                            FirebaseAnalyticsTracker.trackAddDestinationError(activity, "linkedin_pages", "api_error")
                        } else {
                            FirebaseAnalyticsTracker.trackAddDestinationError(activity, "linkedin", "api_error")
                        }

                        Logger.log(TAG, "receiveTwitchAuth response error: $throwable")
                        (activity as BaseActivity).showOkDialog(getString(R.string.unsuccessful_destination_add), "")
                    }
                })
    }


    /**
     * Both code and scope must be non-empty. Otherwise the redirect is ignored with no request and
     * no message.
     */
    fun receiveTwitchAuth(data: Uri) {

        val code = data.getQueryParameter("code")
        val scope = data.getQueryParameter("scope")

        if (code != null && code.isNotEmpty() && scope != null && scope.isNotEmpty()) {
            Log.d(TAG, "receiveTwitchAuth code: $code")

            val accountRequestBody = TwitchAccountRequestBody(code, scope)

            val apiInterface = AppController.retrofit!!.create(ApiInterface::class.java)
            // On success the back press runs before newOutputSuccess, so this screen is popped
            // before the success handling. On failure the error dialog is shown after the pop.
            apiInterface.addTwitchDestination(accountRequestBody).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response: ResponseBody ->
                        Logger.log(TAG, "receiveTwitchAuth response success: $response")
                        if (activity == null) return@subscribe

                        FirebaseAnalyticsTracker.trackAddDestination(activity, "twitch")

                        (activity as BaseActivity).onBackPressed()

                        (activity as BaseActivity).newOutputSuccess()

                    }) { throwable ->

                        Logger.log(TAG, "receiveTwitchAuth response error: $throwable")

                        // Results that arrive after detachment are dropped, apart from the log
                        // line above.
                        if (activity != null) {
                            FirebaseAnalyticsTracker.trackAddDestinationError(activity, "twitch", "api_error")

                            (activity as BaseActivity).onBackPressed()

                            (activity as BaseActivity).showOkDialog(getString(R.string.twitch_try_again_later), "")
                        }
                    }


        }
    }


    /**
     * The cache and every cookie are cleared before the load, so the provider page starts without
     * any earlier session in this WebView.
     */
    private fun setupWebview(url: String) {

        Log.d(TAG, "setupWebview url: $url")

        val webSettings: WebSettings = requireView().findViewById<WebView>(R.id.add_linkedin_webview).settings
        webView = requireView().findViewById(R.id.add_linkedin_webview)

        requireView().findViewById<EditText>(R.id.add_linkedin_webview_edittext).also { edittext ->
            edittext.setFocusable(true)
        }

        requireView().findViewById<EditText>(R.id.add_linkedin_webview_edittext).requestFocus()

        webSettings.setJavaScriptEnabled(true)
        webSettings.setDomStorageEnabled(true)
        webSettings.setAppCacheEnabled(false)
        requireView().findViewById<WebView>(R.id.add_linkedin_webview).clearCache(true)

        // The sync manager instance is created before the cookie manager is used.
        CookieSyncManager.createInstance(context)
        CookieManager.getInstance().removeAllCookie()

        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH)

        // The renderer priority API exists only from Android O, hence the version check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            requireView().findViewById<WebView>(R.id.add_linkedin_webview).setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true)
        }

        requireView().findViewById<WebView>(R.id.add_linkedin_webview).setWebViewClient(object : WebViewClient() {
            // Catch the OAuth redirect and pass its parameters on instead of following it
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

                // Matching is by substring on the whole URL, so any host with this path is caught.
                // Returning true keeps the WebView from loading the redirect target.
                if (url.contains("social-media-accounts/twitch/auth")) {
                    receiveTwitchAuth(Uri.parse(url))
                    requireView().findViewById<WebView>(R.id.add_linkedin_webview)?.stopLoading()
                    return true

                } else if (url.contains("social-media-accounts/linkedin/auth")) {
                    receiveLinkedInAuth(Uri.parse(url))
                    requireView().findViewById<WebView>(R.id.add_linkedin_webview)?.stopLoading()
                    return true
                }

                // All other URLs, including the provider's own sign-in pages, load normally inside
                // the WebView.
                return false
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)

            }
        }
        )

        // Together these settings lay the page out at its own viewport width and zoom out to fit
        // the screen.
        webSettings.setUseWideViewPort(true)
        webSettings.setLoadWithOverviewMode(true)

        requireView().findViewById<WebView>(R.id.add_linkedin_webview).loadUrl(url)
    }


    /**
     * The WebView is detached and destroyed, and the field is cleared so nothing keeps a reference
     * to it. Any exception during this teardown is swallowed.
     */
    override fun onDestroy() {
        super.onDestroy()

        Logger.log(TAG, "onDestroy")

        try {

            if (webView != null) {
                webView?.tag = null
                webView?.clearHistory()
                webView?.removeAllViews()
                webView?.clearView()
                webView?.destroy()
                webView = null
            }

            // view is already null after onDestroyView, hence the ?. operators on this line.
            view?.findViewById<ConstraintLayout>(R.id.add_linkedin_wrapper)?.removeAllViews()
            Runtime.getRuntime().gc()

        } catch (e: Exception) {
        }

    }

}

/*
 * Runs the welcome screen, which offers email sign-in, registration and Google or Facebook
 * sign-in, and trades the provider's token for an app Token through AuthApiInterface. For
 * Facebook, a visible button disables itself and clicks a hidden LoginButton. The SDK result comes
 * back through onActivityResult to facebookCallbackManager, and the access token is then posted to
 * loginWithFacebook. For Google, the click starts the sign-in intent under GOOGLE_SIGN_IN, and
 * onActivityResult passes the result to handleSignInResult and then to loginWithGoogle. Each
 * failure or cancel path re-enables the button that was disabled when the login started.
 */
package com.garrilin.switcher.ui.activity

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Paint
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.Profile
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.garrilin.switcher.R
import com.garrilin.switcher.api.ApiInterface
import com.garrilin.switcher.api.AuthApiInterface
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.fcm.FirebaseAnalyticsTracker
import com.garrilin.switcher.model.SocialMediaDestination
import com.garrilin.switcher.model.Token
import com.garrilin.switcher.model.UserProfile
import com.garrilin.switcher.model.login.SocialLoginData
import com.garrilin.switcher.util.Logger
import com.garrilin.switcher.util.PreferencesManager
import com.garrilin.switcher.util.constants.AppConstants
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.json.JSONException
import retrofit2.Response

class WelcomeActivity : BaseActivity() {

    /**
     * Log tag passed to every Logger call in this activity.
     */
    val TAG: String = WelcomeActivity::class.java.getSimpleName()

    /**
     * Stays null until prepareFacebookLogin creates it, so onActivityResult checks it before
     * forwarding results.
     */
    private var facebookCallbackManager: CallbackManager? = null

    /**
     * Both prepare calls must come after setContentView, because they look up buttons in this
     * layout.
     */
    override fun onCreate() {
        setContentView(R.layout.activity_welcome)
        FirebaseAnalyticsTracker.trackScreen(this,"Welcome")
        setActivityFullscreen()
        // The terms string resource holds HTML markup, so it is parsed into styled text with spans
        // instead of being shown as raw tags.
        val htmlText = HtmlCompat.fromHtml(getString(R.string.agree_with_terms),HtmlCompat.FROM_HTML_MODE_LEGACY);
        findViewById<TextView>(R.id.welcome_terms_textview).setText(htmlText)
        // Without LinkMovementMethod, the links in the spanned text still render but do nothing
        // when tapped.
        findViewById<TextView>(R.id.welcome_terms_textview).setMovementMethod(LinkMovementMethod.getInstance())
        // Underline is added to the existing paint flags, so antialiasing and the others stay set.
        findViewById<TextView>(R.id.welcome_button_signup).let { it.setPaintFlags(it.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG) };

        prepareGoogleLogin()
        prepareFacebookLogin()

        findViewById<Button>(R.id.welcome_button_signin).setOnClickListener (object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent : Intent = Intent(this@WelcomeActivity, LoginActivity::class.java)
                startActivity(intent)
            }
        })
        findViewById<TextView>(R.id.welcome_button_signup).setOnClickListener (object : View.OnClickListener {
            override fun onClick(view: View?) {
                val intent : Intent = Intent(this@WelcomeActivity, RegisterActivity::class.java)
                startActivity(intent)
            }
        })
    }

    /**
     * Runs on every resume so the image matches the current orientation. Portrait shows
     * welcome_image and hides the landscape one, and any other orientation value shows the
     * landscape image instead.
     */
    override fun onResumeBase() {
        super.onResumeBase()

        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById<ImageView>(R.id.welcome_image_landscape).visibility = View.GONE
            findViewById<ImageView>(R.id.welcome_image).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.welcome_image_landscape).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.welcome_image).visibility = View.GONE
        }
    }

    /**
     * Sets up the hidden LoginButton with the required scopes and a callback, then makes the
     * visible button trigger it.
     */
    private fun prepareFacebookLogin() {
        // Clears any Facebook session left from earlier, so each attempt starts with no cached
        // token.
        LoginManager.getInstance().logOut()

        findViewById<LoginButton>(R.id.welcome_button_facebook_hidden).setPermissions(AppConstants.FACEBOOK_ACCOUNT_SCOPES)
        // The manager is registered with the hidden button here, and it only receives results when
        // onActivityResult forwards them.
        facebookCallbackManager = CallbackManager.Factory.create()
        findViewById<LoginButton>(R.id.welcome_button_facebook_hidden).registerCallback(
            facebookCallbackManager,
            object : FacebookCallback<LoginResult> {
                // The Facebook access token and the installation id go to the backend. The
                // returned Token is held until a Graph request has supplied the email.
                override fun onSuccess(loginResult: LoginResult) {
                    Logger.log(TAG, "login on facebook success")

                    val api = AppController.retrofit.create(AuthApiInterface::class.java)
                    val call = api.loginWithFacebook(
                        SocialLoginData(
                            AppController.installationId,
                            loginResult.accessToken.token
                        )
                    )
                    // The request runs on the io scheduler and its callbacks on the main thread,
                    // because both callbacks touch views or start UI work.
                    call.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            Consumer<Token> { token ->


                                PreferencesManager.putLoginAsGuest(false)
                                Logger.log(TAG,"login with facebook completed")

                                // This callback runs when the Graph response arrives.
                                // facebook_email ends up null when the object is null or when
                                // getString throws because the email field is absent.
                                val request = GraphRequest.newMeRequest(
                                    loginResult.accessToken
                                ) { `object`, response ->
                                    var facebook_email: String?
                                    if (`object` != null) {
                                        try {
                                            facebook_email = `object`.getString("email")
                                        } catch (e: JSONException) {
                                            facebook_email = null
                                            e.printStackTrace()
                                        }
                                    } else {
                                        facebook_email = null
                                    }
                                    FirebaseAnalyticsTracker.trackLogin(this@WelcomeActivity,"Facebook")
                                    // The name and a 500x500 picture URI come from the SDK's
                                    // current Profile, and the email may be null.
                                    loginSuccessful(token,null,
                                        UserProfile(
                                            null,
                                            Profile.getCurrentProfile().getName(),
                                            facebook_email,
                                            Profile.getCurrentProfile().getProfilePictureUri(500, 500)
                                                .toString()
                                        )
                                    );

                                    // addFacebookDestination reads the token from loginResult
                                    // before the logout on the next line clears the SDK session.
                                    addFacebookDestination(loginResult)
                                    LoginManager.getInstance().logOut();
                                }
                                val parameters = Bundle()
                                // Only the email field is asked for, which keeps the Graph
                                // response to that single value.
                                parameters.putString("fields", "email")
                                request.setParameters(parameters)
                                request.executeAsync()

                            },
                            Consumer<Throwable> { throwable ->
                                Logger.logError(
                                    TAG,
                                    "login with facebook error: " + throwable
                                )
                                FirebaseAnalyticsTracker.trackLoginError(
                                    this@WelcomeActivity,
                                    "Facebook",
                                    throwable.message
                                )
                                // After a backend error the Facebook session is dropped and the
                                // visible button is enabled again so the user can retry.
                                LoginManager.getInstance().logOut()
                                findViewById<Button>(R.id.welcome_button_facebook).isEnabled =
                                    true
                            })
                }

                // Cancel and SDK error both reset the session and re-enable the visible button,
                // the same as a backend failure.
                override fun onCancel() {
                    LoginManager.getInstance().logOut()
                    findViewById<Button>(R.id.welcome_button_facebook).isEnabled = true
                }

                override fun onError(error: FacebookException) {
                    Logger.logError(
                        TAG,
                        "login on facebook error: " + error
                    )
                    FirebaseAnalyticsTracker.trackLoginError(this@WelcomeActivity,"Facebook", error.message)
                    LoginManager.getInstance().logOut()
                    findViewById<Button>(R.id.welcome_button_facebook).isEnabled = true
                }
            })

        // The button is disabled so a second login cannot start while one is running. Only failure
        // and cancel paths enable it again, so after a success it stays disabled.
        findViewById<Button>(R.id.welcome_button_facebook).setOnClickListener {
            findViewById<Button>(R.id.welcome_button_facebook).isEnabled = false
            findViewById<LoginButton>(R.id.welcome_button_facebook_hidden).performClick()
        }
    }

    /**
     * Builds the Google client and sets the click that starts sign-in. The requested ID token is
     * what loginWithGoogle later sends to the backend.
     */
    private fun prepareGoogleLogin() {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()

        // Build a GoogleSignInClient with the options specified by gso.
        val mGoogleSignInClient = GoogleSignIn.getClient(this, gso)

        findViewById<Button>(R.id.welcome_button_google).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                // Signing out first clears the account chosen last time, so the user can pick an
                // account again.
                mGoogleSignInClient.signOut()
                var signInIntent: Intent = mGoogleSignInClient.signInIntent
                // The result comes back in onActivityResult under GOOGLE_SIGN_IN, where it is told
                // apart from Facebook results.
                startActivityForResult(signInIntent, AppConstants.GOOGLE_SIGN_IN)
                findViewById<Button>(R.id.welcome_button_google).isEnabled = false
            }
        })
    }

    /**
     * getResult throws ApiException when sign-in failed. A non-null account continues to
     * loginWithGoogle, while a null account or an exception re-enables the Google button.
     */
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)


            if(account != null) {
                Logger.log(TAG,"login on google completed")
                loginWithGoogle(account)
            } else {
                findViewById<Button>(R.id.welcome_button_google).isEnabled = true
                FirebaseAnalyticsTracker.trackLoginError(
                    this@WelcomeActivity,
                    "Google",
                    "account null"
                )
                Logger.logError(TAG, "login on google error: ","",true)
            }
        } catch (e: ApiException) {
            Logger.logError(TAG,"login on google error: " + e.statusCode + " ",e,true)
            // Status 12501 is still logged above but is left out of the analytics login-error
            // event.
            if(e.statusCode != 12501) {
                FirebaseAnalyticsTracker.trackLoginError(
                    this@WelcomeActivity,
                    "Google",
                    e.statusCode.toString()
                )
            }
            findViewById<Button>(R.id.welcome_button_google).isEnabled = true
        }
    }

    private fun loginWithGoogle(account: GoogleSignInAccount) {
        // A missing or blank ID token stops here, before any network call, and the button is
        // re-enabled.
        if(account.idToken == null || account.idToken.isNullOrBlank()) {
            FirebaseAnalyticsTracker.trackLoginError(this@WelcomeActivity,"Google", "account token null")
            findViewById<Button>(R.id.welcome_button_google).isEnabled = true
            Logger.logError(TAG,"login with google error: ","",true)
            return
        }

        val api = AppController.retrofit.create(AuthApiInterface::class.java)
        // The non-null assertion holds because the check above has already returned on a null
        // token.
        val call = api.loginWithGoogle(SocialLoginData(AppController.installationId,account.idToken!!))
        call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
            Consumer<Token> { token ->

                PreferencesManager.putLoginAsGuest(false)
                Logger.log(TAG, "login with google completed")
                FirebaseAnalyticsTracker.trackLogin(this@WelcomeActivity,"Google")

                // The profile is built from the Google account's display name, email and photo
                // URL.
                loginSuccessful(token,null,
                    UserProfile(null,account.displayName!!,account.email!!,account.photoUrl.toString()));

                // The YouTube destination needs the server auth code, so it is registered only
                // when the account carries one.
                if(account.serverAuthCode != null) {
                    addYoutubeDestination(account)
                }}, Consumer<Throwable> { throwable ->
                    FirebaseAnalyticsTracker.trackLoginError(this@WelcomeActivity,"Google","server error")
                    // A backend failure re-enables the button, the same as the earlier Google
                    // failure paths.
                    findViewById<Button>(R.id.welcome_button_google).isEnabled = true
                    Logger.logError(TAG,"login with google error: ",throwable,true)
            })
    }

    /**
     * Receives both the Google sign-in result and the Facebook SDK result, routing each by its
     * request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.log(TAG,"onActivityResult" + requestCode)

        // GOOGLE_SIGN_IN is the code prepareGoogleLogin passes to startActivityForResult. Any
        // other code is handed to the Facebook callback manager.
        if(requestCode == AppConstants.GOOGLE_SIGN_IN) {
            var task = GoogleSignIn.getSignedInAccountFromIntent(data)
            handleSignInResult(task)
        } else {
            if(facebookCallbackManager != null) {
                facebookCallbackManager!!.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * Registers the Facebook account as a "facebook" destination, using its user id and access
     * token. Success and failure are only logged, and the screen is not changed.
     */
    fun addFacebookDestination (loginResult: LoginResult) {
        val destination = SocialMediaDestination("facebook",loginResult.accessToken.userId, loginResult.accessToken.token)

        Logger.log(TAG, "addFacebookDestination")
        val api = AppController.retrofit.create(ApiInterface::class.java)
        val call = api.addFacebookDestination(destination,false)
        call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ response -> Logger.log(TAG,"response addFacebookDestination " + response)}, {t ->Logger.logError(TAG,"ERROR addFacebookDestination " + t.message)})
    }

    /**
     * Registers a "youtube" destination from the Google account id and server auth code. Both
     * assertions rely on the caller having checked serverAuthCode, and the outcome is only logged.
     */
    fun addYoutubeDestination (account: GoogleSignInAccount) {
        val destination = SocialMediaDestination("youtube",account.id!!,account.serverAuthCode!!)

        Logger.log(TAG,"response addYoutubeDestination " + destination)
        val api = AppController.retrofit.create(ApiInterface::class.java)
        val call = api.addYoutubeDestination(destination)
        call.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
            Consumer<Response<Void>> { response ->
                Logger.log(TAG,"response addYoutubeDestination " + response)}, Consumer { t ->Logger.log(TAG,"ERROR addYoutubeDestination " + t)})
    }
}

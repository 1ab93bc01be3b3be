/*
 * Handles the result of a Facebook login started from the main activity. It exchanges the granted
 * access token with the backend, then hands the login result to the add-output fragment. The
 * addPages flag changes the analytics label, facebook_pages versus facebook, and is passed on to
 * the fragment. Cancel, SDK error and backend error each log out of the Facebook SDK session;
 * success logs out only after the fragment has taken the login.
 */
package com.garrilin.switcher.ui.activity

import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.garrilin.switcher.R
import com.garrilin.switcher.api.AuthApiInterface
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.fcm.FirebaseAnalyticsTracker
import com.garrilin.switcher.model.login.SocialLoginData
import com.garrilin.switcher.ui.fragment.adddestination.AddOutputOptionsFragment
import com.garrilin.switcher.util.Logger

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import android.widget.LinearLayout

class FacebookLoginCallback(private val activity: MainSwitcherActivity, private val addPages: Boolean) : FacebookCallback<LoginResult> {
    override fun onSuccess(loginResult: LoginResult) {
        Logger.log(activity.TAG, "login on facebook success")

        val aai = AppController.retrofit.create(AuthApiInterface::class.java)
        // The backend call runs on the IO scheduler and its result is observed on the main thread,
        // so the fragment lookup and UI work below happen on the UI thread.
        aai.loginWithFacebook(
            SocialLoginData(
                AppController.installationId,
                loginResult.accessToken.token
            )
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({

                Logger.log(activity.TAG, "login with facebook completed")

                if (addPages) {
                    FirebaseAnalyticsTracker.trackAddDestination(activity, "facebook_pages")
                } else {
                    FirebaseAnalyticsTracker.trackAddDestination(activity, "facebook")
                }

                val fragment =
                    activity.supportFragmentManager.findFragmentById(activity.findViewById<LinearLayout>(R.id.switcher_right_fragment_wrapper).id)
                // This compares exact classes rather than using an is-check, so a subclass of
                // AddOutputOptionsFragment or any other fragment in the right-hand wrapper is
                // skipped and the SDK session stays logged in.
                if (fragment != null && fragment::class == AddOutputOptionsFragment::class) {
                    (fragment as AddOutputOptionsFragment).addFacebookDestination(loginResult, addPages)
                    LoginManager.getInstance().logOut()
                }
            }, {
                Logger.logError(activity.TAG, "login with facebook error: $it")

                if (addPages) {
                    FirebaseAnalyticsTracker.trackAddDestinationError(activity, "facebook_pages", "api_error")

                } else {
                    FirebaseAnalyticsTracker.trackAddDestinationError(activity, "facebook", "api_error")

                }

                LoginManager.getInstance().logOut()
            })

    }

    override fun onCancel() {
        LoginManager.getInstance().logOut()
    }

    override fun onError(exception: FacebookException) {
        Logger.logError(activity.TAG, "login on facebook error: $exception")

        if (addPages) {
            // The SDK exception message is appended to the reason string, as facebook_error
            // followed by the message text.
            FirebaseAnalyticsTracker.trackAddDestinationError(activity, "facebook_pages", "facebook_error " + exception.message)

        } else {
            FirebaseAnalyticsTracker.trackAddDestinationError(activity, "facebook", "facebook_error " + exception.message)

        }

        LoginManager.getInstance().logOut()
    }
}

/*
 * Sets a new password using a token that arrives as an intent extra. The token is read once, in
 * onCreate. resetPassword first checks the password rule and that the confirmation matches. It
 * then sends the token with the new password, but only when a token is present. With no token it
 * shows the error without any request. resetDisposable holds the pending request so that onDestroy
 * can dispose of it.
 */
package com.garrilin.switcher.ui.activity

import android.content.Intent
import android.content.res.Configuration
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import com.garrilin.switcher.R
import com.garrilin.switcher.api.AuthApiInterface
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.fcm.FirebaseAnalyticsTracker
import com.garrilin.switcher.model.ResetPasswordData
import com.garrilin.switcher.util.Logger
import com.garrilin.switcher.util.Validation
import com.garrilin.switcher.util.constants.IntentKeys
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import retrofit2.HttpException

class ResetPasswordActivity : BaseActivity() {

    private val TAG =  ResetPasswordActivity::class.java.name

    /**
     * Null when the intent is null or lacks the extra; resetPassword then fails locally without a
     * network call.
     */
    var tokenFromDeepLink: String? = null

    private var resetDisposable: Disposable? = null

    override fun onCreate() {
        setContentView(R.layout.activity_reset_password)

        FirebaseAnalyticsTracker.trackScreen(this, "Reset password")

        tokenFromDeepLink = intent?.getStringExtra(IntentKeys.RESET_PASSWORD_LINK)

        // Focus is set once at creation; unlike on the sign-up screen, resuming does not move it.
        findViewById<EditText>(R.id.reset_password_password).requestFocus()
        findViewById<Button>(R.id.reset_password_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                resetPassword()
            }
        })
    }

    /**
     * Only the landscape image depends on orientation; the keyboard is not touched here.
     */
    override fun onResumeBase() {
        super.onResumeBase()

        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById<ImageView>(R.id.reset_password_image_landscape).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.reset_password_image_landscape).visibility = View.VISIBLE
        }
    }

    private fun resetPassword() {
        // Validation stops at the first failure, and its dialog appears only while some view has
        // focus.
        if (!Validation.isValidPassword(findViewById<EditText>(R.id.reset_password_password).text.toString())) {
            if (currentFocus != null) {
                showOkDialog(getString(R.string.password_must_be_at_least_8), "")
            }
            return
        }

        if (findViewById<EditText>(R.id.reset_password_password).text.toString() != findViewById<EditText>(R.id.reset_password_confirm_password).text.toString()) {
            if (currentFocus != null) {
                showOkDialog(getString(R.string.passwords_must_match), "")
            }
            return
        }

        showGlobalProgress()
        // The button is turned off so a second tap cannot send a duplicate reset. A failure
        // turns it back on.
        findViewById<Button>(R.id.reset_password_button).isEnabled = false

        // The API proxy is created on every call, but only the branch with a token uses it.
        val aai = AppController.retrofit.create(AuthApiInterface::class.java)
        if (tokenFromDeepLink != null) {
            // The token was checked non-null just above. ResetPasswordData takes the token first,
            // then the new password.
            resetDisposable = aai.resetPassword(ResetPasswordData(tokenFromDeepLink!!, findViewById<EditText>(R.id.reset_password_password).text.toString()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<ResponseBody?> {
                    // On success this activity starts LoginActivity and then shows the success
                    // dialog itself. It is not finished, and its overlay and disabled button stay
                    // as they are.
                    override fun accept(t: ResponseBody?) {
                        FirebaseAnalyticsTracker.trackResetPassword(this@ResetPasswordActivity)
                        startActivity(Intent(this@ResetPasswordActivity, LoginActivity::class.java))
                        showOkDialog(getString(R.string.password_changed_successfully), "")
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(it: Throwable?) {
                        // The error is tracked for every failure type. Every failure hides the
                        // progress overlay and turns the button back on.
                        FirebaseAnalyticsTracker.trackResetPasswordError(this@ResetPasswordActivity)
                        hideGlobalProgress()
                        this@ResetPasswordActivity.findViewById<Button>(R.id.reset_password_button).isEnabled = true
                        // Only HTTP errors are logged; other failures skip the log but still get
                        // the dialog when a view has focus.
                        if (it is HttpException) {
                            Logger.log(TAG, "it.toString() $it")
                        }

                        if (currentFocus != null) {
                            showOkDialog(getString(R.string.password_changed_error), "")
                        }
                    }
                })
        } else {
            // Without a token, the progress and button changes made above are undone at once, and
            // the error dialog is shown with no focus check.
            hideGlobalProgress()
            findViewById<Button>(R.id.reset_password_button).isEnabled = true
            showOkDialog(getString(R.string.password_changed_error), "")
        }
    }

    override fun onDestroy() {
        // Disposing stops delivery to the callbacks after destruction; the field still refers to
        // the disposed object.
        resetDisposable?.dispose()
        super.onDestroy()
    }

    /**
     * Shows the full-screen overlay while the request runs; every failure path hides it again.
     */
    private fun showGlobalProgress() {
        findViewById<FrameLayout>(R.id.reset_password_progress_bar).visibility = View.VISIBLE
    }

    private fun hideGlobalProgress() {
        findViewById<FrameLayout>(R.id.reset_password_progress_bar).visibility = View.GONE
    }
}

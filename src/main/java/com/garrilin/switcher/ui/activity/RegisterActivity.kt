/*
 * Runs the sign-up screen: it checks the email, full name, password and confirmation fields, then
 * sends a registration request. Each check runs only when the sign-up button is tapped. The
 * request runs on the IO scheduler and its result comes back on the main thread. Success shows a
 * dialog whose OK button opens LoginActivity. Failure restores the button and shows an error
 * message. registerDisposable holds the pending request so that onDestroy can dispose of it.
 */
package com.garrilin.switcher.ui.activity

import android.content.Intent
import android.content.res.Configuration
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.garrilin.switcher.R
import com.garrilin.switcher.api.AuthApiInterface
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.fcm.FirebaseAnalyticsTracker
import com.garrilin.switcher.model.RegisterData
import com.garrilin.switcher.util.Logger
import com.garrilin.switcher.util.Validation
import com.garrilin.switcher.util.constants.IntentKeys
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import retrofit2.HttpException

class RegisterActivity : BaseActivity() {

    /**
     * The fully qualified class name serves as the log tag for both error branches of the
     * registration callback.
     */
    private val TAG = RegisterActivity::class.java.name

    /**
     * Replaced on each request that passes validation; onDestroy disposes of it and clears it.
     */
    private var registerDisposable: Disposable? = null

    override fun onCreate() {
        // The layout must be set before any findViewById call below, since every lookup depends on
        // the inflated views.
        setContentView(R.layout.activity_register)

        FirebaseAnalyticsTracker.trackScreen(this, "Sign Up")

        // The string resource is parsed as HTML so its anchors become link spans; the
        // LinkMovementMethod set next is what makes tapping those links work.
        findViewById<TextView>(R.id.register_terms_textview).text =
            HtmlCompat.fromHtml(getString(R.string.agree_with_terms), HtmlCompat.FROM_HTML_MODE_LEGACY)
        findViewById<TextView>(R.id.register_terms_textview).movementMethod =
            LinkMovementMethod.getInstance()

        findViewById<Button>(R.id.register_button_signup).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                registerNewUser()
            }
        })
    }

    /**
     * Runs on every resume, so the layout follows the current orientation after a rotation:
     * portrait opens the keyboard and shows the top logo, while landscape shows the side image and
     * hides the keyboard.
     */
    override fun onResumeBase() {
        super.onResumeBase()

        findViewById<EditText>(R.id.register_email).requestFocus()

        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            showKeyboard()
            findViewById<ImageView>(R.id.register_top_logo).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.register_image_landscape).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.register_top_logo).visibility = View.GONE
            findViewById<ImageView>(R.id.register_image_landscape).visibility = View.VISIBLE
            hideKeyboard(currentFocus)
        }
    }

    private fun registerNewUser() {
        // Checks run in a fixed order (email, full name, password, match) and stop at the first
        // failure, so only one message appears. The dialog is shown only while some view has
        // focus; otherwise the method just returns.
        if (!Validation.isValidEmail(findViewById<EditText>(R.id.register_email).text.toString())) {
            if (currentFocus != null) {
                showOkDialog(getString(R.string.email_must_be_valid), "")
            }
            return
        }

        if (!Validation.isNotEmpty(findViewById<EditText>(R.id.register_fullname).text.toString())) {
            if (currentFocus != null) {
                showOkDialog(getString(R.string.must_enter_fullname), "")
            }
            return
        }

        if (!Validation.isValidPassword(findViewById<EditText>(R.id.register_password).text.toString())) {
            if (currentFocus != null) {
                showOkDialog(getString(R.string.password_must_be_at_least_8), "")
            }
            return
        }

        // Compares the raw text, so "secret12" and "secret12 " count as different.
        if (findViewById<EditText>(R.id.register_password).text.toString() != findViewById<EditText>(R.id.register_confirm_password).text.toString()) {
            if (currentFocus != null) {
                showOkDialog(getString(R.string.passwords_must_match), "")
            }
            return
        }

        // The button is turned off before the request so a second tap cannot send another
        // registration. The error callback turns it back on.
        showGlobalProgress()
        hideKeyboard(currentFocus)
        findViewById<Button>(R.id.register_button_signup).isEnabled = false

        // RegisterData takes the full name, email, password and installation id in that order. The
        // callbacks touch views, which is why results are observed on the main thread.
        registerDisposable = AppController.retrofit.create(AuthApiInterface::class.java).register(
            RegisterData(
                findViewById<EditText>(R.id.register_fullname).text.toString(),
                findViewById<EditText>(R.id.register_email).text.toString(),
                findViewById<EditText>(R.id.register_password).text.toString(),
                AppController.installationId
            )
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<ResponseBody> {
                // Email and password are read from the fields again when the response arrives, not
                // captured before the request.
                override fun accept(t: ResponseBody?) {
                    FirebaseAnalyticsTracker.trackCreateAccount(this@RegisterActivity)
                    registerSuccessful(
                        findViewById<EditText>(R.id.register_email).text.toString(),
                        findViewById<EditText>(R.id.register_password).text.toString()
                    )
                }
            }, object : Consumer<Throwable> {
                // Every failure hides the overlay and re-enables the button before showing a
                // dialog, so the user can retry.
                override fun accept(it: Throwable?) {
                    hideGlobalProgress()
                    this@RegisterActivity.findViewById<Button>(R.id.register_button_signup).isEnabled = true
                    if (it is HttpException) {
                        Logger.logError(TAG, "it.toString() $it")
                        FirebaseAnalyticsTracker.trackCreateAccountError(this@RegisterActivity, it.code())

                        // Only HTTP 409 gets the account-exists message; any other code, for
                        // example 500, gets the generic error.
                        if (it.code() == 409) {
                            showOkDialog(getString(R.string.register_account_exists), "")
                        } else {
                            showOkDialog(getString(R.string.register_error), "")
                        }
                    } else {
                        Logger.logError(TAG, "it.toString() $it")
                        showOkDialog(getString(R.string.register_error), "")
                    }
                }
            })
    }

    override fun onDestroy() {
        // Disposing of the request stops the callbacks from running against a destroyed activity.
        registerDisposable?.dispose()
        registerDisposable = null
        super.onDestroy()
    }

    /**
     * The overlay is hidden here, but the button stays disabled, so no second registration can
     * start. Only the dialog's OK button moves on: it passes email and password to LoginActivity
     * as extras. The clear-task and new-task flags make LoginActivity the root of a cleared task.
     */
    private fun  registerSuccessful(email: String, pass: String) {
        hideGlobalProgress()
        showOkDialog(getString(R.string.register_successful), "").findViewById<Button>(R.id.dialog_ok_button).setOnClickListener {
            startActivity(
                Intent(
                    this@RegisterActivity,
                    LoginActivity::class.java
                ).putExtra(IntentKeys.EMAIL, email).putExtra(IntentKeys.PASSWORD, pass)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    /**
     * Shows the full-screen progress overlay; it is hidden again in registerSuccessful or in the
     * error callback.
     */
    fun showGlobalProgress() {
        findViewById<FrameLayout>(R.id.register_progress_bar).visibility = View.VISIBLE
    }

    fun hideGlobalProgress() {
        findViewById<FrameLayout>(R.id.register_progress_bar).visibility = View.GONE
    }
}

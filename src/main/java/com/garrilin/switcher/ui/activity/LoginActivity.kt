/*
 * Signs a user in with email and password. onCreate fills the fields from optional intent extras
 * and wires the controls, and loginWithEmailAndPassword validates the input before sending it,
 * with the app's installation id, to the auth API. The call runs on the io scheduler and its
 * outcome is handled on the main thread. On success the response goes to loginSuccessful and the
 * activity finishes; on failure the form is re-enabled and an error dialog is shown.
 */
package com.garrilin.switcher.ui.activity

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Paint
import android.view.View
import com.garrilin.switcher.R
import com.garrilin.switcher.api.AuthApiInterface
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.fcm.FirebaseAnalyticsTracker
import com.garrilin.switcher.model.login.LoginData
import com.garrilin.switcher.util.Logger
import com.garrilin.switcher.util.PreferencesManager
import com.garrilin.switcher.util.Validation
import com.garrilin.switcher.util.constants.IntentKeys
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity: BaseActivity() {

  private var tokenFromDeepLink: String? = null

  private val TAG = "LoginActivity"

  override fun onCreate() {
    setContentView(R.layout.activity_login)
    FirebaseAnalyticsTracker.trackScreen(this, "Sign In")
    setActivityFullscreen()

    // A blank or missing extra leaves the field untouched, so an intent without EMAIL opens an
    // empty email field.
    if (!intent.getStringExtra(IntentKeys.EMAIL).isNullOrBlank()) {
      login_email.setText(intent.getStringExtra(IntentKeys.EMAIL))
    }

    if (!intent.getStringExtra(IntentKeys.PASSWORD).isNullOrBlank()) {
      login_password.setText(intent.getStringExtra(IntentKeys.PASSWORD))
    }

    login_button.setOnClickListener { loginWithEmailAndPassword() }

    // OR-ing in the underline flag keeps the label's existing paint flags and only adds
    // underlining.
    login_forgot_password.paintFlags = login_forgot_password.paintFlags or Paint.UNDERLINE_TEXT_FLAG

    login_forgot_password.setOnClickListener {
      startActivity(Intent(this, ForgotPasswordActivity::class.java))
    }

    login_email.requestFocus()
  }

  public override fun onResumeBase() {
    super.onResumeBase()

    // Landscape image is hidden in portrait
    if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
      login_image_landscape.visibility = View.GONE
    } else {
      login_image_landscape.visibility = View.VISIBLE
    }
  }

  private fun loginWithEmailAndPassword() {
    Logger.log(TAG, "login with username and password")

    hideKeyboard(currentFocus)
    val isValidEmail : Boolean = Validation.isValidEmail(login_email.text.toString())

    // The checks run email first, then password; the first failure shows its dialog only if a view
    // has focus, and returns before any network call.
    if (!isValidEmail){
      currentFocus?.let { showOkDialog(getString(R.string.email_must_be_valid), "") }
      return
    }

    val isPasswordNotEmpty : Boolean = Validation.isNotEmpty(login_password.text.toString())
    if (!isPasswordNotEmpty){
      currentFocus?.let { showOkDialog(getString(R.string.the_password_is_mandatory), "") }
      return
    }

    showGlobalProgress()
    // Disabled to block repeated submissions; only the error callback re-enables it, because
    // success finishes the activity.
    login_button.isEnabled = false
    val aai = AppController.retrofit.create(AuthApiInterface::class.java)
    val credentialsData =
            LoginData(AppController.installationId,login_email.text.toString(), login_password.text.toString())

    aai.loginWithUsernameAndPassword(credentialsData)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
              FirebaseAnalyticsTracker.trackLogin(this, "Username")
              // Records that this session is not a guest login before the response is processed.
              PreferencesManager.putLoginAsGuest(false)
              loginSuccessful(it)
              // Finishing removes the login screen, so back navigation does not return to it.
              finish()
            }, {
              hideGlobalProgress()
              login_button.isEnabled = true
              // Every error, whatever its cause, is tracked with the reason "invalid" and shown to
              // the user as invalid credentials.
              FirebaseAnalyticsTracker.trackLoginError(this, "Username", "invalid")
              currentFocus?.let { showOkDialog(getString(R.string.invalid_username_or_password), "") }
            })
  }

  private fun showGlobalProgress(){
    login_progress_bar.visibility = View.VISIBLE
  }

  private fun hideGlobalProgress(){
    login_progress_bar.visibility = View.GONE
  }
}

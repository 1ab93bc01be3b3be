/*
 * Lets a user request a password-reset email: resetPassword checks the address locally, then calls
 * the auth API's forgotPassword endpoint through Retrofit and RxJava. The request runs on the io
 * scheduler and its result arrives on the main thread, where the progress bar, button state and
 * dialogs are updated. resetDisposable is shared by resetPassword and onDestroy, so only the
 * latest request is followed and none outlives the screen.
 */
package com.garrilin.switcher.ui.activity

import android.content.res.Configuration
import android.view.View
import android.widget.Button
import com.garrilin.switcher.R
import com.garrilin.switcher.api.AuthApiInterface
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.fcm.FirebaseAnalyticsTracker
import com.garrilin.switcher.model.ForgotPasswordData
import com.garrilin.switcher.util.Logger
import com.garrilin.switcher.util.Validation
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_forgot_password.*
import retrofit2.HttpException

class ForgotPasswordActivity : BaseActivity(){

  private val TAG = ForgotPasswordActivity::class.java.name

  /**
   * Holds the subscription of the latest reset request; it is replaced on each attempt and
   * disposed in onDestroy.
   */
  private var resetDisposable: Disposable? = null

  override fun onCreate() {
    setContentView(R.layout.activity_forgot_password)
    FirebaseAnalyticsTracker.trackScreen(this, "Forgot password")

    forgot_password_email.requestFocus()
    showKeyboard()

    forgot_password_button.setOnClickListener {
      resetPassword()
    }
  }

  public override fun onResumeBase() {
    super.onResumeBase()

    // Landscape image is hidden in portrait
    if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
      forgot_password_image_landscape.visibility = View.GONE
    } else {
      forgot_password_image_landscape.visibility = View.VISIBLE
    }
  }

  private fun resetPassword() {
    hideKeyboard(forgot_password_email)

    val isValidEmail : Boolean = Validation.isValidEmail(forgot_password_email.text.toString())
    if (!isValidEmail){
      // The error dialog appears only when some view holds focus; either way the method returns
      // without calling the API.
      currentFocus?.let { showOkDialog(getString(R.string.email_must_be_valid), "") }
      return
    }

    showGlobalProgress()
    // Disabling the button blocks duplicate requests while one is pending; only the error callback
    // turns it back on.
    forgot_password_button.isEnabled = false

    val aai = AppController.retrofit.create(AuthApiInterface::class.java)

    // Disposing the earlier subscription keeps its callbacks from running once a newer request
    // starts.
    resetDisposable?.dispose()
    resetDisposable = aai.forgotPassword(ForgotPasswordData(forgot_password_email.text.toString()))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
              hideGlobalProgress()
              val d = showOkDialog(getString(R.string.email_sent), getString(R.string.please_check_email))
              FirebaseAnalyticsTracker.trackForgotPasswordRequested(this)
              // Replaces the dialog's OK handler so that dismissing it also leaves this screen
              // through onBackPressed.
              d.findViewById<Button>(R.id.dialog_ok_button).setOnClickListener {
                d.dismiss()
                onBackPressed()
              }

            }, {

              // Any error re-enables the button and shows the failure dialog; HTTP errors are also logged.
              hideGlobalProgress()
              forgot_password_button.isEnabled = true
              if (it is HttpException){
                Logger.log(TAG, "it.toString() " + it.toString())
              }
              currentFocus?.let { showOkDialog(getString(R.string.forgot_password), getString(
                      R.string.cannot_reset_password)) }
            })
  }

  override fun onDestroy() {
    // Disposing here stops a late response from touching the views of a destroyed activity.
    resetDisposable?.dispose()
    super.onDestroy()
  }

  private fun showGlobalProgress(){
    forgot_password_progress_bar.visibility = View.VISIBLE
  }

  private fun hideGlobalProgress(){
    forgot_password_progress_bar.visibility = View.GONE
  }
}

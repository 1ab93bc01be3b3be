/*
 * Shows the panel of destinations a user can add as stream outputs and sends the chosen one to the
 * backend. On each start it wires the close button and asks OutputOptionsViewModel for the
 * available destinations, handing it an OutputOptionsResponseListener that reveals the matching
 * rows and calls back into this fragment. Each add method builds a request model and sends it
 * through a Retrofit ApiInterface on an IO thread. A map step turns any unsuccessful HTTP response
 * into an error, and both outcomes are handled on the main thread. On success the host activity's
 * newOutputSuccess runs if the host is a BaseActivity; failures are logged, and the YouTube and
 * local-file paths also record analytics.
 */
package com.garrilin.switcher.ui.fragment.adddestination

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.garrilin.switcher.R
import com.garrilin.switcher.api.ApiInterface
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.fcm.FirebaseAnalyticsTracker
import com.garrilin.switcher.model.LocalFile
import com.garrilin.switcher.model.SocialMediaDestination
import com.garrilin.switcher.ui.activity.BaseActivity
import com.garrilin.switcher.ui.activity.viewmodels.OutputOptionsViewModel
import com.garrilin.switcher.ui.fragment.BaseFragment
import com.garrilin.switcher.util.Logger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class AddOutputOptionsFragment : BaseFragment() {

    /**
     * Dismissed through addingDestinationCanceled; the safe call makes that a no-op while this
     * holds null.
     */
    private var loadingDialog: Dialog? = null

    /**
     * Exposed as a plain field so OutputOptionsResponseListener.onError can log under the same
     * fully qualified class name.
     */
    @JvmField
    val TAG: String = AddOutputOptionsFragment::class.java.name

    companion object {
        @JvmStatic
        fun newInstance(): AddOutputOptionsFragment {
            return AddOutputOptionsFragment()
        }
    }

    /**
     * attachToRoot is false because the fragment manager attaches the returned view to the
     * container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_output_options, container, false)

    /**
     * onStart runs again each time the fragment returns to the foreground, so the close listener
     * is set again and the options are fetched again each time. requireView succeeds because
     * onCreateView has already returned a view.
     */
    override fun onStart() {
        super.onStart()
        requireView().findViewById<ImageView>(R.id.add_output_close_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                commonFunctionsListener.closeRightMenu()
            }
        })
        getOutputOptions()
    }

    private fun getOutputOptions() {
        // Scoped to this fragment, so repeated starts reuse the same view model instance while the
        // fragment lives.
        val outputOptionsViewModel = ViewModelProvider(this).get(OutputOptionsViewModel::class.java)
        if (outputOptionsViewModel != null) {
            outputOptionsViewModel.getData(OutputOptionsResponseListener(this))
        }
    }

    /**
     * addPages is passed to the API unchanged. The listener passes false from the plain Facebook
     * row and true from the pages row.
     */
    fun addFacebookDestination(loginResult: LoginResult, addPages: Boolean) {
        val destination = SocialMediaDestination("facebook", loginResult.accessToken.userId, loginResult.accessToken.token)
        Logger.log(TAG, "addFacebookDestination " + addPages)
        // The map step turns a non-2xx response, for example a 401, into
        // IllegalStateException("HTTP 401"). That response then reaches the error consumer instead
        // of counting as a success.
        AppController.retrofit.create(ApiInterface::class.java).addFacebookDestination(destination, addPages)
                .subscribeOn(Schedulers.io())
                .map { if (!it.isSuccessful) throw IllegalStateException("HTTP ${it.code()}"); it }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    Logger.log(TAG, "response addFacebookDestination " + it)

                    (activity as? BaseActivity)?.newOutputSuccess()
                }, Consumer {
                    // Only logged here; no analytics event is sent and no dialog is closed on this
                    // path.
                    Logger.logError(TAG, "ERROR addFacebookDestination")
                    Logger.logError(TAG, "ERROR addFacebookDestination " + it.toString())
                })
    }

    fun addingDestinationCanceled() {
        loadingDialog?.dismiss()
    }

    fun addYoutubeDestination(account: GoogleSignInAccount) {
        // The !! operators throw if the account has no id or no server auth code. The listener's
        // sign-in options request a server auth code so that the code can be sent here.
        val destination = SocialMediaDestination("youtube", account.id!!, account.serverAuthCode!!)
        Logger.log(TAG, "response addYoutubeDestination " + destination)
        AppController.retrofit.create(ApiInterface::class.java).addYoutubeDestination(destination)
                .subscribeOn(Schedulers.io())
                .map { if (!it.isSuccessful) throw IllegalStateException("HTTP ${it.code()}"); it }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // Runs only after the HTTP status check has passed, so failed requests are
                    // never counted as added destinations.
                    FirebaseAnalyticsTracker.trackAddDestination(activity, "youtube")
                    Logger.log(TAG, "response addYoutubeDestination " + it)
                    (activity as? BaseActivity)?.newOutputSuccess()
                }, Consumer {
                    FirebaseAnalyticsTracker.trackAddDestinationError(activity, "youtube", "api_error")
                    Logger.log(TAG, "ERROR addYoutubeDestination " + it)
                })
    }

    /**
     * The listener calls this with the local_video_file string resource as the name and
     * "local-video-file" as the type.
     */
    fun addToLocalFile(name: String, type: String) {
        val file = LocalFile(name, type)
        Logger.log(TAG, " addToLocalFile " + file)
        AppController.retrofit.create(ApiInterface::class.java).addToLocalVideoFile(file)
                .subscribeOn(Schedulers.io())
                .map { if (!it.isSuccessful) throw IllegalStateException("HTTP ${it.code()}"); it }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    Logger.log(TAG, "response addToLocalFile " + it)
                    FirebaseAnalyticsTracker.trackAddDestination(activity, "local-video-file")
                    (activity as? BaseActivity)?.newOutputSuccess()
                }, Consumer {
                    // Error tracking uses the same destination key as success tracking, with
                    // "api_error" as the reason.
                    FirebaseAnalyticsTracker.trackAddDestinationError(activity, "local-video-file","api_error")
                    Logger.log(TAG, "ERROR addToLocalFile " + it.message)
                })
    }

    internal fun showLoadingDialog(type: String) {
    }
}

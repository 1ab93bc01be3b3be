package com.garrilin.switcher.ui.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Intent
import android.net.nsd.NsdManager
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.facebook.CallbackManager
import com.facebook.login.LoginManager
import com.facebook.login.widget.LoginButton
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import com.opentok.android.Publisher
import com.opentok.android.Session
import com.garrilin.switcher.R
import com.garrilin.switcher.adapter.SourceAdapter
import com.garrilin.switcher.fcm.FirebaseAnalyticsTracker
import com.garrilin.switcher.interfaces.AdapterListener
import com.garrilin.switcher.interfaces.CommonFunctionsListener
import com.garrilin.switcher.interfaces.ItemsReorderListener
import com.garrilin.switcher.interfaces.VonageListener
import com.garrilin.switcher.model.source.CombinationSource
import com.garrilin.switcher.model.source.ImageSource
import com.garrilin.switcher.ui.fragment.adddestination.AddOutputOptionsFragment
import com.garrilin.switcher.ui.fragment.adddestination.OutputsFragment
import com.garrilin.switcher.ui.fragment.addsource.AddSourceImagesFragment
import com.garrilin.switcher.ui.fragment.gallery.GalleryFragment
import com.garrilin.switcher.util.ImageUtil
import com.garrilin.switcher.util.Logger
import com.garrilin.switcher.util.constants.AppConstants
import com.galleno.capture.AudioSourceAdditionalParameters
import com.galleno.capture.VersatileAudioSource
import com.galleno.capture.VersatileVideoSource
import com.galleno.capture.VideoSourceAdditionalParameters
import com.galleno.rtmp.RtmpServer

class MainSwitcherActivity : BaseActivity(), CommonFunctionsListener, ItemsReorderListener,
    VonageListener, AdapterListener {

    private val TAG = MainSwitcherActivity::class.java.name

    private var outputsFragment: OutputsFragment? = null

    private var previewFullscreen = false
    private var facebookCallbackManager: CallbackManager? = null
    private var clickedCombinationItem: ImageSource? = null
    private var sourceAdapter: SourceAdapter? = null
    private var notificationBroadCastReceiver: BroadcastReceiver? = null
    private var noNeededSourcesTimerRemoval: Handler? = null
    private var intentStartedDontFinish = false
    private var audioParameters: AudioSourceAdditionalParameters? = null
    private var audioSource: VersatileAudioSource? = null
    private var nsdManager: NsdManager? = null
    private var publisher: Publisher? = null
    private var server: RtmpServer? = null
    private var videoParameters: VideoSourceAdditionalParameters? = null
    private var videoSource: VersatileVideoSource? = null
    private var vonageSession: Session? = null

    private fun setStreamingErrorIndicatorToDestination(destinationId: String) {
        // Only the destination with the matching id is marked as "error", and then the whole list
        // is redrawn.
        outputsFragment?.userOutputsList?.find { it.id == destinationId }?.streamingStatus = "error"
        outputsFragment?.notifyDataSetChanges(outputsFragment?.userOutputsList!!)
    }

    private fun removeStreamingIndicatorsToDestinations() {
        // Every destination's streaming status is cleared, not just those with an error.
        outputsFragment?.userOutputsList?.forEach { it.streamingStatus = null }
        outputsFragment?.notifyDataSetChanges(outputsFragment?.userOutputsList!!)
    }

    fun prepareLoginWithFacebook(add_output_add_facebook_button_hidden: LoginButton, addPages: Boolean) {
        // Logging out first means the click below starts a new login asking for
        // FACEBOOK_ACCOUNT_SCOPES, not reusing a previous session.
        LoginManager.getInstance().logOut()
        add_output_add_facebook_button_hidden.setPermissions(AppConstants.FACEBOOK_ACCOUNT_SCOPES)
        // A fresh CallbackManager is made for each login. onActivityResult forwards a result to it
        // once and then drops it.
        facebookCallbackManager = CallbackManager.Factory.create()
        facebookCallbackManager?.let {
            add_output_add_facebook_button_hidden.registerCallback(
                it,
                PrepareLoginWithFacebookCallback(this, addPages)
            )
        }
        // The flag is set before the hidden button launches the external login. Every
        // onActivityResult clears it, whatever the request code.
        intentStartedDontFinish = true
        add_output_add_facebook_button_hidden.performClick()
    }

    override fun openFragment(
        fragment: Fragment,
        addToStack: Boolean,
        destinationId: Int
    ) {
        val currentFragment = supportFragmentManager.findFragmentById(destinationId)
        Logger.log(TAG, "openFragment called, currentFragment: $currentFragment")
        // An early return happens only when the same fragment class is already shown in this
        // container. OutputsFragment and GalleryFragment are always replaced again, so reopening
        // them rebuilds them.
        if ((currentFragment != null && currentFragment::class == fragment::class) && (fragment::class != OutputsFragment::class && fragment::class != GalleryFragment::class)) {
            return
        }

        val rightWrapper = findViewById<LinearLayout>(R.id.switcher_right_fragment_wrapper)
        if (destinationId == rightWrapper.id) {
            val fullWrapper = findViewById<ConstraintLayout>(R.id.switcher_fragment_full_wrapper)
            fullWrapper.visibility = View.VISIBLE
        }
        if (addToStack) {
            Logger.log(TAG, "openFragment and add to stack, fragment: $fragment")
            supportFragmentManager.inTransaction {
                replace(destinationId, fragment)
                    .addToBackStack(fragment.tag)
            }
        } else {
            Logger.log(TAG, "openFragment without adding to stack, fragment: $fragment")
            supportFragmentManager.inTransaction {
                replace(destinationId, fragment)
            }
        }
    }

    override fun closeRightMenu() {
        hideKeyboard(currentFocus)
        // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry, so all stacked
        // right-menu fragments close together.
        supportFragmentManager.popBackStack(
            null,
            FragmentManager.POP_BACK_STACK_INCLUSIVE
        )
        // Hiding the wrapper waits 300 ms, so the container stays visible while the popped
        // fragments play their slide-out animations.
        Handler().postDelayed(
            {
                val fullWrapper =
                    findViewById<ConstraintLayout>(R.id.switcher_fragment_full_wrapper)
                fullWrapper.visibility = View.GONE
            },
            300
        )
    }

    // Begins a transaction with the slide animations, applies func to it and commits it.
    private inline fun FragmentManager.inTransaction(func: FragmentTransaction.() -> Unit) {
        val transaction = beginTransaction()
        // The four animations are enter, exit, pop-enter and pop-exit. They are set before func
        // runs because they apply only to operations added after this call.
        transaction.setCustomAnimations(
            R.anim.slide_in_from_right,
            R.anim.slide_out_to_left,
            R.anim.slide_in_from_left,
            R.anim.slide_out_to_right
        )
        transaction.func()
        transaction.commit()
    }

    override fun onBackPressed() {
        Logger.log(
            TAG,
            "onBackPressed called ${supportFragmentManager.backStackEntryCount}"
        )
        // A count of exactly 1 means the last stacked fragment is leaving, so the full wrapper is
        // hidden before the pop. In this branch, fullscreen preview is never checked.
        if (supportFragmentManager.backStackEntryCount == 1) {
            Logger.log(TAG, "onBackPressed hide full wrapper")
            val fullWrapper = findViewById<ConstraintLayout>(R.id.switcher_fragment_full_wrapper)
            fullWrapper.visibility = View.GONE
            super.onBackPressed()
        } else {
            // With 0 or more than 1 entries, a fullscreen preview takes the back press first, and
            // nothing is popped.
            if (this.previewFullscreen) {
                turnOffFullscreen()
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.log(
            TAG,
            "onActivityResult requestCode: $requestCode, resultCode: $resultCode, data: $data"
        )
        intentStartedDontFinish = false
        // Request code 101 carries a picked image and 100 a Google sign-in. Any other code goes to
        // the Facebook callback manager, if one is pending.
        if (requestCode == 101) {
            Logger.log(TAG, "onActivityResult resultCode is uploading image")
            // -1 is the value of Activity.RESULT_OK.
            if (resultCode == -1) {
                val base64Image = ImageUtil.encodeImage(this, data!!.data!!)
                val rightWrapper = findViewById<LinearLayout>(R.id.switcher_right_fragment_wrapper)
                val currentFragment = supportFragmentManager.findFragmentById(rightWrapper.id)
                // The image reaches the fragment only if AddSourceImagesFragment is still in the
                // right wrapper and encoding gave a non-null result. Otherwise it is dropped.
                if (currentFragment != null && currentFragment::class == AddSourceImagesFragment::class && base64Image != null) {
                    Logger.log(
                        TAG,
                        "onActivityResult uploading image to AddSourceFragment"
                    )
                    (currentFragment as AddSourceImagesFragment).setBase64Image(base64Image)
                }
            }
        } else if (requestCode == 100) {
            Logger.log(
                TAG,
                "onActivityResult login with Google, resultCode: $resultCode"
            )
            if (resultCode == Activity.RESULT_OK) {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                // getResult throws ApiException when the sign-in task failed.
                val signInAccount = task.getResult(ApiException::class.java)
                var allGranted = true
                // Every requested scope must be granted. One missing scope shows a toast, records
                // an analytics error and adds no destination.
                for (item in signInAccount!!.requestedScopes) {
                    if (!signInAccount.grantedScopes.contains(item)) {
                        allGranted = false
                    }
                }
                if (!allGranted) {
                    Toast.makeText(
                        this,
                        R.string.sm_account_permissions_required,
                        Toast.LENGTH_SHORT
                    ).show()
                    FirebaseAnalyticsTracker.trackAddDestinationError(
                        this,
                        "youtube",
                        "google_premissions_error"
                    )
                    return
                }
                val rightWrapper = findViewById<LinearLayout>(R.id.switcher_right_fragment_wrapper)
                val currentFragment = supportFragmentManager.findFragmentById(rightWrapper.id)
                // The account is passed on only while AddOutputOptionsFragment is still the
                // visible right-wrapper fragment.
                if (currentFragment != null && currentFragment::class == AddOutputOptionsFragment::class) {
                    Logger.log(
                        TAG,
                        "onActivityResult adding google as destination"
                    )
                    (currentFragment as AddOutputOptionsFragment).addYoutubeDestination(
                        signInAccount
                    )
                }
            } else {
                FirebaseAnalyticsTracker.trackAddDestinationError(
                    this,
                    "youtube",
                    "google_error_code $resultCode"
                )
            }
        } else {
            if (facebookCallbackManager != null) {
                Logger.log(
                    TAG,
                    "onActivityResult login with facebook"
                )
                facebookCallbackManager!!.onActivityResult(requestCode, resultCode, data)
                // Clearing the manager after one result keeps a later unrelated result from
                // reaching a finished login.
                facebookCallbackManager = null
            }
        }
    }

    /**
     * Each released resource is set to null, so a second call skips whatever is already gone.
     */
    private fun cleanup() {
        Logger.log(TAG, "cleanup called")
        stopStreamingOnServer()
        stopVideoWriterSession()
        if (videoSource != null) {
            Logger.log(
                TAG,
                "cleanup videoSource is not null, releasing and set to null"
            )
            // The preview is detached before the source is stopped and released.
            videoSource?.previewControl(null)
            videoSource!!.stop()
            videoSource!!.release()
            videoSource = null
        }
        if (audioSource != null) {
            Logger.log(
                TAG,
                "cleanup audioSource is not null, releasing and set to null"
            )
            audioSource!!.stop()
            audioSource!!.release()
            audioSource = null
        }
        if (vonageSession != null) {
            Logger.log(
                TAG,
                "cleanup vonageSession is not null, stopping and set to null"
            )
            vonageSession!!.disconnect()
            disconnectFromVonage()
            vonageSession = null
        }
        if (publisher != null) {
            if (publisher!!.capturer != null) {
                publisher!!.capturer.stopCapture()
            }
        }

        if (noNeededSourcesTimerRemoval != null) {
            // A null token removes every pending callback and message on this handler.
            noNeededSourcesTimerRemoval?.removeCallbacksAndMessages(null)
        }
        if (server != null) {
            Logger.log(
                TAG,
                "cleanup server is not null, stopping and set to null"
            )
            server!!.stopServer()
            server = null
        }
        Logger.log(
            TAG,
            "cleanup set videoParameters to null"
        )
        videoParameters = null
        Logger.log(
            TAG,
            "cleanup set audioParameters to null"
        )
        audioParameters = null
        Logger.log(
            TAG,
            "cleanup set overlayParameters to null"
        )
        if (clickedCombinationItem != null) {
            if (sourceAdapter != null) {
                val currentCombinationItem =
                    sourceAdapter!!.items.find { it is ImageSource && it.id == clickedCombinationItem!!.id }
                (currentCombinationItem as CombinationSource?)?.setCombinationPreparing(false)
            }
            Logger.log(
                TAG,
                "cleanup set clickedCombinationItem to null"
            )
            clickedCombinationItem = null
        }

        if (sourceAdapter != null) {
            // find returns only the first activated item, so only that one is reset before the
            // adapter refreshes.
            val source = sourceAdapter?.items?.find { it.activated }
            if (source != null) {
                source.activated = false
            }
            Logger.log(
                TAG,
                "cleanup set all adapter items inactive"
            )
            sourceAdapter?.notifyDataSetChanged()
        }

    }


    override fun onDestroy() {
        Logger.log(TAG, "onDestroy, clean up everything")
        // Locking on the activity keeps cleanup from overlapping other blocks that synchronize on
        // this instance.
        synchronized(this) { cleanup() }
        if (nsdManager != null) {
            try {
                Logger.log(
                    TAG,
                    "onDestroy, try to unregister nsdManager mRegistrationListener"
                )
                // unregisterService throws if the listener is not registered. The exception is
                // logged, and teardown continues.
                nsdManager?.unregisterService(mRegistrationListener)
            } catch (e: Exception) {
                Logger.logError(
                    TAG,
                    "onDestroy, cannot unregister nsdManager mRegistrationListener",
                    e
                )
            }
        }
        try {
            setContentView(null)
        } catch (e: Exception) {

        }
        try {
            Logger.log(
                TAG,
                "onDestroy, try to unregister notificationBroadCastReceiver"
            )
            // unregisterReceiver throws if the receiver was never registered or is null. The
            // exception is logged so super.onDestroy still runs.
            unregisterReceiver(notificationBroadCastReceiver)
        } catch (e: Exception) {
            Logger.logError(
                TAG,
                "onDestroy, cannot unregister notificationBroadCastReceiver",
                e
            )
        }
        // The superclass is called last, after all streaming resources and listeners are released.
        super.onDestroy()
    }
}

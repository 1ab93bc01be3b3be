/*
 * Collects an Instagram username and password in a side-panel form, checks that both are present,
 * and posts them through the Retrofit API as a new destination. onStart wires the back, close,
 * cancel and save controls and sets the title, hint and field visibility. Save runs
 * addInstagramAccount, which disables the button, shows a progress overlay and subscribes on an IO
 * thread with results delivered on the main thread. A response with a step opens the code screen
 * in the right-hand wrapper, no step reports success to the activity, and an error re-enables the
 * form.
 */
package com.garrilin.switcher.ui.fragment.adddestination

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.garrilin.switcher.R
import com.garrilin.switcher.api.ApiInterface
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.model.InstagramResponse
import com.garrilin.switcher.model.SocialMediaDestination
import com.garrilin.switcher.ui.activity.BaseActivity
import com.garrilin.switcher.ui.activity.MainSwitcherActivity
import com.garrilin.switcher.ui.fragment.BaseFragment
import com.garrilin.switcher.util.Logger
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * Expects its host to be a BaseActivity, and a MainSwitcherActivity when a verification step comes
 * back, because the casts below depend on it.
 */
class AddInstagramFragment : BaseFragment() {

    companion object {

        @JvmStatic
        fun newInstance() = AddInstagramFragment()
    }

    private val TAG = AddInstagramFragment::class.java.name

    /**
     * Holds the pending add request so that a repeated save or the view teardown can cancel it; it
     * is null when nothing is pending.
     */
    private var addInstagramDisposable: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_add_instagram, container, false)

    override fun onDestroyView() {
        // Disposing here stops the callbacks, which call requireView, from running after the view
        // is gone, where requireView would throw.
        addInstagramDisposable?.dispose()
        addInstagramDisposable = null
        super.onDestroyView()
    }

    override fun onStart() {
        // Listeners are set in onStart, so they are set again each time the fragment starts;
        // setOnClickListener replaces the old listener rather than adding another.
        super.onStart()

        requireView().findViewById<ImageView>(R.id.add_instagram_back_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                requireActivity().onBackPressed()
            }
        })

        requireView().findViewById<ImageView>(R.id.add_instagram_close_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Close dismisses the whole right-hand menu, while back and cancel only return to
                // the previous screen.
                commonFunctionsListener.closeRightMenu()
            }
        })

        requireView().findViewById<TextView>(R.id.add_instagram_title).text = getString(R.string.add_your_instagram_account)
        requireView().findViewById<TextInputLayout>(R.id.add_instagram_username_edittext_wrapper).visibility = View.VISIBLE
        requireView().findViewById<EditText>(R.id.add_instagram_password_edittext).hint = getString(R.string.password)
        requireView().findViewById<TextInputLayout>(R.id.add_instagram_password_edittext_wrapper).visibility = View.VISIBLE

        requireView().findViewById<Button>(R.id.add_instagram_cancel_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                requireActivity().onBackPressed()
            }
        })

        requireView().findViewById<Button>(R.id.add_instagram_save_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                addInstagramAccount()
            }
        })
    }

    private fun addInstagramAccount() {
        (requireActivity() as BaseActivity).hideKeyboard(requireView().findViewById(R.id.add_instagram_save_button))
        // The username is checked first, so an empty form reports only the missing username;
        // whitespace-only text counts as empty.
        if (requireView().findViewById<EditText>(R.id.add_instagram_username_edittext).text.isNullOrBlank()) {
            (activity as BaseActivity).showOkDialog(getString(R.string.the_username_is_mandatory), "")
            return
        }
        if (requireView().findViewById<EditText>(R.id.add_instagram_password_edittext).text.isNullOrBlank()) {
            (activity as BaseActivity).showOkDialog(getString(R.string.the_password_is_mandatory), "")
            return
        }
        val credentials = SocialMediaDestination("instagram", requireView().findViewById<EditText>(R.id.add_instagram_username_edittext).text.toString(), requireView().findViewById<EditText>(R.id.add_instagram_password_edittext).text.toString())
        // Disabling save before the request stops a second tap from sending a duplicate request
        // while the overlay is shown.
        requireView().findViewById<Button>(R.id.add_instagram_save_button).isEnabled = false
        requireView().findViewById<FrameLayout>(R.id.add_instagram_progress_bar).visibility = View.VISIBLE
        val retrofit = AppController.retrofit
        val client = retrofit.create(ApiInterface::class.java)
        val login = client.addInstagramDestination(credentials)
        // Any earlier subscription is cancelled so that only the newest response can update the
        // form.
        addInstagramDisposable?.dispose()
        addInstagramDisposable = login.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<InstagramResponse> { response ->
                    Logger.log(TAG, "response addInstagramAccount $response")
                    // A non-null step means the server asks for further verification, and with no
                    // step the account was added; a step value other than the three matched below
                    // opens no screen.
                    if (response.step != null) {
                        requireView().findViewById<FrameLayout>(R.id.add_instagram_progress_bar).visibility = View.GONE
                        // Both code verification steps continue on the two-factor code screen
                        when (response.step) {
                            "verify_code", "two_factor_required" -> (activity as MainSwitcherActivity).openFragment(AddInstagramCodeFragment.newInstance("two_factor_required", requireView().findViewById<EditText>(R.id.add_instagram_username_edittext).text.toString()), true, requireActivity().findViewById<LinearLayout>(R.id.switcher_right_fragment_wrapper).id)
                            "challenge_required" -> (activity as MainSwitcherActivity).openFragment(AddInstagramCodeFragment.newInstance("challenge_required", requireView().findViewById<EditText>(R.id.add_instagram_username_edittext).text.toString()), true, requireActivity().findViewById<LinearLayout>(R.id.switcher_right_fragment_wrapper).id)
                        }
                    } else {
                        (activity as BaseActivity).newOutputSuccess()
                    }
                }, Consumer<Throwable> { e ->
                    Logger.log(TAG, "ERROR addInstagramAccount $e")
                    // The activity check skips the UI work if the error arrives after the fragment
                    // has been detached; otherwise save is re-enabled so the user can correct the
                    // input and retry.
                    if (activity != null) {
                        (activity as BaseActivity).showOkDialog(getString(R.string.invalid_username_or_password), "")
                        requireView().findViewById<Button>(R.id.add_instagram_save_button).isEnabled = true
                        requireView().findViewById<FrameLayout>(R.id.add_instagram_progress_bar).visibility = View.GONE
                    }
                })
    }

}

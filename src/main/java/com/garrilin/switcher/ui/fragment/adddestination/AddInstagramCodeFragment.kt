/*
 * Shows a screen where the user types an Instagram confirmation code and sends it to the server.
 * In onStart the fragment reads a username and a verification kind from its arguments and wires
 * the cancel and save buttons. Save runs confirmInstagramAccount, which checks the code field,
 * maps the verification kind to an endpoint path, locks the save button behind a progress overlay,
 * and sends the request on an IO thread. The result comes back on the main thread: success is
 * handed to the host BaseActivity, while a failed response or an error shows a dialog and unlocks
 * the controls.
 */
package com.garrilin.switcher.ui.fragment.adddestination

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import com.google.android.material.textfield.TextInputLayout
import com.garrilin.switcher.R
import com.garrilin.switcher.api.ApiInterface
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.model.InstagramConfirmationRequest
import com.garrilin.switcher.ui.activity.BaseActivity
import com.garrilin.switcher.ui.fragment.BaseFragment
import com.garrilin.switcher.util.Logger

import io.reactivex.functions.Consumer

/**
 * Bundle keys written by newInstance and read back in onStart; both sides must use the same
 * strings.
 */
private const val ARG_PARAM_FROM = "from"
private const val ARG_PARAM_USERNAME = "username"

class AddInstagramCodeFragment : BaseFragment() {

    private var from: String? = null
    private var username: String? = null

    /**
     * Log tag used for every Logger call in this fragment.
     */
    private val TAG = AddInstagramCodeFragment::class.java.name

    companion object {
        @JvmStatic
        fun newInstance(from: String, username: String) =
                AddInstagramCodeFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_PARAM_FROM, from)
                        putSerializable(ARG_PARAM_USERNAME, username)
                    }
                }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_instagram, container, false)
    }

    override fun onStart() {
        super.onStart()

        // Arguments are read again on every start; if they are absent, both fields keep their
        // earlier values, which start as null.
        arguments?.let{
            from = it.getString(ARG_PARAM_FROM)
            username = it.getString(ARG_PARAM_USERNAME)
        }
        // The shared fragment_add_instagram layout is reused for code entry: it is retitled, the
        // password field's hint becomes the code, and that field's wrapper is made visible.
        requireView().findViewById<TextView>(R.id.add_instagram_title).text = getString(R.string.add_instagram_code)
        requireView().findViewById<EditText>(R.id.add_instagram_password_edittext).hint = getString(R.string.code)
        requireView().findViewById<TextInputLayout>(R.id.add_instagram_password_edittext_wrapper).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.add_instagram_cancel_button).setOnClickListener { requireActivity().onBackPressed() }
        // The value stored under "from" is passed as the verification kind; a missing value
        // becomes "", which maps to an empty endpoint path, and a missing username throws at the
        // !! when save is tapped.
        requireView().findViewById<Button>(R.id.add_instagram_save_button).setOnClickListener { confirmInstagramAccount(username!!, from ?: "") }
    }

    private fun showInstagramCodeDialog(username: String, verification: String) {
        val dialog = Dialog(requireActivity())
        // Window features must be requested before setContentView, so this order is required.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(requireActivity().layoutInflater.inflate(R.layout.dialog_add_instagram_code, null))
        dialog.show()
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.findViewById<Button>(R.id.dialog_add_instagram_code_cancel_button).setOnClickListener {
            dialog.dismiss()
        }
        dialog.findViewById<Button>(R.id.dialog_add_instagram_code_save_button).setOnClickListener {
            confirmInstagramAccount(username, verification)
        }
    }

    private fun confirmInstagramAccount(username: String, verification: String) {
        (requireActivity() as BaseActivity).hideKeyboard(requireView().findViewById<Button>(R.id.add_instagram_save_button))

        // Blank input such as "   " counts as empty, so no request is sent.
        if (requireView().findViewById<EditText>(R.id.add_instagram_password_edittext).text.isNullOrBlank()) {
            (activity as BaseActivity).showOkDialog(getString(R.string.the_code_is_mandatory), "")
            return
        }

        // Confirmation endpoint path for the verification step Instagram asked for
        val method = when (verification) {
            "two_factor_required", "verify_code" -> "two-factor-auth"
            "challenge_required" -> "challenge"
            else -> ""
        }
        // Example: "verify_code" gives "two-factor-auth", "challenge_required" gives "challenge",
        // and any other value gives "".
        Logger.log(TAG, method)

        // Disabling save stops a second submission while the request runs; only the failure paths
        // below re-enable it.
        requireView().findViewById<Button>(R.id.add_instagram_save_button).isEnabled = false
        requireView().findViewById<FrameLayout>(R.id.add_instagram_progress_bar).visibility = View.VISIBLE
        val request = AppController.retrofit.create(ApiInterface::class.java)
        // The request body carries the typed code together with the username.
        val observable = request.confirmInstagramDestination(method, InstagramConfirmationRequest(requireView().findViewById<EditText>(R.id.add_instagram_password_edittext).text.toString(), username))
        // The subscription's disposable is not stored, so the callbacks can run after the fragment
        // has left its activity.
        observable.subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(io.reactivex.functions.Consumer { response ->
                    Logger.log(TAG, "response confirmInstagramAccount $response")
                    // A null activity means the fragment is detached, so the result is dropped.
                    if (activity == null) return@Consumer
                    // isSuccessful is true only for a 2xx HTTP status; the server's rejection of a
                    // code takes the else branch.
                    if (response.isSuccessful) {
                        (activity as BaseActivity).newOutputSuccess()
                    } else {
                        (activity as BaseActivity).showOkDialog(getString(R.string.invalid_confirmation_code), "")
                        // Hiding the overlay and re-enabling save lets the user correct the code
                        // and retry.
                        requireView().findViewById<FrameLayout>(R.id.add_instagram_progress_bar).visibility = View.GONE
                        requireView().findViewById<Button>(R.id.add_instagram_save_button).isEnabled = true
                    }
                 }, Consumer {
                    // Transport or parsing errors show the same invalid-code message as a rejected
                    // code.
                    if (activity != null) {
                        Logger.log(TAG, "ERROR confirmInstagramAccount $it")
                        (activity as BaseActivity).showOkDialog(getString(R.string.invalid_confirmation_code), "")
                        requireView().findViewById<Button>(R.id.add_instagram_save_button).isEnabled = true
                        requireView().findViewById<FrameLayout>(R.id.add_instagram_progress_bar).visibility = View.GONE
                    }
                })
    }

}

/*
 * Shows a form for creating or editing an RTMP destination with a title, server URL, stream key
 * and optional username and password. A non-blank id argument puts it in edit mode: onCreate
 * fetches that destination on the io scheduler and fills the form on the main thread. With no id,
 * the form starts empty. The save button validates the fields, disables itself, and sends either
 * an add or an edit request. On success the host BaseActivity's newOutputSuccess is called; on
 * failure the save button is re-enabled, the error is logged, an analytics event is sent for add
 * and edit, and a dialog is shown.
 */
package com.garrilin.switcher.ui.fragment.adddestination

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputLayout
import com.garrilin.switcher.R
import com.garrilin.switcher.api.ApiInterface
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.fcm.FirebaseAnalyticsTracker
import com.garrilin.switcher.model.RTMPDestination
import com.garrilin.switcher.ui.activity.BaseActivity
import com.garrilin.switcher.ui.fragment.BaseFragment
import com.garrilin.switcher.util.Logger

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import retrofit2.Response

/**
 * Bundle key that newInstance writes and onCreate reads; a missing, null or blank value means the
 * fragment creates a new destination instead of editing one.
 */
private const val ARG_PARAM_ID = "id"

/**
 * A simple [Fragment] subclass.
 * Use the [AddCustomRtmpFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class AddCustomRtmpFragment : BaseFragment() {

    private val TAG: String = AddCustomRtmpFragment::class.java.name

    /**
     * Decides the mode twice: onCreate uses it to prefill the form, and addRTMPDestination uses it
     * to choose between create and edit.
     */
    private var id: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            id = it.getString(ARG_PARAM_ID)
        }

        // The fetch starts before the view is inflated, so the response handler checks that the
        // view exists before filling the form; if the view is gone, the fetched data is dropped.
        id?.takeIf { it.isNotBlank() }?.let {
            this.getCustomRtmpById(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_custom_rtmp, container, false)
    }

    /**
     * Listeners are attached in onStart, so they are set again on every start; each setter
     * replaces the previous listener rather than adding another one.
     */
    override fun onStart() {
        super.onStart()

        requireView().findViewById<ImageView>(R.id.add_custom_rtmp_back_button).setOnClickListener(object :
            android.view.View.OnClickListener {
            override fun onClick(v: android.view.View?) {
                requireActivity().onBackPressed()
            }

        })

        requireView().findViewById<ImageView>(R.id.add_custom_rtmp_close_button).setOnClickListener(object :
            android.view.View.OnClickListener {
            override fun onClick(v: android.view.View?) {
                commonFunctionsListener.closeRightMenu()
            }

        })

        requireView().findViewById<Button>(R.id.add_custom_rtmp_cancel_button).setOnClickListener(object :
            android.view.View.OnClickListener {
            override fun onClick(v: android.view.View?) {
                requireActivity().onBackPressed()
            }

        })

        requireView().findViewById<Button>(R.id.add_custom_rtmp_save_button).setOnClickListener(object :
            android.view.View.OnClickListener {
            override fun onClick(v: android.view.View?) {
                addRTMPDestination()
            }

        })

        // Setting isChecked from code also fires this listener when the state actually changes and
        // the listener is attached, so prefilling in populateForm can show or hide the credential
        // fields too.
        requireView().findViewById<MaterialCheckBox>(R.id.add_custom_rtmp_authhenticaion_checkbox).setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // Triggered when the authentication checkbox is toggled
                if(isChecked) {
                    requireView().findViewById<TextInputLayout>(R.id.add_custom_rtmp_username_edittext_wrapper).visibility = View.VISIBLE
                    requireView().findViewById<TextInputLayout>(R.id.add_custom_rtmp_password_edittext_wrapper).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<TextInputLayout>(R.id.add_custom_rtmp_username_edittext_wrapper).visibility = View.GONE
                    requireView().findViewById<TextInputLayout>(R.id.add_custom_rtmp_password_edittext_wrapper).visibility = View.GONE
                }
            }
        })
    }

    private fun getCustomRtmpById(id: String) {
        // The map step turns a null or non-2xx response into an error, so it reaches the error
        // branch; for example, a 404 becomes IllegalStateException("HTTP 404"). If the API call
        // itself returns null, the safe-call chain stops and no request is subscribed.
        AppController.retrofit.create(ApiInterface::class.java)
            .getRTMPDestinationById(id)
            ?.subscribeOn(Schedulers.io())
            ?.map { r -> if (r?.isSuccessful != true) throw IllegalStateException("HTTP ${r?.code()}"); r }
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ response: Response<RTMPDestination>? ->
                Logger.log(TAG, "getCustomRtmpById, response: $response")
                val output: RTMPDestination? = response?.body()
                if (view != null) populateForm(output)
            }) { error: Throwable ->
                if (activity != null) {
                    Logger.logError(TAG, "addRTMPDestination, error:", error, true)
                    (activity as BaseActivity).showOkDialog(
                        getString(R.string.cannot_add_the_rtmp),
                        ""
                    )
                    // On fetch failure the user sees the dialog and the right menu is closed, so
                    // no empty edit form is left open.
                    commonFunctionsListener?.closeRightMenu()
                }
            }
    }

    /**
     * Expects a non-null destination, since every field access uses !!; a successful response with
     * an empty body throws a NullPointerException here.
     */
    private fun populateForm(rtmpDestination: RTMPDestination?) {
        requireView().findViewById<EditText>(R.id.add_custom_rtmp_title_edittext).setText(rtmpDestination!!.title)
        requireView().findViewById<EditText>(R.id.add_custom_rtmp_ip_edittext).setText(rtmpDestination!!.url)
        requireView().findViewById<EditText>(R.id.add_custom_rtmp_stream_name_edittext).setText(rtmpDestination!!.streamKey)
        requireView().findViewById<MaterialCheckBox>(R.id.add_custom_rtmp_authhenticaion_checkbox).isChecked = rtmpDestination!!.authenticationRequired

        // The saved credentials are written only when the destination requires authentication;
        // otherwise the username and password fields keep whatever they held.
        if(rtmpDestination!!.authenticationRequired) {
            requireView().findViewById<TextInputLayout>(R.id.add_custom_rtmp_username_edittext_wrapper).visibility = View.VISIBLE
            requireView().findViewById<EditText>(R.id.add_custom_rtmp_username_edittext).setText(rtmpDestination!!.username)
            requireView().findViewById<EditText>(R.id.add_custom_rtmp_password_edittext).setText(rtmpDestination!!.password)
        }
    }

    /**
     * Validation runs in a fixed order: title, server, stream key, then username and password if
     * the checkbox is checked. The first blank field shows its own dialog and returns, so later
     * fields are not checked. Blank means empty or whitespace only: "   " is rejected, while " abc
     * " passes and is sent untrimmed.
     */
    private fun addRTMPDestination() {
        (requireActivity() as BaseActivity).hideKeyboard(requireView().findViewById(R.id.add_custom_rtmp_save_button))

        //check the mandatory fields are valid
        val title: String? = requireView().findViewById<TextView>(R.id.add_custom_rtmp_title_edittext).text?.toString()
        if (title.isNullOrBlank()) {
            (activity as BaseActivity).showOkDialog(
                getString(R.string.title_is_mandatory),
                ""
            )
            return
        }

        val serverValue: String? = requireView().findViewById<EditText>(R.id.add_custom_rtmp_ip_edittext).text?.toString()
        if (serverValue.isNullOrBlank()) {
            (activity as BaseActivity).showOkDialog(
                getString(R.string.the_server_is_mandatory),
                ""
            )
            return
        }

        val keyValue: String? = requireView().findViewById<EditText>(R.id.add_custom_rtmp_stream_name_edittext).text?.toString()
        if (keyValue.isNullOrBlank()) {
            (activity as BaseActivity).showOkDialog(
                getString(R.string.the_stream_key_is_mandatory),
                ""
            )
            return
        }

        //mandatory inputs valid, creating object
        val title2: String = requireView().findViewById<EditText>(R.id.add_custom_rtmp_title_edittext).text.toString()
        val serverValue2 = requireView().findViewById<EditText>(R.id.add_custom_rtmp_ip_edittext).text.toString()
        val keyValue2 = requireView().findViewById<EditText>(R.id.add_custom_rtmp_stream_name_edittext).text.toString()
        val rtmpDestination = RTMPDestination(
            "",
            title2,
            serverValue2,
            keyValue2
        )

        //check authentication fields if authentication is required
        val authRequired: Boolean = requireView().findViewById<MaterialCheckBox>(R.id.add_custom_rtmp_authhenticaion_checkbox).isChecked
        // Credentials are checked and attached only when the checkbox is ticked; if it is not,
        // authenticationRequired, username and password are left as the constructor set them.
        if(authRequired) {
            val usernameValue: String? = requireView().findViewById<EditText>(R.id.add_custom_rtmp_username_edittext).text?.toString()
            if (usernameValue.isNullOrBlank()) {
                (activity as BaseActivity).showOkDialog(
                    getString(R.string.the_username_is_mandatory),
                    ""
                )
                return
            }

            val passwordValue: String? = requireView().findViewById<EditText>(R.id.add_custom_rtmp_password_edittext).text?.toString()
            if (passwordValue.isNullOrBlank()) {
                (activity as BaseActivity).showOkDialog(
                    getString(R.string.the_password_is_mandatory),
                    ""
                )
                return
            }

            rtmpDestination.authenticationRequired = true
            rtmpDestination.username = requireView().findViewById<EditText>(R.id.add_custom_rtmp_username_edittext).text.toString()
            rtmpDestination.password = requireView().findViewById<EditText>(R.id.add_custom_rtmp_password_edittext).text.toString()
        }

        //all inputs valid, disable button
        requireView().findViewById<Button>(R.id.add_custom_rtmp_save_button).isEnabled = false

        // Only the title and URL are logged; the stream key and password are not written to the
        // log.
        Logger.log(TAG, "addRTMPDestination, title: ${rtmpDestination.title}, url: ${rtmpDestination.url}")

        // A null or blank id creates a new destination; any other value updates the destination
        // with that id.
        if (id.isNullOrBlank()) {
            createNewRtmpDestination(rtmpDestination)
        } else {
            // id cannot be null here, because isNullOrBlank returned false above.
            rtmpDestination.id = id!!
            editRtmpDestination(rtmpDestination)
        }
    }

    /**
     * Sends the new destination. The Void body is ignored, and success depends only on the HTTP
     * status checked in map. The save button stays disabled after success, so repeated taps cannot
     * send the same destination twice.
     */
    private fun createNewRtmpDestination(rtmpDestination: RTMPDestination) {
        AppController.retrofit.create(ApiInterface::class.java)
            .addRTMPDestination(rtmpDestination)
            ?.subscribeOn(Schedulers.io())
            ?.map { r -> if (r?.isSuccessful != true) throw IllegalStateException("HTTP ${r?.code()}"); r }
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ response: Response<Void>? ->
                Logger.log(TAG, "addRTMPDestination, response: $response")
                // Analytics are recorded before the host is told about the success; the activity
                // is cast with as?, so a host that is not a BaseActivity just skips the callback.
                FirebaseAnalyticsTracker.trackAddDestination(activity, "rtmp")
                (activity as? BaseActivity)?.newOutputSuccess()
            }) { error: Throwable ->
                if (activity != null) {
                    FirebaseAnalyticsTracker.trackAddDestinationError(
                        activity,
                        "rtmp",
                        "api_error"
                    )
                    // Re-enabling save lets the user retry after an error; view?. covers the case
                    // where the view was destroyed while the request was in flight.
                    view?.findViewById<Button>(R.id.add_custom_rtmp_save_button)?.isEnabled = true
                    Logger.logError(TAG, "addRTMPDestination, error:", error, true)
                    (activity as BaseActivity).showOkDialog(
                        getString(R.string.cannot_add_the_rtmp),
                        ""
                    )
                }
            }
    }

    /**
     * Same flow as createNewRtmpDestination, but the id goes both in the request path and in the
     * body, and the success callback gets an "edited" message instead of the default one.
     */
    private fun editRtmpDestination(rtmpDestination: RTMPDestination) {
        AppController.retrofit.create(ApiInterface::class.java)
            .editRTMPDestination(rtmpDestination.id, rtmpDestination)
            ?.subscribeOn(Schedulers.io())
            ?.map { r -> if (r?.isSuccessful != true) throw IllegalStateException("HTTP ${r?.code()}"); r }
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ response: Response<Void>? ->
                Logger.log(TAG, "editRtmpDestination, response: $response")
                FirebaseAnalyticsTracker.trackEditDestination(activity, "rtmp")
                (activity as? BaseActivity)?.newOutputSuccess(getString(R.string.new_destination_was_successfully_edited))
            }) { error: Throwable ->
                if (activity != null) {
                    // Re-enabled before the dialog is shown, so the user can try again after
                    // dismissing it; the dialog text is the same as for a failed add.
                    view?.findViewById<Button>(R.id.add_custom_rtmp_save_button)?.isEnabled = true
                    Logger.logError(TAG, "editRtmpDestination, error:", error, true)
                    FirebaseAnalyticsTracker.trackEditDestinationError(
                        activity,
                        "rtmp",
                        "api_error"
                    )
                    (activity as BaseActivity).showOkDialog(
                        getString(R.string.cannot_add_the_rtmp),
                        ""
                    )
                }
            }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param id Id of the destination to edit, or null to add a new one.
         * @return A new instance of fragment AddCustomRtmpFragment.
         */
        @JvmStatic
        fun newInstance(id: String? = null) =
            AddCustomRtmpFragment().apply {
                // A null id is stored as null, getString then returns null in onCreate, and the
                // fragment opens in add mode.
                arguments = Bundle().apply {
                    putString(ARG_PARAM_ID, id)
                }
            }
    }
}

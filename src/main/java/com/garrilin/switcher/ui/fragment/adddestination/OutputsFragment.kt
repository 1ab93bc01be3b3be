/*
 * Shows the user's streaming outputs as a list and lets the user add, delete, edit or enable and
 * disable them. The list comes from the arguments bundle when one was given; otherwise onStart
 * fetches it from the server. Later, fetch replies and pushes from the activity replace
 * userOutputsList and rebind it through populateUserOutputs, while delete and toggle replies
 * change the list in place and only notify the adapter. The adapter calls back into deleteOutput
 * and toggleOutputStatus, which refuse to act while the host activity reports a live stream or a
 * live destination. The host must be a MainSwitcherActivity, because every handler casts the
 * activity to it.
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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garrilin.switcher.R
import com.garrilin.switcher.adapter.UserOutputsAdapter
import com.garrilin.switcher.api.ApiInterface
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.fcm.FirebaseAnalyticsTracker
import com.garrilin.switcher.interfaces.AdapterOutputsButtonsListener
import com.garrilin.switcher.model.Output
import com.garrilin.switcher.ui.activity.MainSwitcherActivity
import com.garrilin.switcher.ui.fragment.BaseFragment
import com.garrilin.switcher.util.Logger

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Bundle key under which newInstance(outputs) stores the list and onCreate reads it.
 */
private const val ARG_PARAM_OUTPUTS = "outputs"

class OutputsFragment : BaseFragment(), AdapterOutputsButtonsListener {
    private val TAG = OutputsFragment::class.java.name
    /**
     * Null until the first bind of a non-empty list, so the network callbacks reach it only
     * through safe calls.
     */
    private var userOutputsAdapter: UserOutputsAdapter? = null

    /**
     * Public so the activity can read it. It is replaced whole by fetches and
     * notifyDataSetChanges, but delete and toggle replies change it in place.
     */
    var userOutputsList: ArrayList<Output> = ArrayList()
    /**
     * Only the fetch subscription is kept, so getUserOutputs can dispose of an earlier fetch
     * before starting a new one and two replies never race to write the list.
     */
    private var outputsDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read once: the activity re-adds this same instance, and a second read would put the
        // first list back over newer data.
        arguments?.getParcelableArrayList<Output>(ARG_PARAM_OUTPUTS)?.let { userOutputsList = it; arguments?.remove(ARG_PARAM_OUTPUTS) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_outputs, container, false)
    }

    override fun onStart() {
        super.onStart()

        // An empty list counts as not loaded, so a user with no outputs causes a new fetch on
        // every start.
        if (userOutputsList.isEmpty()) {
            getUserOutputs()
        } else {
            populateUserOutputs()
        }

        // The click listener is set again on each start. Adding is refused while a stream is live.
        requireView().findViewById<ImageView>(R.id.output_add_button).setOnClickListener {
            if ((requireActivity() as MainSwitcherActivity).isStreamingLive()) {
                (requireActivity() as MainSwitcherActivity).showOkDialog(getString(R.string.add_destination), getString(R.string.cannot_add_destination))
            } else {
                commonFunctionsListener.openFragment(AddOutputOptionsFragment.newInstance(), true, requireActivity().findViewById<LinearLayout>(R.id.switcher_right_fragment_wrapper).id)
            }
        }
    }


    private fun populateUserOutputs() {
        // A reply that arrives while the view is gone only updates the list (the activity reads it
        // when going live); onStart binds it again.
        if (view == null) return
        // An empty list shows the "nothing" placeholder in place of the recycler.
        if (userOutputsList.isEmpty()) {
            requireView().findViewById<RecyclerView>(R.id.output_recycler)?.visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.output_nothing_wrapper)?.visibility = View.VISIBLE
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.output_nothing_wrapper)?.visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.output_recycler)?.visibility = View.VISIBLE

            // A new adapter is built on every bind, with this fragment as its button listener.
            userOutputsAdapter = UserOutputsAdapter(userOutputsList, requireActivity(), this)
            requireView().findViewById<RecyclerView>(R.id.output_recycler)?.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            requireView().findViewById<RecyclerView>(R.id.output_recycler)?.adapter = userOutputsAdapter
        }
    }

    /**
     * Used only for "rtmp" outputs: one dialog offers Delete, Edit and a dismiss button.
     */
    private fun deleteOrEditOutput(item: Output) {
        val dialog = Dialog(requireActivity())
        // requestFeature must run before setContentView, or Android throws.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        val view = requireActivity().layoutInflater.inflate(R.layout.dialog_delete_and_edit, null)
        dialog.setContentView(view)
        dialog.show()
        // The window background is made transparent so only the inflated layout's own background
        // is drawn.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog.findViewById<TextView>(R.id.dialog_delete_title).text = getString(R.string.delete_or_edit_destination)
        dialog.findViewById<TextView>(R.id.dialog_delete_question).text = getString(R.string.delete_or_edit_destination_text)
        dialog.findViewById<Button>(R.id.dialog_delete_yes_button).setText(R.string.delete)

        dialog.findViewById<Button>(R.id.dialog_delete_no_button).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<Button>(R.id.dialog_delete_yes_button).setOnClickListener {
            // Disabling the button blocks a second tap from sending a second delete request before
            // the dialog closes.
            dialog.findViewById<Button>(R.id.dialog_delete_yes_button).isEnabled = false
            deleteOutputFromServer(item)
            dialog.dismiss()
        }
        dialog.findViewById<Button>(R.id.dialog_delete_edit_button).setOnClickListener {
            // Edit opens the custom RTMP form for this output's identifier in the right-hand panel
            // container.
            commonFunctionsListener.openFragment(AddCustomRtmpFragment.newInstance(item.identifier), true, requireActivity().findViewById<LinearLayout>(R.id.switcher_right_fragment_wrapper).id)
            dialog.dismiss()
        }
    }

    override fun deleteOutput(item: Output) {
        // Custom RTMP outputs can also be edited, the others can only be deleted
        if ((requireActivity() as MainSwitcherActivity).isDestinationLive(item)) {
            (requireActivity() as MainSwitcherActivity).showOkDialog(getString(R.string.delete_destination), getString(R.string.cannot_delete_destination))
        } else if (item.socialMediaAccountType == "rtmp") {
            deleteOrEditOutput(item)
        } else {
            // Outputs of any other type get a plain confirm dialog, with the same single-tap guard
            // on its delete button.
            val dialog = Dialog(requireActivity())
            dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
            val view = requireActivity().layoutInflater.inflate(R.layout.dialog_delete, null)
            dialog.setContentView(view)
            dialog.show()
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            dialog.findViewById<TextView>(R.id.dialog_delete_title).text = getString(R.string.delete_destination)
            dialog.findViewById<TextView>(R.id.dialog_delete_question).text = getString(R.string.delete_destination_text)
            dialog.findViewById<Button>(R.id.dialog_delete_yes_button).setText(R.string.delete)

            dialog.findViewById<Button>(R.id.dialog_delete_no_button).setOnClickListener { dialog.dismiss() }
            dialog.findViewById<Button>(R.id.dialog_delete_yes_button).setOnClickListener {
                dialog.findViewById<Button>(R.id.dialog_delete_yes_button).isEnabled = false
                deleteOutputFromServer(item)
                dialog.dismiss()
            }
        }
    }

    /**
     * Any earlier fetch is disposed of first. On success the reply becomes the list; on error the
     * list is emptied.
     */
    fun getUserOutputs() {
        outputsDisposable?.dispose()
        outputsDisposable = AppController.retrofit.create(ApiInterface::class.java).getUserOutputs()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    Logger.log(TAG, "response getUserOutputs $response")
                    userOutputsList = response
                    populateUserOutputs()
                }, { err ->
                    Logger.logError(TAG, "getUserOutputs err " + err.message)
                    // After a failure the placeholder shows, and because the list is empty the
                    // next onStart fetches again.
                    userOutputsList = ArrayList()
                    populateUserOutputs()
                })
    }

    override fun toggleOutputStatus(output: Output) {
        if ((requireActivity() as MainSwitcherActivity).isStreamingLive()) {
            (requireActivity() as MainSwitcherActivity).showOkDialog(getString(R.string.change_destination), getString(R.string.cannot_toggle_destination))
        } else {
            // Enabling is refused once the plan's limit of enabled outputs is reached
            if ((getActivity() as MainSwitcherActivity).currentPlan != null) {
                // Example: with an outputsLimit of 3, three outputs already enabled and this
                // output disabled, the request is refused. Turning off an enabled output always
                // passes this check.
                if ((getActivity() as MainSwitcherActivity).currentPlan!!.outputsLimit.toInt() == userOutputsList.count { it.enabled } && !output.enabled) {
                    (getActivity() as MainSwitcherActivity).showOkDialog(getString(R.string.cannot_enable_output), String.format(getString(R.string.cannot_enable_output_text), (getActivity() as MainSwitcherActivity).currentPlan!!.outputsLimit.toInt()))
                    return
                }
            }

            AppController.retrofit.create(ApiInterface::class.java).toggleOutputStatus(output.id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ response ->
                        Logger.log(TAG, "response toggleOutputStatus $response")

                        // output.enabled still holds the state from before the toggle, so true
                        // here means the output was just deactivated.
                        if (output.enabled) {
                            FirebaseAnalyticsTracker.trackDeactivateDestination(activity, output.socialMediaAccountType)
                        } else {
                            FirebaseAnalyticsTracker.trackActivateDestination(activity, output.socialMediaAccountType)
                        }

                        // The list entry is found by id and flipped. The right side is evaluated
                        // before the assignment, so the flip is correct even when output is that
                        // same list object.
                        userOutputsList.find { m -> m.id == output.id }?.enabled = !output.enabled

                        userOutputsAdapter?.notifyDataSetChanged()
                    }, { err ->
                        if (activity != null) {
                            Logger.logError(TAG, "error toggleOutputStatus " + err.message)
                            (activity as MainSwitcherActivity).runOnUiThread {
                                (activity as MainSwitcherActivity).showOkDialog(getString(R.string.cannot_enable_output_general_error), "")
                            }
                        }
                    })
        }
    }

    /**
     * The local list changes only after the server confirms the delete. A failure is only logged,
     * and the row stays.
     */
    private fun deleteOutputFromServer(output: Output) {
        AppController.retrofit.create(ApiInterface::class.java).deleteUserOutput(output.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    Logger.log(TAG, "response deleteOutput $response")

                    // Removes the first element equal to output, then redraws the existing
                    // adapter.
                    userOutputsList.remove(output)
                    userOutputsAdapter?.notifyDataSetChanged()
                    FirebaseAnalyticsTracker.trackDeleteDestination(activity, output.socialMediaAccountType)
                }, { err ->
                    Logger.logError(TAG, "ERROR deleteOutput " + err.message)
                })
    }

    /**
     * Lets the activity push a fresh list. It is stored and rebound, or only stored if the view is
     * gone.
     */
    fun notifyDataSetChanges(userOutputsList: ArrayList<Output>) {
        this.userOutputsList = userOutputsList
        populateUserOutputs()
    }

    companion object {
        /**
         * Pre-filling the list means the first onStart binds it without a network call.
         */
        @JvmStatic
        fun newInstance(outputs: ArrayList<Output>) =
                OutputsFragment().apply {
                    arguments = Bundle().apply {
                        putParcelableArrayList(ARG_PARAM_OUTPUTS, outputs)
                    }
                }

        /**
         * Without arguments the list starts empty, so onStart fetches it.
         */
        @JvmStatic
        fun newInstance() =
                OutputsFragment()
    }
}

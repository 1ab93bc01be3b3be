/*
 * Shows the user's account panel: name, email and picture from the stored profile, the current
 * plan from the fragment arguments, the app version and a language spinner. The fragment has to be
 * built through newInstance, because onViewCreated reads the plan from its arguments and then
 * fills every view in one pass through populateViews. The buttons hand navigation to the host.
 * They close the side menu through commonFunctionsListener, start the tutorial, open the
 * subscription screen, or log out to the welcome screen. The help handler casts the host to
 * MainSwitcherActivity, so that is the activity this fragment expects to run in.
 */
package com.garrilin.switcher.ui.fragment

import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.squareup.picasso.Picasso
import com.garrilin.switcher.R
import com.garrilin.switcher.fcm.FirebaseAnalyticsTracker
import com.garrilin.switcher.model.Plan
import com.garrilin.switcher.model.UserProfile
import com.garrilin.switcher.ui.activity.BaseActivity
import com.garrilin.switcher.ui.activity.MainSwitcherActivity
import com.garrilin.switcher.ui.activity.WelcomeActivity
import com.garrilin.switcher.ui.fragment.subscription.SubscriptionFragment
import com.garrilin.switcher.util.Logger
import com.garrilin.switcher.util.PreferencesManager

class AccountFragment : BaseFragment() {

    private val TAG = AccountFragment::class.java.name

    private val ARG_PARAM_CURRENT_PLAN = "currentPlan"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The arguments must not be null, so creating the fragment without newInstance throws
        // here. The plan itself may be null, and the plan label is then left out.
        val plan = arguments!!.getSerializable(ARG_PARAM_CURRENT_PLAN) as Plan?

        populateViews(PreferencesManager.userProfile, plan)

        // Log sending is only offered on development and staging builds
        if (requireActivity().packageName.contains("development") || requireActivity().packageName.contains("staging")) {
            requireView().findViewById<Button>(R.id.account_send_log_button).visibility = View.VISIBLE

            requireView().findViewById<Button>(R.id.account_send_log_button).setOnClickListener {
                (activity as BaseActivity).sendLog()
            }
        }

        // The version label comes from the installed package, so a versionName of 1.4.0 shows as
        // "v. 1.4.0".
        val pInfo: PackageInfo = requireActivity().packageManager.getPackageInfo(requireActivity().packageName, 0)
        requireView().findViewById<TextView>(R.id.account_version).text = "v. ${pInfo.versionName}"

    }

    private fun populateViews(userProfile: UserProfile?, plan: Plan?) {
        Logger.log(TAG, "userProfile: $userProfile")
        (activity as BaseActivity).setLanguage(requireView().findViewById<Spinner>(R.id.account_language_spinner), R.layout.item_spinner, false)

        // Each profile field below is shown only when it is present. A null profile or a null
        // field leaves that view as the layout defines it.
        if (userProfile != null) {
            userProfile.name?.let {
                requireView().findViewById<TextView>(R.id.account_user_name).text = it
                requireView().findViewById<TextView>(R.id.account_user_name).visibility = View.VISIBLE
            }

            userProfile.email?.let {
                requireView().findViewById<TextView>(R.id.account_user_email).text = it
                requireView().findViewById<TextView>(R.id.account_user_email).visibility = View.VISIBLE
            }

            userProfile.pictureURL?.let {

                // Picasso loads the picture asynchronously, so the image can appear after the view
                // has already been made visible.
                Picasso.get()
                        .load(it)
                        .into(requireView().findViewById<ImageView>(R.id.account_user_picture))

                requireView().findViewById<ImageView>(R.id.account_user_picture).visibility = View.VISIBLE

            }
        }



        requireView().findViewById<ImageView>(R.id.account_close_button).setOnClickListener {
            commonFunctionsListener.closeRightMenu()
        }

        requireView().findViewById<Button>(R.id.account_help_button).setOnClickListener {
            commonFunctionsListener.closeRightMenu()

            FirebaseAnalyticsTracker.trackTutorialManuallyStarted(requireActivity())

            (activity as MainSwitcherActivity).startTutorialMenuOutputs()
        }

        // Passes the same plan, possibly null, to SubscriptionFragment. It places that fragment in
        // the activity's main wrapper container, not in this fragment's own container.
        requireView().findViewById<Button>(R.id.account_plan_show_more_button).setOnClickListener {
            commonFunctionsListener.closeRightMenu()
            FirebaseAnalyticsTracker.trackOpenPlans(activity, "account")
            commonFunctionsListener.openFragment(SubscriptionFragment.newInstance(plan), true, requireActivity().findViewById<ConstraintLayout>(R.id.switcher_main_wrapper).id)
        }

        plan?.let {
            // current_plan is a format string, filled here with the plan title.
            requireView().findViewById<TextView>(R.id.account_user_plan).text = String.format(getString(R.string.current_plan), it.title)
            requireView().findViewById<TextView>(R.id.account_user_plan).visibility = View.VISIBLE
        }

        requireView().findViewById<Button>(R.id.account_logout_button).setOnClickListener {
            // Clears the stored session before leaving. The clear-task and new-task flags start
            // WelcomeActivity in a fresh task, so Back cannot return to this screen.
            PreferencesManager.logout()
            FirebaseAnalyticsTracker.trackLogout(activity)

            val intent = Intent(activity, WelcomeActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }

    private fun showRestartAppDialog() {
        (activity as MainSwitcherActivity).showOkDialog(getString(R.string.app_restart), getString(R.string.app_restart_text))
    }

    companion object {
        @JvmStatic
        fun newInstance(plan: Plan) =
                AccountFragment().apply {
                    // Stores the plan as a Serializable under the same key that onViewCreated
                    // reads it from.
                    arguments = Bundle().apply {
                        putSerializable(ARG_PARAM_CURRENT_PLAN, plan)
                    }
                }
    }

}

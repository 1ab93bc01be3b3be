/*
 * Shows the subscription plans screen and runs Google Play subscription purchases from it. Plans
 * come from the view model and the one matching currentPlan is marked as subscribed. A
 * BillingClient is then connected and subscription SKU details are fetched for plans that have a
 * Play Store id. Only after that, on the UI thread, are one free card and up to three paid cards
 * filled in. The call order is onActivityCreated, getPlans, createBillingClientConnection,
 * queryPurchases, populateSubscriptions. Purchases come back through onPurchasesUpdated and are
 * sent to the backend by handlePurchase, while currentPlan, freeUser and clickedPlan carry state
 * between these steps.
 */
package com.garrilin.switcher.ui.fragment.subscription

import android.content.pm.ActivityInfo
import android.graphics.Paint
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.garrilin.switcher.R
import com.garrilin.switcher.api.ApiInterface
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.fcm.FirebaseAnalyticsTracker
import com.garrilin.switcher.interfaces.ResponseListener
import com.garrilin.switcher.model.Plan
import com.garrilin.switcher.model.PurchaseDto
import com.garrilin.switcher.ui.activity.BaseActivity
import com.garrilin.switcher.ui.activity.MainSwitcherActivity
import com.garrilin.switcher.ui.activity.viewmodels.SubscriptionViewModel
import com.garrilin.switcher.ui.fragment.BaseFragment
import com.garrilin.switcher.util.Logger
import com.garrilin.switcher.util.PreferencesManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * The fragment is its own PurchasesUpdatedListener, so any billing flow launched with
 * mBillingClient reports back to onPurchasesUpdated here.
 */
class SubscriptionFragment() : BaseFragment(), PurchasesUpdatedListener {

    /**
     * Bundle key kept as an instance property, so inside newInstance's apply block it is read from
     * the fragment being built.
     */
    val ARG_PARAM_CURRENT_PLAN = "current_plan"
    private lateinit var viewModel: SubscriptionViewModel
    /**
     * Replaced by a new client on every connection attempt and null until
     * createBillingClientConnection first runs.
     */
    private var mBillingClient: BillingClient? = null
    /**
     * Set when a billing flow is launched and read only to fill analytics fields in the purchase
     * callbacks.
     */
    private var clickedPlan: Plan? = null
    /**
     * Comes from the fragment arguments and is matched by planId in getPlans but by id when
     * styling cards.
     */
    var currentPlan: Plan? = null
    /**
     * True only when the free plan card matches currentPlan. Subscribe buttons read it at tap time
     * to choose between launching billing and showing the change-plan dialog. It stays false when
     * no free plan is shown.
     */
    private var freeUser: Boolean = false
    /**
     * Both are read from the stored user principal in onActivityCreated and attached to every
     * billing flow.
     */
    private lateinit var accountId: String
    private lateinit var userId: String
    /**
     * Holds the backend purchase requests so onDestroy can cancel them together.
     */
    private val mDisposable = CompositeDisposable()
    private val TAG = "SubscriptionFragment"

    companion object {

        /**
         * Plan must be Serializable because it goes through putSerializable; a null plan is stored
         * as null.
         */
        fun newInstance(currentPlan: Plan?) =
                SubscriptionFragment().apply {
                    arguments = Bundle().apply {
                        putSerializable(ARG_PARAM_CURRENT_PLAN, currentPlan)
                    }
                }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Only inflates the layout; all wiring waits for onActivityCreated, when the view exists.
        return inflater!!.inflate(R.layout.fragment_subscription, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model and the user ids must be set before getPlans, because getPlans uses the
        // view model and later billing steps use the ids.
        currentPlan = requireArguments().get(ARG_PARAM_CURRENT_PLAN) as Plan?
        viewModel = ViewModelProvider(this).get(SubscriptionViewModel::class.java)
        PreferencesManager.getUserPrincipal().let {
            accountId = it.accountId
            userId = it.userId
        }
        getPlans()

        // Closing goes through commonFunctionsListener, which hides the side menu this screen
        // lives in.
        view!!.findViewById<ImageView>(R.id.subscriptions_close_button).setOnClickListener { commonFunctionsListener.closeRightMenu() }
    }

    private fun getPlans() {
        // Errors are ignored and so are empty or non-Plan lists, so in those cases no cards appear
        // and billing is never set up.
        viewModel.getPlans(object : ResponseListener {
            override fun onComplete(data: Any?) {
                if (data is List<*>) {
                    // The list is checked by its first element only, then cast as a whole to
                    // List<Plan>.
                    if (data!!.size > 0 && data!!.get(0) is Plan) {
                        (data as List<Plan>).filter { it.planId == currentPlan!!.planId }.forEach {
                            it.isSubscribed = true
                        }
                        createBillingClientConnection(data as List<Plan>)
                    }
                }
            }

            override fun onError(throwable: Throwable?) {
            }
        })
    }

    private fun populateSubscriptions(plans: List<Plan>) {
        // Called from the SKU details callback, so all view work is pushed onto the UI thread.
        requireActivity().runOnUiThread(java.lang.Runnable {
            // The free plan is the first plan with a null or blank Play Store id.
            val freePlan = plans.find { it.playStoreId.isNullOrBlank() }
            Logger.log(TAG, "populateSubscriptions freePlan ${freePlan}")
            Logger.log(TAG, "populateSubscriptions currentPlan ${currentPlan}")
            if (freePlan != null && view!!.findViewById<LinearLayout>(R.id.part_subscriptions_free) != null) {
                view!!.findViewById<LinearLayout>(R.id.part_subscriptions_free)?.setVisibility(View.VISIBLE)
                populatePlanDetails(freePlan, view!!.findViewById(R.id.part_subscriptions_free))
                // freeUser is settled here, before any paid card's button can be tapped.
                if (freePlan.id == currentPlan!!.id) {
                    freeUser = true
                    view!!.findViewById<TextView>(R.id.subscriptions_unsubscribe_link)?.setVisibility(View.GONE)
                } else {
                    freeUser = false
                    // For a paying user the unsubscribe link only explains itself in a dialog;
                    // nothing is cancelled from here.
                    view!!.findViewById<TextView>(R.id.subscriptions_unsubscribe_link)?.setOnClickListener {
                        (requireActivity() as MainSwitcherActivity).showOkDialog(getString(R.string.unsubscribe_title), getString(R.string.unsubscribe_text))
                    }
                }
            }
            // Plans whose SKU Play did not return keep null skuDetails and get no paid card.
            val subPlans = plans.filter { it.skuDetails != null }
            if (subPlans!!.size > 0 && view!!.findViewById<LinearLayout>(R.id.part_subscriptions_weekly) != null) {
                // Cards are chosen by position, not by period. The first paid plan fills the
                // weekly card, the second the monthly card and the third the yearly card, and any
                // further plans are not shown. For example, paid plans [weekly, yearly] put the
                // yearly plan into the monthly card.
                subPlans.forEachIndexed { index, plan ->
                    if (index == 0) {
                        view!!.findViewById<LinearLayout>(R.id.part_subscriptions_weekly)!!.setVisibility(View.VISIBLE)
                        populatePlanDetails(plan, view!!.findViewById(R.id.part_subscriptions_weekly))
                    } else if (index == 1) {
                        view!!.findViewById<LinearLayout>(R.id.part_subscriptions_monthly)!!.setVisibility(View.VISIBLE)
                        populatePlanDetails(plan, view!!.findViewById(R.id.part_subscriptions_monthly))
                    }
                    if (index == 2) {
                        view!!.findViewById<LinearLayout>(R.id.part_subscriptions_yearly)!!.setVisibility(View.VISIBLE)
                        populatePlanDetails(plan, view!!.findViewById(R.id.part_subscriptions_yearly))
                    }
                }
            }
        })
    }

    /**
     * Styles a card in one of three ways: the current plan gets a blue card with white text, a
     * plan without skuDetails that isn't current is greyed out as not available, and any other
     * plan keeps the layout's own styling. The texts are then filled depending on whether
     * skuDetails exists.
     */
    internal fun populatePlanDetails(plan: Plan, subscriptionView: View) {
        if (plan.id == currentPlan!!.id) {
            subscriptionView.findViewById<LinearLayout>(R.id.part_subscription_wrapper)?.setBackgroundResource(R.drawable.xml_button_blue_background)
            subscriptionView.findViewById<TextView>(R.id.part_subscription_title)?.setTextColor(requireActivity().getColor(R.color.white))
            subscriptionView.findViewById<TextView>(R.id.part_subscription_price)?.setTextColor(requireActivity().getColor(R.color.white))
            subscriptionView.findViewById<TextView>(R.id.part_subscription_period)?.setTextColor(requireActivity().getColor(R.color.white))
            subscriptionView.findViewById<TextView>(R.id.part_subscription_stream_info)?.setTextColor(requireActivity().getColor(R.color.white))
            subscriptionView.findViewById<TextView>(R.id.part_subscription_destinations_info)?.setTextColor(requireActivity().getColor(R.color.white))
            subscriptionView.findViewById<TextView>(R.id.part_subscription_limits_info)?.setTextColor(requireActivity().getColor(R.color.white))
            subscriptionView.findViewById<TextView>(R.id.part_subscription_see_plan_text)?.setTextColor(requireActivity().getColor(R.color.white))
            subscriptionView.findViewById<Button>(R.id.part_subscription_subscribe_button)?.setBackgroundResource(R.drawable.xml_button_white_background)
            subscriptionView.findViewById<Button>(R.id.part_subscription_subscribe_button)?.setTextColor(requireActivity().getColor(R.color.buttonBlueColor))
        } else if (plan.skuDetails == null) {
            subscriptionView.findViewById<TextView>(R.id.part_subscription_title)?.setTextColor(requireActivity().getColor(R.color.greyTextColor))
            subscriptionView.findViewById<TextView>(R.id.part_subscription_price)?.setTextColor(requireActivity().getColor(R.color.greyTextColor))
            subscriptionView.findViewById<TextView>(R.id.part_subscription_period)?.setTextColor(requireActivity().getColor(R.color.greyTextColor))
            subscriptionView.findViewById<TextView>(R.id.part_subscription_stream_info)?.setTextColor(requireActivity().getColor(R.color.greyTextColor))
            subscriptionView.findViewById<TextView>(R.id.part_subscription_destinations_info)?.setTextColor(requireActivity().getColor(R.color.greyTextColor))
            subscriptionView.findViewById<TextView>(R.id.part_subscription_limits_info)?.setTextColor(requireActivity().getColor(R.color.greyTextColor))
            subscriptionView.findViewById<TextView>(R.id.part_subscription_see_plan_text)?.setTextColor(requireActivity().getColor(R.color.greyTextColor))
            subscriptionView.findViewById<Button>(R.id.part_subscription_subscribe_button)?.setBackgroundResource(R.drawable.xml_button_grey_disabled_background)
            subscriptionView.findViewById<Button>(R.id.part_subscription_subscribe_button)?.setTextColor(requireActivity().getColor(R.color.white))
            subscriptionView.findViewById<Button>(R.id.part_subscription_subscribe_button)?.setText(getString(R.string.not_available))
            subscriptionView.findViewById<LinearLayout>(R.id.part_subscription_wrapper)?.setBackgroundResource(R.drawable.xml_button_white_background)
            subscriptionView.findViewById<LinearLayout>(R.id.part_subscription_wrapper)?.setElevation(9F)
        }
        subscriptionView.findViewById<TextView>(R.id.part_subscription_title)?.setText(plan.title)
        subscriptionView.findViewById<TextView>(R.id.part_subscription_see_plan_text)?.setText(getString(R.string.see_plan))

        // The free card gets fixed texts. Its button reads "current" only for the current plan;
        // otherwise it keeps the not available text set above.
        if (plan.skuDetails == null) {
            subscriptionView.findViewById<TextView>(R.id.part_subscription_price)?.setText("$0")
            subscriptionView.findViewById<TextView>(R.id.part_subscription_period)?.setText(getString(R.string.ten_minutes))
            subscriptionView.findViewById<TextView>(R.id.part_subscription_stream_info)?.setText(getString(R.string.free_subs_info))
            subscriptionView.findViewById<TextView>(R.id.part_subscription_destinations_info)?.setText(getString(R.string.two_social_platforms))
            subscriptionView.findViewById<TextView>(R.id.part_subscription_limits_info)?.setText(getString(R.string.one_channel_per_platform))
            subscriptionView.findViewById<ImageView>(R.id.part_subscription_top_icon)?.setVisibility(View.GONE)
            if (plan.id == currentPlan!!.id) {
                subscriptionView.findViewById<Button>(R.id.part_subscription_subscribe_button)?.setText(getString(R.string.current))
            }
        } else {
            Logger.log(TAG, "plan.skuDetails!!.introductoryPrice ${plan.skuDetails!!.introductoryPrice}")
            Logger.log(TAG, "plan.skuDetails!!.price ${plan.skuDetails!!.price}")
            // The regular price is struck through while an introductory price is shown
            if (!plan.skuDetails!!.introductoryPrice.isNullOrBlank()) {
                subscriptionView.findViewById<TextView>(R.id.part_subscription_intro_price)?.setText(plan.skuDetails!!.introductoryPrice)
                subscriptionView.findViewById<TextView>(R.id.part_subscription_intro_price)?.setVisibility(View.VISIBLE)
                // The bitwise or adds strike-through and keeps the other paint flags, while the
                // else branch clears just that bit with and plus inv.
                subscriptionView.findViewById<TextView>(R.id.part_subscription_price).setPaintFlags(subscriptionView.findViewById<TextView>(R.id.part_subscription_price).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG)
            } else {
                subscriptionView.findViewById<TextView>(R.id.part_subscription_intro_price)?.setVisibility(View.GONE)
                subscriptionView.findViewById<TextView>(R.id.part_subscription_price).setPaintFlags(subscriptionView.findViewById<TextView>(R.id.part_subscription_price).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv())
            }
            // The price text comes straight from Play's formatted price string, so currency and
            // locale formatting are Play's.
            subscriptionView.findViewById<TextView>(R.id.part_subscription_price)?.setText(plan.skuDetails!!.price)
            subscriptionView.findViewById<TextView>(R.id.part_subscription_stream_info)?.setText(getString(R.string.stream_limitlessly))
            subscriptionView.findViewById<TextView>(R.id.part_subscription_destinations_info)?.setText(getString(R.string.more_social_platforms))
            subscriptionView.findViewById<TextView>(R.id.part_subscription_limits_info)?.setText(getString(R.string.no_limits_per_platform))
            // The period label and badge depend on the SKU's billing period, not on which card
            // slot the plan sits in.
            setPeriodAndIcon(plan, subscriptionView)

            // Only paid plans that aren't current get a subscribe handler. The current plan's
            // button just reads "current" and gets no handler here.
            if (plan.id != currentPlan!!.id) {
                subscriptionView.findViewById<Button>(R.id.part_subscription_subscribe_button)?.setOnClickListener {
                    // A free user starts the Play purchase directly. A paying user is only told to
                    // change plans, so two subscriptions are never started from this screen.
                    if (freeUser) {
                        startBillingFlow(plan)
                    } else {
                        (requireActivity() as MainSwitcherActivity).showOkDialog(getString(R.string.change_plan), getString(R.string.change_plan_text))
                    }
                }
            } else {
                subscriptionView.findViewById<Button>(R.id.part_subscription_subscribe_button)?.setText(getString(R.string.current))
            }
        }

        // Every card, free or paid, opens the details screen with this plan, currentPlan and
        // freeUser as it is at tap time, shown in the main wrapper container.
        subscriptionView.findViewById<TextView>(R.id.part_subscription_see_plan_text)?.setOnClickListener {
            FirebaseAnalyticsTracker.trackOpenPlanDetails(activity, plan.id, plan.title)
            val fragment = SubscriptionDetailsFragment.newInstance(plan, currentPlan, freeUser)
            val wrapper = requireActivity().findViewById<ConstraintLayout>(R.id.switcher_main_wrapper)
            commonFunctionsListener.openFragment(fragment, true, wrapper.id)
        }
    }

    /**
     * Maps the ISO 8601 period string from SkuDetails, such as "P1M" for one month, to a period
     * label and badge. Monthly and three-month plans share one icon, six-month and yearly share
     * another, and weekly hides the icon. Any other value or a null period leaves the card's
     * period text and icon as they were.
     */
    private fun setPeriodAndIcon(plan: Plan, subscriptionView: View) {
        plan.skuDetails!!.subscriptionPeriod?.also {
            when (it) {
                "P1W" -> {
                    subscriptionView.findViewById<TextView>(R.id.part_subscription_period)?.setText(getString(R.string.week))
                    subscriptionView.findViewById<ImageView>(R.id.part_subscription_top_icon)?.setVisibility(View.GONE)
                    // A weekly card that isn't current gets the white raised background, so it
                    // stands apart from the blue current card.
                    if (plan.id != currentPlan!!.id) {
                        subscriptionView.findViewById<LinearLayout>(R.id.part_subscription_wrapper)?.setBackgroundResource(R.drawable.xml_button_white_background)
                        subscriptionView.findViewById<LinearLayout>(R.id.part_subscription_wrapper)?.setElevation(9F)
                    }
                }
                "P1M" -> {
                    subscriptionView.findViewById<TextView>(R.id.part_subscription_period)?.setText(getString(R.string.month))
                    subscriptionView.findViewById<ImageView>(R.id.part_subscription_top_icon)?.setVisibility(View.VISIBLE)
                    subscriptionView.findViewById<ImageView>(R.id.part_subscription_top_icon)?.setImageResource(R.drawable.professional_subscription_icon)
                }
                "P3M" -> {
                    subscriptionView.findViewById<TextView>(R.id.part_subscription_period)?.setText(getString(R.string.months3))
                    subscriptionView.findViewById<ImageView>(R.id.part_subscription_top_icon)?.setVisibility(View.VISIBLE)
                    subscriptionView.findViewById<ImageView>(R.id.part_subscription_top_icon)?.setImageResource(R.drawable.professional_subscription_icon)
                }
                "P6M" -> {
                    subscriptionView.findViewById<TextView>(R.id.part_subscription_period)?.setText(getString(R.string.months6))
                    subscriptionView.findViewById<ImageView>(R.id.part_subscription_top_icon)?.setVisibility(View.VISIBLE)
                    subscriptionView.findViewById<ImageView>(R.id.part_subscription_top_icon)?.setImageResource(R.drawable.business_subscription_icon)
                }
                "P1Y" -> {
                    subscriptionView.findViewById<TextView>(R.id.part_subscription_period)?.setText(getString(R.string.year))
                    subscriptionView.findViewById<ImageView>(R.id.part_subscription_top_icon)?.setVisibility(View.VISIBLE)
                    subscriptionView.findViewById<ImageView>(R.id.part_subscription_top_icon)?.setImageResource(R.drawable.business_subscription_icon)
                }
            }
        }
    }

    private fun createBillingClientConnection(plans: List<Plan>) {
        try {
            // Pending purchases are enabled and this fragment is the purchase listener, so
            // purchases are reported to onPurchasesUpdated.
            mBillingClient = BillingClient.newBuilder(requireContext()).enablePendingPurchases().setListener(this).build()
            mBillingClient?.let {
                it.startConnection(object : BillingClientStateListener {
                    override fun onBillingServiceDisconnected() {
                        // On disconnect a fresh client is built and connected with the same plans,
                        // replacing mBillingClient. That repeats the SKU query and the card
                        // population once setup succeeds.
                        createBillingClientConnection(plans)
                    }

                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        // Any setup result other than OK ends the chain, and the cards stay
                        // hidden.
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            queryPurchases(plans)
                        }
                    }
                })
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Asks Play for subscription SKU details, not purchases. Only plans with a Play Store id are
     * requested; for example, ids [null, "a", "b"] request ["a", "b"].
     */
    private fun queryPurchases(plans: List<Plan>) {
        val skuList = plans.filter { !it.playStoreId.isNullOrBlank() }.map { it.playStoreId }

        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
        mBillingClient!!.querySkuDetailsAsync(params.build()
        ) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size > 0) {
                skuDetailsList.forEach {
                    // single throws unless exactly one plan has the returned sku. Each SkuDetails
                    // is attached to its plan in place, and populateSubscriptions later filters on
                    // it.
                    plans.single { plan -> plan.playStoreId == it.sku }.skuDetails = it
                }
                populateSubscriptions(plans)
            }
        }
    }

    /**
     * Records the tapped plan for analytics, sets a flag on the activity and locks it to landscape
     * before Play's purchase screen opens. It then launches the flow with the plan's SkuDetails,
     * accountId as the account identifier and userId as the profile identifier. The plan must
     * already have skuDetails, which only paid cards with a handler do.
     */
    private fun startBillingFlow(plan: Plan) {
        clickedPlan = plan
        (activity as MainSwitcherActivity).intentStartedDontFinish = true
        (activity as MainSwitcherActivity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        FirebaseAnalyticsTracker.trackSubscribeClicked(activity, "details", plan.id, plan.title)
        Logger.log(TAG, "skuDetails ${plan.skuDetails}")
        Logger.log(TAG, "skuDetails accountId ${accountId}")
        Logger.log(TAG, "skuDetails userId ${userId}")
        mBillingClient?.launchBillingFlow(requireActivity(), BillingFlowParams.newBuilder().setSkuDetails(plan.skuDetails!!).setObfuscatedAccountId(accountId).setObfuscatedProfileId(userId).build())
    }

    /**
     * Sends each purchase to the backend on the io scheduler and handles the result on the main
     * thread. clickedPlan is null when the purchase was started elsewhere (the details screen):
     * every billing client gets the purchase.
     */
    private fun handlePurchase(purchase: Purchase, billingResponseCode: Int) {
        // A new Retrofit service is built from the shared AppController instance for each
        // purchase.
        val apiInterface = AppController.retrofit.create(ApiInterface::class.java)
        mDisposable.add(apiInterface.inApp(PurchaseDto(purchase))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    commonFunctionsListener.closeRightMenu()
                    // On success the side menu closes, a thank-you dialog is shown and the
                    // activity rechecks the subscription. The dialog's OK button is then rewired
                    // to just dismiss it.
                    var fail = (activity as BaseActivity).showOkDialog(getString(R.string.thank_you), getString(R.string.notification_message_new_subscription))
                    FirebaseAnalyticsTracker.trackSubscribeSuccess(activity, "details", clickedPlan?.id, clickedPlan?.title, billingResponseCode, clickedPlan?.skuDetails?.price)
                    (activity as MainSwitcherActivity).checkIfUserIsSubscribed()
                    fail.findViewById<Button>(R.id.dialog_ok_button).setOnClickListener {
                        fail.dismiss()
                    }
                }, {
                    // On failure the error message goes to analytics, a toast and the log, and the
                    // purchase is not retried here.
                    FirebaseAnalyticsTracker.trackSubscribeError(activity, "details", it?.message, clickedPlan?.id, clickedPlan?.title, clickedPlan?.skuDetails?.price)
                    Toast.makeText(context, it?.message, Toast.LENGTH_SHORT).show()
                    Log.e(TAG, "handlePurchase", it)
                }))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels pending backend purchase requests; anything added to an already disposed
        // CompositeDisposable is disposed at once.
        mDisposable.dispose()
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // OK and ITEM_ALREADY_OWNED both send every reported purchase to the backend, passing the
        // response code along for analytics. A null purchase list does nothing.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK || billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            if (purchases != null) {
                for (purchase: Purchase in purchases) {
                    Logger.log(TAG, "onPurchasesUpdated purchase $purchase")
                    Logger.log(TAG, "onPurchasesUpdated PurchaseDto ${PurchaseDto(purchase)}")
                    handlePurchase(purchase, billingResult.responseCode)
                }
            }
        } else {
            // Every other response code, including the user cancelling, is only recorded as an
            // analytics error.
            try {
                FirebaseAnalyticsTracker.trackSubscribeError(activity, "details", billingResult.responseCode.toString(), clickedPlan?.id, clickedPlan?.title, clickedPlan?.skuDetails?.price)
            } catch (e: Exception) {
                // If building the error event throws, an event with empty fields is sent instead,
                // so the callback itself never fails.
                FirebaseAnalyticsTracker.trackSubscribeError(activity, "details", "", "", "", "")
            }
        }
    }

}

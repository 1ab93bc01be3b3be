/*
 * Shows the details of one subscription plan and lets a free user buy it through Google Play
 * Billing. onActivityCreated reads the selected plan, current plan and free-user flag from the
 * arguments and loads the plan list through SubscriptionViewModel. It then opens a BillingClient
 * connection, fetches subscription SKU details for plans that have a Play Store id, attaches them
 * to those plans and renders the selected plan. Purchase results come back to onPurchasesUpdated,
 * which reports each accepted purchase to the backend in handlePurchase. The render and purchase
 * steps all read selectedPlan and currentPlan, so both arguments must be set before these
 * callbacks arrive.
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
 * Acts as its own PurchasesUpdatedListener. createBillingClientConnection registers it on the
 * BillingClient, so the results of launchBillingFlow arrive at onPurchasesUpdated rather than at
 * the call site.
 */
class SubscriptionDetailsFragment : BaseFragment(), PurchasesUpdatedListener {

    private lateinit var viewModel: SubscriptionViewModel
    /**
     * Null until getPlans returns a usable list. A new client is built on every connection
     * attempt, including each reconnect after a disconnect.
     */
    private var mBillingClient: BillingClient? = null
    /**
     * Both lateinit ids are filled from the stored user principal in onActivityCreated.
     * startBillingFlow reads them, and it can only be reached after the screen is rendered, which
     * happens later in the same chain.
     */
    private lateinit var userId: String
    private lateinit var accountId: String

    /**
     * The argument keys are instance properties, not constants, so newInstance must create the
     * fragment first to read them.
     */
    val ARG_PARAM_CURRENT_PLAN = "current_plan"
    val ARG_PARAM_SELECTED_PLAN = "selected_plan"
    val ARG_PARAM_FREE_USER = "free_user"

    /**
     * Both plans come from the fragment arguments and may be null there. The render and billing
     * code dereferences them with !!, so they must be non-null by the time plans are shown.
     */
    var selectedPlan: Plan? = null
    var currentPlan: Plan? = null
    /**
     * Decides what the subscribe button does: free users start a purchase, while others only see a
     * change-plan dialog.
     */
    private var freeUser = false

    /**
     * Holds the backend calls made in handlePurchase so that onDestroy can dispose of them
     * together.
     */
    private val mDisposable = CompositeDisposable()
    private val TAG = "SubscriptionDetailsFragment"

    companion object {
        /**
         * Plan must be Serializable for putSerializable. A null plan is stored as a null entry and
         * read back as null in onActivityCreated.
         */
        fun newInstance(selectedPlan: Plan?, currentPlan: Plan?,freeUser: Boolean): SubscriptionDetailsFragment {
            val fragment = SubscriptionDetailsFragment()
            val arguments = Bundle()
            arguments.putSerializable(fragment.ARG_PARAM_SELECTED_PLAN,selectedPlan)
            arguments.putSerializable(fragment.ARG_PARAM_CURRENT_PLAN, currentPlan)
            arguments.putBoolean(fragment.ARG_PARAM_FREE_USER, freeUser)
            fragment.arguments = arguments
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_subscription_details, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Bundle.get returns the stored Serializable, which is cast back to Plan; a missing key
        // yields null.
        selectedPlan = requireArguments().get(ARG_PARAM_SELECTED_PLAN) as Plan?
        currentPlan = requireArguments().get(ARG_PARAM_CURRENT_PLAN) as Plan?
        freeUser = requireArguments().getBoolean(ARG_PARAM_FREE_USER)
        // Scoped to this fragment, so the view model lives as long as the fragment and not the
        // activity.
        viewModel = ViewModelProvider(this).get(SubscriptionViewModel::class.java)
        val userPrincipal = PreferencesManager.getUserPrincipal()
        accountId = userPrincipal.accountId
        userId = userPrincipal.userId
        // Starts the asynchronous chain getPlans, then the billing connection, then the SKU query,
        // then rendering; the details section is filled in only at the end of it.
        getPlans()

        requireView().findViewById<ImageView>(R.id.subscriptions_details_close_button).setOnClickListener {
            // Close asks the host, through commonFunctionsListener, to close the side menu, while
            // back defers to the activity's back handling.
            commonFunctionsListener.closeRightMenu()
        }
        requireView().findViewById<ImageView>(R.id.subscriptions_details_back_button).setOnClickListener {
            requireActivity().onBackPressed()
        }
    }

    /**
     * Acts only when the view model returns a non-empty List whose first element is a Plan.
     * Anything else, including an empty list, leaves the screen untouched. For plans with planIds
     * A, B and C and a selected planId of B, only B gets isSubscribed = true; matching here is by
     * planId, while rendering compares by id.
     */
    private fun getPlans() {
        viewModel.getPlans(object : ResponseListener{
            override fun onComplete(data: Any?) {
                when (data){
                    is List<*> -> {
                        if (data.size >0 && data[0] is Plan){
                            // Only the first element's type is checked before the unchecked cast
                            // to List<Plan>.
                            val plans = data as List<Plan>

                            plans.filter {
                                it.planId == selectedPlan!!.planId

                            }.forEach {
                                it.isSubscribed = true
                            }

                            // The same Plan objects are passed on so that the SKU details attached
                            // in queryPurchases land on them.
                            createBillingClientConnection(plans)
                        }
                    }

                }
            }

            // Errors produce no UI change. subscription_info is only made visible in
            // populateSubscriptions.
            override fun onError(throwable: Throwable?) {

            }
        })
    }

    /**
     * Renders only the selected plan into the details wrapper, then makes the subscription_info
     * section visible.
     */
    private fun populateSubscriptions(plans: List<Plan>) {

        // Reads the property into a local with !!, so rendering requires a selected plan.
        val selectedPlan = this.selectedPlan!!

        val subscriptionsWrapper = requireView().findViewById<ConstraintLayout>(R.id.subscription_info_details_wrapper)
        populatePlanDetails(selectedPlan, subscriptionsWrapper)

        val subscriptionInfo = requireView().findViewById<View>(R.id.subscription_info)
        subscriptionInfo.visibility = View.VISIBLE
    }

    /**
     * The caller runs inside the SKU-details callback, so all view work is posted through
     * runOnUiThread. Two choices drive the layout: whether plan.id equals currentPlan.id decides
     * the highlight, and whether skuDetails is null decides between the free and paid texts.
     */
    private fun populatePlanDetails(plan: Plan?, subscriptionView: View) {
        requireActivity().runOnUiThread{
            // These four calls turn the shared plan card into its detail form: the see-plan text
            // and top icon are hidden, the details block is shown and the card background is
            // cleared.
            subscriptionView.findViewById<TextView>(R.id.part_subscription_see_plan_text)?.visibility = View.GONE
            subscriptionView.findViewById<ImageView>(R.id.part_subscription_top_icon)?.visibility = View.GONE
            subscriptionView.findViewById<View>(R.id.part_subscriptions_details)?.visibility = View.VISIBLE
            subscriptionView.findViewById<LinearLayout>(R.id.part_subscription_wrapper)?.setBackgroundResource(0)
            subscriptionView.findViewById<TextView>(R.id.part_subscription_title)?.setText(plan?.title)
            // The current plan gets a blue background, white text and white-tinted icons, and its
            // subscribe button is made not clickable.
            if (plan!!.id == currentPlan!!.id){
                subscriptionView.findViewById<ConstraintLayout>(R.id.subscription_info_details_wrapper)
                    .setBackgroundResource(R.color.buttonBlueColor)
                subscriptionView.findViewById<TextView>(R.id.subs_detail_one)?.setTextColor(requireActivity().getColor(R.color.white))
                subscriptionView.findViewById<TextView>(R.id.subs_detail_one_1)?.setTextColor(requireActivity().getColor(R.color.white))
                subscriptionView.findViewById<TextView>(R.id.subs_detail_one_2)?.setTextColor(requireActivity().getColor(R.color.white))
                subscriptionView.findViewById<TextView>(R.id.subs_detail_two)?.setTextColor(requireActivity().getColor(R.color.white))
                subscriptionView.findViewById<TextView>(R.id.subs_detail_three)?.setTextColor(requireActivity().getColor(R.color.white))
                subscriptionView.findViewById<TextView>(R.id.subs_detail_three_1)?.setTextColor(requireActivity().getColor(R.color.white))
                subscriptionView.findViewById<TextView>(R.id.subs_detail_four)?.setTextColor(requireActivity().getColor(R.color.white))
                subscriptionView.findViewById<TextView>(R.id.subs_detail_four_1)?.setTextColor(requireActivity().getColor(R.color.white))
                subscriptionView.findViewById<TextView>(R.id.subs_detail_five)?.setTextColor(requireActivity().getColor(R.color.white))
                subscriptionView.findViewById<TextView>(R.id.subs_detail_six)?.setTextColor(requireActivity().getColor(R.color.white))
                subscriptionView.findViewById<TextView>(R.id.subs_detail_seven)?.setTextColor(requireActivity().getColor(R.color.white))
                subscriptionView.findViewById<TextView>(R.id.subs_detail_eight)?.setTextColor(requireActivity().getColor(R.color.white))
                subscriptionView.findViewById<TextView>(R.id.subs_detail_nine)?.setTextColor(requireActivity().getColor(R.color.white))
                subscriptionView.findViewById<TextView>(R.id.subs_detail_ten)?.setTextColor(requireActivity().getColor(R.color.white))
                subscriptionView.findViewById<TextView>(R.id.subs_detail_eleven)?.setTextColor(requireActivity().getColor(R.color.white))
                subscriptionView.findViewById<TextView>(R.id.subs_detail_twelve)?.setTextColor(requireActivity().getColor(R.color.white))
                subscriptionView.findViewById<TextView>(R.id.subs_detail_thirteen)?.setTextColor(requireActivity().getColor(R.color.white))
                subscriptionView.findViewById<TextView>(R.id.part_subscription_title)?.setTextColor(requireActivity().getColor(R.color.white))
                subscriptionView.findViewById<TextView>(R.id.part_subscription_price)?.setTextColor(requireActivity().getColor(R.color.white))
                subscriptionView.findViewById<TextView>(R.id.part_subscription_period)?.setTextColor(requireActivity().getColor(R.color.white))
                subscriptionView.findViewById<TextView>(R.id.part_subscription_stream_info)?.setTextColor(requireActivity().getColor(R.color.white))
                subscriptionView.findViewById<TextView>(R.id.part_subscription_destinations_info)?.setTextColor(requireActivity().getColor(R.color.white))
                subscriptionView.findViewById<TextView>(R.id.part_subscription_limits_info)?.setTextColor(requireActivity().getColor(R.color.white))
                subscriptionView.findViewById<ImageView>(R.id.icon1)?.setColorFilter(requireActivity().getColor(R.color.white))
                subscriptionView.findViewById<ImageView>(R.id.icon3)?.setColorFilter(requireActivity().getColor(R.color.white))
                subscriptionView.findViewById<ImageView>(R.id.icon4)?.setColorFilter(requireActivity().getColor(R.color.white))
                subscriptionView.findViewById<ImageView>(R.id.icon5)?.setColorFilter(requireActivity().getColor(R.color.white))
                subscriptionView.findViewById<ImageView>(R.id.icon6)?.setColorFilter(requireActivity().getColor(R.color.white))
                subscriptionView.findViewById<ImageView>(R.id.icon7)?.setColorFilter(requireActivity().getColor(R.color.white))
                subscriptionView.findViewById<ImageView>(R.id.icon8)?.setColorFilter(requireActivity().getColor(R.color.white))
                subscriptionView.findViewById<ImageView>(R.id.icon9)?.setColorFilter(requireActivity().getColor(R.color.white))
                subscriptionView.findViewById<ImageView>(R.id.icon10)?.setColorFilter(requireActivity().getColor(R.color.white))
                subscriptionView.findViewById<ImageView>(R.id.icon11)?.setColorFilter(requireActivity().getColor(R.color.white))
                subscriptionView.findViewById<ImageView>(R.id.icon12)?.setColorFilter(requireActivity().getColor(R.color.white))
                subscriptionView.findViewById<ImageView>(R.id.icon13)?.setColorFilter(requireActivity().getColor(R.color.white))
                subscriptionView.findViewById<Button>(R.id.part_subscription_subscribe_button)?.isClickable = false
            }else{
                // Any other plan keeps the default button background.
                subscriptionView.findViewById<ConstraintLayout>(R.id.subscription_info_details_wrapper)
                    .setBackgroundResource(R.drawable.xml_button_default_background)
            }

            // A plan without SKU details is shown as the free tier. It gets a "$0" price, a
            // ten-minute period, limited-platform texts and a red not-included mark on icon2. Its
            // subscribe button is made not clickable in both cases.
            if (plan.skuDetails == null) {
                subscriptionView.findViewById<TextView>(R.id.part_subscription_price)?.setText("$0")
                subscriptionView.findViewById<TextView>(R.id.part_subscription_period)?.setText(getString(R.string.ten_minutes))
                subscriptionView.findViewById<TextView>(R.id.part_subscription_stream_info)?.setText(getString(R.string.free_subs_info))
                subscriptionView.findViewById<TextView>(R.id.part_subscription_destinations_info)?.setText(getString(R.string.two_social_platforms))
                subscriptionView.findViewById<TextView>(R.id.part_subscription_limits_info)?.setText(getString(R.string.one_channel_per_platform))
                subscriptionView.findViewById<ImageView>(R.id.part_subscription_details_top_icon)?.visibility = View.GONE

                subscriptionView.findViewById<TextView>(R.id.subs_detail_one)?.visibility = View.GONE
                subscriptionView.findViewById<TextView>(R.id.subs_detail_one_1)?.setText(getString(R.string.two_social_platforms))
                subscriptionView.findViewById<TextView>(R.id.subs_detail_two)?.setText(getString(R.string.custom_rtmp_subscribers_only))
                subscriptionView.findViewById<TextView>(R.id.subs_detail_eight)?.setText(getString(R.string.inside_switcher_watermark))

                subscriptionView.findViewById<ImageView>(R.id.icon2)?.setImageResource(R.drawable.ic_close_not_included_red)
                subscriptionView.findViewById<Button>(R.id.part_subscription_subscribe_button)?.isClickable = false
                // When the free plan is also the current one, the icon switches to the neutral
                // not-included mark and the button reads "current" with a white rounded border.
                if (plan!!.id == currentPlan!!.id){
                    subscriptionView.findViewById<ImageView>(R.id.icon2)?.setImageResource(R.drawable.ic_close_not_included)
                    subscriptionView.findViewById<Button>(R.id.part_subscription_subscribe_button)?.setText(getString(R.string.current))
                    subscriptionView.findViewById<Button>(R.id.part_subscription_subscribe_button)?.setBackgroundResource(R.drawable.xml_border_white_rounded_2)
                }

            }
            else{
                // Paid plan path: icon2 is tinted blue here and only turned white again below if
                // this is the current plan.
                subscriptionView.findViewById<ImageView>(R.id.icon2)?.setColorFilter(requireActivity().getColor(R.color.buttonBlueColor))
                val skuDetails = plan.skuDetails!!
                // When an introductory price exists it is shown and the regular price is struck
                // through. Otherwise the intro view is hidden and the strike flag is removed.
                // Using or and and-with-inv touches only the strike bit, so other paint flags on
                // the price view stay as they were.
                if (!skuDetails.introductoryPrice.isNullOrBlank()) {
                    subscriptionView.findViewById<TextView>(R.id.part_subscription_intro_price)?.setText(skuDetails.introductoryPrice)
                    subscriptionView.findViewById<TextView>(R.id.part_subscription_intro_price)?.visibility = View.VISIBLE
                    subscriptionView.findViewById<TextView>(R.id.part_subscription_price).paintFlags =
                        subscriptionView.findViewById<TextView>(R.id.part_subscription_price).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                } else {
                    subscriptionView.findViewById<TextView>(R.id.part_subscription_intro_price)?.visibility = View.GONE
                    subscriptionView.findViewById<TextView>(R.id.part_subscription_price).paintFlags =
                        subscriptionView.findViewById<TextView>(R.id.part_subscription_price).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                }
                // The price and period come from Play as display strings, so no currency
                // formatting happens here.
                subscriptionView.findViewById<TextView>(R.id.part_subscription_price)?.setText(skuDetails.price)
                subscriptionView.findViewById<TextView>(R.id.part_subscription_stream_info)?.setText(getString(R.string.stream_limitlessly))
                subscriptionView.findViewById<TextView>(R.id.part_subscription_destinations_info)?.setText(getString(R.string.more_social_platforms))
                subscriptionView.findViewById<TextView>(R.id.part_subscription_limits_info)?.setText(getString(R.string.no_limits_per_platform))

                // Period and top icon are taken from selectedPlan and looked up in the main
                // wrapper, not in subscriptionView. populateSubscriptions passes the selected
                // plan, so both refer to the same plan.
                val selectedPlan = this.selectedPlan!!
                setPeriodAndIcon(
                    selectedPlan,
                    requireView().findViewById(R.id.subscription_info_details_main_wrapper)
                )

                // For a paid plan that is not current, the subscribe button starts a purchase only
                // for free users. Existing subscribers get an informational change-plan dialog,
                // and no billing flow is launched.
                if (plan!!.id != currentPlan!!.id) {
                    subscriptionView.findViewById<Button>(R.id.part_subscription_subscribe_button)?.setOnClickListener {
                        if (freeUser) {
                            startBillingFlow(plan!!)
                        } else {
                            (requireActivity() as MainSwitcherActivity).showOkDialog(
                                    getString(R.string.change_plan),
                                    getString(R.string.change_plan_text)
                            )
                        }
                    }
                } else {
                    // For the current paid plan, the unsubscribe button is shown; it only opens a
                    // dialog and does not call billing. The subscribe button is restyled as a
                    // white "current" label. It was already made not clickable in the highlight
                    // branch and gets no listener.
                    subscriptionView.findViewById<Button>(R.id.part_subscription_unsubscribe_button)?.visibility =
                            View.VISIBLE
                    subscriptionView.findViewById<Button>(R.id.part_subscription_unsubscribe_button)?.setOnClickListener {
                        (requireActivity() as MainSwitcherActivity).showOkDialog(
                                getString(R.string.unsubscribe_title),
                                getString(R.string.unsubscribe_text)
                        )
                    }
                    subscriptionView.findViewById<ImageView>(R.id.icon2)?.setColorFilter(requireActivity().getColor(R.color.white))
                    subscriptionView.findViewById<Button>(R.id.part_subscription_subscribe_button)?.setBackgroundResource(R.drawable.xml_button_white_background)
                    subscriptionView.findViewById<Button>(R.id.part_subscription_subscribe_button)?.setTextColor(requireActivity().getColor(R.color.buttonBlueColor))
                    subscriptionView.findViewById<Button>(R.id.part_subscription_subscribe_button)?.setText(getString(R.string.current))
                }
            }
        }
    }

    /**
     * OK and ITEM_ALREADY_OWNED both count as success. Each purchase in a non-null list is
     * reported to the backend along with the response code, and a null list does nothing. Any
     * other code, for example a user cancel, is tracked as a subscribe error with the selected
     * plan's id, title and price.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK ||
                billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {

            purchases?.let {
                for (purchase in it) {
                    Logger.log(TAG,"onPurchasesUpdated purchase $purchase")
                    // PurchaseDto is built here only for the log line; handlePurchase builds its
                    // own copy for the request.
                    Logger.log(TAG,"onPurchasesUpdated PurchaseDto ${PurchaseDto(purchase)}")
                    handlePurchase(purchase, billingResult.responseCode)
                }
            }

        } else {
            // Any null among selectedPlan, its skuDetails or the !! calls throws. The catch then
            // sends the same error event with empty strings, so the event is still recorded.
            try {
                FirebaseAnalyticsTracker.trackSubscribeError(
                        activity,
                        "plans",
                        billingResult.responseCode.toString(),
                        selectedPlan!!.id,
                        selectedPlan!!.title,
                        selectedPlan!!.skuDetails!!.price
                )
            } catch (e: java.lang.Exception) {
                FirebaseAnalyticsTracker.trackSubscribeError(
                        activity,
                        "plans",
                        "",
                        "",
                        "",
                        ""
                )
            }

        }
    }

    /**
     * Maps the ISO 8601 period string from the SKU details to a label and top icon. P1M and P3M
     * get the professional icon, P6M and P1Y get the business icon, and P1W hides the icon. Any
     * other period leaves both views as they were. Requires plan.skuDetails to be non-null.
     */
    fun setPeriodAndIcon(plan: Plan, subscriptionView: View) {
        val skuDetails = plan.skuDetails!!
        when (skuDetails.subscriptionPeriod) {
            "P1M" -> {
                subscriptionView.findViewById<TextView>(R.id.part_subscription_period)?.setText(getString(R.string.month))
                subscriptionView.findViewById<ImageView>(R.id.part_subscription_details_top_icon)?.visibility = View.VISIBLE
                subscriptionView.findViewById<ImageView>(R.id.part_subscription_details_top_icon)?.setImageResource(R.drawable.professional_subscription_icon)
            }
            "P3M" -> {
                subscriptionView.findViewById<TextView>(R.id.part_subscription_period)?.setText(getString(R.string.months3))
                subscriptionView.findViewById<ImageView>(R.id.part_subscription_details_top_icon)?.visibility = View.VISIBLE
                subscriptionView.findViewById<ImageView>(R.id.part_subscription_details_top_icon)?.setImageResource(R.drawable.professional_subscription_icon)
            }
            "P6M" -> {
                subscriptionView.findViewById<TextView>(R.id.part_subscription_period)?.setText(getString(R.string.months6))
                subscriptionView.findViewById<ImageView>(R.id.part_subscription_details_top_icon)?.visibility = View.VISIBLE
                subscriptionView.findViewById<ImageView>(R.id.part_subscription_details_top_icon)?.setImageResource(R.drawable.business_subscription_icon)
            }
            "P1Y" -> {
                subscriptionView.findViewById<TextView>(R.id.part_subscription_period)?.setText(getString(R.string.year))
                subscriptionView.findViewById<ImageView>(R.id.part_subscription_details_top_icon)?.visibility = View.VISIBLE
                subscriptionView.findViewById<ImageView>(R.id.part_subscription_details_top_icon)?.setImageResource(R.drawable.business_subscription_icon)
            }
            "P1W" -> {
                subscriptionView.findViewById<TextView>(R.id.part_subscription_period)?.setText(getString(R.string.week))
                subscriptionView.findViewById<ImageView>(R.id.part_subscription_details_top_icon)?.visibility = View.GONE
            }
        }
    }

    private fun createBillingClientConnection(plans: List<Plan>) {
        try {
            // Pending purchases are enabled and this fragment is set as the purchase listener
            // before the client is built.
            mBillingClient = BillingClient.newBuilder(requireContext())
                .enablePendingPurchases()
                .setListener(this)
                .build()

            // Setup is asynchronous. Only an OK setup result moves on to the SKU query, and other
            // results stop the chain silently.
            mBillingClient?.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                        queryPurchases(plans)
                    }
                }

                // Builds a fresh client and reconnects with the same plans list, so a reconnect
                // runs the SKU query and rendering again.
                override fun onBillingServiceDisconnected() {
                    // Start connecting again
                    createBillingClientConnection(plans)
                }
            })
        } catch (e: Exception) {

        }
    }

    /**
     * Despite its name, fetches SKU details rather than purchases. Only plans with a non-blank
     * playStoreId are queried. For playStoreIds "a", null and "" the list is ["a"]. Plans left out
     * keep skuDetails null and render as the free tier.
     */
    private fun queryPurchases(plans : List<Plan>) {
        val skuList: List<String> = plans.asSequence().filter {
            !it.playStoreId.isNullOrBlank()
        }.map {
            it.playStoreId!!
        }.toList()
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)

        // The UI is rendered only when the result is OK and at least one SKU came back. Each
        // returned SKU is matched with single, so exactly one plan must carry that playStoreId. A
        // duplicate id throws IllegalArgumentException and an unknown one throws
        // NoSuchElementException.
        mBillingClient!!.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
            if (billingResult.responseCode ==  BillingClient.BillingResponseCode.OK) {
                if (skuDetailsList != null && skuDetailsList.size > 0) {
                    skuDetailsList?.forEach { skuDetails ->
                        plans.single {
                            it.playStoreId == skuDetails.sku
                        }.let {
                            it.skuDetails = skuDetails
                        }
                    }
                    // Called once, after every returned SKU has been attached, so the selected
                    // plan already has its price data when it is drawn.
                    populateSubscriptions(plans)
                }
            }

        }
    }

    /**
     * Sets the activity's intentStartedDontFinish flag and locks it to landscape before the
     * billing screen opens, then tracks the click. It launches the flow with the plan's SKU
     * details plus the stored account and user ids. The outcome arrives later in
     * onPurchasesUpdated. If the billing client is null, nothing is launched.
     */
    fun startBillingFlow(plan: Plan) {
        Logger.log(TAG,"skuDetails ${plan.skuDetails}")
        Logger.log(TAG,"skuDetails accountId $accountId")
        Logger.log(TAG,"skuDetails userId $userId")

        (activity as MainSwitcherActivity).intentStartedDontFinish = true

        (activity as MainSwitcherActivity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        FirebaseAnalyticsTracker.trackSubscribeClicked(
                activity,
                "plans",
                plan.id,
                plan.title
        )

        // The account and user ids set here are attached to the resulting purchase by Play.
        val billingFlowParams =
            BillingFlowParams.newBuilder().setSkuDetails(plan.skuDetails!!)
                .setObfuscatedAccountId(accountId).setObfuscatedProfileId(userId)
                .build()
        mBillingClient?.launchBillingFlow(requireActivity(), billingFlowParams)
    }

    /**
     * Sends the purchase to the backend through the inApp endpoint on an IO thread and handles the
     * reply on the main thread. On success it closes the side menu, shows a thank-you dialog,
     * tracks success with the billing response code and asks the activity to recheck the
     * subscription. On failure it shows the error message in a toast, logs it and tracks a
     * subscribe error.
     */
    private fun handlePurchase(purchase: Purchase, billingResponseCode: Int) {
        val apiInterface = AppController.retrofit.create(ApiInterface::class.java)
        // Adding the subscription to mDisposable lets onDestroy cancel an in-flight request, so
        // these callbacks do not touch a destroyed fragment's activity.
        mDisposable.add (
            apiInterface.inApp(PurchaseDto(purchase)).subscribeOn(
                Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    commonFunctionsListener.closeRightMenu()
                    val dialog =
                            (activity as BaseActivity).showOkDialog(getString(R.string.thank_you),
                                    getString(R.string.notification_message_new_subscription))

                    FirebaseAnalyticsTracker.trackSubscribeSuccess(
                            activity,
                            "plans",
                            selectedPlan!!.id,
                            selectedPlan!!.title,
                            billingResponseCode,
                            selectedPlan!!.skuDetails!!.price
                    )
                    (activity as MainSwitcherActivity).checkIfUserIsSubscribed()

                    // The OK button is wired after the dialog is shown; it only dismisses the
                    // dialog.
                    dialog.findViewById<Button>(R.id.dialog_ok_button).setOnClickListener {
                        dialog.dismiss()
                    }

                }, {
                    Toast.makeText(context, it?.message, Toast.LENGTH_SHORT).show()
                    Log.e(TAG, "handlePurchase", it)

                    FirebaseAnalyticsTracker.trackSubscribeError(
                            activity,
                            "plans",
                            it?.message,
                            selectedPlan!!.id,
                            selectedPlan!!.title,
                            selectedPlan!!.skuDetails!!.price
                    )

                })
        )
    }

    /**
     * Disposing the CompositeDisposable cancels pending backend calls, and any disposable added to
     * it afterwards is disposed immediately.
     */
    override fun onDestroy() {
        super.onDestroy()
        mDisposable.dispose()
    }
}

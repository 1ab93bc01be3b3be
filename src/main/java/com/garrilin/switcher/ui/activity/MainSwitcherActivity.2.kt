package com.garrilin.switcher.ui.activity

import android.app.Dialog
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import androidx.core.text.HtmlCompat
import com.garrilin.switcher.R
import com.garrilin.switcher.fcm.FirebaseAnalyticsTracker
import com.garrilin.switcher.interfaces.AdapterListener
import com.garrilin.switcher.interfaces.CommonFunctionsListener
import com.garrilin.switcher.interfaces.ItemsReorderListener
import com.garrilin.switcher.interfaces.VonageListener
import com.garrilin.switcher.model.Plan
import com.garrilin.switcher.model.PlanUsage
import com.garrilin.switcher.ui.fragment.AccountFragment
import com.garrilin.switcher.ui.fragment.subscription.SubscriptionFragment
import com.garrilin.switcher.util.DateTimeParser
import com.garrilin.switcher.util.Logger
import com.garrilin.switcher.util.constants.AppConstants
import com.galleno.capture.VersatileVideoSource
import com.galleno.capture.VideoSourceAdditionalParameters
import com.galleno.capture.VideoSourceKind
import com.galleno.common.GlobalContext
import com.galleno.media.OverlayImage
import java.io.InputStream
import java.util.ArrayList

class MainSwitcherActivity : BaseActivity(), CommonFunctionsListener, ItemsReorderListener, VonageListener, AdapterListener {

    internal val TAG: String = MainSwitcherActivity::class.java.name

    private var videoSource: VersatileVideoSource? = null
    internal var totalUsage: PlanUsage? = null
    private var freePlanCountdownTimer: CountDownTimer? = null

    private var previewFullscreen: Boolean = false

    private var currentPlan: Plan? = null

    /******************************************/
    /***************** UI SETUP ***************/
    /******************************************/

    internal fun showFreeUsageViews(totalRemainingMilliseconds: Long) {
        findViewById<LinearLayout>(R.id.toolbar_free_usage_countdown_wrapper)?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.toolbar_free_usage_plan_name)?.text = String.format(getString(R.string.current_plan), currentPlan?.title)
        findViewById<TextView>(R.id.toolbar_free_usage_countdown)?.text = DateTimeParser.convertMilisecondsToDurationmmSS(totalRemainingMilliseconds)
        addWatermarkImage()
    }

    private fun addWatermarkImage() {
        Logger.log(TAG, "addWatermarkImage")
        videoSource?.let { videoSource ->
            val videoSourceOptions = VideoSourceAdditionalParameters()
            videoSourceOptions.zOrder(AppConstants.Z_ORDER_WATERMARK)

            // reuse the existing overlay list, or start a new one if there is none
            var overlayImages: MutableList<OverlayImage>? = videoSourceOptions.overlayImages()
            if (overlayImages == null || overlayImages.isEmpty()) {
                overlayImages = ArrayList()
            }
            val res: Resources = GlobalContext.context.resources
            val watermarkStream: InputStream = res.openRawResource(R.raw.watermark_image_org)
            // Puts the watermark in the top-right corner with a 30 px margin, a third of the frame
            // wide and a twelfth high. For 1280x720 this gives left 824, right 1250, top 30,
            // bottom 90.
            val left = videoSource.width() - videoSource.width() / 3 - 30
            val right = videoSource.width() - 30
            val top = 30
            val bottom = videoSource.height() / 12 + 30
            val rect = Rect(left, top, right, bottom)
            val overlayImage = OverlayImage()
            overlayImage.location(rect)
            overlayImage.stream(watermarkStream)
            overlayImages.add(overlayImage)
            videoSourceOptions.overlayImages(overlayImages)

            // The overlay is registered under Z_WATERMARK_SOURCE_ID, which is the id
            // removeWatermarkImage() removes, so both must use the same constant.
            videoSource.setSource(VideoSourceKind.Overlay, AppConstants.Z_WATERMARK_SOURCE_ID, videoSourceOptions)
            Logger.log(TAG, "addWatermarkImage end")
        }
    }

    internal fun removeFreeUsageViews() {
        findViewById<LinearLayout>(R.id.toolbar_free_usage_countdown_wrapper).visibility = View.GONE
    }

    internal fun removeWatermarkImage() {
        try {
            // If videoSource is null, the !! throws and the catch ignores it, so a call before the
            // source exists has no effect.
            videoSource!!.removeSource(VideoSourceKind.Overlay, AppConstants.Z_WATERMARK_SOURCE_ID)
        } catch (exception: Exception) {
        }
    }

    /******************************************/
    /*************** FREE MINUTES *************/
    /******************************************/

    private fun startCountdownTimer() {
        // Cancels any earlier timer so only one countdown ever updates the toolbar and raises
        // prompts.
        if (freePlanCountdownTimer != null) {
            freePlanCountdownTimer?.cancel()
        }
        // Schedules a tick every second for the plan's remaining minutes; 10 minutes left gives 10
        // * 60 * 1000 = 600000 ms. totalUsage must already be set, or the !! throws.
        freePlanCountdownTimer = object : CountDownTimer((totalUsage!!.minutesLeft * 60 * 1000).toLong(), 1000) {
            //tick every second
            override fun onTick(millisUntilFinished: Long) {
                //prompt user to upgrade if there are only 5 or 1 minute left
                if (millisUntilFinished / 1000 == 300L || millisUntilFinished / 1000 == 60L) {
                    // The check uses whole seconds, so any remaining time from 300000 to 300999 ms
                    // counts as 300 and shows the 5-minute prompt.
                    showPromoDialog(millisUntilFinished)
                }
                findViewById<TextView>(R.id.toolbar_free_usage_countdown).text = DateTimeParser.convertMilisecondsToDurationmmSS(millisUntilFinished)
            }

            override fun onFinish() {
                // Only plans without a Play Store id are stopped on the server when time runs out.
                // getCurrentPlan() must be non-null here, or the !! throws.
                if (getCurrentPlan()!!.playStoreId.isNullOrBlank()) {
                    stopStreamingOnServer()
                    // Zero selects the "spent all minutes" text in the dialog.
                    showPromoDialog(0)
                }
            }
        }
        freePlanCountdownTimer?.start()
    }

    internal fun showPromoDialog(millisUntilFinished: Long) {
        try {
            val dialog = Dialog(this)
            // A window feature must be requested before setContentView() adds content.
            dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
            val inflater: LayoutInflater = this.layoutInflater
            dialog.setContentView(inflater.inflate(R.layout.dialog_subscription_promo, null))
            // Showing a dialog on a finishing activity would fail, so the dialog is only shown
            // while the activity is still alive.
            if (!this.isFinishing) {
                dialog.show()
            }
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.window!!.setLayout(resources.getDimensionPixelOffset(R.dimen.dialog_size_width), ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.findViewById<TextView>(R.id.dialog_subscription_current_plan_text).text = String.format(getString(R.string.current_plan), currentPlan?.title)
            //Finished minutes
            if (millisUntilFinished == 0L) {
                dialog.findViewById<TextView>(R.id.dialog_subscription_promo_text).text = getString(R.string.spent_all_minutes)
            } else {
                // The minutes are whole minutes rounded down; 300000 ms shows 5.
                dialog.findViewById<TextView>(R.id.dialog_subscription_promo_text).text =
                    HtmlCompat.fromHtml(String.format(getString(R.string.only_x_minutes_left), millisUntilFinished.div(1000).div(60)), HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
            dialog.findViewById<Button>(R.id.dialog_subscription_promo_subscribe_button).setOnClickListener {
                // The subscription screen opens in the main wrapper, not in the right-hand panel.
                openFragment(SubscriptionFragment.newInstance(getCurrentPlan()), true, findViewById<ConstraintLayout>(R.id.switcher_main_wrapper).id)
                FirebaseAnalyticsTracker.trackOpenPlans(this, "dialog")
                dialog.dismiss()
            }
            dialog.findViewById<Button>(R.id.dialog_subscription_promo_cancel_button).setOnClickListener {
                dialog.dismiss()
            }
        } catch (exception: Exception) {
        }
    }

    internal fun stopCountdownTimer() {
        freePlanCountdownTimer?.cancel()
    }

    /*********************************************/
    /****************** GENERAL ******************/
    /*********************************************/

    private fun initViews() {
        findViewById<ConstraintLayout>(R.id.switcher_fragment_full_wrapper).setOnClickListener {
            closeRightMenu()
        }

        findViewById<ImageView>(R.id.toolbar_grid).setOnClickListener(GridClickListener(this))

        findViewById<ImageView>(R.id.toolbar_account).setOnClickListener {
            // The account screen only opens once a plan is known, because AccountFragment needs a
            // non-null plan.
            if (getCurrentPlan() != null) {
                openFragment(
                    AccountFragment.newInstance(getCurrentPlan()!!),
                    true,
                    findViewById<LinearLayout>(R.id.switcher_right_fragment_wrapper).id
                )
            }
        }

        //output preview fullscreen
        findViewById<ImageView>(R.id.part_switcher_output_preview_fullscreen)
            .setOnClickListener {
                if (previewFullscreen) {
                    turnOffFullscreen()
                } else {
                    //fullscreen true
                    findViewById<ImageView>(R.id.part_switcher_output_preview_fullscreen)
                        .setImageResource(R.drawable.fullscreen_out)
                    // These new layout params carry no constraints; MATCH_PARENT makes the preview
                    // fill its parent.
                    findViewById<View>(R.id.part_switcher_preview).layoutParams =
                        ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT)
                }
                // The flag flips after the layout change, so it always records the state just
                // applied.
                previewFullscreen = !previewFullscreen
                findViewById<View>(R.id.part_switcher_preview).requestLayout()
            }
    }

    private fun turnOffFullscreen() {
        findViewById<ImageView>(R.id.part_switcher_output_preview_fullscreen)
            .setImageResource(R.drawable.fullscreen)
        // Width 0 means the width follows the constraints. Replacing the params dropped the old
        // constraints, so they are rebuilt below.
        findViewById<View>(R.id.part_switcher_preview).layoutParams =
            ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT)
        val constraintSet = ConstraintSet()
        // Cloning keeps every other view's constraints as they are when applyTo() runs.
        constraintSet.clone(findViewById<ConstraintLayout>(R.id.switcher_main_wrapper))
        constraintSet.connect(
            findViewById<View>(R.id.part_switcher_preview).id,
            ConstraintSet.START,
            ConstraintSet.PARENT_ID,
            ConstraintSet.START,
            0
        )
        // Ends the preview at the guideline, so out of fullscreen it only spans from the left edge
        // to the guideline.
        constraintSet.connect(
            findViewById<View>(R.id.part_switcher_preview).id,
            ConstraintSet.END,
            findViewById<Guideline>(R.id.switcher_guideline).id,
            ConstraintSet.START,
            0
        )
        constraintSet.connect(
            findViewById<View>(R.id.part_switcher_preview).id,
            ConstraintSet.TOP,
            ConstraintSet.PARENT_ID,
            ConstraintSet.TOP,
            0
        )
        constraintSet.applyTo(findViewById(R.id.switcher_main_wrapper))
    }
}

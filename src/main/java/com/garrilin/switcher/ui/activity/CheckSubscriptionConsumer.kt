/*
 * Receives the user's current plan, stores it on the activity and branches on whether it carries a
 * Play Store id. A plan with a non-blank id removes the free-usage views, watermark and countdown.
 * A plan without one falls through to fetching free plan usage.
 */
package com.garrilin.switcher.ui.activity

import androidx.core.view.OneShotPreDrawListener

import com.garrilin.switcher.model.Plan
import com.garrilin.switcher.util.Logger
import com.garrilin.switcher.util.PreferencesManager

import io.reactivex.functions.Consumer

internal class CheckSubscriptionConsumer(private val activity: MainSwitcherActivity) : Consumer<Plan> {
    override fun accept(plan: Plan?) {
        Logger.log(activity.TAG, "checkIfUserIsSubscribed, currentPlan= " + plan)
        activity.currentPlan = plan
        // Null and blank ids, such as an empty or whitespace-only string, both take the free path.
        if (activity.currentPlan!!.playStoreId != null && !activity.currentPlan!!.playStoreId!!.isBlank()) {
            if (!PreferencesManager.getIsTutorialFinished()) {
                activity.window.decorView.rootView.let {
                    OneShotPreDrawListener.add(it, Runnable {
                        activity.startTutorialMenuOutputs()
                    })
                }
                PreferencesManager.putIsTutorialFinished(true)
            }
            activity.removeFreeUsageViews()
            activity.removeWatermarkImage()

            activity.stopCountdownTimer()
        } else {
            activity.getFreePlanUsage()
        }


    }
}

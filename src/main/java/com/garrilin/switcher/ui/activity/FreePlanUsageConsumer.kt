/*
 * Takes the free plan usage from the server, clamps overspent time, stores it on the activity and
 * shows the free-usage views with the remaining time in milliseconds. On first run it queues the
 * tutorial for the next draw; otherwise the promo dialog appears only when showDialog is set.
 */
package com.garrilin.switcher.ui.activity

import androidx.core.view.OneShotPreDrawListener

import com.garrilin.switcher.model.PlanUsage
import com.garrilin.switcher.util.Logger
import com.garrilin.switcher.util.PreferencesManager

import io.reactivex.functions.Consumer

internal class FreePlanUsageConsumer(private val activity: MainSwitcherActivity, private val showDialog: Boolean) :
    Consumer<PlanUsage> {
    override fun accept(planUsage: PlanUsage?) {
        Logger.log(activity.TAG, "getFreePlanUsage response= " + planUsage)

        // Overspent time is moved out of minutesUsed: used 32 and left -2 becomes used 30 and left
        // 0.
        if (planUsage!!.minutesLeft < 0) {
            planUsage.minutesUsed += planUsage.minutesLeft
            planUsage.minutesLeft = 0.0
        }

        Logger.log(activity.TAG, "getFreePlanUsage response parsed= $planUsage")

        activity.totalUsage = planUsage

        // For example, 2.5 minutes left gives 150000 ms.
        val millisUntilFinished = (activity.totalUsage!!.minutesLeft * 60 * 1000).toLong()
        activity.showFreeUsageViews(millisUntilFinished)

        if (!PreferencesManager.getIsTutorialFinished()) {
            activity.window.decorView.rootView.let {
                OneShotPreDrawListener.add(it, Runnable {
                    activity.startTutorialMenuOutputs()
                })
            }
            PreferencesManager.putIsTutorialFinished(true)
        } else {
            if (showDialog) {
                activity.showPromoDialog(millisUntilFinished)
            }
        }

    }
}

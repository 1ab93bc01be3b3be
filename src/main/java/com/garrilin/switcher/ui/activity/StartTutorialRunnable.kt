/*
 * Runnable that starts the activity's output-menu tutorial each time it runs.
 */
package com.garrilin.switcher.ui.activity

import android.view.View

internal class StartTutorialRunnable(private val rootView: View, private val activity: MainSwitcherActivity) : Runnable {
    override fun run() {
        activity.startTutorialMenuOutputs()

    }
}

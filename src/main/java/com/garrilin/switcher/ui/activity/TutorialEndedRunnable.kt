/*
 * Runnable that starts the second output-menu tutorial through the target's activity.
 */
package com.garrilin.switcher.ui.activity

internal class TutorialEndedRunnable(private val target: TutorialMenuOutputsTarget4Listener) : Runnable {
    override fun run() {
        target.activity.secondTutorialMenuOutputs()
    }
}

/*
 * Listener for the sound-effects target, the last one TutorialSourcesRunnable adds. onStarted
 * shows its hint. onEnded closes the right menu and, 1000 ms later on the main thread, calls
 * tutorialPrepareToGoLive.
 */
package com.garrilin.switcher.ui.activity

import android.os.Handler
import android.os.Looper
import android.widget.TextView
import com.garrilin.switcher.R
import com.takusemba.spotlight.OnTargetListener

class TutorialSourcesTarget6Listener(private val runnable: TutorialSourcesRunnable) : OnTargetListener {
    override fun onStarted() {
        val tutorialText = runnable.activity.findViewById<TextView>(R.id.target_description_sources)
        tutorialText.text = runnable.activity.getString(R.string.tutorial_add_source_sound_effects)
    }

    override fun onEnded() {
        runnable.activity.closeRightMenu()

        Handler(Looper.getMainLooper()).postDelayed({ runnable.activity.tutorialPrepareToGoLive() }, 1000)
    }
}

/*
 * Spotlight listener for a step of the switcher-settings tour. On start it shows the
 * gallery-button hint. On end it scrolls the settings menu down and, after 200 ms, posts
 * TutorialEndedRunnable on the main thread.
 */
package com.garrilin.switcher.ui.activity

import android.os.Handler
import android.os.Looper
import android.widget.ScrollView
import android.widget.TextView
import com.garrilin.switcher.R
import com.takusemba.spotlight.OnTargetListener

class TutorialMenuOutputsTarget4Listener(val activity: MainSwitcherActivity) : OnTargetListener {
    override fun onStarted() {
        val tutorialText = activity.findViewById<TextView>(R.id.target_description)
        tutorialText.text = activity.getString(R.string.tutorial_switcher_settings_menu_gallery_button)
    }

    override fun onEnded() {
        val targetWrapperView = activity.findViewById<ScrollView>(R.id.switcher_settings_menu_wrapper)
        // The wrapper's own bottom coordinate is used as the scroll y.
        targetWrapperView.scrollTo(0, activity.findViewById<ScrollView>(R.id.switcher_settings_menu_wrapper).bottom)

        Handler(Looper.getMainLooper())
                .postDelayed(TutorialEndedRunnable(this),
                        200L)
    }
}

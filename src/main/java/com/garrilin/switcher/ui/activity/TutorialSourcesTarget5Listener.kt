/*
 * Spotlight listener for the lower-third target. onStarted writes the lower-third hint into
 * target_description_sources, and onEnded does nothing.
 */
package com.garrilin.switcher.ui.activity

import android.widget.TextView
import com.garrilin.switcher.R
import com.takusemba.spotlight.OnTargetListener

class TutorialSourcesTarget5Listener(private val runnable: TutorialSourcesRunnable) : OnTargetListener {
    override fun onStarted() {
        val tutorialText = runnable.activity.findViewById<TextView>(R.id.target_description_sources)
        tutorialText.text = runnable.activity.getString(R.string.tutorial_add_source_add_lower_third)
    }

    override fun onEnded() {

    }
}

/*
 * Spotlight listener for the add-image target. onStarted writes the add-image hint into
 * target_description_sources, and onEnded does nothing.
 */
package com.garrilin.switcher.ui.activity

import android.widget.TextView
import com.garrilin.switcher.R
import com.takusemba.spotlight.OnTargetListener

class TutorialSourcesTarget2Listener(private val runnable: TutorialSourcesRunnable) : OnTargetListener {
    override fun onStarted() {
        val tutorialText = runnable.activity.findViewById<TextView>(R.id.target_description_sources)
        tutorialText.text = runnable.activity.getString(R.string.tutorial_add_source_add_image)
    }

    override fun onEnded() {

    }
}

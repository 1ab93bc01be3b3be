/*
 * Spotlight listener for the image-upload target. onStarted writes the upload hint into
 * target_description_sources, and onEnded does nothing.
 */
package com.garrilin.switcher.ui.activity

import android.widget.TextView
import com.garrilin.switcher.R
import com.takusemba.spotlight.OnTargetListener

class TutorialSourcesTarget3Listener(private val runnable: TutorialSourcesRunnable) : OnTargetListener {
    override fun onStarted() {
        val tutorialText = runnable.activity.findViewById<TextView>(R.id.target_description_sources)
        tutorialText.text = runnable.activity.getString(R.string.tutorial_add_source_add_image_upload)
    }

    override fun onEnded() {

    }
}

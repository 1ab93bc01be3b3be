/*
 * Builds and starts the spotlight tour over the add-source fragment. run appends up to six
 * targets. Each is anchored to one fragment view and shares the same circle, ripple and overlay
 * (the activity's sideTutorialView), and each has its own listener that rewrites the description
 * text. Every target is built in its own try block, so an exception from requireView or the
 * sideTutorialView!! check drops only that target. The rest still join the tour. The collected
 * list becomes activity.spotlight, which is then started. Listeners receive this runnable and
 * reach the activity through it.
 */
package com.garrilin.switcher.ui.activity

import android.graphics.Color
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import com.garrilin.switcher.R
import com.garrilin.switcher.ui.fragment.addsource.AddSourceFragment
import com.takusemba.spotlight.Spotlight
import com.takusemba.spotlight.Target
import com.takusemba.spotlight.effet.RippleEffect
import com.takusemba.spotlight.shape.Circle

/**
 * targets is appended to and never cleared, so any targets already in the list come before these
 * six in the tour.
 */
class TutorialSourcesRunnable(val activity: MainSwitcherActivity, private val addSourceFragment: AddSourceFragment, private val targets: ArrayList<Target>) : Runnable {
    override fun run() {
        try {
            // Tour order follows the order of these adds: add text, add image, image upload,
            // combination, lower third, sound effects.
            targets.add(Target.Builder()
                    .setAnchor(addSourceFragment.requireView().findViewById<ImageView>(R.id.add_source_add_text))
                    .setShape(Circle(100f))
                    .setEffect(RippleEffect(100f, 200f, Color.WHITE))
                    .setOverlay(activity.sideTutorialView!!)
                    .setOnTargetListener(TutorialSourcesTarget1Listener(this))
                    .build())
        } catch (e: Exception) {

        }

        try {
            targets.add(Target.Builder()
                    .setAnchor(addSourceFragment.requireView().findViewById<ImageView>(R.id.add_source_add_image))
                    .setShape(Circle(100f))
                    .setEffect(RippleEffect(100f, 200f, Color.WHITE))
                    .setOverlay(activity.sideTutorialView!!)
                    .setOnTargetListener(TutorialSourcesTarget2Listener(this))
                    .build())
        } catch (e: Exception) {

        }

        try {
            targets.add(Target.Builder()
                    .setAnchor(addSourceFragment.requireView().findViewById<ImageView>(R.id.add_source_add_image_upload))
                    .setShape(Circle(100f))
                    .setEffect(RippleEffect(100f, 200f, Color.WHITE))
                    .setOverlay(activity.sideTutorialView!!)
                    .setOnTargetListener(TutorialSourcesTarget3Listener(this))
                    .build())
        } catch (e: Exception) {

        }

        try {
            targets.add(Target.Builder()
                    .setAnchor(addSourceFragment.requireView().findViewById<ImageView>(R.id.add_source_add_combination))
                    .setShape(Circle(100f))
                    .setEffect(RippleEffect(100f, 200f, Color.WHITE))
                    .setOverlay(activity.sideTutorialView!!)
                    .setOnTargetListener(TutorialSourcesTarget4Listener(this))
                    .build())
        } catch (e: Exception) {

        }

        try {
            targets.add(Target.Builder()
                    .setAnchor(addSourceFragment.requireView().findViewById<ImageView>(R.id.add_source_add_lower_third))
                    .setShape(Circle(100f))
                    .setEffect(RippleEffect(100f, 200f, Color.WHITE))
                    .setOverlay(activity.sideTutorialView!!)
                    .setOnTargetListener(TutorialSourcesTarget5Listener(this))
                    .build())
        } catch (e: Exception) {

        }

        // This target is added last, and its listener closes the right menu and moves the tutorial
        // on when it ends.
        try {
            targets.add(Target.Builder()
                    .setAnchor(addSourceFragment.requireView().findViewById<ImageView>(R.id.add_source_sound_effects))
                    .setShape(Circle(100f))
                    .setEffect(RippleEffect(100f, 200f, Color.WHITE))
                    .setOverlay(activity.sideTutorialView!!)
                    .setOnTargetListener(TutorialSourcesTarget6Listener(this))
                    .build())
        } catch (e: Exception) {

        }

        // The Spotlight is stored on the activity before start, so other code holding the activity
        // can reach the running tour. Each transition lasts 300 ms.
        activity.spotlight = Spotlight.Builder(activity)
                .setTargets(targets)
                .setBackgroundColor(Color.parseColor("#BF000000"))
                .setDuration(300L)
                .setAnimation(DecelerateInterpolator(0.2f))
                .build()

        // Starting shows the first collected target and runs its listener's onStarted.
        activity.spotlight.start()
    }
}

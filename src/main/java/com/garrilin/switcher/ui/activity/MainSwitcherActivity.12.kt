package com.garrilin.switcher.ui.activity

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.opentok.android.Publisher
import com.opentok.android.Session
import com.garrilin.switcher.R
import com.garrilin.switcher.adapter.SourceAdapter
import com.garrilin.switcher.api.ApiInterface
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.fcm.FirebaseAnalyticsTracker
import com.garrilin.switcher.interfaces.AdapterListener
import com.garrilin.switcher.interfaces.CommonFunctionsListener
import com.garrilin.switcher.interfaces.ItemsReorderListener
import com.garrilin.switcher.interfaces.VonageListener
import com.garrilin.switcher.model.DisconnectVonageDTO
import com.garrilin.switcher.model.Output
import com.garrilin.switcher.model.source.VonageSource
import com.garrilin.switcher.ui.fragment.addsource.AddSourceFragment
import com.garrilin.switcher.util.Logger
import com.takusemba.spotlight.OnTargetListener
import com.takusemba.spotlight.Spotlight
import com.takusemba.spotlight.Target
import com.takusemba.spotlight.effet.RippleEffect
import com.takusemba.spotlight.shape.Circle
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MainSwitcherActivity : BaseActivity(),
    CommonFunctionsListener, ItemsReorderListener, VonageListener, AdapterListener {

    val TAG: String = MainSwitcherActivity::class.java.name

    private lateinit var sourceLiveAdapter: SourceAdapter

    private var vonageSession: Session? = null
    private var publisher: Publisher? = null

    private lateinit var spotlight: Spotlight
    private var secondRoot: ConstraintLayout? = null
    private var sideTutorialRoot: ConstraintLayout? = null
    private var second: View? = null
    private var sideTutorialView: View? = null
    private var streamingStatus: String = "stopped"

    fun disconnectFromVonage(connectionId: String?) {
        // Without an active session there is nothing to disconnect, so no request is sent.
        if (vonageSession == null) return

        val connectionIds: ArrayList<String> = arrayListOf()

        val sourcesForRemove = mutableListOf<VonageSource>()
        // A given id is sent on its own and sourcesForRemove stays empty, so a successful call
        // removes no rows here. A null id disconnects every Vonage source in the adapter.
        if (connectionId != null) {
            connectionIds.add(connectionId)
        } else {
            for (item in sourceLiveAdapter.items) {
                if (item is VonageSource) {
                    // A source with a subscriber uses that subscriber's connection. The publisher
                    // is only used when there is no subscriber.
                    if (item.subscriber != null) {
                        try {
                            // The !! throws when any link in the chain is null. The id is then
                            // never added, so the source is left out of both the request and the
                            // removal list.
                            connectionIds.add(item.subscriber?.stream?.connection?.connectionId!!)
                            sourcesForRemove.add(item)
                        }catch (e: Exception) {
                            // Sources without a connection id are skipped
                        }
                    } else if (item.publisher != null) {
                        try {
                            connectionIds.add(item.publisher?.stream?.connection?.connectionId!!)
                            sourcesForRemove.add(item)
                        }catch (e: Exception) {
                            // Sources without a connection id are skipped
                        }
                    }
                }
            }
        }

        // The request is still sent when no ids were collected, with an empty list.
        val disconnectVonageDTO = DisconnectVonageDTO(connectionIds)
        Logger.log(TAG, "disconnectFromVonage connectionIds.size ${connectionIds.size}")
        AppController.getRetrofit().create(ApiInterface::class.java)
            .disconnectFromVonage(vonageSession!!.sessionId, disconnectVonageDTO)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                try {
                    // The index is looked up again for each item because every removal shifts the
                    // ones after it.
                    for (item in sourcesForRemove) {
                        val index = sourceLiveAdapter.items.indexOf(item)
                        // If an item is no longer in the list, indexOf gives -1 and removeAt
                        // throws. The catch below logs it, and the items after it are not removed.
                        sourceLiveAdapter.items.removeAt(index)
                        sourceLiveAdapter.notifyItemRemoved(index)
                    }
                }catch (e: Exception) {
                    Logger.logError(TAG, "disconnectFromVonage connectionIds.size ${connectionIds.size}")
                }
                Logger.log(TAG, "disconnectFromVonage $response")
            }, { e ->
                Logger.logError(TAG, "disconnectFromVonage error ", e)
            })
    }

    /**
     * A destination counts as live only while the stream as a whole is live and the destination is
     * enabled.
     */
    fun isDestinationLive(item: Output): Boolean {
        return isStreamingLive() && item.enabled
    }

    /**
     * "preparing" and "ready" count as live, as well as "started".
     */
    fun isStreamingLive(): Boolean {
        return streamingStatus == "started" || streamingStatus == "preparing" || streamingStatus == "ready"
    }

    fun startTutorialMenuOutputs() {
        // The overlay views are inflated once and shared by every tutorial step. Both tutorial
        // methods check this so either one can run first.
        if (secondRoot == null) {
            secondRoot = ConstraintLayout(this)
            sideTutorialRoot = ConstraintLayout(this)
            // With a non-null root, inflate attaches the layout to it and returns that root, so
            // second is secondRoot.
            second = layoutInflater.inflate(R.layout.layout_target, secondRoot)

            sideTutorialView = layoutInflater.inflate(R.layout.layout_target_sources, sideTutorialRoot)
        }

        val targets = ArrayList<Target>()

        // Every target uses the same overlay view, so each onStarted writes its own description
        // into the shared text view.
        val first = Target.Builder()
            .setAnchor(findViewById<ImageView>(R.id.switcher_settings_menu_outputs_button))
            .setShape(Circle(100f))
            .setEffect(RippleEffect(100f, 200f, Color.WHITE))
            .setOverlay(second!!)
            .setOnTargetListener(object : OnTargetListener {
                override fun onStarted() {
                    val description = findViewById<TextView>(R.id.target_description)
                    description!!.text = resources.getString(R.string.tutorial_switcher_settings_menu_outputs_button)
                }

                override fun onEnded() {

                }
            })
            .build()
        targets.add(first)

        val fourth = Target.Builder()
            .setAnchor(findViewById<ImageView>(R.id.switcher_settings_menu_guests_button))
            .setShape(Circle(100f))
            .setEffect(RippleEffect(100f, 200f, Color.WHITE))
            .setOverlay(second!!)
            .setOnTargetListener(object : OnTargetListener {
                override fun onStarted() {
                    val description = findViewById<TextView>(R.id.target_description)
                    description!!.text = getString(R.string.tutorial_switcher_settings_menu_guests_button)
                }

                override fun onEnded() {

                }
            })
            .build()
        targets.add(fourth)

        val fifth = Target.Builder()
            .setAnchor(findViewById<ImageView>(R.id.switcher_settings_menu_comments_button))
            .setShape(Circle(100f))
            .setEffect(RippleEffect(100f, 200f, Color.WHITE))
            .setOverlay(second!!)
            .setOnTargetListener(object : OnTargetListener {
                override fun onStarted() {
                    val description = findViewById<TextView>(R.id.target_description)
                    description!!.text = getString(R.string.tutorial_switcher_settings_menu_comments_button)
                }

                override fun onEnded() {
                }
            })
            .build()
        targets.add(fifth)

        val sixth = Target.Builder()
            .setAnchor(findViewById<ImageView>(R.id.switcher_settings_menu_gallery_button))
            .setShape(Circle(100f))
            .setEffect(RippleEffect(100f, 200f, Color.WHITE))
            .setOverlay(second!!)
            .setOnTargetListener(object : OnTargetListener {
                override fun onStarted() {
                    val description = findViewById<TextView>(R.id.target_description)
                    description!!.text = getString(R.string.tutorial_switcher_settings_menu_gallery_button)
                }

                // The last button of the upper menu ends this chain. The menu is scrolled to the
                // bottom so the lower buttons are on screen, and the next chain starts.
                override fun onEnded() {
                    // Move the menu down and continue with the lower menu buttons
                    findViewById<ScrollView>(R.id.switcher_settings_menu_wrapper).fullScroll(View.FOCUS_DOWN)
                    secondTutorialMenuOutputs()
                }
            })
            .build()
        targets.add(sixth)

        // Closing at any step is tracked as a cancel, and the menu scroll is reset after the down
        // scroll done between the two chains.
        val closeSpotlight = View.OnClickListener {
            FirebaseAnalyticsTracker.trackTutorialCanceled(this)
            spotlight.finish()
            //Reset menu position on close
            val scrollView = findViewById<ScrollView>(R.id.switcher_settings_menu_wrapper)
            (scrollView as ScrollView).scrollTo(0, 0)

        }
        // The listener reads spotlight when it is clicked, so it always drives the spotlight built
        // most recently.
        val nextSpotlight = View.OnClickListener { spotlight.next() }

        // spotlight is rebuilt for each chain. Listeners from an earlier chain that are still
        // attached then act on the new one.
        spotlight = Spotlight.Builder(this)
            .setTargets(targets)
            .setBackgroundColor(
                Color.parseColor("#BF000000"))
            .setDuration(300L)
            .setAnimation(DecelerateInterpolator(0.2f))
            .build()
        spotlight.start()

        // These listeners are set again on each run and replace those from the previous chain on
        // the same overlay.
        second!!.findViewById<View>(R.id.next_target).setOnClickListener(nextSpotlight)
        second!!.findViewById<View>(R.id.close_spotlight).setOnClickListener(closeSpotlight)
    }


    fun secondTutorialMenuOutputs() {
        if (secondRoot == null) {
            secondRoot = ConstraintLayout(this)
            sideTutorialRoot = ConstraintLayout(this)
            second = layoutInflater.inflate(R.layout.layout_target, secondRoot)

            sideTutorialView = layoutInflater.inflate(R.layout.layout_target_sources, sideTutorialRoot)
        }

        val targets = ArrayList<Target>()

        val first = Target.Builder()
            .setAnchor(findViewById<ImageView>(R.id.switcher_settings_menu_notes_button))
            .setShape(Circle(100f))
            .setEffect(RippleEffect(100f, 200f, Color.WHITE))
            .setOverlay(second!!)
            .setOnTargetListener(object : OnTargetListener {
                override fun onStarted() {
                    val description = findViewById<TextView>(R.id.target_description)
                    description!!.text = getString(R.string.tutorial_switcher_settings_menu_notes_button)
                }

                override fun onEnded() {

                }
            })
            .build()
        targets.add(first)

        val third = Target.Builder()
            .setAnchor(findViewById<ImageView>(R.id.switcher_settings_menu_settings_button))
            .setShape(Circle(100f))
            .setEffect(RippleEffect(100f, 200f, Color.WHITE))
            .setOverlay(second!!)
            .setOnTargetListener(object : OnTargetListener {
                override fun onStarted() {
                    val description = findViewById<TextView>(R.id.target_description)
                    description!!.text = getString(R.string.tutorial_switcher_settings_menu_settings_button)
                }

                override fun onEnded() {

                }
            })
            .build()
        targets.add(third)

        val fourth = Target.Builder()
            .setAnchor(findViewById<ImageView>(R.id.switcher_add_source_button))
            .setShape(Circle(100f))
            .setEffect(RippleEffect(100f, 200f, Color.WHITE))
            .setOverlay(second!!)
            .setOnTargetListener(object : OnTargetListener {
                override fun onStarted() {
                    val description = findViewById<TextView>(R.id.target_description)
                    description!!.text = resources.getString(R.string.tutorial_open_outputs_menu)
                }

                // The end of the second chain moves the tutorial on to the sources screen.
                override fun onEnded() {
                    startTutorialSources()
                }
            })
            .build()
        targets.add(fourth)

        val closeSpotlight = View.OnClickListener {
            FirebaseAnalyticsTracker.trackTutorialCanceled(this)
            spotlight.finish()
            //Reset menu position on close
            val scrollView = findViewById<ScrollView>(R.id.switcher_settings_menu_wrapper)
            (scrollView as ScrollView).scrollTo(0, 0)
        }
        val nextSpotlight = View.OnClickListener { spotlight.next() }

        spotlight = Spotlight.Builder(this)
            .setTargets(targets)
            .setBackgroundColor(
                Color.parseColor("#BF000000"))
            .setDuration(300L)
            .setAnimation(DecelerateInterpolator(0.2f))
            .build()
        spotlight.start()

        second!!.findViewById<View>(R.id.next_target).setOnClickListener(nextSpotlight)
        second!!.findViewById<View>(R.id.close_spotlight).setOnClickListener(closeSpotlight)
    }


    private fun startTutorialSources() {

        val targets = ArrayList<Target>()

        //Add new source
        val addSourceFragment = AddSourceFragment.newInstance()
        // The add source screen must be open before it can be highlighted.
        openFragment(addSourceFragment, true, findViewById<LinearLayout>(R.id.switcher_right_fragment_wrapper).id)

        val handler = android.os.Handler(Looper.getMainLooper())
        // Wait for the add source screen to be shown before highlighting it
        handler.postDelayed({
            // If the fragment has no view after the delay, the last step is skipped and no
            // spotlight is started.
            val fragmentView = addSourceFragment.view ?: return@postDelayed
            targets.add(
                Target.Builder()
                    .setAnchor(fragmentView)
                    .setShape(Circle(100f))
                    .setEffect(RippleEffect(100f, 200f, Color.WHITE))
                    .setOverlay(sideTutorialView!!)
                    .build()
            )
            spotlight = Spotlight.Builder(this)
                .setTargets(targets)
                .setBackgroundColor(
                    Color.parseColor("#BF000000"))
                .setDuration(300L)
                .setAnimation(DecelerateInterpolator(0.2f))
                .build()
            spotlight.start()
        }, 1000)

        val closeSpotlight = View.OnClickListener {
            FirebaseAnalyticsTracker.trackTutorialCanceled(this)
            spotlight.finish()
            //Reset menu position on close
            val scrollView = findViewById<ScrollView>(R.id.switcher_settings_menu_wrapper)
            (scrollView as ScrollView).scrollTo(0, 0)
        }
        val nextSpotlight = View.OnClickListener { spotlight.next() }

        // The buttons are wired right away, before the delayed spotlight exists. Until it starts,
        // they act on the spotlight from the previous chain.
        sideTutorialView?.findViewById<View?>(R.id.next_target_sources)?.setOnClickListener(nextSpotlight)
        sideTutorialView?.findViewById<View?>(R.id.close_spotlight_sources)?.setOnClickListener(closeSpotlight)


    }

}

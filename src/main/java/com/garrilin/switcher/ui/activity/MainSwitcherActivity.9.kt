package com.garrilin.switcher.ui.activity

import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.garrilin.switcher.R
import com.garrilin.switcher.api.ApiInterface
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.fcm.FirebaseAnalyticsTracker
import com.garrilin.switcher.interfaces.AdapterListener
import com.garrilin.switcher.interfaces.CommonFunctionsListener
import com.garrilin.switcher.interfaces.ItemsReorderListener
import com.garrilin.switcher.interfaces.VonageListener
import com.garrilin.switcher.model.SocialMediaComment
import com.garrilin.switcher.ui.fragment.CommentsFragment
import com.garrilin.switcher.ui.fragment.InviteGuestsFragment
import com.garrilin.switcher.ui.fragment.NotesFragment
import com.garrilin.switcher.ui.fragment.SettingsFragment
import com.garrilin.switcher.ui.fragment.adddestination.OutputsFragment
import com.garrilin.switcher.ui.fragment.gallery.GalleryFragment
import com.garrilin.switcher.util.Logger
import com.galleno.capture.VersatileVideoSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MainSwitcherActivity : BaseActivity(), CommonFunctionsListener, ItemsReorderListener, VonageListener, AdapterListener {

    val TAG = MainSwitcherActivity::class.java.name

    /* fragments */
    private var commentsFragment: CommentsFragment? = null
    private var inviteGuestsFragment: InviteGuestsFragment? = null
    private var outputsFragment: OutputsFragment? = null
    private var notesFragment: NotesFragment? = null

    /* video */
    private var videoSource: VersatileVideoSource? = null

    /* streaming */
    private var streamingStatus: String = "stopped"

    private fun onNotificationReceivedStartRtmpStream(url: String?) {
        Logger.log(TAG, "onNotificationReceivedStartRtmpStream called, url: $url")
        // A null url throws here instead of starting a session.
        startStreamingSession(url!!)
    }

    private fun onNotificationReceivedStartReadyForLive() {
        Logger.log(TAG, "onNotificationReceivedStartReadyForLive called")
        setupStreamingStatus("ready")

        // the success message is only shown while the switcher sources are on screen
        if (findViewById<RecyclerView>(R.id.switcher_sources_recycler) != null) {
            val successMessage: String = getString(R.string.everything_ready_for_live)
            showOkDialog(successMessage, "")
        }
    }

    /* COMMENTS AND GUESTS */
    private fun registerForCommentsNotifications() {
        val commentsApi: ApiInterface = AppController.getRetrofit().create(ApiInterface::class.java)
        // The response is only logged. New comments reach the screen through
        // onNotificationReceivedNewComment.
        commentsApi.getLiveComments()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            Logger.log(TAG, "registerForCommentsNotifications response: $it")
                        },
                        {
                            Logger.logError(TAG, "registerForCommentsNotifications error: ", it, true)
                        }
                )
    }

    /**
     * The comment is added to the fragment even when it is not on screen, so the list is complete
     * when it is opened.
     */
    private fun onNotificationReceivedNewComment(comment: SocialMediaComment) {
        Logger.log(TAG, "onNotificationReceivedNewComment called, comment: $comment")

        // add the new comment to the list
        commentsFragment?.addNewComment(comment)

        // check if we are already on the comments fragment, if not display the circle
        val fm: FragmentManager = supportFragmentManager
        val fragmentHolder: LinearLayout = findViewById(R.id.switcher_settings_fragment_wrapper)
        val currentFragment: Fragment? = fm.findFragmentById(fragmentHolder.id)
        // This compares classes rather than instances, so any CommentsFragment in the wrapper
        // counts as open. An empty wrapper (null) also shows the unread circle.
        if (currentFragment == null || currentFragment::class != CommentsFragment::class) {
            val commentCircle: ImageView = findViewById(R.id.switcher_settings_menu_comments_circle)
            commentCircle.visibility = View.VISIBLE
        }
    }

    /* clears the received comments and hides the new comment indicator */
    private fun resetComments() {
        Logger.log(TAG, "resetComments...")

        // The circle is hidden even when the fragment was never created.
        commentsFragment?.resetComments()
        val commentsCircle: ImageView = findViewById(R.id.switcher_settings_menu_comments_circle)
        commentsCircle.visibility = View.GONE
    }

    /**
     * Rendering depends only on the stored status. The "preparing" branch also sends one analytics
     * event per enabled output each time it runs.
     */
    fun setupStreamingStatus(streamingStatus: String?) {
        Logger.log(TAG, "setupStreamingStatus called")

        // A null or blank argument keeps the previous status, so the call only redraws the
        // controls for the current state. A value matching no branch below is still stored but
        // leaves the controls unchanged.
        if (!streamingStatus.isNullOrBlank()) {
            this.streamingStatus = streamingStatus
        }

        when (this.streamingStatus) {
            "stopped" -> {
                val startButton: ImageView = findViewById(R.id.start_streaming_button)
                startButton.setImageResource(R.drawable.prepare)

                val statusText: TextView = findViewById(R.id.start_streaming_status_text)
                statusText.text = getString(R.string.prepare_to_go_live)

                val cancelButton: TextView = findViewById(R.id.start_streaming_cancel_button)
                cancelButton.visibility = View.GONE
            }

            "preparing" -> {
                val startButton: ImageView = findViewById(R.id.start_streaming_button)
                startButton.setImageResource(R.drawable.stop)

                val statusText: TextView = findViewById(R.id.start_streaming_status_text)
                statusText.text = getString(R.string.streaming_is_preparing)

                val cancelButton: TextView = findViewById(R.id.start_streaming_cancel_button)
                cancelButton.visibility = View.VISIBLE

                // One prepare event is sent per enabled output. Nothing is tracked when the
                // outputs fragment or its list is null.
                outputsFragment?.userOutputsList?.filter { it.enabled }?.forEach {
                    // track prepare streaming event
                    FirebaseAnalyticsTracker.trackPrepareStreaming(
                            context = this,
                            type = it.socialMediaAccountType
                    )
                }
            }

            "ready" -> {
                val startButton: ImageView = findViewById(R.id.start_streaming_button)
                startButton.setImageResource(R.drawable.go_live)

                val statusText: TextView = findViewById(R.id.start_streaming_status_text)
                statusText.text = getString(R.string.go_live)

                val cancelButton: TextView = findViewById(R.id.start_streaming_cancel_button)
                cancelButton.visibility = View.VISIBLE
            }

            "started" -> {
                val startButton: ImageView = findViewById(R.id.start_streaming_button)
                startButton.setImageResource(R.drawable.stop)

                val statusText: TextView = findViewById(R.id.start_streaming_status_text)
                statusText.text = getString(R.string.live)

                val cancelButton: TextView = findViewById(R.id.start_streaming_cancel_button)
                cancelButton.visibility = View.GONE
            }
        }
    }

    private fun setupSettingsButtons() {
        Logger.log(TAG, "setupSettingsButtons called")
        val startButton: ImageView = findViewById(R.id.start_streaming_button)
        startButton.setOnClickListener {
            startStreamingButtonClicked()
        }

        val cancelButton: TextView = findViewById(R.id.start_streaming_cancel_button)
        cancelButton.setOnClickListener {
            // Cancel events are tracked for every enabled output before the session is stopped. No
            // event is sent if the fragment or its list is null.
            getOutputsFragment()?.userOutputsList?.filter { it.enabled }?.forEach {
                // track cancel streaming event
                FirebaseAnalyticsTracker.trackCancelStreaming(
                        context = this,
                        type = it.socialMediaAccountType
                )
            }

            // The server stream is stopped first, then the local writer session.
            stopStreamingOnServer()
            stopVideoWriterSession()
        }

        val outputsButton: ImageView = findViewById(R.id.switcher_settings_menu_outputs_button)
        outputsButton.setOnClickListener {
            // All icons are reset to white first, so only the tapped button stays highlighted.
            makeAllSettingButtonInactive()
            // SRC_IN tints only the non-transparent pixels of the icon.
            outputsButton.setColorFilter(ContextCompat.getColor(this, R.color.buttonBlueColor), PorterDuff.Mode.SRC_IN)
            // addToStack is false, so each tab replaces the previous one and Back does not step
            // through tabs.
            openFragment(fragment = getOutputsFragment()!!, addToStack = false, destinationId = (findViewById<LinearLayout>(R.id.switcher_settings_fragment_wrapper)).id)

            // track open new fragment event
            FirebaseAnalyticsTracker.trackOpenLeftDestinations(this)
        }

        val settingsButton: ImageView = findViewById(R.id.switcher_settings_menu_settings_button)
        settingsButton.setOnClickListener {
            makeAllSettingButtonInactive()
            settingsButton.setColorFilter(ContextCompat.getColor(this, R.color.buttonBlueColor), PorterDuff.Mode.SRC_IN)
            openFragment(fragment = SettingsFragment.newInstance(), addToStack = false, destinationId = (findViewById<LinearLayout>(R.id.switcher_settings_fragment_wrapper)).id)

            // track open new fragment event
            FirebaseAnalyticsTracker.trackOpenLeftSettings(this)
        }

        val galleryButton: ImageView = findViewById(R.id.switcher_settings_menu_gallery_button)
        galleryButton.setOnClickListener {
            makeAllSettingButtonInactive()
            galleryButton.setColorFilter(ContextCompat.getColor(this, R.color.buttonBlueColor), PorterDuff.Mode.SRC_IN)
            openFragment(fragment = GalleryFragment.newInstance(), addToStack = false, destinationId = (findViewById<LinearLayout>(R.id.switcher_settings_fragment_wrapper)).id)

            // track open new fragment event
            FirebaseAnalyticsTracker.trackOpenLeftGallery(this)
        }

        val guestsButton: ImageView = findViewById(R.id.switcher_settings_menu_guests_button)
        guestsButton.setOnClickListener {
            // The fragment is opened only when it exists, but the event below is tracked either
            // way.
            inviteGuestsFragment?.let {
                makeAllSettingButtonInactive()
                guestsButton.setColorFilter(ContextCompat.getColor(this, R.color.buttonBlueColor), PorterDuff.Mode.SRC_IN)
                openFragment(fragment = inviteGuestsFragment!!, addToStack = false, destinationId = (findViewById<LinearLayout>(R.id.switcher_settings_fragment_wrapper)).id)
            }

            // track open new fragment event
            FirebaseAnalyticsTracker.trackOpenLeftGuests(this)
        }

        val commentsButton: ImageView = findViewById(R.id.switcher_settings_menu_comments_button)
        commentsButton.setOnClickListener {
            makeAllSettingButtonInactive()
            commentsButton.setColorFilter(ContextCompat.getColor(this, R.color.buttonBlueColor), PorterDuff.Mode.SRC_IN)
            val commentsCircle: ImageView = findViewById(R.id.switcher_settings_menu_comments_circle)
            commentsCircle.visibility = View.GONE // remove the circle indicator
            // The circle is hidden before opening, because the user is now viewing the comments.
            openFragment(fragment = commentsFragment!!, addToStack = false, destinationId = (findViewById<LinearLayout>(R.id.switcher_settings_fragment_wrapper)).id)

            // track open new fragment event
            FirebaseAnalyticsTracker.trackOpenLeftComments(this)
        }

        val notesButton: ImageView = findViewById(R.id.switcher_settings_menu_notes_button)
        notesButton.setOnClickListener {
            makeAllSettingButtonInactive()
            notesButton.setColorFilter(ContextCompat.getColor(this, R.color.buttonBlueColor), PorterDuff.Mode.SRC_IN)
            openFragment(fragment = notesFragment!!, addToStack = false, destinationId = (findViewById<LinearLayout>(R.id.switcher_settings_fragment_wrapper)).id)

            // track open new fragment event
            FirebaseAnalyticsTracker.trackOpenLeftNotes(this)
        }

        // This sets the initial state to "stopped" and draws the prepare button before any
        // streaming event arrives.
        setupStreamingStatus("stopped")

        // prepare fragment objects
        commentsFragment = CommentsFragment.newInstance()
        outputsFragment = OutputsFragment.newInstance()
        notesFragment = NotesFragment.newInstance()

        // this will trigger the outputs button as default
        outputsButton.performClick()
    }

    /**
     * Resets the six menu icons to white. Every menu button calls this before highlighting itself.
     */
    private fun makeAllSettingButtonInactive() {
        Logger.log(TAG, "makeAllSettingButtonInactive called")
        findViewById<ImageView>(R.id.switcher_settings_menu_outputs_button).setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN)
        findViewById<ImageView>(R.id.switcher_settings_menu_settings_button).setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN)
        findViewById<ImageView>(R.id.switcher_settings_menu_gallery_button).setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN)
        findViewById<ImageView>(R.id.switcher_settings_menu_guests_button).setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN)
        findViewById<ImageView>(R.id.switcher_settings_menu_comments_button).setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN)
        findViewById<ImageView>(R.id.switcher_settings_menu_notes_button).setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN)
    }

    private fun setStreamingIndicatorToDestinations() {
        // Only outputs with no status yet are marked and tracked, so a repeated call does not send
        // a second start event for outputs already live. The resolution is built as width x
        // height, for example 1280 and 720 give "1280x720". videoSource is dereferenced only when
        // at least one output matches, and it throws if it is null then.
        outputsFragment?.userOutputsList?.filter { it.enabled && (it.streamingStatus.isNullOrBlank()) }?.forEach {
            it.streamingStatus = "live"
            FirebaseAnalyticsTracker.trackStartStreaming(
                    context = this,
                    type = it.socialMediaAccountType,
                    bitrate = videoSource!!.bitrate(),
                    resolution = "${videoSource!!.width()}x${videoSource!!.height()}"
            )
        }
        // The adapter is refreshed after the statuses are changed so the list shows "live". It
        // throws if the fragment exists but its list is null.
        outputsFragment?.let {
            it.notifyDataSetChanges(it.userOutputsList!!)
        }
    }

}

/*
 * Runs a guest camera screen for a remote video session. The user enters a display name and an
 * invitation code, which is prefilled from the launching intent or fetched from the server. The
 * code is validated through the API to get session credentials, then an OpenTok session is built
 * and connected and the local camera Publisher is published. partSubscribersPreview is an inflated
 * grid whose slot view_1 holds the publisher and whose slots view_2 to view_6 hold incoming
 * subscribers. The subscribers list and the subscriberStreams map decide which slot each remote
 * stream uses, and calculateLayout moves guidelines to fit the count. The grid must be inflated
 * before startPublisherPreview runs, and it is rebuilt on every configuration change.
 */
package com.garrilin.switcher.ui.activity

import android.content.res.Configuration
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.END
import androidx.constraintlayout.widget.ConstraintSet.START
import androidx.constraintlayout.widget.Guideline
import com.google.android.material.textfield.TextInputLayout
import com.opentok.android.AudioDeviceManager
import com.opentok.android.OpentokError
import com.opentok.android.Publisher
import com.opentok.android.PublisherKit
import com.opentok.android.PublisherKit.PublisherListener
import com.opentok.android.Session
import com.opentok.android.Session.SessionListener
import com.opentok.android.Session.SessionOptions
import com.opentok.android.Stream
import com.opentok.android.Subscriber
import com.opentok.android.SubscriberKit
import com.opentok.android.SubscriberKit.StreamListener
import com.opentok.android.SubscriberKit.SubscriberListener
import com.opentok.android.SubscriberKit.VideoListener
import com.garrilin.switcher.R
import com.garrilin.switcher.api.ApiInterface
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.fcm.FirebaseAnalyticsTracker
import com.garrilin.switcher.model.RTCValidate
import com.garrilin.switcher.util.Helper
import com.garrilin.switcher.util.Logger
import com.garrilin.switcher.util.PreferencesManager
import com.garrilin.switcher.util.constants.IntentKeys
import com.garrilin.switcher.vonage.AdvancedAudioDevice
import com.garrilin.switcher.vonage.SubscriberViewsContainer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.NoSuchElementException
import kotlin.random.Random

/**
 * Acts as stream, video and subscriber listener for every Subscriber created in onStreamReceived,
 * so icon updates for remote streams land here; session-level callbacks go through the separate
 * sessionListener object instead.
 */
class CameraRemoteActivity : BaseActivity(), SubscriberListener, VideoListener, StreamListener {
    /**
     * Current grid instance; onConfigurationChanged replaces it, so every slot lookup goes through
     * this field rather than a cached child view.
     */
    private var partSubscribersPreview: View? = null
    private var session: Session? = null
    var publisher: Publisher? = null
    /**
     * Cleared just before an intentional disconnect (end-call button, onDestroy) so onDisconnected
     * skips the dialog; set back to true on each successful connect.
     */
    var showDisconnectDialog = true
    /**
     * Position i in this list is shown in grid slot i + 1 (see getView), so removing an entry
     * shifts every later subscriber one slot down once reAddSubscribers runs.
     */
    var subscribers = ArrayList<SubscriberViewsContainer>()
    /**
     * Lets onStreamDropped find the Subscriber for a Stream; both collections are replaced with
     * new empty instances in disconnectFromSession.
     */
    var subscriberStreams = HashMap<Stream, Subscriber>()
    private var hideControlsHandler: Handler? = null
    val TAG = CameraRemoteActivity::class.java.getName()

    /**
     * Only the exact strings "on" and "off" are handled; the click toggles flip them, and
     * startPublisherPreview reads them to set the initial publish state.
     */
    private var cameraStatus = "on"
    private var audioStatus = "on"

    override fun onCreate() {
        setContentView(R.layout.activity_camera_remote)
        FirebaseAnalyticsTracker.trackScreen(this, "Remote Camera")
        // Inflated with the wrapper as parent but not attached, so the wrapper's layout params
        // apply; it is attached explicitly after the wrapper is cleared.
        partSubscribersPreview = layoutInflater.inflate(
                R.layout.part_subscribers_preview, findViewById(R.id.remote_camera_subscribers_wrapper), false)
        findViewById<ConstraintLayout>(R.id.remote_camera_subscribers_wrapper).removeAllViews()
        findViewById<ConstraintLayout>(R.id.remote_camera_subscribers_wrapper).addView(partSubscribersPreview)
        checkDeeplink()

        val profile = PreferencesManager.userProfile!!
        val name = profile.name
        val email = profile.email
        val displayName = when{
            !name.isNullOrBlank() -> name
            !email.isNullOrBlank() -> email
            else -> Helper.generateRandomString(8)
        }
        findViewById<EditText>(R.id.remote_camera_name_edittext).setText(displayName)

        startPublisherPreview();

        // in portrait, ask the user to turn to landscape (and to unlock rotation if it is locked)
        if (resources.configuration.orientation == ORIENTATION_PORTRAIT) {
            // Kept nullable so a missing setting (null) falls to the generic landscape dialog;
            // only a value other than 1 selects the unlock variant.
            var isOrientationEnabled:Boolean? = null
            try {
                isOrientationEnabled = Settings.System.getInt(
                        contentResolver,
                        Settings.System.ACCELEROMETER_ROTATION
                ) == 1
            } catch (e: Settings.SettingNotFoundException) {
                Logger.logError(TAG, "isOrientationEnabled error ", e)
            }
            if (isOrientationEnabled!=null && isOrientationEnabled == false) {
                val title = getString(R.string.use_landscape_unlock)
                val text = getString(R.string.use_landscape_unlock_text)
                showOkDialog(title, text)
            } else {
                val title = getString(R.string.use_landscape)
                val text = getString(R.string.use_landscape_text)
                showOkDialog(title, text)
            }
            Logger.log(TAG, "isOrientationEnabled " + isOrientationEnabled)
        }

        // The join button only starts validation; the session is built after the server answers.
        findViewById<Button>(R.id.guest_controls_join_session_button).setOnClickListener {
            getVonageSessionParams()
        }

        // Relies on startPublisherPreview having set publisher earlier in onCreate; each tap flips
        // the state string, the icon and the publisher's audio together so they stay in step.
        findViewById<ImageView>(R.id.guest_controls_audio_on_off).setOnClickListener {
            if (audioStatus == "on") {
                audioStatus = "off"
                findViewById<ImageView>(R.id.guest_controls_audio_on_off).setImageResource(R.drawable.mic_off)
                publisher!!.setPublishAudio(false)
            } else if (audioStatus == "off") {
                audioStatus = "on"
                findViewById<ImageView>(R.id.guest_controls_audio_on_off).setImageResource(R.drawable.mic_on)
                publisher!!.setPublishAudio(true)
            }
        }
        // Same toggle pattern as audio, driving the publisher's video instead.
        findViewById<ImageView>(R.id.guest_controls_video_camera_on_off).setOnClickListener {
            if (cameraStatus == "on") {
                cameraStatus = "off"
                findViewById<ImageView>(R.id.guest_controls_video_camera_on_off).setImageResource(R.drawable.camera_off)
                publisher!!.setPublishVideo(false)
            } else if (cameraStatus == "off") {
                cameraStatus = "on"
                findViewById<ImageView>(R.id.guest_controls_video_camera_on_off).setImageResource(R.drawable.camera_on)
                publisher!!.setPublishVideo(true)
            }
        }
        if(AudioDeviceManager.getAudioDevice() == null){
            AudioDeviceManager.setAudioDevice(AdvancedAudioDevice(applicationContext,null))
        }
    }

    /**
     * A non-blank code passed in the intent wins; otherwise the code is requested from the server.
     */
    private fun checkDeeplink() {
        val invitationCode = intent?.getStringExtra(IntentKeys.REMOTE_INVITATION_CODE)
        Logger.log(TAG,"checkDeeplink invitationCode = " + invitationCode)
        if (!invitationCode.isNullOrBlank())
            findViewById<EditText>(R.id.remote_camera_code_edittext).setText(invitationCode)
        else {
            getInvitationHostId()
        }
    }

    /**
     * Requests the code on the IO scheduler and handles the result on the main thread, so the
     * EditText can be touched directly; on error the field keeps whatever it holds.
     */
    private fun getInvitationHostId() {
        Logger.log(TAG, "getInvitationHostId called")
        AppController.retrofit.create(ApiInterface::class.java)
                .getDirectorRTCCode(false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            Logger.log(TAG, "getInvitationHostId response " + it)
                            findViewById<EditText>(R.id.remote_camera_code_edittext).setText(it.code)
                        },
                        { error ->
                            // ignored, the code can still be typed in by hand
                        }
                )
    }

    /**
     * Checks the name first, then the code; the first empty one gets its keyboard hidden and a
     * dialog, and no request is sent.
     */
    private fun getVonageSessionParams() {
        Logger.log(TAG, "getVonageSessionParams called")
        val name: String = findViewById<EditText>(R.id.remote_camera_name_edittext).text.toString()
        if (TextUtils.isEmpty(name)) {
            hideKeyboard(findViewById(R.id.remote_camera_name_edittext))
            val message = getString(R.string.remote_username_required)
            showOkDialog(message, "")
            return
        }
        val code: String = findViewById<EditText>(R.id.remote_camera_code_edittext).text.toString()
        if (TextUtils.isEmpty(code)) {
            hideKeyboard(findViewById(R.id.remote_camera_code_edittext))
            val message = getString(R.string.remote_invitation_id_required)
            showOkDialog(message, "")
            return
        }
        hideKeyboard(findViewById(R.id.remote_camera_name_edittext))
        // Disabled to block a second submission while the request is in flight; the error path or
        // disconnectFromSession enables it again.
        findViewById<Button>(R.id.guest_controls_join_session_button).setEnabled(false)
        AppController.retrofit.create(ApiInterface::class.java)
                .validateAndGetGuestCode(RTCValidate(code, name))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            Logger.log(TAG, "response getVonageSessionParams " + it)
                            // Built from the appId, sessionId and token the server returns for the
                            // validated code and name.
                            this.session = Session.Builder(this,
                                    it.appId,
                                    it.sessionId)
                                    .sessionOptions(object : SessionOptions(){
                                        // Asks the SDK to render video into TextureViews rather
                                        // than SurfaceViews.
                                        override fun useTextureViews(): Boolean = true
                                    })
                                    .build()
                            // The listener is attached before connect so onConnected cannot be
                            // missed.
                            session!!.setSessionListener(sessionListener)
                            session!!.connect(it.token)
                        },
                        { error ->
                            Logger.logError(TAG, " getVonageSessionParams error:", error, true)
                            runOnUiThread {
                                // Null-checked because the view may be gone if the layout changed
                                // before the error arrived.
                                if (findViewById<Button>(R.id.guest_controls_join_session_button) != null)
                                    findViewById<Button>(R.id.guest_controls_join_session_button).setEnabled(true)
                                val message = getString(R.string.invalid_or_expired_invitation_link)
                                showOkDialog(message, "")
                            }
                        }
                )
    }

    //region config changed
    override fun onConfigurationChanged(newConfig: Configuration) {
        Logger.log(TAG, "onConfigurationChanged = " + newConfig)
        // The publisher view must be detached from the old slot before it joins the new grid,
        // since a View can have only one parent and addView would throw otherwise.
        findViewById<ConstraintLayout>(R.id.remote_camera_subscribers_wrapper).removeAllViews()
        partSubscribersPreview!!.findViewById<ConstraintLayout>(R.id.subscribers_view_subscriber_view_1)!!.removeView(publisher!!.view)
        // Inflated again with the current configuration so the grid matches the new orientation;
        // subscribers are then moved into it and the guidelines recomputed for the new
        // orientation.
        partSubscribersPreview = layoutInflater.inflate(
                R.layout.part_subscribers_preview, findViewById(R.id.remote_camera_subscribers_wrapper), false)
        findViewById<ConstraintLayout>(R.id.remote_camera_subscribers_wrapper).addView(partSubscribersPreview)
        partSubscribersPreview!!.findViewById<ConstraintLayout>(R.id.subscribers_view_subscriber_view_1)!!
                .addView(publisher!!.view)
        reAddSubscribers()
        calculateLayout()
        super.onConfigurationChanged(newConfig)
    }
    //endregion

    fun reAddSubscribers() {
        partSubscribersPreview!!.findViewById<ConstraintLayout>(R.id.subscribers_view_subscriber_view_2).removeAllViews()
        partSubscribersPreview!!.findViewById<ConstraintLayout>(R.id.subscribers_view_subscriber_view_3).removeAllViews()
        partSubscribersPreview!!.findViewById<ConstraintLayout>(R.id.subscribers_view_subscriber_view_4).removeAllViews()
        partSubscribersPreview!!.findViewById<ConstraintLayout>(R.id.subscribers_view_subscriber_view_5).removeAllViews()
        partSubscribersPreview!!.findViewById<ConstraintLayout>(R.id.subscribers_view_subscriber_view_6).removeAllViews()
        for (i in 0..subscribers.size - 1) {
            subscribers[i].subscriber?.view?.setId(getResIdForSubscriberIndex(i + 1))
            subscribers[i].wrapperView?.setId(getResIdForIconsWrapperIndex(i + 1))
            subscribers[i].videoIconView?.setId(getResIdForVideoIconIndex(i + 1))
            subscribers[i].audioIconView?.setId(getResIdForAudioIconIndex(i + 1))
            // Each container must hold a subscriber, or this throws.
            val stream = subscribers[i].subscriber!!.stream
            // redraw = true makes addView replace this container at the same list position instead
            // of appending, so list order and slot numbers stay aligned.
            addView(i + 1, subscribers[i].subscriber!!, stream, true)
        }
    }

    private val sessionListener: SessionListener = object : SessionListener {
        override
        fun onConnected(session: Session) {
            Logger.log(TAG, "onConnected vonageSession")
            (AudioDeviceManager.getAudioDevice() as AdvancedAudioDevice).startImmediatelly()
            showDisconnectDialog = true
            // Publishes the preview publisher from onCreate, hides the join form and shows the
            // end-call button.
            session.publish(publisher)
            findViewById<TextInputLayout>(R.id.remote_camera_name_edittext_wrapper).setVisibility(View.GONE)
            findViewById<TextInputLayout>(R.id.remote_camera_code_edittext_wrapper).setVisibility(View.GONE)
            findViewById<Button>(R.id.guest_controls_join_session_button).setVisibility(View.GONE)
            findViewById<ImageView>(R.id.guest_controls_end_call_button).setVisibility(View.VISIBLE)
            findViewById<ImageView>(R.id.guest_controls_end_call_button).setOnClickListener {
                // Here session is the onConnected parameter, not the activity field.
                if(session != null){
                    showDisconnectDialog = false
                    session?.disconnect()
                }
            }
            // Starts the 5 s auto-hide; after that, a tap on the main wrapper toggles the
            // controls, and showing them restarts the timer.
            hideControlsDelayed()
            findViewById<ConstraintLayout>(R.id.remote_camera_main_wrapper)
                    .setOnClickListener {
                        if (findViewById<View>(R.id.part_guest_controls).getVisibility() == View.VISIBLE) {
                            hideControls()
                        } else {
                            showControls()
                        }
                    }
        }

        override
        fun onDisconnected(session: Session) {
            Logger.log(TAG, "onDisconnected vonageSession")
            if (showDisconnectDialog) {
                val dialogTitle = getString(R.string.disconnect_title)
                val dialogMessage = getString(R.string.disconnect_text)
                showOkDialog(dialogTitle, dialogMessage)
            }
            // Runs the same teardown whether or not the dialog was shown.
            disconnectFromSession()
        }

        override fun onError(session: Session?, opentokError: OpentokError) {
            Logger.logError(TAG, "onError vonageSession", opentokError)
            // Tears down without a dialog, so a connect failure just returns the user to the join
            // form.
            disconnectFromSession()
        }

        override fun onStreamReceived(session: Session, stream: Stream) {
            Log.d(TAG, "onStreamReceived: New stream " + stream.streamId + " in session " + session.sessionId)
            // Built with applicationContext; listeners are attached so the icon callbacks below
            // can find this subscriber in the list.
            val subscriber = Subscriber.Builder(applicationContext, stream).build()
            session.subscribe(subscriber)
            subscriber.setStreamListener(this@CameraRemoteActivity)
            subscriber.setVideoListener(this@CameraRemoteActivity)
            subscriber.getRenderer().setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FIT")
            // Uses the next free slot. With 2 subscribers the new one gets index 3 and goes to
            // view_4; index 5 and above all map to view_6.
            addView(subscribers.size + 1, subscriber, stream, false)
            // With more than 5 subscribers no calculateLayout branch matches, so the guidelines
            // keep their previous positions.
            calculateLayout()
        }

        override fun onStreamDropped(session: Session, stream: Stream) {
            Log.d(TAG, "onStreamDropped: Stream " + stream.streamId + " dropped from session " + session.sessionId)
            Log.d(TAG, "onStreamDropped: subscribers.size " + subscribers.size)
            // Throws if the stream was never added through addView.
            val subscriber = subscriberStreams.get(stream)!!
            // forEach is inline, so return leaves onStreamDropped right after the removal and
            // iteration never continues over the changed list; with no match the exception below
            // is thrown.
            subscribers.forEach {
                if (it.subscriber == subscriber) {
                    Log.d(TAG, "onStreamDropped: subsContainer " + it)
                    it?.let {
                        subscribers.remove(it)
                    }
                    subscriberStreams.remove(stream)
                    // Clearing and refilling slots 2 to 6 also removes the dropped subscriber's
                    // views from the grid.
                    reAddSubscribers()
                    calculateLayout()
                    return
                }
            }
            throw NoSuchElementException("Collection contains no element matching the predicate.")
        }
    }

    /**
     * index is the 1-based slot number (1 means view_2). Detaching from any previous parent first
     * lets the same subscriber view move between slots or into a re-inflated grid.
     */
    fun addView(index: Int, subscriber: Subscriber, stream: Stream, redraw: Boolean) {
        val subscriberContainerId = getResIdForSubscriberIndex(index)
        subscriber.view.setId(subscriberContainerId)
        val parentView = subscriber.view.parent as? ViewGroup
        parentView?.removeView(subscriber.view)
        getView(index).addView(subscriber.view)


        // Inflated without a parent, so its root layout attributes are not applied and the slot
        // gives it default params.
        val subsInfoView =
                layoutInflater.inflate(R.layout.part_subscribers_icons, null)
        val iconsWrapperId = getResIdForIconsWrapperIndex(index)
        subsInfoView.setId(iconsWrapperId)
        val name = subsInfoView.findViewById<TextView>(R.id.part_subs_name)
        // The overlay starts from the stream's name and its hasVideo/hasAudio state; later changes
        // arrive through the listener callbacks.
        name.setText(stream.name)
        val cameraIcon = subsInfoView.findViewById<ImageView>(R.id.part_subs_camera_icon)
        cameraIcon.setId(getResIdForVideoIconIndex(index))
        if (stream.hasVideo()) cameraIcon.setImageResource(R.drawable.camera_on)
        else cameraIcon.setImageResource(R.drawable.camera_off)
        val micIcon = subsInfoView.findViewById<ImageView>(R.id.part_subs_mic_icon)
        micIcon.setId(getResIdForAudioIconIndex(index))
        if (stream.hasAudio()) micIcon.setImageResource(R.drawable.mic_on)
        else micIcon.setImageResource(R.drawable.mic_off)
        getView(index).addView(subsInfoView)

        // Cloned after both children are added so the set knows them; the overlay is pinned to the
        // start, end and bottom of the video with a margin of 20 pixels.
        val set = ConstraintSet()
        set.clone(getView(index))
        set.connect(subsInfoView.id, START, subscriber.view.id, START, 20)
        set.connect(subsInfoView.id, END, subscriber.view.id, END, 20)
        set.connect(subsInfoView.id, BOTTOM, subscriber.view.id, BOTTOM, 20)
        set.applyTo(getView(index))
        // Stores the slot index so removeSubscriberViews can find the right slot later.
        val subscriberContainer = SubscriberViewsContainer(subscriber, subsInfoView, cameraIcon, micIcon, index)
        if (redraw) {
            // Finds the list position of this subscriber; reAddSubscribers calls this only for
            // subscribers already in the list, so the position always exists there.
            var i = 0
            for (subs in subscribers) {
                if (subs.subscriber == subscriber) {
                    break
                }
                i++
            }
            subscribers.removeAt(i)
            subscribers.add(i, subscriberContainer)
        } else {
            subscribers.add(subscriberContainer)
        }
        // Keyed by stream, so re-adding the same stream overwrites its entry rather than
        // duplicating it.
        subscriberStreams.put(stream, subscriber)
    }

    /**
     * Maps slot 1 to 4 onto view_2 to view_5; any other value, including 5, 0 or above 5, lands in
     * view_6.
     */
    private fun getView(index: Int): ConstraintLayout {
        return when (index) {
            1 -> partSubscribersPreview!!.findViewById<ConstraintLayout>(R.id.subscribers_view_subscriber_view_2)
            2 -> partSubscribersPreview!!.findViewById<ConstraintLayout>(R.id.subscribers_view_subscriber_view_3)
            3 -> partSubscribersPreview!!.findViewById<ConstraintLayout>(R.id.subscribers_view_subscriber_view_4)
            4 -> partSubscribersPreview!!.findViewById<ConstraintLayout>(R.id.subscribers_view_subscriber_view_5)
            else -> partSubscribersPreview!!.findViewById<ConstraintLayout>(R.id.subscribers_view_subscriber_view_6)
        }
    }

    /**
     * Needs the container's index set, which addView always does; removes only the video and
     * overlay from that slot.
     */
    private fun removeSubscriberViews(subsContainer: SubscriberViewsContainer) {
        val index: Int = subsContainer.index!!
        getView(index).removeView(subsContainer.subscriber?.view)
        getView(index).removeView(subsContainer.wrapperView)
    }

    /**
     * The typed array is recycled after use; the returned value comes from Random.nextInt(), and
     * addView uses it both as the view id and as the ConstraintSet anchor.
     */
    private fun getResIdForSubscriberIndex(index: Int): Int {
        val resIds = resources.obtainTypedArray(R.array.subscriber_view_ids)
        val resId = resIds.getResourceId(index, 0)
        resIds.recycle()
        return Random.nextInt()
    }

    /**
     * Same pattern as getResIdForSubscriberIndex, over icons_wrapper_ids.
     */
    private fun getResIdForIconsWrapperIndex(index: Int): Int {
        val resIds = resources.obtainTypedArray(R.array.icons_wrapper_ids)
        val resId = resIds.getResourceId(index, 0)
        resIds.recycle()
        return Random.nextInt()
    }

    /**
     * Same pattern as getResIdForSubscriberIndex, over video_icons_ids.
     */
    private fun getResIdForVideoIconIndex(index: Int): Int {
        val resIds = resources.obtainTypedArray(R.array.video_icons_ids)
        val resId = resIds.getResourceId(index, 0)
        resIds.recycle()
        return Random.nextInt()
    }

    /**
     * Same pattern as getResIdForSubscriberIndex, over audio_icons_ids.
     */
    private fun getResIdForAudioIconIndex(index: Int): Int {
        val resIds = resources.obtainTypedArray(R.array.audio_icons_ids)
        val resId = resIds.getResourceId(index, 0)
        resIds.recycle()
        return Random.nextInt()
    }

    //region publisher
    private fun startPublisherPreview() {
        if(AudioDeviceManager.getAudioDevice() == null){
            AudioDeviceManager.setAudioDevice(AdvancedAudioDevice(this,null))
        }
        Logger.log(TAG, "startPublisherPreview " + publisher)
        // If a publisher already exists, its capturer is stopped and destroyed before the
        // replacement is built.
        if (publisher != null && publisher?.capturer != null) {
            publisher?.capturer?.stopCapture()
            publisher?.capturer?.destroy()
        }
        // The name is read once here, so later edits to the name field do not rename this
        // publisher.
        this.publisher = (Publisher.Builder(this)
                .name(findViewById<EditText>(R.id.remote_camera_name_edittext).text.toString()))
                .build()
        publisher!!.setPublisherListener(object : PublisherListener {
            override
            fun onStreamCreated(publisherKit: PublisherKit?, stream: Stream?) {
                Logger.log(TAG, "Publisher onStreamCreated")
            }

            override
            fun onStreamDestroyed(publisherKit: PublisherKit?, stream: Stream?) {
                Logger.log(TAG, "Publisher onStreamDestroyed")
            }

            override
            fun onError(publisherKit: PublisherKit?, error: OpentokError?) {
                Logger.log(TAG, "Publisher onError")
            }
        })
        publisher!!.getRenderer().setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FIT")
        // Starts from the current toggle states, so a rebuilt publisher keeps the user's mic and
        // camera choice.
        publisher!!.setPublishVideo(cameraStatus == "on")
        publisher!!.setPublishAudio(audioStatus == "on")
        findViewById<ImageView>(R.id.guest_controls_camera_switch).setOnClickListener {
            publisher!!.cycleCamera()
        }
        publisher!!.getView().setId(R.id.publisher_view_id)
        // The publisher always sits in slot view_1 of the current grid.
        partSubscribersPreview!!.findViewById<ConstraintLayout>(R.id.subscribers_view_subscriber_view_1)!!
                .addView(publisher!!.view)
    }
    //endregion

    fun calculateLayout() {
        Logger.log(TAG, "calculateLayout " + resources.configuration.orientation)
        // Guideline percents are fractions of the parent's size. In landscape the vertical
        // guidelines split the width: 0 subscribers gives the publisher the full screen (all
        // guidelines at 1); 1 gives halves at 0.5; 2 gives thirds at 0.33 and 0.66; 3 to 5 add a
        // second row with horizontal_1 at 0.5.
        if (resources.configuration.orientation == ORIENTATION_LANDSCAPE) {
            when (subscribers.size) {
                0 -> {
                    partSubscribersPreview!!.findViewById<Guideline>(R.id.subscribers_view_guideline_horizontal_1).setGuidelinePercent(1f)
                    partSubscribersPreview!!.findViewById<Guideline>(R.id.subscribers_view_guideline_vertical_1).setGuidelinePercent(1f)
                    partSubscribersPreview!!.findViewById<Guideline>(R.id.subscribers_view_guideline_vertical_2).setGuidelinePercent(1f)
                }
                1 -> {
                    partSubscribersPreview!!.findViewById<Guideline>(R.id.subscribers_view_guideline_horizontal_1).setGuidelinePercent(1f)
                    partSubscribersPreview!!.findViewById<Guideline>(R.id.subscribers_view_guideline_vertical_1).setGuidelinePercent(0.5f)
                    partSubscribersPreview!!.findViewById<Guideline>(R.id.subscribers_view_guideline_vertical_2).setGuidelinePercent(1f)
                }
                2 -> {
                    partSubscribersPreview!!.findViewById<Guideline>(R.id.subscribers_view_guideline_horizontal_1).setGuidelinePercent(1f)
                    partSubscribersPreview!!.findViewById<Guideline>(R.id.subscribers_view_guideline_vertical_1).setGuidelinePercent(0.33f)
                    partSubscribersPreview!!.findViewById<Guideline>(R.id.subscribers_view_guideline_vertical_2).setGuidelinePercent(0.66f)
                }
                3, 4, 5 -> {
                    partSubscribersPreview!!.findViewById<Guideline>(R.id.subscribers_view_guideline_horizontal_1).setGuidelinePercent(0.5f)
                    partSubscribersPreview!!.findViewById<Guideline>(R.id.subscribers_view_guideline_vertical_1).setGuidelinePercent(0.33f)
                    partSubscribersPreview!!.findViewById<Guideline>(R.id.subscribers_view_guideline_vertical_2).setGuidelinePercent(0.66f)
                }
            }
        } else if (resources.configuration.orientation == ORIENTATION_PORTRAIT) {
            when (subscribers.size) {
                0 -> {
                    partSubscribersPreview!!.findViewById<Guideline>(R.id.subscribers_view_guideline_horizontal_1).setGuidelinePercent(1f)
                    partSubscribersPreview!!.findViewById<Guideline>(R.id.subscribers_view_guideline_horizontal_2).setGuidelinePercent(1f)
                    partSubscribersPreview!!.findViewById<Guideline>(R.id.subscribers_view_guideline_vertical_1).setGuidelinePercent(1f)
                }
                1 -> {
                    partSubscribersPreview!!.findViewById<Guideline>(R.id.subscribers_view_guideline_horizontal_1).setGuidelinePercent(0.5f)
                    partSubscribersPreview!!.findViewById<Guideline>(R.id.subscribers_view_guideline_horizontal_2).setGuidelinePercent(1f)
                    partSubscribersPreview!!.findViewById<Guideline>(R.id.subscribers_view_guideline_vertical_1).setGuidelinePercent(1f)
                }
                2 -> {
                    partSubscribersPreview!!.findViewById<Guideline>(R.id.subscribers_view_guideline_horizontal_1).setGuidelinePercent(0.33f)
                    partSubscribersPreview!!.findViewById<Guideline>(R.id.subscribers_view_guideline_horizontal_2).setGuidelinePercent(0.66f)
                    partSubscribersPreview!!.findViewById<Guideline>(R.id.subscribers_view_guideline_vertical_1).setGuidelinePercent(1f)
                }
                3, 4, 5 -> {
                    partSubscribersPreview!!.findViewById<Guideline>(R.id.subscribers_view_guideline_horizontal_1).setGuidelinePercent(0.33f)
                    partSubscribersPreview!!.findViewById<Guideline>(R.id.subscribers_view_guideline_horizontal_2).setGuidelinePercent(0.66f)
                    partSubscribersPreview!!.findViewById<Guideline>(R.id.subscribers_view_guideline_vertical_1).setGuidelinePercent(0.5f)
                }
            }
        }
    }

    /**
     * Cancels every pending hide posted on the handler before showing the controls. hide = false
     * keeps them up with no timer, which disconnectFromSession uses outside a session.
     */
    private fun showControls(hide:Boolean = true) {
        hideControlsHandler?.removeCallbacksAndMessages(null)
        findViewById<View>(R.id.part_guest_controls).setVisibility(View.VISIBLE)
        if(hide) hideControlsDelayed()
    }

    /**
     * The handler is created lazily on the main looper. Each call posts another 5000 ms hide
     * without cancelling earlier ones; showControls does the cancelling.
     */
    fun hideControlsDelayed() {
        if (hideControlsHandler == null) {
            hideControlsHandler = Handler(Looper.getMainLooper())
        }
        hideControlsHandler!!.postDelayed({
            hideControls()
        }, 5000L)
    }

    fun hideControls() {
        findViewById<View>(R.id.part_guest_controls).setVisibility(View.GONE)
    }

    /**
     * Removes subscriber views using each container's recorded slot, then disconnects and resets
     * both collections. It restores the join form and re-enables the button, stops tap-to-toggle
     * and leaves the controls visible. calculateLayout then sees 0 subscribers and gives the
     * publisher the full screen.
     */
    fun disconnectFromSession() {
        if (subscribers.size > 0) {
            for (subscriber: SubscriberViewsContainer? in subscribers) {
                subscriber?.let { removeSubscriberViews(it) }
            }
        }
        session?.disconnect()
        subscribers = ArrayList<SubscriberViewsContainer>()
        subscriberStreams = HashMap<Stream, Subscriber>()
        findViewById<TextInputLayout>(R.id.remote_camera_name_edittext_wrapper).setVisibility(View.VISIBLE)
        findViewById<TextInputLayout>(R.id.remote_camera_code_edittext_wrapper).setVisibility(View.VISIBLE)
        findViewById<Button>(R.id.guest_controls_join_session_button).setVisibility(View.VISIBLE)
        findViewById<ImageView>(R.id.guest_controls_end_call_button).setVisibility(View.GONE)
        findViewById<Button>(R.id.guest_controls_join_session_button).setText(getString(R.string.join))
        findViewById<Button>(R.id.guest_controls_join_session_button).setOnClickListener { getVonageSessionParams() }
        findViewById<Button>(R.id.guest_controls_join_session_button).setEnabled(true)
        session = null
        showControls(false)
        findViewById<ConstraintLayout>(R.id.remote_camera_main_wrapper).setOnClickListener(null)
        calculateLayout()
    }

    override
    /**
     * Finds the container for the reporting subscriber and updates its camera icon; return exits
     * the method, and an unknown subscriber throws NoSuchElementException.
     */
    fun onVideoDisabled(subscriber: SubscriberKit?, reason: String?) {
        subscribers.forEach {
            if (it.subscriber == subscriber) {
                Logger.log(TAG, "onVideoDisabled subsContainer " + it)
                it?.let {
                    it.videoIconView?.setImageResource(R.drawable.camera_off)
                }
                return
            }
        }
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }

    /**
     * Mirror of onVideoDisabled, setting the camera-on icon.
     */
    override fun onVideoEnabled(subscriber: SubscriberKit?, reason: String?) {
        subscribers.forEach {
            if (it.subscriber == subscriber) {
                Logger.log(TAG, "onVideoEnabled subsContainer " + it)
                Logger.log(TAG, "onVideoEnabled subsContainer subscribers " + subscribers.size)
                it?.let {
                    it.videoIconView?.setImageResource(R.drawable.camera_on)
                }
                return
            }
        }
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }

    /**
     * Same lookup pattern, updating the mic icon to on.
     */
    override fun onAudioEnabled(subscriber: SubscriberKit?) {
        super.onAudioEnabled(subscriber)
        subscribers.forEach {
            if (it.subscriber == subscriber) {
                Logger.log(TAG, "onAudioEnabled subsContainer " + it)
                it?.let {
                    it.audioIconView?.setImageResource(R.drawable.mic_on)
                }
                return
            }
        }
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }

    /**
     * Same lookup pattern, updating the mic icon to off.
     */
    override fun onAudioDisabled(subscriber: SubscriberKit?) {
        super.onAudioDisabled(subscriber)
        subscribers.forEach {
            if (it.subscriber == subscriber) {
                Logger.log(TAG, "onAudioDisabled subsContainer " + it)
                it?.let {
                    it.audioIconView?.setImageResource(R.drawable.mic_off)
                }
                return
            }
        }
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }

    override
    /**
     * Pending hides are cancelled so none run after destroy, and the dialog flag is cleared before
     * disconnecting so no dialog appears. Any exception while releasing the capturer is swallowed.
     */
    fun onDestroy() {
        hideControlsHandler?.removeCallbacksAndMessages(null)
        showDisconnectDialog = false
        session?.disconnect()
        super.onDestroy()
        try {
            if (publisher != null && publisher?.capturer != null) {
                publisher?.capturer?.stopCapture()
                publisher?.capturer?.destroy()
            }
        } catch (expected: Exception) {
        }
    }

    /**
     * Required by the listener interfaces; these events need no handling on this screen.
     */
    override fun onConnected(subscriber: SubscriberKit?) {}
    override fun onDisconnected(subscriber: SubscriberKit?) {}
    override fun onError(subscriber: SubscriberKit?, error: OpentokError?) {}
    override fun onReconnected(subscriber: SubscriberKit?) {}
    override fun onVideoDataReceived(subscriber: SubscriberKit?) {}
    override fun onVideoDisableWarning(subscriber: SubscriberKit?) {}
    override fun onVideoDisableWarningLifted(subscriber: SubscriberKit?) {}

}

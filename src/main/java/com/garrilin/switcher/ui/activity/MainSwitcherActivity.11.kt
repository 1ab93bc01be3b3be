package com.garrilin.switcher.ui.activity

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.opentok.android.AudioDeviceManager
import com.opentok.android.OpentokError
import com.opentok.android.Publisher
import com.opentok.android.Session
import com.opentok.android.Stream
import com.opentok.android.Subscriber
import com.garrilin.switcher.R
import com.garrilin.switcher.adapter.SourceAdapter
import com.garrilin.switcher.api.ApiInterface
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.interfaces.AdapterListener
import com.garrilin.switcher.interfaces.CommonFunctionsListener
import com.garrilin.switcher.interfaces.ItemsReorderListener
import com.garrilin.switcher.interfaces.VonageListener
import com.garrilin.switcher.model.Source
import com.garrilin.switcher.model.VonageSessionParams
import com.garrilin.switcher.model.source.StreamSource
import com.garrilin.switcher.model.source.VonageSource
import com.garrilin.switcher.ui.fragment.InviteGuestsFragment
import com.garrilin.switcher.util.Helper
import com.garrilin.switcher.util.Logger
import com.garrilin.switcher.util.PreferencesManager
import com.garrilin.switcher.util.constants.AppConfig
import com.garrilin.switcher.vonage.AdvancedAudioDevice
import com.galleno.capture.VersatileAudioSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Locale

class MainSwitcherActivity : BaseActivity(), CommonFunctionsListener, ItemsReorderListener, VonageListener, AdapterListener {
    val TAG = MainSwitcherActivity::class.java.name
    private lateinit var sourceLiveAdapter: SourceAdapter
    private var inviteGuestsFragment: InviteGuestsFragment? = null
    private var vonageSession: Session? = null
    private var publisher: Publisher? = null
    private var audioSource: VersatileAudioSource? = null
    private var acceptDialogs = HashMap<String, Dialog>()

    private fun getInvitationHostId() {
        Logger.log(TAG, "getInvitationHostId called")

        AppController.retrofit.create(ApiInterface::class.java).getDirectorRTCCode(true)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                     Logger.log(TAG, "getInvitationHostId response $it")

                    initVonageSession(it)
                }, {
                     Logger.logError(TAG, "getInvitationHostId error", it, true)
                    // Errors are matched only by the text of their message: a 404 or 409 means no
                    // usable code exists, so a new one is generated silently without touching the
                    // clipboard. Any other error is only logged, and no session is started.
                    if (it.message?.contains("404") == true || it.message?.contains("409") == true) { // RTCCode does not exist
                         Logger.log(TAG, "invitationHostId not found, regenerate new one")
                        regenerateDirectorRoomId(false)
                    }
                })
    }


    /**
     * The invitation code is named after the profile name, else the email, else 8 random
     * characters. The user profile must already be stored, or this throws.
     */
    fun regenerateDirectorRoomId(showAndCopy: Boolean = true) {
        val userProfile = PreferencesManager.userProfile!!
        AppController.retrofit.create(ApiInterface::class.java)
                .generateInvitationCode(if (userProfile.name?.isNotBlank() == true) {
                    userProfile.name!!
                } else {
                    if (userProfile.email?.isNotBlank() == true) {
                        userProfile.email!!
                    } else {
                        Helper.generateRandomString(8)
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({

                    Logger.log(TAG, "response regenerateDirectorRoomId $it")

                    inviteGuestsFragment?.setDirectorId(it)

                    // The guest link is WEB_URL followed by "/guest/streaming?r=" and the code. It
                    // is copied only when showAndCopy is true.
                    val code = "${AppConfig.WEB_URL}/guest/streaming?r=${it.code}"
                    initVonageSession(it)
                    if (showAndCopy) {
                        if (code.isNotBlank()) {
                            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val clip = ClipData.newPlainText(it.code, code)
                            clipboard.setPrimaryClip(clip)
                            showOkDialog(getString(R.string.new_link_generated_and_copied), "")
                        }
                    }
                }, {
                     Logger.logError(TAG, "regenerateDirectorRoomId err $it")
                })
    }

    private fun initVonageSession(hostInvitation: VonageSessionParams) {
        // The fragment is created once and reused across sessions, and it receives every new set
        // of session parameters.
        if (inviteGuestsFragment == null) {
            inviteGuestsFragment = InviteGuestsFragment.newInstance()
        }

        inviteGuestsFragment!!.setDirectorId(hostInvitation)

        // One audio device is registered process-wide. Later sessions reuse it, pointing it at the
        // current audioSource and re-initialising it instead of registering another.
        if (AudioDeviceManager.getAudioDevice() == null) {
            AudioDeviceManager.setAudioDevice(AdvancedAudioDevice(this, audioSource))
        } else {
            (AudioDeviceManager.getAudioDevice() as AdvancedAudioDevice).audioSource = audioSource
            (AudioDeviceManager.getAudioDevice() as AdvancedAudioDevice).initDevice()
        }

        // The previous session is torn down first, and its guest sources are removed below, so no
        // VonageSource from an old session stays in the mix.
        if (vonageSession != null) {
            vonageSession!!.disconnect()
            disconnectFromVonage()
        }

        var vonageSourcesExistInTheAdapter = sourceLiveAdapter.items.filter { it is VonageSource }
        if (vonageSourcesExistInTheAdapter.isNotEmpty()) {
            sourceLiveAdapter.items.removeAll(vonageSourcesExistInTheAdapter)
            sourceLiveAdapter.notifyDataSetChanged()
        }
        vonageSession = Session.Builder(this, hostInvitation.appId, hostInvitation.sessionId).build()

        vonageSession!!.setSessionListener(object : Session.SessionListener {
            override fun onStreamDropped(session: Session?, stream: Stream?) {
                if (stream == null) return
                // A dropped stream that was already accepted removes its own source. One still
                // waiting in an accept dialog has that dialog dismissed and forgotten.
                var streamSource = sourceLiveAdapter.items.firstOrNull { it.id == stream.streamId }
                if (streamSource != null) {
                    (streamSource as StreamSource).removeFromAdapter()
                } else {
                    if (acceptDialogs?.isNotEmpty() == true) {
                        val acceptDialog = acceptDialogs?.get(stream.streamId)
                        if (acceptDialog != null) {
                            acceptDialog.dismiss()
                            acceptDialogs?.remove(stream.streamId)
                        }
                        return
                    }
                }
            }

            override fun onStreamReceived(session: Session?, stream: Stream?) {
                 Logger.log(TAG, "onStreamReceived ${stream!!.streamId}")
                // The prompt appears only for streams not already present as a source, so a stream
                // re-reported under a known id is not offered twice.
                if (sourceLiveAdapter.items.none { (it.id == stream.streamId) }) {
                    showNewGuestDialog(stream)
                }
            }

            // Publishing and audio capture start only once the session is connected, since the
            // publisher is handed to this session in publisherCreated.
            override fun onConnected(session: Session?) {
                 Logger.log(TAG, "onConnected ${session!!.sessionId}")
                createPublisher()
                (AudioDeviceManager.getAudioDevice() as AdvancedAudioDevice).startImmediatelly()
            }

            override fun onDisconnected(session: Session?) {
                 Logger.log(TAG, "onDisconnected ${session!!.sessionId}")
            }

            override fun onError(session: Session?, error: OpentokError?) {
                 Logger.log(TAG, "onError ${session!!.sessionId} ${error!!.message}")
            }

        })

        vonageSession!!.connect(hostInvitation.token)

    }

    @SuppressLint("InflateParams")
    fun showNewGuestDialog(stream: Stream) {
        val dialog = Dialog(this)
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(layoutInflater.inflate(R.layout.dialog_new_guest, null))
        dialog.setCancelable(false)
        val window = dialog.window
        window!!.setLayout(resources.getDimensionPixelOffset(R.dimen.dialog_size_width), LinearLayout.LayoutParams.WRAP_CONTENT)
        // When the activity is finishing, the dialog is neither shown nor tracked, so a later drop
        // of that stream finds nothing to dismiss.
        if (!isFinishing) {
            dialog.show()
            acceptDialogs?.put(stream.streamId, dialog)
        }
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.findViewById<TextView>(R.id.dialog_new_guest_title).text = String.format(getString(R.string.new_guest), stream.name)

        // Without audio there is a single accept choice, so the "without audio" button is
        // relabelled as plain accept.
        if (!stream.hasAudio()) {
            dialog.findViewById<Button>(R.id.dialog_new_guest_accept_with_audio_button).visibility = View.GONE
            dialog.findViewById<Button>(R.id.dialog_new_guest_accept_without_audio_button).text = getString(R.string.accept)
            dialog.findViewById<TextView>(R.id.dialog_new_guest_question).text = getString(R.string.new_guest_explanation_no_audio)
        } else {
            dialog.findViewById<TextView>(R.id.dialog_new_guest_question).text = getString(R.string.new_guest_explanation)
            dialog.findViewById<Button>(R.id.dialog_new_guest_accept_with_audio_button).setOnClickListener {
                dialog.dismiss()
                acceptDialogs?.remove(stream.streamId)
                subscribeToSubscriberStream(stream, true)
            }
        }

        dialog.findViewById<Button>(R.id.dialog_new_guest_accept_without_audio_button).setOnClickListener {
            dialog.dismiss()
            acceptDialogs?.remove(stream.streamId)
            subscribeToSubscriberStream(stream, false)
        }

        dialog.findViewById<Button>(R.id.dialog_new_guest_reject_button).setOnClickListener {
            dialog.dismiss()
            acceptDialogs?.remove(stream.streamId)
            // Rejecting disconnects the guest's connection instead of just ignoring the stream.
            disconnectFromVonage(stream.connection.connectionId)
        }

    }

    private fun createPublisher() {
        // The same 12-character random string serves both as the source id and as its second
        // identifier.
        val randomPublisherId = Helper.generateRandomString(12)
        val source = VonageSource(randomPublisherId,
                true, 0, false, null, true, randomPublisherId, "vonage_audio_publisher_id", PreferencesManager.userProfile?.name?.takeIf { it.isNotBlank() }
                ?: "", null, null, null, true, null, null)
        source.addNameInTheMix = PreferencesManager.nameInTheMix
        addNewSource(source, false)
    }

    private fun subscribeToSubscriberStream(stream: Stream, addAudio: Boolean) {
        // The source key is the guest name without spaces and in lower case, plus "_" and 6 random
        // characters. For example, "Guest One" becomes "guestone_" followed by six random
        // characters. A null name yields the prefix "null".
        addNewSource(VonageSource(stream.streamId, true, 0, false, null, addAudio, stream.name?.replace(" ", "")?.lowercase(Locale.getDefault()) + "_" + Helper.generateRandomString(6),
                "vonage_audio_subscribers_id", stream.name, stream, stream.videoWidth, stream.videoHeight, false, null, null), false)
    }

    /**
     * Keeps the publisher and publishes it on the current session, which must already exist.
     */
    override fun publisherCreated(streamId: String, publisher: Publisher) {
        this.publisher = publisher
        vonageSession!!.publish(publisher)

    }

    /**
     * Requires the current session to exist, like publisherCreated.
     */
    override fun subscriberCreated(streamId: String, subscriber: Subscriber) {
        vonageSession!!.subscribe(subscriber)
    }


}

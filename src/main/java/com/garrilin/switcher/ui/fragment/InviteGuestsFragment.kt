/*
 * Shows the guest invite code and lets the user share a guest streaming link built from it, or ask
 * the host activity for a new code. setDirectorId brings in the code from the session. If the view
 * does not exist yet, the code is kept in inviteGuestHostId and onViewCreated fills the text field
 * with it later. The share button copies the link to the clipboard and also opens the system share
 * chooser.
 */
package com.garrilin.switcher.ui.fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.garrilin.switcher.R
import com.garrilin.switcher.fcm.FirebaseAnalyticsTracker
import com.garrilin.switcher.model.VonageSessionParams
import com.garrilin.switcher.ui.activity.MainSwitcherActivity
import com.garrilin.switcher.util.constants.AppConfig

class InviteGuestsFragment : BaseFragment() {

    private val TAG = InviteGuestsFragment::class.java.name
    /**
     * Holds the last non-blank code from setDirectorId so the field can be filled once the view
     * exists.
     */
    var inviteGuestHostId: String? = null

    companion object {
        @JvmStatic
        fun newInstance() = InviteGuestsFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_invite_guests, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        inviteGuestHostId?.let {
            requireView().findViewById<EditText>(R.id.invite_guests_share_edittext).setText(inviteGuestHostId)
        }
    }

    override fun onStart() {
        super.onStart()

        // The listeners are set again on every start, replacing the ones from before.
        requireView().findViewById<Button>(R.id.invite_guests_generate_button).setOnClickListener {

            // A new code is requested only after the user confirms with the dialog's yes button.
            val dialog = (activity as MainSwitcherActivity).showTwoButtonsDialog(
                getString(R.string.generate_new_link),
                getString(R.string.generate_new_link_question)
            )
            dialog.findViewById<Button>(R.id.dialog_yes_no_yes_button).setOnClickListener {
                (activity as MainSwitcherActivity).regenerateDirectorRoomId()
                dialog.dismiss()


                FirebaseAnalyticsTracker.trackGenerateNewLink(activity)
            }
        }

        requireView().findViewById<Button>(R.id.invite_guests_share_button).setOnClickListener {

            (activity as MainSwitcherActivity).intentStartedDontFinish = true
            val clipboard: ClipboardManager =
                requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The raw code is used as the clip label and the full link as the clip text; for the
            // code abc the text is WEB_URL followed by /guest/streaming?r=abc.
            val clip: ClipData = ClipData.newPlainText(
                requireView().findViewById<EditText>(R.id.invite_guests_share_edittext).text.toString(),
                AppConfig.WEB_URL + "/guest/streaming?r=" +
                        requireView().findViewById<EditText>(R.id.invite_guests_share_edittext).text.toString()
            )
            clipboard.setPrimaryClip(clip)

            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(
                    Intent.EXTRA_TEXT,
                    AppConfig.WEB_URL + "/guest/streaming?r=" +
                            requireView().findViewById<EditText>(R.id.invite_guests_share_edittext).text.toString()
                )
                type = "text/plain"
            }

            // The chooser lets the user pick any app that accepts plain text.
            startActivity(Intent.createChooser(sendIntent, resources.getString(R.string.share)))

            FirebaseAnalyticsTracker.trackShareLink(activity)
        }
    }

    fun setDirectorId(directorCode: VonageSessionParams): String {

        // A blank code is not stored; the activity is asked to regenerate it instead, and the code
        // variable below is still built from the incoming value.
        if (directorCode.code.isNullOrBlank()) {
            (activity as MainSwitcherActivity).regenerateDirectorRoomId()
        } else {
            inviteGuestHostId = directorCode.code
        }

        val code = directorCode.code.toString()
        // Before the view is created the code is shown by onViewCreated.
        view?.findViewById<EditText>(R.id.invite_guests_share_edittext)?.setText(code)

        return code
    }


}

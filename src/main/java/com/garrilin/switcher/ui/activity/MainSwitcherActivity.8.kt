package com.garrilin.switcher.ui.activity

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.garrilin.switcher.R
import com.garrilin.switcher.fcm.FirebaseAnalyticsTracker
import com.garrilin.switcher.interfaces.AdapterListener
import com.garrilin.switcher.interfaces.CommonFunctionsListener
import com.garrilin.switcher.interfaces.ItemsReorderListener
import com.garrilin.switcher.interfaces.VonageListener
import com.garrilin.switcher.ui.fragment.adddestination.OutputsFragment
import com.garrilin.switcher.util.Logger

class MainSwitcherActivity : BaseActivity(), CommonFunctionsListener, ItemsReorderListener,
    VonageListener, AdapterListener {

    private var outputsFragment: OutputsFragment? = null
    val TAG: String = MainSwitcherActivity::class.java.name

    private fun onNotificationReceivedDeviceStreamFailed(
        errorCode: String?,
        errorAccountId: String?
    ) {
        Logger.log(TAG, "onNotificationReceivedDeviceStreamFailed errorCode $errorCode")
        if (errorCode != null) {
            // The account-less codes stop the server stream before the dialog appears. The dialog
            // can still offer Continue when local recordings are enabled. Null codes and codes not
            // listed here do nothing.
            when (errorCode) {
                "110" -> {
                    FirebaseAnalyticsTracker.trackStreamingNotificationError(this, errorCode, null)
                    stopStreamingOnServer()
                    showStreamingErrorDialog(
                        getText(R.string.streaming_error_upload).toString(),
                        null,
                        null
                    )
                }
                "111" -> {
                    FirebaseAnalyticsTracker.trackStreamingNotificationError(this, errorCode, null)
                    stopStreamingOnServer()
                    showStreamingErrorDialog(
                        getText(R.string.streaming_error_upload).toString(),
                        null,
                        null
                    )
                }
                "100", "112", "114" -> {
                    FirebaseAnalyticsTracker.trackStreamingNotificationError(this, errorCode, null)
                    stopStreamingOnServer()
                    showStreamingErrorDialog(getString(R.string.streaming_error_restreaming), null, null)
                }
                "113" -> {
                    FirebaseAnalyticsTracker.trackStreamingNotificationError(this, errorCode, null)
                    stopStreamingOnServer()
                    showStreamingErrorDialog(
                        getString(R.string.streaming_error_other_device),
                        null,
                        null
                    )
                }
                "120" -> {
                    var outputFailedToStream = outputsFragment?.userOutputsList?.first {
                        it.id == errorAccountId
                    }

                    // The empty argument keeps the format slot filled when the outputs list is not
                    // available.
                    var mainQuestion = String.format(getString(R.string.streaming_error_instagram_login), "")
                    if (outputFailedToStream != null) {
                        mainQuestion = String.format(
                            getString(R.string.streaming_error_instagram_login),
                            "\"${outputFailedToStream.title}\""
                        )
                    }
                    showStreamingErrorDialog(
                        mainQuestion,
                        errorAccountId
                    )
                    FirebaseAnalyticsTracker.trackStreamingNotificationError(
                        this,
                        errorCode,
                        outputFailedToStream?.socialMediaAccountType
                    )
                }
                "141" -> {
                    var outputFailedToStream = outputsFragment?.userOutputsList?.first {
                        it.id == errorAccountId
                    }

                    // The channel token is replaced before HTML parsing, so the quoted title
                    // becomes part of the markup.
                    var youtubeMainQuestion: Spanned? = Html.fromHtml(
                        resources.getString(R.string.alert_message_check_youtube_account).replace("%YOUTUBE_CHANNEL_NAME%", "")
                    )
                    if (outputFailedToStream != null) {
                        youtubeMainQuestion = Html.fromHtml(
                            resources.getString(R.string.alert_message_check_youtube_account).replace("%YOUTUBE_CHANNEL_NAME%", "\"${outputFailedToStream.title}\"")
                        )
                    }

                    // The empty plain message makes the dialog show the Spanned YouTube text
                    // instead.
                    showStreamingErrorDialog("", errorAccountId, youtubeMainQuestion)
                    FirebaseAnalyticsTracker.trackStreamingNotificationError(
                        this,
                        errorCode,
                        outputFailedToStream?.socialMediaAccountType
                    )
                }
                "121", "131", "151", "152", "161", "115", "142" -> {
                    var outputFailedToStream = outputsFragment?.userOutputsList?.first {
                        it.id == errorAccountId
                    }
                    // For code 115 the platform name is empty, so the message has an empty
                    // platform slot.
                    var platform: String = getPlatform(errorCode)

                    var mainQuestion = String.format(
                        getString(R.string.streaming_error_general_account_streaming),
                        "",
                        platform
                    )
                    if (outputFailedToStream != null) {
                        mainQuestion = String.format(
                            getString(R.string.streaming_error_general_account_streaming),
                            "\"${outputFailedToStream.title}\"",
                            platform
                        )
                    }

                    FirebaseAnalyticsTracker.trackStreamingNotificationError(
                        this,
                        errorCode,
                        outputFailedToStream?.socialMediaAccountType
                    )
                    showStreamingErrorDialog(mainQuestion, errorAccountId)
                }
            }
        }
    }

    /**
     * Maps a destination error code to the platform name shown in the message. Codes 141 and 142
     * both map to YouTube, and unknown codes give "".
     */
    private fun getPlatform(errorCode: String?): String {
        return when (errorCode) {
            "121" -> getString(R.string.instagram)
            "131" -> getString(R.string.facebook)
            "151", "152" -> getString(R.string.linkedin)
            "161" -> getString(R.string.twitch)
            "142", "141" -> getString(R.string.youtube)
            else -> ""
        }
    }

    /**
     * Shows a streaming error. While other destinations are still enabled the user
     * can choose to stop streaming or to continue on the remaining ones.
     */
    private fun showStreamingErrorDialog(
        mainQuestion: String,
        errorAccountId: String? = null,
        youtubeMainQuestion: Spanned? = null
    ) {
        // Kotlin parameters are read-only, so they are shadowed with vars to allow appending the
        // continue hint. The Spanned one is widened to CharSequence because TextUtils.concat
        // returns a CharSequence, which keeps the HTML spans.
        var mainQuestion = mainQuestion
        var youtubeMainQuestion: CharSequence? = youtubeMainQuestion
        Logger.log(TAG, "streamingErrorDialog accountId $errorAccountId")
        var positiveButtonText: String? = null
        var negativeButtonText = getString(R.string.ok)
        // An account id means a single destination failed (codes 120 and up). Without one the
        // failure is global, so only enabled local recordings can keep going.
        if (!errorAccountId.isNullOrBlank()) {

            val otherEnabledDestinations =
                outputsFragment?.userOutputsList?.filter {
                    it.enabled && it.id != errorAccountId
                }
            Logger.log(
                TAG,
                "showStreamingErrorDialog otherEnabledDestinations ${otherEnabledDestinations!!.size}"
            )
            if (otherEnabledDestinations.isNotEmpty()) {
                // The failed destination is marked only while streaming can go on elsewhere.
                setStreamingErrorIndicatorToDestination(errorAccountId)
                Logger.log(
                    TAG,
                    "streamingErrorDialog accountId $errorAccountId, there are still other enabled destinations"
                )
                // The list is non-empty here, so exactly one of the two branches runs. Any
                // remaining non-local destination gives the "continue on other" hint. The
                // "continue locally" hint is used only when every remaining destination is a local
                // recording.
                if (otherEnabledDestinations.filter {
                        it.socialMediaAccountType != "local-video-file" &&
                                it.socialMediaAccountType != "local-audio-file"
                    }.isNotEmpty()) {
                    Logger.log(
                        TAG,
                        "streamingErrorDialog accountId $errorAccountId, there are still other enabled destinations, but social media accounts"
                    )
                    // Each call fills only one of the two message forms. The hint is appended to
                    // whichever one carries text.
                    if (mainQuestion.isNotBlank()) {
                        mainQuestion += getString(R.string.you_can_continue_streaming_on_other)
                    }
                    if (!youtubeMainQuestion.isNullOrBlank()) {
                        youtubeMainQuestion = TextUtils.concat(
                            youtubeMainQuestion,
                            getText(R.string.you_can_continue_streaming_on_other)
                        )
                    }
                    positiveButtonText = getString(R.string.stop)
                    negativeButtonText = getString(R.string._continue)
                } else if (otherEnabledDestinations.filter {
                        it.socialMediaAccountType == "local-video-file" ||
                                it.socialMediaAccountType == "local-audio-file"
                    }.isNotEmpty()) {
                    Logger.log(
                        TAG,
                        "streamingErrorDialog accountId $errorAccountId, there are still other enabled destinations, but local recordings"
                    )
                    if (mainQuestion.isNotBlank()) {
                        mainQuestion += getString(R.string.you_can_continue_streaming_locally)
                    }
                    if (!youtubeMainQuestion.isNullOrBlank()) {
                        youtubeMainQuestion = TextUtils.concat(
                            youtubeMainQuestion,
                            getText(R.string.you_can_continue_streaming_locally)
                        )
                    }
                    positiveButtonText = getString(R.string.stop)
                    negativeButtonText = getString(R.string._continue)
                }
            } else {
                Logger.log(
                    TAG,
                    "streamingErrorDialog accountId $errorAccountId, there is nothing left enabled"
                )
                // The failed destination was the last enabled one, so the server stream is stopped
                // and the dialog offers only OK.
                stopStreamingOnServer()
            }
        } else {
            // No destination is excluded here because no single account failed.
            val otherLocalEnabledDestinations =
                outputsFragment?.userOutputsList?.filter {
                    it.enabled && (it.socialMediaAccountType == "local-video-file" ||
                            it.socialMediaAccountType == "local-audio-file")
                }
            if (otherLocalEnabledDestinations?.isNotEmpty() == true) {
                Logger.log(
                    TAG,
                    "streamingErrorDialog accountId $errorAccountId, there are still other enabled destinations, but local recordings"
                )
                if (mainQuestion.isNotBlank()) {
                    mainQuestion += getString(R.string.you_can_continue_streaming_locally)
                }
                if (!youtubeMainQuestion.isNullOrBlank()) {
                    youtubeMainQuestion = TextUtils.concat(
                        youtubeMainQuestion,
                        getText(R.string.you_can_continue_streaming_locally)
                    )
                }
                positiveButtonText = getString(R.string.stop)
                negativeButtonText = getString(R.string._continue)
            } else {
                Logger.log(
                    TAG,
                    "streamingErrorDialog accountId $errorAccountId, there is nothing left enabled"
                )
            }
        }
        // custom dialog
        val dialog = Dialog(this)
        // requestFeature must run before setContentView, or the window throws.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(layoutInflater.inflate(R.layout.dialog_delete, null))
        dialog.show()
        // A transparent window background lets the layout's own background and shape show.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        //Main content
        (dialog.findViewById(R.id.dialog_delete_title) as TextView).text =
            getString(R.string.streaming_error_title)
        // Plain text takes precedence. The Spanned message gets LinkMovementMethod so that links
        // from its HTML are clickable.
        if (mainQuestion.isNotBlank()) {
            (dialog.findViewById(R.id.dialog_delete_question) as TextView).text = mainQuestion
        } else if (!youtubeMainQuestion.isNullOrBlank()) {
            (dialog.findViewById(R.id.dialog_delete_question) as TextView).text = youtubeMainQuestion
            (dialog.findViewById(R.id.dialog_delete_question) as TextView).movementMethod = LinkMovementMethod.getInstance()
        } else {
            (dialog.findViewById(R.id.dialog_delete_question) as TextView).text = youtubeMainQuestion
            (dialog.findViewById(R.id.dialog_delete_question) as TextView).movementMethod = LinkMovementMethod.getInstance()
        }

        //positive button
        if (positiveButtonText.isNullOrEmpty()) {
            (dialog.findViewById(R.id.dialog_delete_yes_button) as Button).visibility = View.GONE
        } else {
            (dialog.findViewById(R.id.dialog_delete_yes_button) as Button).visibility =
                View.VISIBLE
            (dialog.findViewById(R.id.dialog_delete_yes_button) as Button).text =
                positiveButtonText
            (dialog.findViewById(R.id.dialog_delete_yes_button) as Button).setOnClickListener(object :
                View.OnClickListener {
                // The button is disabled on the first tap so repeated taps cannot run the stop
                // calls again before the dismiss takes effect.
                override fun onClick(view: View) {
                    (dialog.findViewById(R.id.dialog_delete_yes_button) as Button).isEnabled = false
                    // Every branch that shows this button sets its text to the Stop string, so a
                    // visible button always stops both the server stream and the local writer
                    // session.
                    if (positiveButtonText == getString(R.string.stop)) {
                        stopStreamingOnServer()
                        stopVideoWriterSession()
                    }
                    dialog.dismiss()
                }
            })
        }

        //negative button
        (dialog.findViewById(R.id.dialog_delete_no_button) as Button).text = negativeButtonText
        (dialog.findViewById(R.id.dialog_delete_no_button) as Button).setOnClickListener { dialog.dismiss() }
    }


}

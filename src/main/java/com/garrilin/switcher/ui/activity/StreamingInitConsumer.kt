/*
 * Reacts to the server's reply to a streaming start request. A 2xx reply sets the activity's
 * streaming status to preparing, and a 409 conflict shows an OK dialog with the conflict text. Any
 * other code is only logged.
 */
package com.garrilin.switcher.ui.activity

import com.garrilin.switcher.R
import com.garrilin.switcher.util.Logger

import io.reactivex.functions.Consumer

import retrofit2.Response

internal class StreamingInitConsumer(private val activity: MainSwitcherActivity) : Consumer<Response<Void>> {
    override fun accept(voidResponse: Response<Void>) {
        Logger.log(activity.TAG, "response initializeStreaming " + voidResponse)

        if (voidResponse.isSuccessful) {
            activity.setupStreamingStatus("preparing")
        } else if (voidResponse.code() == 409) {
            activity.runOnUiThread {
                val header = activity.getString(R.string.streaming_conflict)
                val body = activity.getString(R.string.streaming_conflict_text)
                activity.showOkDialog(header, body)
            }

        }
    }
}

/*
 * Keys for intent extras, each prefixed "intent."; sender and receiver must use the same constant,
 * and RESET_PASSWORD_LINK's text is "intent.token".
 */
package com.garrilin.switcher.util.constants

internal class IntentKeys
{
    companion object
    {
        val URL = "intent.url"
        val EMAIL = "intent.email"
        val PASSWORD = "intent.pass"
        val REMOTE_INVITATION_CODE = "intent.remote-invitation-code"
        val DIRECTOR_IP = "intent.director-ip"
        val FROM = "intent.from"
        val RESET_PASSWORD_LINK = "intent.token"
        val TUTORIAL = "intent.tutorial"
        val ORIENTATION = "intent.orientation"
    }
}

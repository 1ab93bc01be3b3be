/*
 * Vonage session fields that outside code can read but not assign; each starts null.
 */
package com.garrilin.switcher.model

class VonageSessionParams {
    var appId: String? = null
    private set
    var code: String? = null
    private set
    var sessionId: String? = null
    private set
    var token: String? = null
    private set
}

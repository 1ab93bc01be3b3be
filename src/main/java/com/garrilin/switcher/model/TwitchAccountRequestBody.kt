/*
 * Carries a code and scope pair, both required and non-null but reassignable.
 */
package com.garrilin.switcher.model

class TwitchAccountRequestBody(
        var code: String,
        var scope: String
)

/*
 * Serializable pair of a code and a username for an Instagram confirmation request.
 */
package com.garrilin.switcher.model

import java.io.Serializable

data class InstagramConfirmationRequest(
    var code: String,
    var username: String
) : Serializable

/*
 * Holds one RTMP target's address, stream key and optional credentials, Serializable so it can
 * travel whole.
 */
package com.garrilin.switcher.model

import java.io.Serializable

data class RTMPDestination(
        var id: String,
        var title: String,
        var url: String,
        var streamKey: String,
        var authenticationRequired: Boolean = false,
        var username: String? = null,
        var password: String? = null
) : Serializable

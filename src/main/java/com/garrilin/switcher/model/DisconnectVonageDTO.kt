/*
 * Carries a nullable list of connection ID strings for a disconnect request.
 */
package com.garrilin.switcher.model

data class DisconnectVonageDTO(
    val connectionIds: ArrayList<String>?
)

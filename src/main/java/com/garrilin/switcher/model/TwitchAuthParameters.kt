/*
 * Mutable holder for Twitch authorization settings; every field starts as null.
 */
package com.garrilin.switcher.model

data class TwitchAuthParameters(var clientId: String? = null, var redirectUri: String? = null, var scope: String? = null, var claims : String? = null)

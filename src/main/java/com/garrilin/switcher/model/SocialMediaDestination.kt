/*
 * Holds an account type with its identifier and secret, Serializable for passing whole.
 */
package com.garrilin.switcher.model

import java.io.Serializable

data class SocialMediaDestination(
        var socialMediaAccountType: String,
        var identifier: String,
        var secret: String
) : Serializable

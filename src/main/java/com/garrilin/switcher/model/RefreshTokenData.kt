/*
 * Pairs a refresh token with the installation id it belongs to.
 */
package com.garrilin.switcher.model

data class RefreshTokenData(
        val refreshToken: String,
        val installationId: String
)

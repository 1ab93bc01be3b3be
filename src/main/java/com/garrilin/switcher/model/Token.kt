/*
 * Immutable, non-null token type, access token and refresh token.
 */
package com.garrilin.switcher.model

data class Token(
        val tokenType: String,
        val accessToken: String,
        val refreshToken: String
)

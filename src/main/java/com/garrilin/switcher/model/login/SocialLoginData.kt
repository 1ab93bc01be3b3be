/*
 * Mutable payload pairing an installation id with a token; both non-null.
 */
package com.garrilin.switcher.model.login

data class SocialLoginData(
        var installationId: String,
        var token: String
)

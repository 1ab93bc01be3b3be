/*
 * Mutable payload of installation id, identifier and password; none may be null.
 */
package com.garrilin.switcher.model.login

data class LoginData(
        var installationId: String,
        var identifier: String,
        var password: String
)

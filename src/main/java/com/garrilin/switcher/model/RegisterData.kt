/*
 * Carries the name, identifier, password and installation id for one registration.
 */
package com.garrilin.switcher.model

data class RegisterData(
        var name: String,
        var identifier: String,
        var password: String,
        var installationId: String
)

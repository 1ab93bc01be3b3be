/*
 * Mutable wrapper around a single non-null installation id string.
 */
package com.garrilin.switcher.model.login

data class AutoLoginData(
        var installationId: String
)

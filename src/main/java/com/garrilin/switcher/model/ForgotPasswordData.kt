/*
 * Carries the single identifier sent with a forgot-password request.
 */
package com.garrilin.switcher.model

data class  ForgotPasswordData(
    val identifier: String
)

/*
 * Pairs a reset token with the new password to set.
 */
package com.garrilin.switcher.model

data class ResetPasswordData(
        val resetToken: String,
        val password: String
)

package com.garrilin.switcher.util

import android.util.Patterns

/**
 * Checks for the sign-in, registration and password forms.
 */
class Validation {
    companion object {
        fun isValidEmail(email: String): Boolean {
            return Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()
        }

        /**
         * Blank text counts as empty.
         */
        fun isNotEmpty(text: String): Boolean {
            return text.trim().isNotEmpty()
        }

        /**
         * A password needs at least 8 characters (R.string.password_must_be_at_least_8).
         */
        fun isValidPassword(password: String): Boolean {
            return password.length >= 8
        }
    }
}

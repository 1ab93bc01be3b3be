/*
 * Immutable profile record whose four fields may each be null.
 */
package com.garrilin.switcher.model

data class UserProfile(
    val id: String?,
    val name: String?,
    val email: String?,
    val pictureURL: String?,
)

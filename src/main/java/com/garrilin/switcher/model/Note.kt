/*
 * Every field is nullable and defaults to null, so Note() is valid.
 */
package com.garrilin.switcher.model

data class Note (
        var id: String? = null,
        var value: String? = null,
        var createdOn: String? = null
)

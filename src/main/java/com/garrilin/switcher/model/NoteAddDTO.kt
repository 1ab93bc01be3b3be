/*
 * Only noteId is required; value may be null and order defaults to null.
 */
package com.garrilin.switcher.model

data class NoteAddDTO (
        var noteId: String,
        var value: String?,
        var order: Long? = null
)

/*
 * Groups notes under an id; items defaults to null, not an empty list.
 */
package com.garrilin.switcher.model

data class NoteWrapper (
        var id: String,
        var title: String?,
        var order: Long? = null,
        var createdOn: String? = null,
        var items: ArrayList<Note>? = null
)

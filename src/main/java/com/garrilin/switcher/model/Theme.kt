/*
 * Holds text styling; colors, shape and position stay raw strings, all nullable except bold.
 */
package com.garrilin.switcher.model

data class Theme(
    var textColor: String? = null,
    var textSize: Int? = null,
    var backgroundShape: String? = null,
    var backgroundColor: String? = null,
    var position: String? = null,
    var bold: Boolean = false
)

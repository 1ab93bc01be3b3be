package com.garrilin.switcher.model

import android.graphics.Rect
import java.io.Serializable

/**
 * A template is used by sources to display them in the right place and a certain size
 */
data class Template(
    var id: String? = null,
    var type: String? = null,
    var lastFrame: String? = null,
    var url: String? = null,
    var imageWidth: Int? = null,
    var imageHeight: Int? = null,
    var x: Int? = null,
    var y: Int? = null,
    var createdOn: String? = null,
    var settings: SourceSettings? = null,
    var fullscreen: Boolean = false,
    var position: Int? = null,
    @Transient var location: Rect? = null,
    var overlay: Boolean = true,
    var localImageUri: String? = null,
    var showShadow: Boolean = false
) : Serializable

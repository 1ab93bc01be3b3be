/*
 * Holds one comment with its author, platform and source; every field has a default, so an empty
 * instance can be built and filled later.
 */
package com.garrilin.switcher.model

import android.graphics.Bitmap
import com.garrilin.switcher.model.source.CommentSource

data class SocialMediaComment(
        var platform: String? = null,
        var commenterPictureUrl: String? = null,
        var commenterName: String? = null,
        var comment: String? = null,
        var activated: Boolean = false,
        var bitmap: Bitmap? = null,
        var commentSource: CommentSource? = null
)

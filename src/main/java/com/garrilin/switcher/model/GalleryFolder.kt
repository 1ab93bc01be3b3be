/*
 * Mutable pair of a gallery folder name and its item count.
 */
package com.garrilin.switcher.model

data class GalleryFolder(var folder: String, var count:Long)

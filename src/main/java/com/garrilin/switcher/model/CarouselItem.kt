/*
 * Immutable holder for one carousel page: a title, two messages and a background Int.
 */
package com.garrilin.switcher.model

data class CarouselItem(val title: String, val message1: String, val message2:String, val background: Int)

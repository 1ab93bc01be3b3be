/*
 * Mutable holder pairing an OpenTok Subscriber with its wrapper view, video and audio icons, and
 * index; every field starts null.
 */
package com.garrilin.switcher.vonage

import android.view.View
import android.widget.ImageView
import com.opentok.android.Subscriber

data class SubscriberViewsContainer(
    var subscriber: Subscriber ?= null,
    var wrapperView: View ?= null,
    var videoIconView: ImageView ?= null,
    var audioIconView: ImageView ?= null,
    var index: Int ?= null
)

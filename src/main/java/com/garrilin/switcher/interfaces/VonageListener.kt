/*
 * Callbacks raised when OpenTok publishers or subscribers are created for a stream ID, and when a
 * stream is destroyed.
 */
package com.garrilin.switcher.interfaces

import com.opentok.android.Publisher
import com.opentok.android.Subscriber

interface VonageListener {
    fun publisherCreated(streamId: String, publisher: Publisher)
    fun subscriberCreated(streamId: String, subscriber: Subscriber)
    fun onStreamDestroyed(id: String, streamId: String)
}

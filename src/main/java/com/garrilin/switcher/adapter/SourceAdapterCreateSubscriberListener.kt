/*
 * Reacts to an OpenTok subscriber's lifecycle for one Vonage row. On connect it stores the
 * subscriber on the source, adds its view to the row and applies the source's audio flag;
 * disconnect or error removes the source from the adapter.
 */
package com.garrilin.switcher.adapter

import com.opentok.android.OpentokError
import com.opentok.android.Subscriber
import com.opentok.android.SubscriberKit
import com.garrilin.switcher.model.source.VonageSource
import kotlin.jvm.internal.Ref

/**
 * The subscriber is read through a Ref, so it can be filled in after this listener is built, but
 * it must be non-null by onConnected.
 */
class SourceAdapterCreateSubscriberListener constructor(
        private val selectedItem: VonageSource,
        private val subscriber: Ref.ObjectRef<Subscriber>,
        private val holder: SourceAdapter.ViewHolder
) : SubscriberKit.SubscriberListener {
    override fun onConnected(subscriberKit: SubscriberKit) {
        selectedItem.subscriber = subscriber.element
        holder.item_template_vonage_renderer.addView(subscriber.element!!.view)
        selectedItem.previewSource(holder.item_template_surface_view)
        subscriber.element!!.setSubscribeToAudio(selectedItem.useAudio)
    }

    override fun onDisconnected(subscriberKit: SubscriberKit) {
        selectedItem.removeFromAdapter()
    }

    override fun onError(subscriberKit: SubscriberKit, error: OpentokError) {
        selectedItem.removeFromAdapter()
    }
}

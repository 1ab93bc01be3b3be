/*
 * Called when a source announces a stream or delivers a packet.
 */
package com.galleno.media;

import com.galleno.common.MediaType;
import com.galleno.common.PacketBuffer;

public interface MediaEventListener {
    void onNewStream(Object sender, int streamIndex, int streamCount, MediaType mediaType);
    void onNewSample(Object sender, PacketBuffer pb);
}

/*
 * Defines a referenceable media source with an id, a state and a stream count. It has an
 * open/start/stop lifecycle. Listeners are notified of new streams, samples and state changes, and
 * getMediaType describes each indexed stream.
 */
package com.galleno.media;

import com.galleno.common.IReferenceable;
import com.galleno.common.MediaType;

import java.util.UUID;

public interface IMediaSource extends IReferenceable {
    int streamCount();
    UUID uniqueId();
    void uniqueId(UUID value);
    MediaState state();

    void open() throws Exception;
    void start() throws Exception;
    void stop() throws Exception;

    boolean isNetworkSource();

    void addMediaEventListener(MediaEventListener value);
    void removeMediaEventListener(MediaEventListener value);
    void addMediaStateListener(MediaStateListener value);
    void removeMediaStateListener(MediaStateListener value);

    MediaType getMediaType(int streamIndex);
}

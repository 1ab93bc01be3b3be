/*
 * Defines the media sink contract that FileSink implements. Setters for uri, nextUri and
 * rotationPeriod pair with getter overloads. The lifecycle runs open, addStream, start, then
 * pushMedia per packet, with stop and close ending it. State listeners receive state changes and
 * errors.
 */
package com.galleno.media;

import com.galleno.common.MediaType;
import com.galleno.common.PacketBuffer;

import java.util.UUID;
import java.util.concurrent.Callable;

public interface IMediaSink {
    void close();

    UUID uniqueId();
    void uniqueId(UUID value);
    String uri();
    void uri(String value) throws Exception;
    void nextUri(Callable<String> uri) throws Exception;
    Callable<String> nextUri();
    MediaState state();
    void state(MediaState value) throws Exception;
    int rotationPeriod();
    void rotationPeriod(int value) throws Exception;
    void open() throws Exception;
    void start() throws Exception;
    void stop();
    void addStream(int inputIndex, MediaType mediaType);
    void pushMedia(int streamIndex, PacketBuffer pb) throws Exception;

    void addMediaStateListener(MediaStateListener value);
    void removeMediaStateListener(MediaStateListener value);

    boolean isNetworkSink();
}

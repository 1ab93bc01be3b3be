/*
 * Receives state changes and errors, with their sender.
 */
package com.galleno.media;

public interface MediaStateListener {
    void onStateChanged(Object sender, MediaState state);
    void onError(Object sender, String errorDescription, boolean isCritical);
}

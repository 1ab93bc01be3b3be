/*
 * Callbacks the transport uses to report connects, disconnects, receives and completed sends.
 */
package com.galleno.transport;

public interface SocketTransportEventListener {
    void onConnected(TransportArgs args);
    void onDisconnected(TransportArgs args);
    void onReceived(TransportArgs args);
    void onSent(TransportArgs args);
}

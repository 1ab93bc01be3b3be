/*
 * Carries an event's peer address plus either a byte range or a pooled PacketBuffer to listener
 * callbacks; the transport fills only the address, or the address and packet.
 */
package com.galleno.transport;

import com.galleno.common.PacketBuffer;

import java.net.SocketAddress;

public class TransportArgs {
    public byte[] data;
    public int dataOffset;
    public int dataLength;

    /**
     * For receive events this buffer is released as soon as onReceived returns, so listeners must
     * not keep it.
     */
    public PacketBuffer packet;

    public SocketAddress endPoint;
    public SocketTransportEventListener receiveEventHandler;

    public TransportArgs(SocketAddress endPoint) {
        this.endPoint = endPoint;
    }

    public TransportArgs(SocketAddress endPoint, byte[] data, int dataOffset, int dataLength) {
        this.endPoint = endPoint;
        this.data = data;
        this.dataOffset = dataOffset;
        this.dataLength = dataLength;
    }

    public TransportArgs(SocketAddress endPoint, PacketBuffer packet) {
        this.endPoint = endPoint;
        this.packet = packet;
    }
}

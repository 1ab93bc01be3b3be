/*
 * Holds the per-connection state shared by the transport's selector thread and callers of send:
 * the channel, peer address, creation time and a queue of outgoing packets.
 */
package com.galleno.transport;

import com.galleno.common.PacketBuffer;

import java.net.SocketAddress;
import java.nio.channels.SocketChannel;
import java.util.concurrent.LinkedBlockingQueue;

public class ClientContext {
    public SocketChannel socketChannel = null;
    public SocketAddress remoteEndPoint = null;
    public long created = 0;
    public LinkedBlockingQueue<PacketBuffer> packets = null;
    /**
     * Set under the packets lock during teardown; after that, send rejects new packets.
     */
    public boolean disposing = false;
    public boolean isTcp = true;

    public volatile boolean havePackets = false; // needed for writable events

    public SocketTransportEventListener receiveEventHandler = null;

    public ClientContext(SocketAddress addr) {
        remoteEndPoint = addr;
        created = System.currentTimeMillis();
        packets = new LinkedBlockingQueue<>();
    }
}

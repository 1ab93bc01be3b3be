/*
 * Runs one background thread that drives TCP connections through a single NIO selector. An
 * optional listening socket accepts peers, connect() queues outgoing connections, and send() only
 * appends packets to each client's queue. Each loop round starts at most one pending connect, then
 * selects with a 10 ms timeout and, for each ready key, accepts, completes connects, reads into
 * buffers from the allocator taken in initialize, or writes the head of the send queue. Clients
 * live in a map keyed by remote address, locked on the map, and each queue is locked on itself.
 * initialize creates the map and selector that every other method uses.
 */
package com.galleno.transport;

import com.galleno.common.FileLog;
import com.galleno.common.GlobalContext;
import com.galleno.common.PacketBuffer;
import com.galleno.common.PacketBufferAllocator;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class SocketTransport extends Thread {
    /**
     * Initial capacity of the client map and default cap on simultaneous connections, counting
     * accepted and outgoing ones together.
     */
    private static final int DefaultMaxConnections = 10;
    /**
     * Per-connection cap on unsent packets; send throws SendQueueFullException once the queue
     * holds this many.
     */
    private static final int MaxSendQueueLength = 50;

    /**
     * Read at initialize for the map's capacity and again on each connect or accept, so a change
     * applies from the next one.
     */
    private int maxConnections = DefaultMaxConnections;
    public int maxConnections() { return maxConnections; }
    public void setMaxConnections(int value) { maxConnections = value; }

    private PacketBufferAllocator allocator = null;
    private SocketAddress serverEndPoint = null;
    /**
     * Tested by the run loop each round; clearing it ends the thread after the current round,
     * which uninitialize waits for with join.
     */
    private volatile boolean isRunning = false;
    private Selector selector = null;
    private ServerSocketChannel listenSocketChannel = null;
    /**
     * Callers also lock on the map explicitly so that check-then-put sequences, such as the limit
     * test in connect, are atomic.
     */
    private Map<SocketAddress, ClientContext> clients = null;
    /**
     * Clients whose channel is registered but whose connect call has not been issued yet; the run
     * loop takes one per round.
     */
    private Vector clientsToConnect = null;
    /**
     * Notified of every event, except receives for a client that has its own receiveEventHandler.
     */
    private Vector listeners = new Vector();

    /**
     * Starts without a listening socket, so only outgoing connections are possible.
     */
    public void initialize() throws Exception {
        initialize(null);
    }

    /**
     * Does nothing while already running. The listening socket is bound and registered only when
     * an end point is given, and isRunning is set before start() so the first loop test in run
     * sees true.
     */
    public void initialize(SocketAddress serverEndPoint) throws Exception {
        if (isRunning) {
            return;
        }

        allocator = GlobalContext.allocator();

        this.serverEndPoint = serverEndPoint;
        clients = new Hashtable<SocketAddress, ClientContext>(maxConnections);
        clientsToConnect = new Vector();
        selector = Selector.open();

        if (this.serverEndPoint != null) {
            listenSocketChannel = ServerSocketChannel.open();
            listenSocketChannel.socket().bind(this.serverEndPoint);
            listenSocketChannel.configureBlocking(false);
            // Registering for OP_ACCEPT makes the selector report incoming connections, which run
            // handles in its isAcceptable branch.
            listenSocketChannel.register(selector, SelectionKey.OP_ACCEPT);
        }

        isRunning = true;
        start();
    }

    /**
     * Clears isRunning and joins first, so the run loop has stopped before channels and the
     * selector are closed and the fields are nulled; afterwards send and the public disconnect
     * throw because isRunning is false.
     */
    public void uninitialize() {
        isRunning = false;

        try { join(); } catch(Exception ex) { }

        // cleanup send buffers
        synchronized (clients) {
            for (ClientContext cl : clients.values()) {
                try { cl.socketChannel.close(); } catch (Exception ex2) { }
                // Marking disposing under the queue lock makes a concurrent send throw instead of
                // enqueueing a packet that would never be released.
                synchronized (cl.packets) {
                    cl.disposing = true;
                    cl.havePackets = false;
                    while (!cl.packets.isEmpty()) {
                        // Releases the reference each queued packet took in send.
                        cl.packets.poll().Release();
                    }
                }
            }
        }

        if (listenSocketChannel != null) {
            try { listenSocketChannel.close(); } catch(Exception ex) { }
        }
        // A channel registered with a selector is only released (and its port freed) once the selector closes.
        try { selector.close(); } catch(Exception ex) { }
        listenSocketChannel = null;
        clients = null;
        clientsToConnect = null;
        serverEndPoint = null;
        allocator = null;
    }

    /**
     * True from the moment connect reserves the address, before the connection has actually
     * completed.
     */
    public boolean isEndPointConnected(SocketAddress endPoint) {
        synchronized (clients) {
            return clients.containsKey(endPoint);
        }
    }

    /**
     * Reserves the address in the client map, opens a non-blocking channel registered for connect,
     * read and write, and queues it so the run loop issues the actual connect. Known addresses are
     * ignored. On failure, an address never reserved only raises onDisconnected, while a reserved
     * one is torn down on a new thread.
     */
    public void connect(SocketAddress remoteEndPoint) {
        ClientContext cl = null;
        try {
            synchronized (clients) {
                // The limit test and the insertion share one lock, so two concurrent connects
                // cannot both take the last free slot.
                if (clients.size() >= maxConnections) {
                    throw new Exception("Reached connection limit");
                }
    
                if (clients.containsKey(remoteEndPoint)) {
                    return;
                }
                cl = new ClientContext(remoteEndPoint);
                clients.put(remoteEndPoint, cl);
            }
            
            // the actual connect is done on the internal thread
            cl.socketChannel = SocketChannel.open();
            cl.socketChannel.configureBlocking(false);
            // Attaching the context lets run find the client from any selected key.
            cl.socketChannel.register(selector, SelectionKey.OP_CONNECT | SelectionKey.OP_WRITE | SelectionKey.OP_READ).attach(cl);
            clientsToConnect.add(cl);
        } catch(Exception ex) {
            if (cl != null) {
                new Thread(new DisconnectTask(cl)).start();
            } else {
                onDisconnect(remoteEndPoint);
            }
        }
    }

    /**
     * Hands teardown to a new thread, so this returns before the channel is closed and before
     * onDisconnected fires; unknown addresses are ignored.
     */
    public void disconnect(SocketAddress remoteEndPoint) throws Exception {
        if (!isRunning) {
            throw new Exception("Invalid while transport is not running");
        }

        ClientContext cl = null;
        synchronized (clients) {
            if (!clients.containsKey(remoteEndPoint)) {
                return;
            }
            cl = clients.get(remoteEndPoint);
        }

        // the socket is closed on a separate thread
        if (cl != null) {
            new Thread(new DisconnectTask(cl)).start();
        }
    }

    /**
     * Only queues the packet; the run loop writes it. The position is rewound to 0 so the write
     * starts at the first byte, and AddRef gives the queue a reference that the write path or
     * teardown releases.
     */
    public void send(SocketAddress remoteEndPoint, PacketBuffer packet) throws Exception {
        if (!isRunning) {
            throw new Exception("Invalid while transport is not running");
        }

        ClientContext cl = null;
        synchronized (clients) {
            if (!clients.containsKey(remoteEndPoint)) {
                throw new Exception("Connection not found");
            }
            cl = clients.get(remoteEndPoint);
        }
        
        synchronized (cl.packets) {
            // Testing disposing under the same lock that teardown holds while draining ensures
            // nothing is added after the drain.
            if (cl.disposing) {
                throw new Exception("Connection being disposed");
            }
            // With the limit of 50, the 51st unsent packet is rejected until onSent reports that
            // earlier ones went out.
            if (cl.packets.size() >= MaxSendQueueLength) {
                throw new SendQueueFullException("Send queue is too long");
            }
            
            packet.Position(0);
            packet.AddRef();
            cl.packets.add(packet);
            // Lets the writable branch skip taking this lock while the queue is empty.
            cl.havePackets = true;
        }
    }

    public void addSocketTransportEventListener(SocketTransportEventListener listener) {
        listeners.addElement(listener);
    }

    public void removeSocketTransportEventListener(SocketTransportEventListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Loops until isRunning is cleared or the thread is interrupted; while no channel is
     * registered it only sleeps 10 ms per round.
     */
    public void run() {
        while (isRunning && !Thread.interrupted()) {
            if (selector.keys().isEmpty()) {
                try { Thread.sleep(10); } catch (Exception ex) { }
                continue;
            }
            // sleep after the select round only if no key did any work
            boolean doSleep = true;
            
            ClientContext cl = null;

            // try polling Connect first
            try {
                // A true result from connect means the connection completed at once; otherwise
                // completion arrives later as an OP_CONNECT event.
                if (!clientsToConnect.isEmpty()) {
                    cl = (ClientContext)clientsToConnect.elementAt(0);
                    clientsToConnect.remove(cl);
                    if (cl.socketChannel.connect(cl.remoteEndPoint)) {
                        onConnect(cl.remoteEndPoint);
                    }
                }
            } catch (Exception ex) {
                if (cl != null) {
                    // Any failure here, such as an unresolvable address, tears the client down and
                    // raises onDisconnected.
                    disconnect(cl);
                }
                cl = null;
            }

            int n = 0;
            try {
                // Waits up to 10 ms; if select itself fails, the loop ends and the thread exits
                // without clearing isRunning.
                n = selector.select(10);
            } catch (Exception ex) {
                ex.printStackTrace();
                break;
            }
            if (n > 0) {
                Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                while (it.hasNext()) {
                    SelectionKey key = it.next();
                    // The selector never clears its selected set, so a key not removed here would
                    // be handled again next round.
                    it.remove();

                    ServerSocketChannel servch = null;
                    cl = null;
                    try {
                        // A cancelled key carrying a client is treated as a dropped connection.
                        if (!key.isValid()) {
                            doSleep = false;
                            if (key.attachment() instanceof ClientContext) {
                                cl = (ClientContext)key.attachment();
                                disconnect(cl);
                            }
                            continue;
                        }
                        if (key.isAcceptable()) {
                            doSleep = false;
                            servch = (ServerSocketChannel)key.channel();
                            SocketChannel clientch = (SocketChannel)servch.accept();
                            synchronized (clients) {
                                // Over the limit, the accepted socket is closed at once and no
                                // event is raised.
                                if (clients.size() >= maxConnections) {
                                    clientch.close();
                                }
                                else {
                                    // Accepted clients are keyed by the peer's address, the same
                                    // key callers pass to send and disconnect.
                                    cl = new ClientContext(clientch.socket().getRemoteSocketAddress());
                                    cl.socketChannel = clientch;
                                    clients.put(cl.remoteEndPoint, cl);
                                }
                            }
                            if (cl != null) {
                                cl.socketChannel.configureBlocking(false);
                                // Accepted channels are already connected, so they register
                                // without OP_CONNECT.
                                cl.socketChannel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE).attach(cl);
                                onConnect(cl.remoteEndPoint);
                            }
                            continue;
                        }
                        if (key.isConnectable()) {
                            doSleep = false;
                            cl = (ClientContext)key.attachment();
                            // finishConnect completes the connect issued earlier in the loop; if
                            // it fails it throws, and the catch below tears the client down.
                            if (cl.socketChannel.isConnectionPending()) {
                                if (cl.socketChannel.finishConnect()) {
                                    onConnect(cl.remoteEndPoint);
                                }
                            }
                        }
                        // The isConnected test skips reads on a channel whose connect is still
                        // pending.
                        if (key.isReadable() && ((SocketChannel) key.channel()).isConnected()) {
                            cl = (ClientContext)key.attachment();
                            // ActualSize is first set to the whole buffer so the read may fill it,
                            // then to the position after the read, and the position is reset to 0
                            // for the listener; reading 120 bytes leaves ActualSize 120.
                            PacketBuffer packet = allocator.LockBuffer();
                            packet.ActualSize(packet.Size());
                            cl.socketChannel.read(packet.Buffer());
                            packet.ActualSize(packet.Position());
                            packet.Position(0);

                            // The read's return value is ignored and the count comes from the
                            // position, so end of stream, where read returns -1 and adds nothing,
                            // shows up as ActualSize 0.
                            if (packet.ActualSize() > 0) {
                                doSleep = false;
                                try {
                                    onReceive(cl, cl.remoteEndPoint, packet);
                                } finally {
                                    // Released even if a listener throws, so receivers must copy
                                    // any data they keep past the callback.
                                    packet.Release();
                                }
                            }
                            else {
                                packet.Release();
                                // nothing read on a TCP connection means the other end has closed it
                                if (cl.isTcp) {
                                    FileLog.Logd("SocketTransport", "Read 0 bytes, closing connection...");
                                    disconnect(cl);
                                    continue;
                                }
                            }
                        }

                        if (key.isWritable()) {
                            PacketBuffer packet = null;
                            cl = (ClientContext)key.attachment();
                            if (cl.havePackets) { // if not, packet ends up null
                                synchronized (cl.packets) {
                                    if (!cl.disposing && cl.packets.size() > 0) {
                                        // peek, not poll: the packet stays queued until fully
                                        // written, since a non-blocking write may send only part
                                        // of it.
                                        packet = cl.packets.peek();
                                    }
                                }
                            }

                            if (packet == null) {
                                // An empty queue does not count as work, so a round with only idle
                                // writable keys still sleeps.
                                continue;
                            }

                            doSleep = false;
                            // write advances the buffer position by the bytes sent; a partial
                            // write leaves the rest for the next writable event.
                            cl.socketChannel.write(packet.Buffer());
                            // Position reaching ActualSize means the whole packet went out, for
                            // example after writes of 300 and 200 bytes of a 500-byte packet.
                            if (packet.Position() == packet.ActualSize()) {
                                onSent(cl.remoteEndPoint, packet);
                                synchronized (cl.packets) {
                                    // If teardown ran meanwhile, it has already released and
                                    // removed this packet, so it is not released again.
                                    if (!cl.disposing) {
                                        packet.Release();
                                        cl.packets.poll();
                                    }
                                    // Recomputed under the lock so a send racing with this poll
                                    // cannot leave a queued packet with havePackets false.
                                    cl.havePackets = cl.packets.size() > 0;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        StringWriter sw = null;
                        sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        ex.printStackTrace(pw);
                        FileLog.Loge("SocketTransport", "Key processing exception: %s\n%s", 
                            ex.toString(), sw.toString());

                        // A failure tied to a client tears that client down; a failing key with no
                        // client that is not the listener's is cancelled and its channel closed,
                        // while a listener failure leaves the listening socket open.
                        if (cl != null) {
                            disconnect(cl);
                            cl = null;
                        }
                        else if (servch == null) {
                            key.cancel();
                            try { key.channel().close(); } catch(Exception ex2) { }
                        }
                    }
                }

                // Skipped in rounds where select returned 0, since select already waited.
                if (doSleep) {
                    try { Thread.sleep(10); } catch (Exception ex) { }
                }
            }
        }
    }

    /**
     * Each step is guarded separately so one failure does not stop the rest: cancel the key, close
     * the channel, mark disposing and release queued packets, drop the map entry and any pending
     * connect, then notify listeners.
     */
    private void disconnect(ClientContext cl) {
        if (cl == null) {
            return;
        }

        try { cl.socketChannel.keyFor(selector).cancel(); } catch(Exception ex) { }
        try { cl.socketChannel.close(); } catch(Exception ex) { }
        try {
            synchronized (cl.packets) {
                cl.disposing = true;
                cl.havePackets = false;
                while (!cl.packets.isEmpty()) {
                    cl.packets.poll().Release();
                }
            }
        } catch(Exception ex) { }
        try {
            synchronized (clients) {
                clients.remove(cl.remoteEndPoint);
            }
        } catch(Exception ex) { }
        try { clientsToConnect.remove(cl); } catch(Exception ex) { }
        try { onDisconnect(cl.remoteEndPoint); } catch(Exception ex) { }
    }

    /**
     * Runs the private disconnect on its own thread; used by the public disconnect and by
     * connect's failure path.
     */
    private class DisconnectTask implements Runnable {
        private ClientContext client = null;

        DisconnectTask(ClientContext client) {
            this.client = client;
        }

        public void run() {
            disconnect(client);
        }
    }
    
    /**
     * Called only from the run loop, so onConnected callbacks execute on the transport thread and
     * hold up I/O while they run.
     */
    private void onConnect(SocketAddress endPoint) {
        if (!listeners.isEmpty()) {
            for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
                ((SocketTransportEventListener)e.nextElement()).onConnected(new TransportArgs(endPoint));
            }
        }
    }

    /**
     * Runs on the transport thread, a DisconnectTask thread or the thread calling connect,
     * depending on where teardown started.
     */
    private void onDisconnect(SocketAddress endPoint) {
        if (!listeners.isEmpty()) {
            for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
                ((SocketTransportEventListener)e.nextElement()).onDisconnected(new TransportArgs(endPoint));
            }
        }
    }

    /**
     * A client's own receiveEventHandler, when set, replaces the listener list for that client's
     * receives instead of adding to it.
     */
    private void onReceive(ClientContext cl, SocketAddress endPoint, PacketBuffer packet) {
        if (cl != null && cl.receiveEventHandler != null) {
            cl.receiveEventHandler.onReceived(new TransportArgs(endPoint, packet));
        }
        else if (!listeners.isEmpty()) {
            for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
                ((SocketTransportEventListener)e.nextElement()).onReceived(new TransportArgs(endPoint, packet));
            }
        }
    }

    /**
     * Called before the queue's reference is released, so the packet is still valid inside onSent.
     */
    private void onSent(SocketAddress endPoint, PacketBuffer packet) {
        if (!listeners.isEmpty()) {
            for (Enumeration e = listeners.elements(); e.hasMoreElements();) {
                ((SocketTransportEventListener)e.nextElement()).onSent(new TransportArgs(endPoint, packet));
            }
        }
    }
}

/*
 * Accepts RTMP connections over a socket transport and keeps one RtmpSession per remote endpoint.
 * The transport calls onConnected, onReceived and onDisconnected on this object, and each runs
 * under the server's monitor to create, feed or close the session in the sessions map and refresh
 * the connection count. Once a session works out whether the peer publishes or plays, it calls
 * back clientModeDetermined, which tells the registered listeners about the new publisher source
 * or client sink. startServer binds the transport and starts the thread whose run loop only
 * watches the running flag, interruption and the license; stopServer reverses this.
 */
package com.galleno.rtmp;

import com.galleno.common.EndianBinaryReader;
import com.galleno.common.EndianBinaryWriter;
import com.galleno.common.FileLog;
import com.galleno.common.License;
import com.galleno.network.INetworkSink;
import com.galleno.network.INetworkSource;
import com.galleno.transport.SocketTransport;
import com.galleno.transport.SocketTransportEventListener;
import com.galleno.transport.TransportArgs;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

public class RtmpServer extends Thread implements SocketTransportEventListener  {
 
	private SocketTransport transport = null;
	private volatile boolean isRunning = false;
	/**
	 * Keyed by the peer's socket address. A second connect from an address already present is
	 * ignored, and data or a disconnect from an address not present is dropped with a debug log.
	 */
	private HashMap<SocketAddress, RtmpSession> sessions = new HashMap<SocketAddress, RtmpSession>();
	/**
	 * Incremented before use, so the first session gets id 1.
	 */
	private long sessionCounter = 0;	
	
	/**
	 * Mirrors sessions.size() after each connect and disconnect; volatile so other threads can
	 * read it without taking the server's monitor.
	 */
	private volatile int statNumberOfConnections = 0;
	/**
	 * Sum of dataLength over every received chunk from a known session and never reset here, so it
	 * is a running byte total rather than a rate.
	 */
	private volatile int statTotalBandwidth = 0;
	
	/**
	 * Throws before any transport is created when the license check fails.
	 */
	public RtmpServer() throws Exception {

		// Check license
		if (!License.check("RTMP", License.Functions.Server)) {
			throw new Exception("Invalid license");
		}
				
		// Set big endian
		EndianBinaryReader.GlobalEndiannes(ByteOrder.BIG_ENDIAN);
		// Both the reader and the writer classes are switched to big-endian through static calls,
		// matching the byte order RTMP uses for its multi-byte fields.
		EndianBinaryWriter.GlobalEndiannes(ByteOrder.BIG_ENDIAN);

		transport = new SocketTransport();
		// Registering this object makes the transport deliver its connect, receive, send and
		// disconnect events to the callbacks below.
		transport.addSocketTransportEventListener(this);
		transport.setMaxConnections(5);
	}
	
	/**
	 * The transport is bound before isRunning is set and the thread started, so run() does not see
	 * a false flag and exit at once.
	 */
	public void startServer(int portNumber) throws Exception {
		InetSocketAddress endPoint = new InetSocketAddress(portNumber);
		transport.initialize(endPoint);
		isRunning = true;
		start();
	}
	
	/**
	 * Clears the flag after uninitializing the transport so run() leaves its loop within about 10
	 * ms, then waits for the thread; an interrupt during the wait is swallowed.
	 */
	public void stopServer() {
		
		transport.uninitialize();
		isRunning = false;
		try {join();} catch(Exception ex) {}
	}
	
	/**
	 * Raw Vector of EventListener; each notify loop casts the elements back to that interface.
	 */
	private Vector listeners = new Vector();
	
	public void addEventListener(EventListener listener) {
		listeners.addElement(listener);
	}
	
	public void removeEventListener(EventListener listener) {		
		listeners.removeElement(listener);
	}
	
	/**
	 * The license is checked again per connection; on failure the peer gets no session, its later
	 * data is dropped, and listeners hear nothing.
	 */
	@Override
	public void onConnected(TransportArgs e) {
		
		// Check again
		if ((License.check("RTMP", License.Functions.Server)) == false) return;
		
		synchronized(this) {
			if (sessions.containsKey(e.endPoint)) {
				FileLog.Logd("RtmpServer", "Session %s exists already", e.endPoint.toString());
				return;
			}
			// The session shares this server's transport so it can write replies to the same
			// endpoint.
			RtmpSession session = new RtmpSession(RtmpSession.Mode.Server, ++sessionCounter,transport, e.endPoint);
			// The anonymous listener only forwards to the private clientModeDetermined below.
			session.addEventListener(new RtmpSession.EventListener() {				
				@Override
				public void clientModeDetermined(final RtmpSession session, final Object client) {
					
					RtmpServer.this.clientModeDetermined(session, client);
					
				}
			});
			sessions.put(e.endPoint,session);			

			statNumberOfConnections = sessions.size();
			
			// Listeners run while the server's monitor is held, so a listener that blocks delays
			// every other transport event.
			if (!listeners.isEmpty()) {
				Enumeration iter = listeners.elements();
				while(iter.hasMoreElements()) {
					((EventListener)iter.nextElement()).onConnected(e.endPoint);
				}
			}

		}
	}

	/**
	 * Closes the session before removing it from the map; the reason passed to listeners is always
	 * 0.
	 */
	@Override
	public void onDisconnected(TransportArgs e) {
		
		synchronized(this) {
			if (sessions.containsKey(e.endPoint) == false) {
				FileLog.Logd("RtmpServer", "Session %s doesn't exists", e.endPoint.toString());
				return;
			}
			RtmpSession session = sessions.get(e.endPoint);
			session.close();
			sessions.remove(e.endPoint);
			
			statNumberOfConnections = sessions.size();
			
			if (!listeners.isEmpty()) {
				Enumeration iter = listeners.elements();
				while(iter.hasMoreElements()) {
					((EventListener)iter.nextElement()).onDisconnected(e.endPoint, 0);
				}
			}

		}		
	}

	/**
	 * Data is counted and handed to the session under the server's monitor, so chunks from
	 * different peers are processed one at a time.
	 */
	@Override
	public void onReceived(TransportArgs e) {

		synchronized(this) {
			if (sessions.containsKey(e.endPoint) == false) {
				FileLog.Logd("RtmpServer", "Session %s doesn't exists", e.endPoint.toString());
				return;
			}
			
			statTotalBandwidth += e.dataLength;
			
			RtmpSession session = sessions.get(e.endPoint);			
			session.onReceived(e);
		}		
	}

	/**
	 * Send completions are not tracked.
	 */
	@Override
	public void onSent(TransportArgs e) {

	}

	/**
	 * The thread does no work of its own: it polls every 10 ms and ends when isRunning is cleared,
	 * the thread is interrupted or the license check fails. Ending it does not touch the transport
	 * or the sessions.
	 */
	@Override
	public void run() {
		// Keep running while the license stays valid
		while(isRunning && !Thread.interrupted() && License.check("RTMP", License.Functions.Server)) {
			try {
				Thread.sleep(10);
			} catch(Exception ex) {}
		}
	}

	// Notifications
	public interface EventListener {
		// Basic functionality
		void onConnected(SocketAddress endPoint);
		/**
		 * Every call made by this server passes 0 as reason.
		 */
		void onDisconnected(SocketAddress endPoint, int reason);
				
		// Publisher or client connected
		void onPublisherConnected(INetworkSource publisher);
		void onClientConnected(INetworkSink client);		
	};
		
	/**
	 * Runs on whatever thread the session uses for its callback. Only RtmpPublisherSource and
	 * RtmpClientSink are recognised, and any other client object produces no notification.
	 */
	private void clientModeDetermined(final RtmpSession session, final Object client) {
			
		// Is this publisher?
		if (client instanceof RtmpPublisherSource) {
			
			RtmpPublisherSource publisher = (RtmpPublisherSource)client;
			
			// Notify
			if (!listeners.isEmpty()) {
				Enumeration iter = listeners.elements();
				while(iter.hasMoreElements()) {
					((EventListener)iter.nextElement()).onPublisherConnected(publisher);
				}
			}
			
		} else if (client instanceof RtmpClientSink) {
			
			RtmpClientSink clientSink = (RtmpClientSink)client;
			
			// Notify
			if (!listeners.isEmpty()) {
				Enumeration iter = listeners.elements();
				while(iter.hasMoreElements()) {
					((EventListener)iter.nextElement()).onClientConnected(clientSink);
				}
			}
		}
	}
}

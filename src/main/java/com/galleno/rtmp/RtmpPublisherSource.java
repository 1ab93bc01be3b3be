/*
 * Holds the metadata and listener lists for one incoming RTMP publish, and relays events that
 * package code feeds in through onNewStream, onNewSample, onStateChanged and onError. Listeners
 * are called synchronously on the caller's thread. open, start and close do nothing. stop instead
 * asks each ForceDisconnectListener to drop the connection. addRef and release keep a reference
 * count that calls close at zero. Only that count is locked, and the plain accessors just store
 * values.
 */
package com.galleno.rtmp;

import com.galleno.common.MediaType;
import com.galleno.common.PacketBuffer;
import com.galleno.media.MediaEventListener;
import com.galleno.media.MediaState;
import com.galleno.media.MediaStateListener;
import com.galleno.network.INetworkSource;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

public class RtmpPublisherSource implements INetworkSource {
    private final ReentrantLock lock = new ReentrantLock();
    private int refCount = 0;
    /**
     * Starts at Opening. onStateChanged only ever moves it later in MediaState order.
     */
    private volatile MediaState state = MediaState.Opening;
    private UUID uniqueId = UUID.randomUUID();
    private boolean accept = false;
    private String publishingPath = null;
    private String receivedUri = null;
    private SocketAddress endPoint = null;
    private int socketError = 0;
    private Vector<MediaEventListener> mediaListeners = new Vector<MediaEventListener>();
    private Vector<MediaStateListener> stateListeners = new Vector<MediaStateListener>();
    private Vector<ForceDisconnectListener> forceDisconnectListeners = new Vector<ForceDisconnectListener>();
    /**
     * Package-visible list of stream types, which streamCount and getMediaType read and whose size
     * onNewStream reports.
     */
    List<MediaType> streams = new ArrayList<MediaType>();

    @Override
    public boolean isNetworkSource() {
        return true;
    }

    @Override
    public void close() {
    }

    @Override
    public void open() throws Exception {
    }

    @Override
    public void start() throws Exception {
    }

    @Override
    public UUID uniqueId() {
        return uniqueId;
    }

    @Override
    public void uniqueId(UUID value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public MediaState state() {
        return state;
    }

    @Override
    public int streamCount() {
        return streams.size();
    }

    @Override
    public MediaType getMediaType(int streamIndex) {
		// Out-of-range indices, including negative ones, give null instead of throwing.
		if (streamIndex < 0 || streamIndex >= streams.size())
			return null;
		return streams.get(streamIndex);
    }

    @Override
    public boolean accept() {
        return accept;
    }

    @Override
    public void accept(boolean value) {
        accept = value;
    }

    @Override
    public String publishingPath() {
        return publishingPath;
    }

    @Override
    public void publishingPath(String value) {
        publishingPath = value;
    }

    @Override
    public String receivedUri() {
        return receivedUri;
    }

    @Override
    public void receivedUri(String value) {
        receivedUri = value;
    }

    @Override
    public SocketAddress endPoint() {
        return endPoint;
    }

    @Override
    public void endPoint(SocketAddress value) {
        endPoint = value;
    }

    @Override
    public int socketError() {
        return socketError;
    }

    @Override
    public void socketError(int value) {
        socketError = value;
    }

    @Override
    public void addMediaEventListener(MediaEventListener listener) {
        mediaListeners.add(listener);
    }

    @Override
    public void removeMediaEventListener(MediaEventListener listener) {
        mediaListeners.remove(listener);
    }

    @Override
    public void addMediaStateListener(MediaStateListener listener) {
        stateListeners.add(listener);
    }

    @Override
    public void removeMediaStateListener(MediaStateListener listener) {
        stateListeners.remove(listener);
    }

    public void addForceDisconnectListener(ForceDisconnectListener listener) {
        forceDisconnectListeners.add(listener);
    }

    public void removeForceDisconnectListener(ForceDisconnectListener listener) {
        forceDisconnectListeners.remove(listener);
    }

    @Override
    public void addRef() {
        lock.lock();
        refCount++;
        lock.unlock();
    }

    @Override
    public void release() {
        lock.lock();
        try {
            // close runs only when the count reaches exactly zero. An extra release drives the
            // count negative without another close.
            refCount--;
            if (refCount == 0)
                close();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void stop() throws Exception {
        // stop only notifies ForceDisconnectListeners. It neither changes state nor notifies state
        // listeners.
        if (!forceDisconnectListeners.isEmpty()) {
            Enumeration<ForceDisconnectListener> enumeration = forceDisconnectListeners.elements();
            while (enumeration.hasMoreElements()) {
                ForceDisconnectListener listener = enumeration.nextElement();
                listener.onForceDisconnect(this);
            }
        }
    }

	void onNewStream(int streamIndex, MediaType mediaType) {
		if (!mediaListeners.isEmpty()) {
			Enumeration<MediaEventListener> enumeration = mediaListeners.elements();
			while (enumeration.hasMoreElements()) {
				MediaEventListener listener = enumeration.nextElement();
				// The count passed along is the list size at call time, read for each listener.
				listener.onNewStream(this, streamIndex, streams.size(), mediaType);
			}
		}
	}

	void onNewSample(PacketBuffer packet) {
		if (!mediaListeners.isEmpty()) {
			Enumeration<MediaEventListener> enumeration = mediaListeners.elements();
			while (enumeration.hasMoreElements()) {
				MediaEventListener listener = enumeration.nextElement();
				listener.onNewSample(this, packet);
			}
		}
	}

	void onStateChanged(MediaState state) {
        // A repeat of the current state, or one declared earlier, is ignored and not announced.
        if (this.state.ordinal() < state.ordinal()) {
            this.state = state;
            if (!stateListeners.isEmpty()) {
                Enumeration<MediaStateListener> enumeration = stateListeners.elements();
                while (enumeration.hasMoreElements()) {
                    MediaStateListener listener = enumeration.nextElement();
                    listener.onStateChanged(this, state);
                }
            }
        }
    }

	void onError(String errorDescription, boolean critical) {
		// Errors are forwarded whatever the current state, and they leave state unchanged.
		if (!stateListeners.isEmpty()) {
			Enumeration<MediaStateListener> enumeration = stateListeners.elements();
			while (enumeration.hasMoreElements()) {
				MediaStateListener listener = enumeration.nextElement();
				listener.onError(this, errorDescription, critical);
			}
		}
	}
}

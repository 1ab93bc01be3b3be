// Stand-in for the OpenTok (Vonage Video) Android SDK's Session. The SDK is served only as 2.15.3,
// whose native library is absent, and the video service can't be had here. Written from the app's
// callers; not the SDK's code. Sessions of one session id within this process see each other's
// streams (no media flows). Callbacks come on the main looper.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Unlike the SDK, which connects to the video service, this class never leaves the process:
 * connect, publish, subscribe and disconnect only update the static registry and post listener
 * calls.
 */
public class Session {

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public static class SessionOptions {
        public boolean useTextureViews() {
            return false;
        }
    }

    public static class Builder {
        private final String sessionId;

        /**
         * The context and API key are dropped here, while the SDK uses them to reach the video
         * service.
         */
        public Builder(Context context, String apiKey, String sessionId) {
            this.sessionId = sessionId;
        }

        /**
         * The options are ignored, so settings such as texture views have no effect in this stub.
         */
        public Builder sessionOptions(SessionOptions sessionOptions) {
            return this;
        }

        public Session build() {
            return new Session(sessionId);
        }
    }

    /** The connected sessions of this process, by session id. */
    private static final Map<String, List<Session>> CONNECTED = new HashMap<>();

    private final String sessionId;
    private SessionListener sessionListener;
    private Connection connection;
    private final List<PublisherKit> publishers = new ArrayList<>();
    private final List<SubscriberKit> subscribers = new ArrayList<>();

    private Session(String sessionId) {
        this.sessionId = sessionId;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionListener(SessionListener sessionListener) {
        this.sessionListener = sessionListener;
    }

    /**
     * The token is neither checked nor sent anywhere, so any string connects, even null, unlike
     * the SDK, where the server must accept it.
     */
    public void connect(String token) {
        if (connection != null) return;
        connection = new Connection(UUID.randomUUID().toString());
        List<Session> others = others();
        synchronized (CONNECTED) {
            CONNECTED.computeIfAbsent(sessionId, id -> new ArrayList<>()).add(this);
        }
        tell(listener -> listener.onConnected(this));
        for (Session other : others) {
            for (PublisherKit publisher : other.publishers) {
                Stream stream = publisher.stream;
                tell(listener -> listener.onStreamReceived(this, stream));
            }
        }
    }

    public void publish(PublisherKit publisher) {
        if (connection == null) {
            post(() -> {
                if (publisher.publisherListener != null) {
                    publisher.publisherListener.onError(publisher, new OpentokError("Session is not connected"));
                }
            });
            return;
        }
        if (publisher.session != null) return;
        publisher.session = this;
        Stream stream = new Stream(UUID.randomUUID().toString(), publisher, connection);
        publisher.stream = stream;
        publishers.add(publisher);
        post(() -> {
            if (publisher.publisherListener != null) publisher.publisherListener.onStreamCreated(publisher, stream);
        });
        for (Session other : others()) {
            other.tell(listener -> listener.onStreamReceived(other, stream));
        }
    }

    public void subscribe(SubscriberKit subscriber) {
        if (connection == null) {
            post(() -> {
                if (subscriber.subscriberListener != null) {
                    subscriber.subscriberListener.onError(subscriber, new OpentokError("Session is not connected"));
                }
            });
            return;
        }
        subscribers.add(subscriber);
        post(() -> {
            if (subscriber.subscriberListener != null) subscriber.subscriberListener.onConnected(subscriber);
        });
    }

    public void disconnect() {
        if (connection == null) return;
        synchronized (CONNECTED) {
            List<Session> sessions = CONNECTED.get(sessionId);
            sessions.remove(this);
            if (sessions.isEmpty()) CONNECTED.remove(sessionId);
        }
        List<Session> others = others();
        for (PublisherKit publisher : publishers) {
            Stream stream = publisher.stream;
            publisher.session = null;
            for (Session other : others) {
                other.tell(listener -> listener.onStreamDropped(other, stream));
            }
            post(() -> {
                if (publisher.publisherListener != null) publisher.publisherListener.onStreamDestroyed(publisher, stream);
            });
        }
        publishers.clear();
        subscribers.clear();
        connection = null;
        post(() -> {
            if (sessionListener != null) sessionListener.onDisconnected(this);
        });
    }

    /** A publisher of this session turned its audio or video on or off: tell the subscribers. */
    void streamChanged(Stream stream, boolean audio, boolean enabled) {
        for (Session other : others()) {
            for (SubscriberKit subscriber : other.subscribers) {
                if (subscriber.stream == stream) post(() -> subscriber.streamChanged(audio, enabled));
            }
        }
    }

    private List<Session> others() {
        synchronized (CONNECTED) {
            List<Session> sessions = CONNECTED.get(sessionId);
            List<Session> others = sessions == null ? new ArrayList<>() : new ArrayList<>(sessions);
            others.remove(this);
            return others;
        }
    }

    /** Delivers an event to the listener, unless this session has disconnected by then. */
    private void tell(Consumer<SessionListener> event) {
        post(() -> {
            if (connection != null && sessionListener != null) event.accept(sessionListener);
        });
    }
}

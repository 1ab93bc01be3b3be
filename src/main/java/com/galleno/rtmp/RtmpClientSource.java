/*
 * Pulls a live stream from an RTMP server and exposes it as a media source. open parses the rtmp
 * URI into host, port, application, stream name, query parameters, credentials and an optional
 * decryption key, then connects the socket transport and starts a control thread. Transport
 * callbacks build an RtmpSession around a publisher whose stream and sample events come back here;
 * once every stream type is known the state moves to Opened, start moves it to Started, and only
 * then are samples forwarded to listeners. The control thread polls the session for errors and
 * re-authentication, and stop tears everything down under the one shared lock.
 */
package com.galleno.rtmp;

import android.net.Uri;
import android.os.Handler;
import android.util.Pair;

import com.galleno.common.Encrypter;
import com.galleno.common.EncryptionType;
import com.galleno.common.FileLog;
import com.galleno.common.License;
import com.galleno.common.MediaType;
import com.galleno.common.PacketBuffer;
import com.galleno.media.MediaEventListener;
import com.galleno.media.MediaState;
import com.galleno.media.MediaStateListener;
import com.galleno.network.INetworkSource;
import com.galleno.transport.SocketTransport;
import com.galleno.transport.SocketTransportEventListener;
import com.galleno.transport.TransportArgs;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Acts both as the network source seen by consumers and as the transport's event listener, so
 * every connection event arrives through the on* callbacks below.
 */
public class RtmpClientSource implements INetworkSource, SocketTransportEventListener {

    /**
     * Guards the session, streams, state changes and transport use; it is reentrant so that
     * release can call close, which locks again on the same thread. Background callbacks take it
     * with a timed tryLock so they can give up while stop holds it during the join.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Number of addRef calls minus release calls; close disposes only at zero, and stop does
     * nothing while more than one reference remains.
     */
    private int refCount = 0;
    /**
     * Read without the lock by the control loop and onNewSample, hence volatile.
     */
    private volatile MediaState state = MediaState.Initialized;
    private UUID uniqueId = UUID.randomUUID();
    private RtmpSession session = null;
    private RtmpError errorCode = RtmpError.NoError;
    private String errorDescription = null;
    private RtmpCredentials credentials = null;

    private SocketTransport transport = null;
    private Thread controlThread = null;
    private String serverUri = null;
    private String serverIp = null;
    private String serverName = null;
    /**
     * Default RTMP port, replaced in open only by an explicit port in the range 1 to 65535.
     */
    private int serverPort = 1935;
    private SocketAddress serverEndPoint = null;
    private String application = null;
    private String publishName = null;
    /**
     * The stream name plus any leftover query string; it is passed to the session alongside the
     * bare publishName.
     */
    private String fullPublishName = null;
    /**
     * Set while the control thread deliberately drops the connection to re-authenticate, so
     * onDisconnected does not treat that drop as a failure.
     */
    private boolean preventError = false;
    /**
     * Time of the last disconnect in milliseconds; Long.MIN_VALUE means none is pending. With that
     * value, now minus it overflows to a negative number, so the 3000 ms checks in controlThread
     * never fire.
     */
    private long disconnected = Long.MIN_VALUE;
    /**
     * One slot per announced stream, filled by index in onNewStream; a null slot means that
     * stream's type has not arrived yet.
     */
    private List<MediaType> streams = new ArrayList<MediaType>();
    private volatile boolean disposed = false;
    private long started = System.currentTimeMillis();
    /**
     * Set first in stop; every callback and the control loop check it so they return early instead
     * of waiting on the lock.
     */
    private volatile boolean stoppingStreaming = false;
    /**
     * Bound to the Looper of the thread that constructs the source; start, stream collection and
     * all listener notifications run as tasks posted to it.
     */
    private Handler handler = new Handler();

    private boolean accept = true;
    private String publishingPath = null;
    private String receivedUri = null;
    private int socketError = 0;
    /**
     * Built from a deckey query parameter and handed to the session; it stays null when no such
     * parameter is given.
     */
    private Encrypter encrypter = null;

    private Vector<MediaEventListener> mediaListeners = new Vector<>();
    private Vector<MediaStateListener> stateListeners = new Vector<>();

    public RtmpClientSource() throws Exception {
        // Construction fails outright without a valid client license, before any transport is
        // created.
        if (!License.check("RTMP", License.Functions.Client)) {
            throw new Exception("Invalid license");
        }
        transport = new SocketTransport();
        transport.addSocketTransportEventListener(this);
        transport.setMaxConnections(10);
    }

    /**********************************************************************************************************
     *
     * INetworkSource section
     *
     **********************************************************************************************************/

    @Override
    public boolean isNetworkSource() {
        return true;
    }

    @Override
    public void close() {
        lock.lock();
        try {
            if (!disposed) {
                // Disposal happens once, and only while no references remain; a non-zero refCount
                // leaves the source running and not disposed.
                if (refCount == 0) {
                    stop();
                    // Mark the source as disposed
                    disposed = true;
                }
            }
        }
        catch (Exception ex) {
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public UUID uniqueId() {
        return uniqueId;
    }

    @Override
    public void uniqueId(UUID value) { throw new UnsupportedOperationException(); }

    @Override
    public MediaState state() {
        return state;
    }

    @Override
    public int streamCount() {
        return streams.size();
    }

    @Override
    public MediaType getMediaType(int index) {
        if (index >= 0 && index < streams.size()) {
            // Returns a clone of the stored type; an index outside 0 to streamCount-1 yields null.
            return streams.get(index).clone();
        }
        return null;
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
        return serverEndPoint;
    }

    @Override
    public void endPoint(SocketAddress value) {
        serverEndPoint = value;
    }

    @Override
    public int socketError() {
        return socketError;
    }

    @Override
    public void socketError(int value) {
        socketError = value;
    }

    public String uri() {
        return serverUri;
    }

    public void uri(String value) throws Exception {
        lock.lock();
        try {
            // The URI is fixed once open leaves Initialized; it also seeds receivedUri, which is
            // reported to consumers.
            if (state != MediaState.Initialized) {
                throw new Exception("Value can't be changed after the streaming started");
            }
            serverUri = value;
            receivedUri = value;
        }
        finally {
            lock.unlock();
        }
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
            // Reaching zero closes the source; the nested lock in close succeeds because a
            // ReentrantLock lets this thread acquire it again.
            if (--refCount == 0) {
                close();
            }
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public void open() throws Exception {
        lock.lock();
        try {
            // A second open after the first is ignored rather than reconnecting.
            if (state != MediaState.Initialized) {
                return;
            }

            if (serverUri == null || serverUri.isEmpty()) {
                throw new IllegalArgumentException("URI is not set");
            }

            FileLog.Logd("RtmpClientSource", "Opening source %s...", serverUri);

            // Update the state
            state = MediaState.Opening;
            invokeStateChanged();
            // Parse the URI
            Uri uri = Uri.parse(serverUri);
            // Only the plain rtmp scheme is accepted; any other scheme is rejected.
            if (!uri.getScheme().equals("rtmp")) {
                throw new Exception("Unsupported protocol");
            }
            serverIp = uri.getHost();
            serverName = uri.getHost();
            // Uri.getPort returns -1 when the URI has no port, so the default 1935 stays.
            if (uri.getPort() > 0 && uri.getPort() <= 65535) {
                serverPort = uri.getPort();
            }
            // Parse the application name and the stream name
            String s = uri.getPath();
            // Everything from the first colon on is cut off the path before splitting, so the path
            // /live/mp4:cam is split as /live/mp4.
            int index = s.indexOf(':');
            if (index >= 0) {
                s = s.substring(0, index);
            }
            index = s.indexOf('/');
            if (index >= 0) {
                // The first segment becomes the application and the rest becomes the stream name:
                // /live/cam/hd gives application live and publishName cam/hd. A path with a single
                // segment leaves both null and fails the check below.
                int index2 = s.indexOf('/', index + 1);
                if (index2 >= 0) {
                    application = s.substring(index + 1, index2);
                    publishName = s.substring(index2 + 1);
                }
            }
            if (application == null || application.isEmpty() || publishName == null || publishName.isEmpty()) {
                throw new Exception("Application and/or stream name is missing");
            }
            fullPublishName = publishName;
            // Parse URI query string
            String query = uri.getEncodedQuery();
            if (query != null && !query.isEmpty()) {
                // Only appendparametersto and deckey are consumed here; every other parameter is
                // recombined and forwarded to the server.
                List<Pair<String, String>> parameters = com.galleno.common.Uri.parseParameters(query);
                boolean appendToApp = false;
                // Iterate over a copy since handled parameters are removed from the list
                for (Pair<String, String> kv : new ArrayList<>(parameters)) {
                    // The name match ignores case, but the value must be exactly app; any other
                    // value keeps the default of appending to the stream name.
                    if (kv.first.toLowerCase().equals("appendparametersto")) {
                        if (kv.second != null && !kv.second.isEmpty() && kv.second.equals("app")) {
                            appendToApp = true;
                        }
                        parameters.remove(kv);
                        continue;
                    }
                    if (kv.first.toLowerCase().equals("deckey")) {
                        // A 32-character hex value becomes a 16-byte key, two hex digits per byte;
                        // a value of any other length gives no key, and non-hex digits make
                        // parseInt throw out of open.
                        if (kv.second != null && kv.second.length() == 32) {
                            byte[] key = new byte[16];
                            for (int i = 0; i < 16; i++) {
                                key[i] = (byte) Integer.parseInt(kv.second.substring(i * 2, i * 2 + 2),16);
                            }
                            encrypter = new Encrypter(EncryptionType.Hls, key);
                        }
                        parameters.remove(kv);
                        continue;
                    }
                }
                // Example: the query x=1 with stream cam gives fullPublishName cam?x=1, or
                // application live?x=1 when appendparametersto=app was also given.
                String strParams = com.galleno.common.Uri.combineParameters(parameters);
                if (strParams == null || strParams.isEmpty()) {
                    // No parameters left to append
                } else if (appendToApp) {
                    application = application + "?" + strParams;
                } else {
                    fullPublishName = fullPublishName + "?" + strParams;
                }
            }
            // Parse the credentials
            s = uri.getEncodedUserInfo();
            if (s != null && !s.isEmpty()) {
                // User info must be exactly user:password, each part URL-decoded as UTF-8; a
                // missing or extra colon throws, and because String.split drops a trailing empty
                // part, user: also fails.
                String[] ss = s.split(":");
                if (ss == null || ss.length != 2) {
                    throw new Exception("Corrupted credentials");
                }
                credentials = new RtmpCredentials();
                credentials.UserId = URLDecoder.decode(ss[0], "UTF-8");
                credentials.UserPassword = URLDecoder.decode(ss[1], "UTF-8");
            }

            // Initialize the transport
            transport.initialize();

            // Connect to the server
            serverEndPoint = new InetSocketAddress(serverIp, serverPort);
            // No session is built here; onConnected creates it once the transport reports the
            // connection to this endpoint.
            transport.connect((InetSocketAddress)serverEndPoint);

            // Start the control thread
            controlThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    controlThread();
                }
            });
            // From here the control thread watches for session errors, authentication requests and
            // the disconnect timeout.
            controlThread.start();
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public void start() throws Exception {
        // The checks run on the handler thread, so start returns before them; a missing session or
        // no collected streams is reported to listeners through onError and moves the state to
        // Closed instead of throwing to the caller.
        handler.post(new Runnable() {
            @Override
            public void run() {
                lock.lock();
                try {
                    // Only states declared before Started advance, so a repeated start is ignored.
                    if (state.ordinal() < MediaState.Started.ordinal()) {
                        FileLog.Logd("RtmpClientSource", "Starting streaming...");
                        // Check if the session is ready
                        if (session == null) {
                            throw new Exception("Session not ready");
                        }
                        // Check if the media data is received
                        if (streams.size() == 0) {
                            throw new IllegalArgumentException("No media data found");
                        }
                        // Update the state
                        state = MediaState.Started;
                        invokeStateChanged();
                    } else {
                        return;
                    }
                    FileLog.Logd("RtmpClientSource", "Streaming started");
                }
                catch (Exception ex) {
                    onError(ex.getMessage(), true);
                    state = MediaState.Closed;
                    invokeStateChanged();
                } finally {
                    lock.unlock();
                }
            }
        });
    }

    @Override
    public void stop() throws Exception {
        lock.lock();
        try {
            // While other references are still held, stop leaves everything running.
            if (refCount > 1) {
                return;
            }

            FileLog.Logd("RtmpClientSource", "Stopping streaming...");
            // Notify all threads about client stopping
            stoppingStreaming = true;
            // Wait while the control thread finishes
            if (controlThread != null) {
                // The join happens while the lock is held; the control thread and callbacks only
                // use a timed tryLock and check stoppingStreaming, so they exit instead of
                // blocking this join.
                controlThread.join();
                controlThread = null;
            }
            // Stop the transport
            if (transport != null) {
                // The transport is shut down only after the control thread has ended, since that
                // thread calls disconnect and connect on it.
                transport.uninitialize();
            }
            // Close the session
            if (session != null) {
                try {
                    session.close();
                } catch (Exception ex) {
                }
                session = null;
            }
            // After this the source cannot be reopened: open returns early because the state is no
            // longer Initialized.
            transport = null;
            // The source is closed
            state = MediaState.Closed;
            invokeStateChanged();

            FileLog.Logd("RtmpClientSource", "Streaming stopped");
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public void onSent(TransportArgs args) {
    }

    @Override
    public void onConnected(TransportArgs args) {
        // Connection events that arrive after stop has begun are ignored.
        if (stoppingStreaming) {
            return;
        }

        // Lock the manager. Use attempts to avoid deadlocks
        boolean locked = false;
        try {
            // Retries every 10 ms and gives up once stop has started, since stop holds the lock
            // while joining.
            while (!(locked = lock.tryLock(10, TimeUnit.MILLISECONDS))) {
                if (stoppingStreaming) {
                    return;
                }
            }
        }
        catch (Exception ex) {
            // Mostly ignore it
            return;
        }
        try {
            FileLog.Logd("RtmpClientSource", "Connection to %s has been established", serverEndPoint.toString());
            // Create the publisher
            RtmpPublisherSource publisher = new RtmpPublisherSource();
            // The publisher receives the session's media and is tagged with this source's stream
            // name, URI and peer endpoint.
            publisher.publishingPath(publishName);
            publisher.receivedUri(serverUri);
            publisher.endPoint(args.endPoint);
            // Publisher events are relayed to this source's own handlers, which collect stream
            // types and hold back samples until Started.
            publisher.addMediaEventListener(new MediaEventListener() {
                @Override
                public void onNewStream(Object sender, int index, int count, MediaType mediaType) {
                    RtmpClientSource.this.onNewStream(sender, index, count, mediaType);
                }

                @Override
                public void onNewSample(Object sender, PacketBuffer packetBuffer) {
                    RtmpClientSource.this.onNewSample(sender, packetBuffer);
                }
            });

            // Create the session
            session = new RtmpSession(RtmpSession.Mode.Client, 1L, transport, args.endPoint, application, publishName, fullPublishName, credentials, publisher, encrypter);
            // Clearing the disconnect time stops the control thread's 3000 ms failure timer that
            // an earlier disconnect or re-authentication started.
            disconnected = Long.MIN_VALUE;
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public void onDisconnected(TransportArgs args) {
        if (stoppingStreaming) {
            return;
        }

        // Lock the manager. Use attempts to avoid deadlocks
        boolean locked = false;
        try {
            while (!(locked = lock.tryLock(10, TimeUnit.MILLISECONDS))) {
                if (stoppingStreaming) {
                    return;
                }
            }
        }
        catch (Exception ex) {
            // Mostly ignore it
            return;
        }
        try {
            // Only a drop of the configured server endpoint counts; drops on other endpoints are
            // just logged.
            if (serverEndPoint != null && serverEndPoint.equals(args.endPoint)) {
                if (state != MediaState.Initialized) {
                    // During re-authentication preventError is set and the drop is expected, so
                    // neither the time nor the state is recorded.
                    if (!preventError) {
                        FileLog.Logd("RtmpClientSource", "Connection to %s failed", serverEndPoint.toString());
                        disconnected = System.currentTimeMillis();
                        // Moving to Closed also ends the control loop on its next check.
                        state = MediaState.Closed;
                        invokeStateChanged();
                    }
                }
            }
            else {
                FileLog.Logd("RtmpClientSource", "Session %s doesn't exist", args.endPoint.toString());
            }
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public void onReceived(TransportArgs args) {
        if (stoppingStreaming) {
            return;
        }

        // Lock the manager. Use attempts to avoid deadlocks
        boolean locked = false;
        try {
            while (!(locked = lock.tryLock(10, TimeUnit.MILLISECONDS))) {
                if (stoppingStreaming) {
                    return;
                }
            }
        }
        catch (Exception ex) {
            // Mostly ignore it
            return;
        }
        try {
            // Incoming bytes go straight to the session; before onConnected has built one they are
            // only logged.
            if (session != null) {
                session.onReceived(args);
            }
            else {
                FileLog.Logd("RtmpClientSource", "Out of bound message received from %s, size %d", args.endPoint.toString(), args.packet != null ? args.packet.ActualSize() : 0);
            }
        }
        finally {
            lock.unlock();
        }
    }

    public void onNewStream(final Object sender, final int index, final int count, final MediaType mediaType) {
        if (stoppingStreaming) {
            return;
        }

        // Stream collection runs on the handler thread, so it is serialized with start and with
        // the notifications.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (stoppingStreaming) {
                    return;
                }

                // Lock the manager. Use attempts to avoid deadlocks
                boolean locked = false;
                try {
                    while (!(locked = lock.tryLock(10, TimeUnit.MILLISECONDS))) {
                        if (stoppingStreaming) {
                            return;
                        }
                    }
                } catch (Exception ex) {
                    // Mostly ignore it
                    return;
                }

                try {
                    RtmpPublisherSource publisher = (RtmpPublisherSource) sender;
                    // Collect the streams
                    while (streams.size() < count) {
                        streams.add(null);
                    }
                    MediaType mt = mediaType.clone();
                    // An index at or beyond count makes set throw, which the catch reports as a
                    // critical error before moving to Closed.
                    streams.set(index, mt);
                    mt.Metadata.put("StreamIndex", Integer.toString(index));
                    // Check if all streams are collected
                    boolean ready = true;
                    for (MediaType mt2 : streams) {
                        if (mt2 == null) {
                            ready = false;
                            break;
                        }
                    }
                    // Come up with the new state
                    if (ready) {
                        FileLog.Logd("RtmpClientSource", "Stream has been opened");
                        int streamIndex = 0;
                        for (MediaType mt2 : streams) {
                            RtmpClientSource.this.onNewStream(streamIndex++, mt2);
                        }
                        state = MediaState.Opened;
                        invokeStateChanged();
                    }
                } catch (Exception ex) {
                    onError(ex.getMessage(), true);
                    state = MediaState.Closed;
                    invokeStateChanged();
                } finally {
                    lock.unlock();
                }
            }
        });
    }

    public void onNewSample(Object sender, PacketBuffer packetBuffer) {
        // Samples are dropped until start has moved the state to Started.
        if (state != MediaState.Started) {
            return;
        }
        RtmpClientSource.this.onNewSample(packetBuffer);
    }

    /**********************************************************************************************************
     *
     * Private methods
     *
     **********************************************************************************************************/

    private void controlThread() {
        boolean locked;
        RtmpSessionState state;
        String errorDetails;
        RtmpError rtmpError;

        FileLog.Logd("RtmpClientSource", "RTMP client %s started", serverUri);

        // Each pass polls about once per millisecond; the loop ends when the state reaches Closed
        // or Error or when stop is requested.
        while (this.state != MediaState.Closed && this.state != MediaState.Error && !stoppingStreaming) {
            locked = false;
            state = RtmpSessionState.Uninitialized;
            errorDetails = null;
            rtmpError = RtmpError.NoError;

            // Lock the manager. Use attempts to avoid deadlocks
            try {
                // If stop begins during the wait, this pass runs without the lock and the state
                // stays Uninitialized, so the switch does nothing and the loop ends.
                while (!(locked = lock.tryLock(10, TimeUnit.MILLISECONDS))) {
                    if (stoppingStreaming) {
                        locked = false;
                        break;
                    }
                }
            } catch (Exception ex) {
                // Mostly ignore it
                return;
            }
            if (locked) {
                try {
                    if (session != null) {
                        // Check the session state
                        state = session.State();
                        if (state == RtmpSessionState.Error) {
                            // A session error keeps the session's own error code.
                            rtmpError = session.ErrorCode();
                            errorDetails = "Session error";
                        } else {
                            // AuthenticationInProgress is kept as is and handled below by
                            // reconnecting with the credentials.
                            if (state == RtmpSessionState.AuthenticationInProgress) {
                                errorDetails = "Authentication error";
                            } else {
                                // Example: a disconnect recorded at time T turns into a Server
                                // disconnected error once now reaches T+3000 ms.
                                if (disconnected != System.currentTimeMillis() && System.currentTimeMillis() - disconnected >= 3000) {
                                    state = RtmpSessionState.Error;
                                    errorDetails = "Server disconnected";
                                }
                            }
                        }
                    } else {
                        // Without a session, a connection attempt that has not reached onConnected
                        // within 3000 ms of the last recorded disconnect becomes Connection
                        // failed.
                        if (disconnected != System.currentTimeMillis() && System.currentTimeMillis() - disconnected >= 3000) {
                            state = RtmpSessionState.Error;
                            errorDetails = "Connection failed";
                        }
                    }
                } finally {
                    lock.unlock();
                }
            }

            // The switch acts outside the lock on the local copy of the session state; other
            // states need no action.
            switch (state) {
                case AuthenticationInProgress: {
                    // Check if the credentials are set
                    if (credentials == null || credentials.IsEmpty()) {
                        FileLog.Loge("RtmpClientSource", "Authentication credentials not provided");
                        try {
                            transport.disconnect(serverEndPoint);
                        } catch (Exception ex) {
                        }

                        errorCode = RtmpError.AuthorizationFailed;
                        errorDescription = errorDetails;
                        this.invokeError(errorDetails, true);
                        this.state = MediaState.Error;
                        invokeStateChanged();
                    } else {
                        // Restart with a new session
                        FileLog.Logd("RtmpClientSource", "Clearing previous session");
                        // Keeps onDisconnected from reporting the deliberate disconnect as a
                        // failure.
                        preventError = true;
                        try {
                            transport.disconnect(serverEndPoint);
                        } catch (Exception ex) {
                        }
                        // Polls every 10 ms until the transport reports the endpoint gone, so the
                        // new connection does not overlap the old one.
                        while (transport.isEndPointConnected(serverEndPoint)) {
                            try {
                                Thread.sleep(10);
                            } catch (Exception ex) {
                            }
                        }
                        preventError = false;

                        // Starts the 3000 ms timer: if the reconnect does not reach onConnected in
                        // time, later passes report Connection failed.
                        disconnected = System.currentTimeMillis();
                        session.close();
                        session = null;

                        FileLog.Logd("RtmpClientSource", "Continue authentication in a new session");
                        try {
                            // The new connection gets a fresh session in onConnected, built with
                            // the same credentials object; if connect throws, the control thread
                            // ends without changing the state.
                            transport.connect(serverEndPoint);
                        } catch (Exception ex) {
                            return;
                        }
                    }
                    break;
                }

                case Error: {
                    FileLog.Loge("RtmpClientSource", "RTMP client %s error: %s %s", serverUri, rtmpError, errorDetails);
                    try {
                        transport.disconnect(serverEndPoint);
                    } catch (Exception ex) {
                    }
                    // The error code and description are stored before listeners are told, and the
                    // Error state then ends the loop.
                    errorCode = rtmpError;
                    errorDescription = errorDetails;
                    this.invokeError(errorDetails, true);
                    this.state = MediaState.Error;
                    invokeStateChanged();
                    break;
                }
            }
            try {
                Thread.sleep(1);
            } catch (Exception ex) {
            }
        }

        FileLog.Logd("RtmpClientSource", "RTMP client %s finished", serverUri);
    }

    /**
     * Listeners read the state when the posted task runs, so a listener may see a later state than
     * the one that triggered the post.
     */
    private void invokeStateChanged() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!stateListeners.isEmpty()) {
                    Enumeration<MediaStateListener> listeners = stateListeners.elements();
                    while (listeners.hasMoreElements()) {
                        MediaStateListener listener = listeners.nextElement();
                        listener.onStateChanged(RtmpClientSource.this, RtmpClientSource.this.state);
                    }
                }
            }
        });
    }

    /**
     * Posted to the handler, so listeners hear of errors on its thread rather than on the control
     * thread.
     */
    private void invokeError(final String error, final boolean isCritical) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!stateListeners.isEmpty()) {
                    Enumeration<MediaStateListener> listeners = stateListeners.elements();
                    while (listeners.hasMoreElements()) {
                        MediaStateListener listener = listeners.nextElement();
                        listener.onError(RtmpClientSource.this, error, isCritical);
                    }
                }
            }
        });
    }

    /**
     * Reports each stream with this source as the sender and with the full stream count.
     */
    private void onNewStream(int index, MediaType mediaType)
    {
        if (!mediaListeners.isEmpty()) {
            Enumeration<MediaEventListener> enumeration = mediaListeners.elements();
            while (enumeration.hasMoreElements()) {
                MediaEventListener mediaEventListener = enumeration.nextElement();
                mediaEventListener.onNewStream(this, index, streams.size(), mediaType);
            }
        }
    }

    private void onNewSample(PacketBuffer packetBuffer)
    {
        if (!mediaListeners.isEmpty()) {
            Enumeration<MediaEventListener> enumeration = mediaListeners.elements();
            while (enumeration.hasMoreElements()) {
                MediaEventListener mediaEventListener = enumeration.nextElement();
                mediaEventListener.onNewSample(this, packetBuffer);
            }
        }
    }

    /**
     * Only moves forward in declaration order, ignoring an earlier or equal state; listeners are
     * called directly on the current thread.
     */
    private void onStateChanged(MediaState newState)
    {
        if (state.ordinal() < newState.ordinal()) {
            state = newState;
            if (!stateListeners.isEmpty()) {
                Enumeration<MediaStateListener> enumeration = stateListeners.elements();
                while (enumeration.hasMoreElements()) {
                    MediaStateListener mediaStateListener = enumeration.nextElement();
                    mediaStateListener.onStateChanged(this, newState);
                }
            }
        }
    }

    /**
     * Calls listeners on the current thread; start and stream collection reach it from their
     * handler tasks.
     */
    private void onError(String errorMessage, boolean isCritical)
    {
        if (!stateListeners.isEmpty()) {
            Enumeration<MediaStateListener> enumeration = stateListeners.elements();
            while (enumeration.hasMoreElements()) {
                MediaStateListener mediaStateListener = enumeration.nextElement();
                mediaStateListener.onError(this, errorMessage, isCritical);
            }
        }
    }
}

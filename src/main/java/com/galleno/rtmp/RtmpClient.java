/*
 * Parses an rtmp URI into host, port, application, stream name, leftover query, an optional key
 * and credentials, then runs its own thread that connects through a SocketTransport and watches
 * the RtmpSession built when the connection comes up. Transport callbacks and the public calls
 * share the session, state and stream tables under the object's monitor, while the run loop polls
 * the session and moves the client through Connecting, Handshaking, Active or Error, notifying
 * StateListeners. Callers register media with AddStream, call Connect, wait for Active, then call
 * Start, feed frames with PushMediaData and finish with Stop and close.
 */
package com.galleno.rtmp;

import android.net.Uri;
import android.util.Pair;

import com.galleno.common.ContentType_t;
import com.galleno.common.Encrypter;
import com.galleno.common.EncryptionType;
import com.galleno.common.FileLog;
import com.galleno.common.License;
import com.galleno.common.MediaType;
import com.galleno.transport.SocketTransport;
import com.galleno.transport.SocketTransportEventListener;
import com.galleno.transport.TransportArgs;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class RtmpClient extends Thread implements SocketTransportEventListener {
    public enum State {
        Idle,
        Connecting,
        Handshaking,
        Active,
        Error
    }
    /**
     * Volatile because the run loop on the worker thread reads it while callers write it; close()
     * setting Idle is what ends that loop.
     */
    private volatile com.galleno.rtmp.RtmpClient.State state = com.galleno.rtmp.RtmpClient.State.Idle;
    private RtmpSession session = null;
    private com.galleno.rtmp.RtmpError errorCode = com.galleno.rtmp.RtmpError.NoError;
    private String errorDescription = null;

    private RtmpCredentials credentials = null;

    private SocketTransport transport = null;
    private String serverUri = null;
    private String serverIp = null;
    /**
     * Kept at 1935 unless the URI carries a port in the range 1 to 65535.
     */
    private int serverPort = 1935;
    private SocketAddress serverEndPoint = null;
    private String application = null;
    private String publishName = null;
    /**
     * Equals publishName plus any leftover query, unless appendParametersTo=app moved the query
     * onto application instead.
     */
    private String fullPublishName = null;

    private boolean publishMode = false;
    private RtmpPublisherSource publisherSession = null;

    /**
     * Next id handed out by AddStream, counting up from 0.
     */
    private int mediaStreamCounter = 0;
    /**
     * Set by the run loop while it drops a connection on purpose to retry authentication, so
     * onDisconnected does not record that drop as a failure.
     */
    private boolean preventError = false;
    /**
     * Time in ms when the link was lost; Long.MIN_VALUE means none pending, because now minus
     * MIN_VALUE wraps to a large negative number and the 3 s check in run() stays false.
     */
    private long disconnected = Long.MIN_VALUE;

    /**
     * Every id from AddStream maps to the same single entry of messageStreams.
     */
    private HashMap<Integer, RtmpMessageStream> mediaStream2MessageStream = new HashMap<Integer, RtmpMessageStream>();
    private ArrayList<RtmpMessageStream> messageStreams = new ArrayList<RtmpMessageStream>();
    private Vector<StateListener> stateListeners = new Vector<StateListener>();

    private Encrypter encrypter = null;

    /**
     * Checks the Publisher license, sets publishMode so the session is built in Publisher mode,
     * and has no publisher source.
     */
    public RtmpClient(String uri) throws Exception {
        if (License.check("RTMP", License.Functions.Publisher) == false) throw new Exception("Invalid license");

        this.serverUri = uri;
        this.publishMode = true;

        initialize();
    }

    /**
     * Checks the Client license, clears publishMode and hands the given source to the session
     * built in onConnected.
     */
    public RtmpClient(String serverUrl, RtmpPublisherSource source) throws Exception {
        if (License.check("RTMP", License.Functions.Client) == false) throw new Exception("Invalid license");

        this.serverUri = serverUrl;
        this.publishMode = false;
        this.publisherSession = source;

        initialize();
    }

    @Override
    protected void finalize() throws Throwable {
        close();
    }

    /**
     * Setting Idle first makes the run loop exit so join() can return; join on a thread that was
     * never started returns at once; then the transport, the session and every message stream are
     * shut down.
     */
    public void close() {
        state = State.Idle;

        try {
            join();
        }catch (Exception ex) { /*ignore*/ }

        if (transport != null) {
            transport.uninitialize();
        }

        synchronized (this) {
            if (session != null) {
                session.close();
                session = null;
            }
        }

        for(RtmpMessageStream rtmpMessageStream : messageStreams) {
            try {
                rtmpMessageStream.close();
            }catch (Exception ex) {/*Ignore*/}
        }

        transport = null;
    }

    public RtmpClient.State CurrentState() {return state;}
    public RtmpError ErrorCode() {return errorCode;}
    public String ErrorDescription() {return errorDescription;}

    /**
     * The first call builds the one message stream from the parsed names and later calls reuse it.
     * Returns -1 when RegisterMedia rejects the type; otherwise ids run 0, 1, 2 in call order.
     */
    public int AddStream(MediaType mediaType) {
        synchronized (this) {
            RtmpMessageStream messageStream = null;

            if (messageStreams.size() == 0) {
                messageStream = new RtmpMessageStream();
                messageStream.FullPublishNameWithPars = fullPublishName;
                messageStream.FullPublishName = publishName;
                messageStream.PublishName(publishName);

                messageStreams.add(messageStream);
            } else {
                messageStream = messageStreams.get(0);
            }

            if (messageStream.RegisterMedia(mediaType) != 0) return -1;

            int sid = mediaStreamCounter;
            ++mediaStreamCounter;

            mediaStream2MessageStream.put(sid, messageStream);

            return sid;
        }
    }

    /**
     * Only works from Idle, returning 1 otherwise; listeners see Connecting before the worker
     * thread starts.
     */
    public int Connect() {
        synchronized (this) {
            if (state != State.Idle) return 1;

            state = State.Connecting;
            invokeStateChanged();
            start();

            return 0;
        }
    }

    /**
     * Needs Active and a live session, else returns 1; publishes every registered message stream.
     */
    public int Start() {
        synchronized (this) {
            if (state != State.Active || session == null) return 1;

            for(RtmpMessageStream rtmpMessageStream : messageStreams) {
                session.Publish(rtmpMessageStream);
            }

            return 0;
        }
    }

    /**
     * Same precondition as Start; unpublishes every message stream and leaves the connection up.
     */
    public int Stop() {
        synchronized (this) {
            if (state != State.Active || session == null) return 1;

            for(RtmpMessageStream rtmpMessageStream : messageStreams) {
                session.Unpublish(rtmpMessageStream);
            }

            return 0;
        }
    }

    /**
     * Returns 1 when not Active or when streamIndex was never returned by AddStream; otherwise
     * returns the message stream's own result. Timestamps are passed through unchanged, with pts
     * and dts kept separate.
     */
    public int PushMediaData(int streamIndex, ContentType_t contentType, long dts, long pts, boolean keyframe, int size, byte[] data) {
        synchronized (this) {
            if (state != State.Active || session == null) return 1;

            if (!mediaStream2MessageStream.containsKey(streamIndex)) return 1;

            return mediaStream2MessageStream.get(streamIndex).PushMediaData(contentType, 1, dts, pts, keyframe, size, data);
        }
    }

    /**
     * Turns on FLV dumping to fileName for every message stream; stopFileWriter turns it off
     * again, and both require Active.
     */
    public int startFileWriter(String fileName) {
        synchronized (this) {
            if (state != State.Active || session == null) return 1;

            for(RtmpMessageStream rtmpMessageStream : messageStreams) {
                rtmpMessageStream.setFlvDump(true, fileName);
            }

            return 0;
        }
    }

    public int stopFileWriter() {
        synchronized (this) {
            if (state != State.Active || session == null) return 1;

            for(RtmpMessageStream rtmpMessageStream : messageStreams) {
                rtmpMessageStream.setFlvDump(false, null);
            }

            return 0;
        }
    }

    public interface StateListener {
        /**
         * v is the client raising the event and state is its state at that moment.
         */
        void onStateChanged(Object v, com.galleno.rtmp.RtmpClient.State state);
    }

    public void addMediaStateListener(RtmpClient.StateListener listener) {
        stateListeners.add(listener);
    }

    public void removeMediaStateListener(RtmpClient.StateListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * Runs on the transport's callback path; moves to Handshaking, clears any pending disconnect
     * and builds a fresh session over the shared transport for the event's endpoint, reusing the
     * credentials, source and encrypter from initialize.
     */
    @Override
    public void onConnected(TransportArgs e) {
        synchronized (this) {
            FileLog.Logd("RtmpClient", "Connection to %s has been established", serverEndPoint.toString());

            state = com.galleno.rtmp.RtmpClient.State.Handshaking;
            disconnected = Long.MIN_VALUE;
            invokeStateChanged();
            session = new RtmpSession(publishMode ? RtmpSession.Mode.Publisher : RtmpSession.Mode.Client,
                    1, transport, e.endPoint, application, publishName, fullPublishName,
                    credentials, publisherSession, encrypter);
        }
    }

    @Override
    public void onDisconnected(TransportArgs e) {
        synchronized (this) {
            // Ignores endpoints other than the server, such as an old connection.
            if (serverEndPoint == null || !serverEndPoint.equals(e.endPoint)) {
                FileLog.Logd("RtmpClient", "Session %s doesn't exist", e.endPoint.toString());

                return;
            }

            // Only records the time here; the run loop turns it into an error after 3 s.
            if (state != State.Idle && !preventError) {
                FileLog.Logd("RtmpClient", "Connection to %s failed", serverEndPoint.toString());
                disconnected = System.currentTimeMillis();
            }
        }
    }

    /**
     * Hands packets to the current session; packets that arrive while no session exists, before
     * onConnected or between re-auth sessions, are only logged.
     */
    @Override
    public void onReceived(TransportArgs e) {
        synchronized (this) {
            if (session != null) {
                session.onReceived(e);
            } else {
                FileLog.Logd("RtmpClient", "Out of bound message received from %s, size %d",
                    e.endPoint.toString(), e.packet != null ? e.packet.ActualSize() : 0);
            }
        }
    }

    @Override
    public void onSent(TransportArgs e) {/*NA*/}

    @Override
    public void run() {
        FileLog.Logd("RtmpClient","RTMP client %s started", serverUri);

        // Endpoint is built here, on the worker thread, from the host and port set by initialize.
        this.serverEndPoint = new InetSocketAddress(serverIp, serverPort);
        transport.connect((InetSocketAddress)serverEndPoint);

        // interrupted() is the static Thread method, so it tests and clears the worker thread's
        // flag on each check.
        while(this.state != com.galleno.rtmp.RtmpClient.State.Idle && this.state != com.galleno.rtmp.RtmpClient.State.Error && !this.interrupted()) {
            RtmpSessionState sessionState = RtmpSessionState.Uninitialized;
            RtmpError session_errorCode = RtmpError.NoError;
            String session_errorDescription = null;

            // Reads the session state under the lock and picks an outcome; the switch below then
            // acts on that snapshot.
            synchronized (this) {
                if (session != null) {
                    sessionState = session.State();

                    if (sessionState == RtmpSessionState.Error) {
                        session_errorCode = session.ErrorCode();
                        session_errorDescription = "Session error";
                    } else if (sessionState == RtmpSessionState.AuthenticationInProgress) {
                        session_errorDescription = "Authentication error";
                    } else if (disconnected != System.currentTimeMillis() && (System.currentTimeMillis()-disconnected) >= 3e3) {
                        session_errorDescription = "Server disconnected";
                        sessionState = RtmpSessionState.Error;
                    }
                } else if (disconnected != System.currentTimeMillis() && (System.currentTimeMillis()-disconnected) >= 3e3) {
                    session_errorDescription = "Connection failed";
                    sessionState = RtmpSessionState.Error;
                }
            }

            switch(sessionState) {
                case AuthenticationInProgress:
                    // Without credentials the client stops in Error with "Authentication error";
                    // errorCode keeps its previous value.
                    if (this.credentials == null || this.credentials.IsEmpty()) {
                        FileLog.Loge("RtmpClient", "Authentication credentials not provided");
                        try {
                            transport.disconnect(serverEndPoint);
                        } catch (Exception ex) {}

                        this.errorDescription = session_errorDescription;
                        this.state = com.galleno.rtmp.RtmpClient.State.Error;
                        invokeStateChanged();
                    }
                    else {
                        FileLog.Logd("RtmpClient", "Clearing previous session");

                        // Must be set before the disconnect so onDisconnected skips recording it,
                        // and cleared only after the old connection is gone.
                        preventError = true;
                        try {
                            transport.disconnect(serverEndPoint);
                        } catch (Exception ex) {}

                        // wait until the previous connection is gone before reconnecting
                        while(transport.isEndPointConnected(serverEndPoint)) {
                            try {
                                Thread.sleep(10);
                            } catch (Exception ex) {}
                        }

                        preventError = false;
                        // Starts the 3 s clock so that if the reconnect never gives a new session,
                        // the no-session branch reports "Connection failed".
                        disconnected = System.currentTimeMillis();
                        session.close();
                        session = null;
                        FileLog.Logd("RtmpClient", "Continue authentication in a new session");
                        // The reconnect fires onConnected again, which builds a new session that
                        // carries the same credentials.
                        transport.connect((InetSocketAddress)serverEndPoint);
                    }
                    break;
                case Active:
                    // Only promotes from Handshaking, so listeners hear Active once even though
                    // the loop sees an active session on every pass.
                    if (this.state == com.galleno.rtmp.RtmpClient.State.Handshaking) {
                        this.state = com.galleno.rtmp.RtmpClient.State.Active;
                        invokeStateChanged();
                    }
                    break;
                case Error:
                    FileLog.Loge("RtmpClient", "RTMP client %s error: %s %s", serverUri, session_errorCode, session_errorDescription);
                    try {
                        transport.disconnect(serverEndPoint);
                    } catch (Exception ex) {}

                    // Error also ends the loop, so the worker thread exits after this
                    // notification.
                    this.errorCode = session_errorCode;
                    this.errorDescription = session_errorDescription;
                    this.state = com.galleno.rtmp.RtmpClient.State.Error;
                    invokeStateChanged();

                    break;
                default:
                    //do nothing
                    break;
            }

            // Restores the interrupt flag so the loop condition sees it on the next pass and
            // exits.
            try {
                Thread.sleep(1);
            }catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }

        FileLog.Logd("RtmpClient","RTMP client %s finished", serverUri);
    }

    private void initialize() throws Exception {
        Uri uri = Uri.parse(serverUri);
        if (!uri.getScheme().equals("rtmp"))
            throw new Exception("Unsupported protocol");

        serverIp = uri.getHost();

        if (uri.getPort() > 0 && uri.getPort() <= 65535)
            serverPort = uri.getPort();

        String tempPath = uri.getPath();
        // The path is cut at its first ':', so "/live/mp4:cam" is treated as "/live/mp4".
        int pI = tempPath.indexOf(':');

        if (pI >= 0)
            tempPath = tempPath.substring(0, pI);

        int stp = tempPath.lastIndexOf('/');

        // A trailing slash is skipped when searching, so "/live/cam/" still splits at the slash
        // after "live", leaving publishName "cam/".
        if (stp == tempPath.length()-1) {
            stp = tempPath.lastIndexOf('/', tempPath.length()-2);
        }


        if (stp >= 0) {
            application = tempPath.substring(0, stp);
            if (application.length() > 0 && application.charAt(0) == '/')
                application = application.substring(1);

            publishName = tempPath.substring(stp + 1);
        }

        // A one-segment path such as "/cam" leaves application empty and is rejected here.
        if (application == null || application.isEmpty() ||
            publishName == null || publishName.isEmpty())
            throw new Exception("Application and/or stream name is missing");

        fullPublishName = publishName;

        String query = uri.getEncodedQuery();

        if (query != null && !query.isEmpty()) {
            List<Pair<String,String>> params = com.galleno.common.Uri.parseParameters(query);

            boolean addParsTo = false;
            Iterator<Pair<String,String>> it = params.iterator();
            while(it.hasNext()) {
                Pair<String,String> par = it.next();
                // Parameter names match case-insensitively, but only the exact value "app" turns
                // on appending to the application.
                if (par.first.toLowerCase().equals("appendparametersto")) {
                    if (par.second != null && !par.second.isEmpty() && par.second.equals("app")) addParsTo = true;

                    it.remove();
                }
                else if (par.first.toLowerCase().equals("deckey")) {
                    // hex-encoded 16-byte decryption key
                    if (par.second != null && par.second.length() == 32) {
                        byte[] v = new byte[16];

                        for(int i = 0; i < 16; ++i) {
                            v[i] = (byte)Integer.parseInt(par.second.substring(i*2, i*2+2), 16);
                        }

                        encrypter = new Encrypter(EncryptionType.Hls, v);
                    }

                    it.remove();
                }
            }

            // Only parameters not consumed above are recombined; publishName itself never carries
            // the query.
            query = com.galleno.common.Uri.combineParameters(params);

            if (query == null || query.isEmpty()) {
                // nothing left to append
            }
            else if (addParsTo) {
                application += '?'+query;
            }
            else {
                fullPublishName += '?'+query;
            }
        }

        String userInfo = uri.getEncodedUserInfo();

        if (userInfo != null && !userInfo.isEmpty()) {
            // Split happens before decoding, so a ':' inside a part must be sent as %3A:
            // "bob:p%3Ass" gives user "bob" and password "p:ss". Any other count of parts is
            // rejected.
            String[] creds = userInfo.split(":");

            if (creds == null || creds.length != 2) throw new Exception("Corrupted credentials");

            credentials = new RtmpCredentials();
            credentials.UserId = URLDecoder.decode(creds[0], "UTF-8");
            credentials.UserPassword = URLDecoder.decode(creds[1], "UTF-8");
        }

        transport = new SocketTransport();
        transport.addSocketTransportEventListener(this);

        // Publisher mode allows a single transport connection; the other mode allows up to 10.
        if (publishMode) {
            transport.setMaxConnections(1);
        }
        else {
            transport.setMaxConnections(10);
        }

        transport.initialize();
    }

    /**
     * Runs on whichever thread changed the state, sometimes while holding this object's monitor,
     * so listeners run synchronously and should not block.
     */
    private void invokeStateChanged() {
        if (!stateListeners.isEmpty()) {
            Enumeration<StateListener> e = stateListeners.elements();

            while (e.hasMoreElements()) {
                StateListener listener = e.nextElement();
                listener.onStateChanged(this, state);
            }
        }
    }
}

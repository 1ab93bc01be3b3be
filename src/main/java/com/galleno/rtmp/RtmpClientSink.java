/*
 * Adapts the media pipeline's network sink interface onto an RtmpMessageStream: addStream records
 * each index's MediaType, and pushMedia rescales packet times to milliseconds from the first
 * packet and forwards them. Most setters just store values, while the uniqueId, state, nextUri and
 * rotationPeriod setters throw UnsupportedOperationException, and open, start and close do
 * nothing. messageStream and streams are package-visible, so other classes in com.galleno.rtmp can
 * attach the message stream. The package-level onStateChanged and onError relay events to
 * MediaStateListeners, and stop asks ForceDisconnectListeners to drop the connection.
 */
package com.galleno.rtmp;

import com.galleno.common.MediaType;
import com.galleno.common.PacketBuffer;
import com.galleno.media.MediaEventListener;
import com.galleno.media.MediaState;
import com.galleno.media.MediaStateListener;
import com.galleno.network.INetworkSink;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.Callable;

public class RtmpClientSink implements INetworkSink {
    private UUID uniqueId = UUID.randomUUID();
    /**
     * Long.MIN_VALUE until the first forwarded packet, whose Pts becomes time zero for every
     * stream index.
     */
    private long baseTimestamp = Long.MIN_VALUE;
    /**
     * Only moves forward in ordinal order through onStateChanged.
     */
    private volatile MediaState state=MediaState.Initialized;
    private String uri = null;
    private boolean accept = false;
    private String publishingPath = null;
    private String receivedUri = null;
    private SocketAddress endPoint = null;
    private int socketError = 0;

    private Vector<MediaEventListener> mediaListeners=new Vector<MediaEventListener>();
    private Vector<MediaStateListener> stateListeners= new Vector<MediaStateListener>();
    private Vector<ForceDisconnectListener> forceDisconnectListeners = new Vector<ForceDisconnectListener>();

    /**
     * Indexed by the pipeline's stream index; slots never given to addStream stay null.
     */
    List<MediaType> streams = new ArrayList<MediaType>();
    RtmpMessageStream messageStream = null;

    @Override
    public void close() {
    }

    @Override
    public boolean isNetworkSink() {
        return true;
    }

    @Override
    public UUID uniqueId() {
        return uniqueId;
    }

    @Override
    public void uniqueId(UUID uid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String uri() {
        return uri;
    }

    @Override
    public void uri(String uri) throws Exception {
      this.uri = uri;
    }

    @Override
    public void nextUri(Callable<String> getNextUriCallback) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public Callable<String> nextUri() {
        return null;
    }

    @Override
    public MediaState state() {
        return state;
    }

    @Override
    public void state(MediaState s) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void open() throws Exception {
    }

    @Override
    public int rotationPeriod() {
        return 0;
    }

    @Override
    public void rotationPeriod(int milliseconds) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean accept() {
        return accept;
    }

    @Override
    public void accept(boolean b) {
        this.accept=b;
    }

    @Override
    public String publishingPath() {
        return publishingPath;
    }

    @Override
    public void publishingPath(String s) {
        this.publishingPath=s;
    }

    @Override
    public String receivedUri() {
        return receivedUri;
    }

    @Override
    public void receivedUri(String s) {
        this.receivedUri=s;
    }

    @Override
    public SocketAddress endPoint() {
        return endPoint;
    }

    @Override
    public void endPoint(SocketAddress socketAddress) {
        this.endPoint=socketAddress;
    }

    @Override
    public int socketError() {
        return socketError;
    }

    @Override
    public void socketError(int i) {
        socketError=i;
    }

    @Override
    public void addMediaStateListener(MediaStateListener mediaStateListener) {
        stateListeners.add(mediaStateListener);
    }

    @Override
    public void removeMediaStateListener(MediaStateListener mediaStateListener) {
        stateListeners.remove(mediaStateListener);
    }

    public void addForceDisconnectListener(ForceDisconnectListener forceDisconnectListener) {
        forceDisconnectListeners.add(forceDisconnectListener);
    }

    public void removeForceDisconnectListener(ForceDisconnectListener forceDisconnectListener) {
        forceDisconnectListeners.remove(forceDisconnectListener);
    }

    @Override
    public void start() throws Exception {
    }

    /**
     * Leaves state untouched; each ForceDisconnectListener receives this sink and decides how to
     * disconnect.
     */
    @Override
    public void stop() {
        if (!forceDisconnectListeners.isEmpty()) {
            Enumeration<ForceDisconnectListener> e=forceDisconnectListeners.elements();

            while(e.hasMoreElements()){
                ForceDisconnectListener listener = e.nextElement();

                listener.onForceDisconnect(this);
            }
        }
    }

    @Override
    public void addStream(int index, MediaType mediaType) {
        // Pads with nulls so any index can be set: addStream(2, t) on an empty list gives [null,
        // null, t.clone()].
        while(index >= streams.size()) {
            streams.add(null);
        }

        streams.set(index, mediaType.clone());
    }

    @Override
    public void pushMedia(int index, PacketBuffer packet) {
        // Packets are dropped while messageStream is null, and also when the index is past the end
        // of streams or its slot has not been filled yet.
        if (messageStream != null && index < streams.size() && streams.get(index) != null) {
            if (baseTimestamp == Long.MIN_VALUE) baseTimestamp = packet.Pts;

            MediaType mediaType = streams.get(index);
            // Multiplies before dividing to keep precision: with Timescale 1/90000, a Pts 90000
            // ticks after the base gives 90000*1000*1/90000 = 1000 ms. The same value is sent as
            // both dts and pts.
            long dts = (packet.Pts-baseTimestamp)*1000*mediaType.Timescale.Num/mediaType.Timescale.Den;

            // Passes the packet's whole backing array together with its ActualSize as the length.
            messageStream.PushMediaData(mediaType.ContentType,
                    1, dts, dts, packet.KeyFrame, packet.ActualSize(), packet.Buffer().array());
        }
    }

    void onStateChanged(MediaState st) {
        // A repeated or earlier state is ignored, so listeners hear each forward step at most
        // once.
        if(this.state.ordinal()<st.ordinal()) {
            this.state = st;

            if (!stateListeners.isEmpty()) {

                Enumeration<MediaStateListener> e = stateListeners.elements();

                while (e.hasMoreElements()) {
                    MediaStateListener listener = e.nextElement();

                    listener.onStateChanged(this, st);
                }
            }
        } //Else skip notification, was invoked previously
    }

    /**
     * Relays the error text and flag to every state listener without changing state.
     */
    void onError(String s, boolean b) {
        if (!stateListeners.isEmpty()) {
            Enumeration<MediaStateListener> e = stateListeners.elements();

            while (e.hasMoreElements()) {
                MediaStateListener listener = e.nextElement();

                listener.onError(this, s, b);
            }
        }
    }
}

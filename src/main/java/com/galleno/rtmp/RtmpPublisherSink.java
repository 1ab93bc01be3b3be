/*
 * Publishes encoded audio and video packets to an RTMP server through an RtmpClient, behind the
 * IMediaSink lifecycle. open resolves the target URI and connects a client, whose Active callback
 * moves the sink to Opened. addStream registers input streams with the client, and start needs an
 * Active client plus at least one stream. pushMedia rescales timestamps to milliseconds from a
 * shared base and forwards each packet. On client errors it either reports a critical error or
 * rebuilds the client with a doubling back-off. One ReentrantLock guards the shared fields, and
 * state changes and errors reach listeners through posts to a Handler.
 */
package com.galleno.rtmp;

import android.os.Handler;

import com.galleno.common.ContentType_t;
import com.galleno.common.FileLog;
import com.galleno.common.License;
import com.galleno.common.MediaType;
import com.galleno.common.PacketBuffer;
import com.galleno.common.Rational;
import com.galleno.media.IMediaSink;
import com.galleno.media.MediaState;
import com.galleno.media.MediaStateListener;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

public class RtmpPublisherSink  implements IMediaSink {

    /**
     * Ceiling for the reconnection back-off, in seconds (600, ten minutes).
     */
    private final int MaxReconnectionIntervalSec = 10 * 60;

    private UUID uniqueId = UUID.randomUUID();
    private String uri = null;
    /**
     * Consulted only when uri is null or empty, both in open and in every restart, so it can
     * supply a different target on each reconnection.
     */
    private Callable<String> nextUri = null;
    private MediaType videoMediaType = null;
    private MediaType audioMediaType = null;
    private int inputVideoStreamId = -1;
    private int inputAudioStreamId = -1;
    /**
     * Maps the caller's stream index to the current client's output stream id. open and restart
     * replace it, and pushMedia drops packets whose index is absent.
     */
    private Hashtable<Integer, Integer> input2OutputStreamIndex = null;
    private RtmpClient rtmpClient = null;
    private int streamingVideoStreamId = -1;
    private int streamingAudioStreamId = -1;
    /**
     * Whether Start has been called on the current client. restart clears it, so a rebuilt client
     * is started by pushMedia once it reports Active.
     */
    private boolean rtmpClientStarted = false;
    /**
     * Long.MIN_VALUE means no packet has fixed the timing base yet. open and restart leave it
     * unchanged, so timestamps stay continuous across reconnections.
     */
    private long baseTimestamp = Long.MIN_VALUE;
    private boolean disposed = false;
    /**
     * Stamped at construction and after each successful client rebuild. Once pushing has gone on
     * for 60 s past it, the back-off interval drops back to 1 second.
     */
    private long lastConnected = System.currentTimeMillis();
    /**
     * Stamped when pushMedia sees the client in Error. restart waits
     * currentReconnectionIntervalSec from this moment before rebuilding.
     */
    private long lastDisconnected = Long.MIN_VALUE;
    private int currentReconnectionIntervalSec = 1;
    private long started = System.currentTimeMillis();
    /**
     * Volatile so threads spinning on tryLock can see stop() without holding the lock. Only open
     * clears it.
     */
    private volatile boolean stoppingStreaming = false;

    private final ReentrantLock lock = new ReentrantLock();
    private volatile MediaState state = MediaState.Initialized;
    /**
     * Bound to the Looper of the constructing thread, so listener callbacks run on that thread,
     * which must have a Looper.
     */
    private Handler handler = new Handler();
    private Vector<MediaStateListener> stateListeners = new Vector<MediaStateListener>();

    public RtmpPublisherSink() throws Exception {
        // Construction fails unless the license allows the RTMP publisher function.
        if (!License.check("RTMP", License.Functions.Publisher))
            throw new Exception("Invalid license");
    }

    @Override
    protected void finalize() {
        close();
    }

    @Override
    public void close() {
        // stop closes the client and announces Closed. disposed then makes pushMedia ignore every
        // later packet for good.
        stop();
        lock.lock();
        try {
            if (rtmpClient != null) {
                rtmpClient.close();
                rtmpClient = null;
            }
            disposed = true;
        } catch (Exception e) {
        } finally {
            lock.unlock();
        }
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
    public void uniqueId(UUID uniqueId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String uri() {
        lock.lock();
        String returnValue = uri;
        lock.unlock();
        return returnValue;
    }

    @Override
    public void uri(String value) throws Exception {
        lock.lock();
        try {
            // Nothing returns the state to Initialized, so the target can only be set before the
            // first open.
            if (state != MediaState.Initialized)
                throw new Exception("Value can't be changed after the streaming started");
            uri = value;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Callable<String> nextUri() {
        lock.lock();
        Callable<String> returnValue = nextUri;
        lock.unlock();
        return returnValue;
    }

    @Override
    public void nextUri(Callable<String> value) throws Exception {
        lock.lock();
        try {
            if (state != MediaState.Initialized)
                throw new Exception("Value can't be changed after the streaming started");
            nextUri = value;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public MediaState state() {
        lock.lock();
        MediaState returnValue = state;
        lock.unlock();
        return returnValue;
    }

    @Override
    public void state(MediaState value) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public int rotationPeriod() {
        return 0;
    }

    @Override
    public void rotationPeriod(int rotationPeriod) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public void open() throws Exception {
        lock.lock();
        try {
            // Only one open is allowed per instance, because open, stop and the client callback
            // never restore Initialized.
            if (state != MediaState.Initialized)
                throw new Exception("Already opening");
            String effectiveUri = null;
            // A non-empty fixed uri wins over nextUri. An exception from nextUri.call() propagates
            // to the caller, and state stays Initialized.
            if (uri != null && !uri.isEmpty())
                effectiveUri = uri;
            else if (nextUri != null)
                effectiveUri = nextUri.call();
            if (effectiveUri == null || effectiveUri.isEmpty())
                throw new IllegalArgumentException("URI is not set");
            FileLog.Logd("RtmpPublisherSink", "Opening streaming to %s...", effectiveUri);
            // Per-session fields are cleared before the client exists, so streams added earlier
            // are forgotten and must be added again after open.
            stoppingStreaming = false;
            videoMediaType = null;
            audioMediaType = null;
            rtmpClientStarted = false;
            inputVideoStreamId = -1;
            inputAudioStreamId = -1;
            input2OutputStreamIndex = new Hashtable<Integer, Integer>();
            state = MediaState.Opening;
            invokeStateEvent();
            rtmpClient = new RtmpClient(effectiveUri);
            rtmpClient.addMediaStateListener(new RtmpClient.StateListener() {
                @Override
                public void onStateChanged(Object sender, RtmpClient.State state) {
                    // The client's callback only promotes Active to Opened. Connection errors
                    // surface later, in pushMedia.
                    RtmpClient_StateChanged(sender, state);
                }
            });
            // Connection completion is reported asynchronously through the listener. If Connect
            // throws, state stays Opening with the client kept.
            rtmpClient.Connect();
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public void start() throws Exception {
        FileLog.Logd("RtmpPublisherSink", "Starting streaming...");
        lock.lock();
        try {
            if (rtmpClient == null)
                throw new Exception("RTMP connection not ready");
            // start is valid only after the client reached Active (state Opened) and at least one
            // video or audio stream was added.
            if(rtmpClient.CurrentState() != RtmpClient.State.Active)
                throw new Exception("RTMP connection not ready");
            if (audioMediaType == null && videoMediaType == null)
                throw new IllegalArgumentException("No media streams specified");
            state = MediaState.Started;
            invokeStateEvent();
            // The client is started at most once. pushMedia also starts it lazily if streaming
            // reaches Active without start().
            if (!rtmpClientStarted) {
                rtmpClient.Start();
                rtmpClientStarted = true;
            }
            FileLog.Logd("RtmpPublisherSink", "Streaming started");
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public void stop() {
        FileLog.Logd("RtmpPublisherSink", "Stopping streaming...");
        lock.lock();
        try {
            // Set first so addStream, pushMedia and the client callback stop waiting for the lock
            // and return.
            stoppingStreaming = true;
            if (rtmpClient != null) {
                try {
                    // Close errors are swallowed so that the state still becomes Closed.
                    rtmpClient.close();
                } catch (Exception e) {
                }
                rtmpClient = null;
            }
            // Closed is announced only on the first stop, since close() calls stop again.
            if (state != MediaState.Closed) {
                state = MediaState.Closed;
                invokeStateEvent();
            }
            FileLog.Logd("RtmpPublisherSink", "Streaming stopped");
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public void addStream(int streamIndex, MediaType mediaType) {
        FileLog.Logd("RtmpPublisherSink", "Adding stream %d %s", streamIndex, mediaType.toString());
        // Polls tryLock every 10 ms instead of blocking, and gives up once a stop is in progress.
        while (!lock.tryLock()) {
            if (stoppingStreaming)
                return;
            try {
                Thread.sleep(10);
            } catch (Exception e) {
            }
        }
        try {
            // Without a client (before open or after stop) the stream is silently ignored.
            if (rtmpClient == null)
                return;
            // If AddStream throws, the exception is swallowed and the index is never mapped, so
            // its packets are dropped.
            int outputStreamId = rtmpClient.AddStream(mediaType.clone());
            // One video and one audio stream are tracked; a second of the same type replaces the
            // first. Other content types are still mapped, and pushMedia treats every non-video
            // mapping as audio, dropping it when no audio stream exists.
            switch (mediaType.ContentType) {
                case Video:
                    inputVideoStreamId = streamIndex;
                    videoMediaType = mediaType.clone();
                    streamingVideoStreamId = outputStreamId;
                    break;
                case Audio:
                    inputAudioStreamId = streamIndex;
                    audioMediaType = mediaType.clone();
                    streamingAudioStreamId = outputStreamId;
                    break;
            }
            input2OutputStreamIndex.put(streamIndex, outputStreamId);
        } catch (Exception e) {
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public void pushMedia(int streamIndex, PacketBuffer packetBuffer) {
        // Same polling wait as addStream, so a packet pushed during stop is discarded rather than
        // blocking.
        while (!lock.tryLock()) {
            if (stoppingStreaming)
                return;
            try {
                Thread.sleep(10);
            } catch (Exception e) {
            }
        }
        try {
            if (disposed)
                return;
            // Relies on MediaState declaration order: packets are ignored in Stopped and every
            // state declared after it.
            if (state.ordinal() >= MediaState.Stopped.ordinal())
                return;
            if (!input2OutputStreamIndex.containsKey(streamIndex))
                return;
            // A null client here means the previous client was closed by restart, during back-off
            // or after a failed rebuild. Each packet retries restart and is itself dropped.
            if (rtmpClient == null) {
                restart();
                return;
            }
            switch (rtmpClient.CurrentState()) {
                case Active:
                    if (!rtmpClientStarted) {
                        rtmpClient.Start();
                        rtmpClientStarted = true;
                    }
                    if (System.currentTimeMillis() - lastConnected >= 60000)//Reset reconnection interval
                        currentReconnectionIntervalSec = 1;
                    // The output id decides the type. Anything that isn't the video stream is sent
                    // as audio, and dropped if no audio type is known.
                    int streamId = input2OutputStreamIndex.get(streamIndex);
                    Rational timeBase;
                    ContentType_t contentType = ContentType_t.Unknown;
                    if (streamId == streamingVideoStreamId) {
                        timeBase = videoMediaType.Timescale;
                        contentType = ContentType_t.Video;
                        // Video delta frames are dropped until some packet has set the base
                        // timestamp.
                        if (baseTimestamp == Long.MIN_VALUE && !packetBuffer.KeyFrame)
                            return;
                    } else if (audioMediaType != null) {
                        timeBase = audioMediaType.Timescale;
                        contentType = ContentType_t.Audio;
                    } else {
                        return;
                    }
                    // The base is the first accepted DTS, lowered whenever an earlier DTS arrives,
                    // so the packet that sets it is sent with DTS 0.
                    if (baseTimestamp == Long.MIN_VALUE || packetBuffer.Dts < baseTimestamp)
                        baseTimestamp = packetBuffer.Dts;
                    // Converts ticks to milliseconds. With a 1/90000 timescale, base 90000 and Dts
                    // 180000, (90000 × 1 × 1000) / 90000 = 1000 ms. PTS uses the same base, so it
                    // can come out negative if it precedes the base.
                    long dts = (packetBuffer.Dts - baseTimestamp) * timeBase.Num * 1000 / timeBase.Den;
                    long pts = (packetBuffer.Pts - baseTimestamp) * timeBase.Num * 1000 / timeBase.Den;
                    // The whole backing array goes over, and ActualSize gives the valid length.
                    rtmpClient.PushMediaData(streamId, contentType, pts, dts, packetBuffer.KeyFrame, packetBuffer.ActualSize(), packetBuffer.Buffer().array());
                    break;
                case Error:
                    // Starts the back-off clock that restart measures against.
                    lastDisconnected = System.currentTimeMillis();
                    switch (rtmpClient.ErrorCode()) {
                        case LowBandwidth:
                            // Low bandwidth and failed authorization are critical. The state
                            // becomes Error, and no restart is attempted.
                            state = MediaState.Error;
                            FileLog.Loge("RtmpPublisherSink", "Bandwidth is not enough");
                            raiseStreamingError("Upload bandwidth of internet connection is too low! Please set lower resolution and bitrate.", true);
                            invokeStateEvent();
                            break;
                        case AuthorizationFailed:
                            state = MediaState.Error;
                            FileLog.Loge("RtmpPublisherSink", "Authorization failed");
                            raiseStreamingError("Authorization failed", true);
                            invokeStateEvent();
                            break;
                        default:
                            FileLog.Loge("RtmpPublisherSink", rtmpClient.ErrorDescription());
                            raiseStreamingError(rtmpClient.ErrorDescription(), false);
                            // Other errors are non-critical. restart closes the client at once,
                            // but it rebuilds only after the back-off, because lastDisconnected
                            // was just set.
                            restart();
                            break;
                    }
                    break;
                default:
                    // In other client states (such as still connecting) the packet is dropped.
                    break;
            }
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public void addMediaStateListener(MediaStateListener listener) {
        stateListeners.add(listener);
    }

    @Override
    public void removeMediaStateListener(MediaStateListener listener) {
        stateListeners.remove(listener);
    }

    private void RtmpClient_StateChanged(Object sender, RtmpClient.State state) {
        switch (state) {
            case Active:
                while (!lock.tryLock()) {
                    if (stoppingStreaming)
                        return;
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                    }
                }
                try {
                    // Uses MediaState order, so a reconnection that becomes Active after the sink
                    // has moved on does not pull the state back to Opened.
                    if (this.state.ordinal() < MediaState.Opened.ordinal()) {
                        this.state = MediaState.Opened;
                        invokeStateEvent();
                    }
                } finally {
                    lock.unlock();
                }
                break;
        }
    }

    /**
     * Runs with the lock held by pushMedia. It always discards the current client, then rebuilds
     * only if the back-off has elapsed. Example: after an error at time T with interval 1, calls
     * before T+1 s just return. The first call after that doubles the interval to 2 and
     * reconnects, and later errors wait 2, 4, 8 … s up to 600.
     */
    private void restart() {
        rtmpClientStarted = false;
        if (rtmpClient != null) {
            rtmpClient.close();
            rtmpClient = null;
        }
        if (System.currentTimeMillis() - lastDisconnected < currentReconnectionIntervalSec * 1000)//Not so fast! Wait for reasonable time interval.
            return;
        // Doubled before the attempt, so a failed rebuild also lengthens the next wait.
        currentReconnectionIntervalSec *= 2;
        if (currentReconnectionIntervalSec > MaxReconnectionIntervalSec)
            currentReconnectionIntervalSec = MaxReconnectionIntervalSec;
        FileLog.Logd("RtmpPublisherSink", "Re-creating RTMP client...");
        try {
            String effectiveUri = null;
            if (uri != null && !uri.isEmpty())
                effectiveUri = uri;
            else if (nextUri != null)
                effectiveUri = nextUri.call();
            if (effectiveUri == null || effectiveUri.isEmpty())
                throw new IllegalArgumentException("URI is not set");
            FileLog.Logd("RtmpPublisherSink", "Opening streaming to %s...", effectiveUri);
            rtmpClient = new RtmpClient(effectiveUri);
            rtmpClient.addMediaStateListener(new RtmpClient.StateListener() {
                @Override
                public void onStateChanged(Object sender, RtmpClient.State state) {
                    RtmpClient_StateChanged(sender, state);
                }
            });
            rtmpClient.Connect();
        } catch (Exception e) {
            FileLog.Loge("RtmpPublisherSink", "Failed to create RTMP client: %s", e.toString());
            if (rtmpClient != null) {
                rtmpClient.close();
                rtmpClient = null;
            }
            return;
        }
        lastConnected = System.currentTimeMillis();
        // Only the remembered video and audio streams are registered again. Mappings for other
        // content types made by addStream do not survive a rebuild.
        input2OutputStreamIndex = new Hashtable<Integer, Integer>();
        if (videoMediaType != null) {
            streamingVideoStreamId = rtmpClient.AddStream(videoMediaType);
            input2OutputStreamIndex.put(inputVideoStreamId, streamingVideoStreamId);
        }
        if (audioMediaType != null) {
            streamingAudioStreamId = rtmpClient.AddStream(audioMediaType);
            input2OutputStreamIndex.put(inputAudioStreamId, streamingAudioStreamId);
        }
    }

    private void invokeStateEvent() {
        // The runnable reads state when it runs, not when it is posted, so listeners get the state
        // current at delivery.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!stateListeners.isEmpty()) {
                    Enumeration<MediaStateListener> enumeration = stateListeners.elements();
                    while (enumeration.hasMoreElements()) {
                        MediaStateListener listener = enumeration.nextElement();
                        listener.onStateChanged(RtmpPublisherSink.this, state);
                    }
                }
            }
        });
    }

    /**
     * critical is true only for low bandwidth and authorization failure, where the sink stops
     * retrying.
     */
    private void raiseStreamingError(final String error, final boolean critical) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!stateListeners.isEmpty()) {
                    Enumeration<MediaStateListener> enumeration = stateListeners.elements();
                    while (enumeration.hasMoreElements()) {
                        MediaStateListener listener = enumeration.nextElement();
                        listener.onError(RtmpPublisherSink.this, error, critical);
                    }
                }
            }
        });
    }
}

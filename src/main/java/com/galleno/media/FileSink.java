/*
 * Records timestamped packets from numbered input streams into MP4 files through MediaMuxer,
 * optionally starting a new file after a set number of seconds. Callers set uri, nextUri and
 * rotationPeriod while the sink is Initialized, call open(), add each stream with addStream, then
 * call start(), which creates the muxer and its tracks. After that, pushMedia writes samples.
 * stop() and close() release the muxer. One ReentrantLock guards all mutable fields. pushMedia and
 * addStream poll for that lock and give up once stopping is set. Each state change is posted to
 * listeners through a Handler.
 */
package com.galleno.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;

import com.galleno.common.Codec_t;
import com.galleno.common.ContentType_t;
import com.galleno.common.FileLog;
import com.galleno.common.H264ConfigurationParser;
import com.galleno.common.License;
import com.galleno.common.MediaType;
import com.galleno.common.PacketBuffer;

import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

public class FileSink implements IMediaSink {

    /**
     * The id is random per instance and fixed, because the setter overload always throws.
     */
    private UUID uniqueId = UUID.randomUUID();
    private String uri = null;
    private Callable<String> nextUri = null;
    private Hashtable<Integer, StreamDescriptor> streams = null;
    /**
     * Long.MIN_VALUE means no base has been chosen yet. The field is reset on each file switch so
     * every file starts its timeline again.
     */
    private long baseTimestamp = Long.MIN_VALUE;
    private boolean disposed = false;
    private long started = System.currentTimeMillis();
    /**
     * This flag is volatile because the tryLock polling loops read it without holding the lock.
     */
    volatile private boolean stopping = false;
    final private ReentrantLock lock = new ReentrantLock();

    volatile private MediaState state = MediaState.Initialized;
    private MediaMuxer muxer = null;
    private MediaCodec.BufferInfo bufferInfo = null;
    private ByteBuffer byteBuffer = null;
    /**
     * The period is in seconds and is compared against milliseconds times 1000; 0 or less turns
     * rotation off.
     */
    private int rotationPeriod = 0;
    private long lastFileOpened = 0;
    /**
     * This is the input index whose key frames trigger a file switch and whose first accepted
     * packet gates writing of every stream.
     */
    private int anchorStreamIndex = 0;

    /**
     * Creates file media sink
     * @throws Exception
     */
    public FileSink() throws Exception {
        // Construction fails unless the FileOperations licence function is available.
        if (!License.check("Media", License.Functions.FileOperations))
            throw new Exception("Invalid license");
    }

    @Override
    protected void finalize() {
        this.close();
    }

    @Override
    public void close() {
        // stop() already releases the muxer and sets the state. This method then marks the sink
        // disposed, so any later pushMedia returns at once.
        stop();
        lock.lock();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (muxer != null) {
                    try {
                        muxer.stop();
                    } catch (Exception ex) {
                    }
                    try {
                        muxer.release();
                    } catch (Exception ex) {
                    }
                    muxer = null;
                }
            }
            bufferInfo = null;
            byteBuffer = null;
            disposed = true;
        } catch (Exception ex) {
        } finally {
            lock.unlock();
        }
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
    public String uri() {
        // The lock is taken only so a value written under the lock by another thread is visible
        // here.
        lock.lock();
        String s = uri;
        lock.unlock();
        return s;
    }

    @Override
    public void uri(String value) throws Exception {
        lock.lock();
        try {
            // Configuration is frozen once the state leaves Initialized, which open() does.
            if (state != MediaState.Initialized)
                throw new Exception("Value can't be changed after the writing started");
            this.uri = value;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Callable<String> nextUri() {
        lock.lock();
        Callable<String> f = nextUri;
        lock.unlock();
        return f;
    }

    @Override
    public void nextUri(Callable<String> value) throws Exception {
        lock.lock();
        try {
            if (state != MediaState.Initialized)
                throw new Exception("Value can't be changed after the writing started");
            this.nextUri = value;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public MediaState state() {
        lock.lock();
        MediaState s = state;
        lock.unlock();
        return s;
    }

    @Override
    public void state(MediaState value) throws Exception {
        throw new UnsupportedOperationException();
    }

    @Override
    public int rotationPeriod() {
        lock.lock();
        int p = rotationPeriod;
        lock.unlock();
        return p;
    }

    @Override
    public void rotationPeriod(int value) throws Exception {
        lock.lock();
        try {
            if (state != MediaState.Initialized)
                throw new Exception("Value can't be changed after the writing started");
            this.rotationPeriod = value;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void open() throws Exception {
        lock.lock();
        try {
            // Only an Initialized sink can open. No shown path returns the state to Initialized,
            // so a sink is opened at most once.
            if (state != MediaState.Initialized)
                throw new Exception("Already opening");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                throw new UnsupportedClassVersionError("Writing to file is supported on Android 4.3+");
            FileLog.Logd("FileSink", "Opening file %s...", uri);
            stopping = false;
            // A fresh stream table is created here, and addStream relies on it existing.
            streams = new Hashtable<Integer, StreamDescriptor>();
            lastFileOpened = System.currentTimeMillis();
            state = MediaState.Opened;
            invokeStateEvent();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void start() throws Exception {
        FileLog.Logd("FileSink", "Starting writing...");
        lock.lock();
        try {
            if (state != MediaState.Opened)
                throw new Exception("File not ready");
            if (streams == null || streams.size() == 0)
                throw new IllegalArgumentException("No media streams specified");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
                throw new UnsupportedClassVersionError("Writing to file is supported on Android 4.3+");
            // The anchor is the first video stream met while iterating, which ends the loop.
            // Failing that, it is the first audio stream met. Hashtable iteration order is not
            // insertion order. For example, with stream 0 as audio and stream 1 as video, the
            // anchor is 1. With neither kind present, the anchor is -1.
            int vix = -1, aix = -1;
            for (StreamDescriptor sd : streams.values()) {
                if (sd.MediaType.ContentType == ContentType_t.Video) {
                    vix = sd.InputIndex;
                    break;
                }
                if (sd.MediaType.ContentType == ContentType_t.Audio) {
                    if (aix < 0)
                        aix = sd.InputIndex;
                }
            }
            if (vix >= 0)
                anchorStreamIndex = vix;
            else
                anchorStreamIndex = aix;
            bufferInfo = new MediaCodec.BufferInfo();
            // The copy buffer starts at 100 KiB; pushMedia enlarges it when a packet is bigger.
            byteBuffer = ByteBuffer.allocate(100 * 1024);
            String filename = null;
            // A set uri takes precedence for the first file; nextUri is called only when uri is
            // null or empty.
            if (uri != null && !uri.isEmpty())
                filename = uri;
            else if (nextUri != null)
                filename = nextUri.call();
            if (filename == null || filename.isEmpty())
                throw new IllegalArgumentException("URI is not set");
            FileLog.Logd("FileSink", "Start writing to %s", filename);
            muxer = new MediaMuxer(filename, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            for (StreamDescriptor sd : streams.values()) {
                MediaFormat f = sd.MediaType.toMediaFormat();
                // Every track must be added before muxer.start(). OutputIndex maps each input
                // index to its muxer track.
                sd.OutputIndex = muxer.addTrack(f);
            }
            muxer.start();
            // The rotation period is counted from when the muxer actually started, not from
            // open().
            lastFileOpened = System.currentTimeMillis();
            state = MediaState.Started;
            invokeStateEvent();
            FileLog.Logd("FileSink", "Writing started");
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void stop() {
        FileLog.Logd("FileSink", "Stopping writing...");
        lock.lock();
        try {
            // The flag is set first, so threads polling for the lock in pushMedia or addStream
            // return instead of waiting for it.
            stopping = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (muxer != null) {
                    try {
                        muxer.stop();
                    } catch (Exception ex) {
                    }
                    try {
                        muxer.release();
                    } catch (Exception ex) {
                    }
                    muxer = null;
                }
            }
            bufferInfo = null;
            byteBuffer = null;
            // The state only moves forward. Stopped, Closed and Error are left as they are, so the
            // Stopped event is raised at most once even though close() calls stop() again.
            if (state.ordinal() < MediaState.Stopped.ordinal()) {
                state = MediaState.Stopped;
                invokeStateEvent();
                FileLog.Logd("FileSink", "Writing stopped");
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void addStream(int inputIndex, MediaType mediaType) {
        FileLog.Logd("FileSink", "Adding stream %d %s", inputIndex, mediaType.toString());
        // The lock is polled every 10 ms rather than waited on, so a feeding thread drops out as
        // soon as stopping is set.
        while (!lock.tryLock()) {
            if (stopping)
                return;
            try {
                Thread.sleep(10);
            } catch (Exception ex) { }
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Tracks are fixed once the muxer starts, so adding a stream is refused while the
                // sink is Started.
                if (state == MediaState.Started)
                    throw new Exception("Streams can't be added after the writing started");
                // The Annex B conversion is applied to the cloned object mt, which is what gets
                // stored, not to the argument. Before open() the table is null, and the resulting
                // exception is only logged.
                MediaType mt = mediaType.clone();
                if (mt.CodecId == Codec_t.H264)
                    H264ConfigurationParser.ConvertCodecPrivateDataToAnnexB(mt);
                StreamDescriptor sd = new StreamDescriptor();
                sd.InputIndex = inputIndex;
                sd.MediaType = mt;
                sd.OutputIndex = -1;
                sd.FirstFrame = true;
                // Reusing an input index replaces the earlier descriptor.
                streams.put(inputIndex, sd);
            }
        } catch (Exception e) {
            FileLog.Loge("FileSink", "Add stream exception: %s", e.toString());
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void pushMedia(int streamIndex, PacketBuffer pb) throws Exception {
        while (!lock.tryLock()) {
            if (stopping)
                return;
            try {
                Thread.sleep(10);
            } catch (Exception ex) { }
        }
        try {
            if (disposed)
                return;
            // Packets arriving at or past Stopped, or before start() created the muxer, are
            // silently dropped.
            if (state.ordinal() >= MediaState.Stopped.ordinal())
                return;
            if (muxer == null)
                return;
            if (!streams.containsKey(streamIndex))
                return;
            // Switch to the next file on a key frame of the anchor stream once the period has passed
            if (rotationPeriod > 0 && nextUri != null &&
                    System.currentTimeMillis() - lastFileOpened >= rotationPeriod * 1000 &&
                    streamIndex == anchorStreamIndex && pb.KeyFrame) {
                // Example: with rotationPeriod 60, the first anchor key frame arriving at least
                // 60000 ms after the last file opened closes that file and opens the name nextUri
                // returns.
                String filename = nextUri.call();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    try {
                        muxer.stop();
                    } catch (Exception ex) {
                    }
                    try {
                        muxer.release();
                    } catch (Exception ex) {
                    }
                    muxer = null;
                    FileLog.Logd("FileSink", "Start writing to %s", filename);
                    muxer = new MediaMuxer(filename, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    for (StreamDescriptor sd : streams.values()) {
                        MediaFormat f = sd.MediaType.toMediaFormat();
                        sd.OutputIndex = muxer.addTrack(f);
                        // Each descriptor is reset so video waits for a key frame in the new file
                        // and duplicate-timestamp tracking starts over.
                        sd.FirstFrame = true;
                        sd.LastTimestamp = -1;
                    }
                    muxer.start();
                }
                lastFileOpened = System.currentTimeMillis();
                baseTimestamp = Long.MIN_VALUE;
            }
            StreamDescriptor sd = streams.get(streamIndex);
            if (sd.MediaType.ContentType == ContentType_t.Video) {
                // Video packets are dropped until a key frame arrives, so each file starts
                // decodable. Other content types clear FirstFrame on their first packet.
                if (sd.FirstFrame && !pb.KeyFrame)
                    return;
            }
            sd.FirstFrame = false;
            // No stream is written until the anchor's FirstFrame is cleared, which for a video
            // anchor needs a key frame.
            if (streams.get(anchorStreamIndex).FirstFrame)
                return;
            // The base is the lowest DTS seen since the file opened, and a later, lower DTS moves
            // it down.
            if (baseTimestamp == Long.MIN_VALUE || pb.Dts < baseTimestamp) {
                baseTimestamp = pb.Dts;
                FileLog.Logd("FileSink", "Set base timestamp %d", pb.Dts);
            }
            // Example: with a base of 1000 and a Pts of 1040, the timestamp becomes 40. If the
            // track's last timestamp was already 40, it becomes 41, so each track's timestamps
            // strictly increase.
            long actualTimestamp = pb.Pts - baseTimestamp;
            if (sd.LastTimestamp >= actualTimestamp)
                actualTimestamp = sd.LastTimestamp + 1;
            sd.LastTimestamp = actualTimestamp;
            int bufferFlags = 0;
            if (pb.KeyFrame)
                bufferFlags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
            // The timestamp is multiplied by 1000 for presentationTimeUs, so packet timestamps are
            // treated as milliseconds. The size is ActualSize minus Position.
            bufferInfo.set(0, pb.ActualSize() - pb.Position(), actualTimestamp * 1000, bufferFlags);
            // The buffer grows to 1.5 times the packet size. For example, a 120000-byte packet
            // against a 102400-byte buffer gives a new buffer of 180000 bytes.
            if (byteBuffer.capacity() < pb.ActualSize())
                byteBuffer = ByteBuffer.allocate(pb.ActualSize() * 3 / 2);
            byteBuffer.position(0);
            // The limit bounds the copy, and the position is reset afterwards so the muxer reads
            // from offset 0.
            byteBuffer.limit(pb.ActualSize() - pb.Position());
            byteBuffer.put(pb.Buffer());
            byteBuffer.position(0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                muxer.writeSampleData(sd.OutputIndex, byteBuffer, bufferInfo);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void addMediaStateListener(MediaStateListener value) {
        // The Vector synchronizes itself, so listeners are added and removed without taking the
        // sink lock.
        stateListeners.add(value);
    }

    @Override
    public void removeMediaStateListener(MediaStateListener value) {
        stateListeners.remove(value);
    }

    /**
     * Raises state changed event
     */
    private void invokeStateEvent() {
        // Listeners run on the Handler's thread and receive the state captured when the event
        // was raised.
        final MediaState s = state;
        // Callers hold the lock, so posting makes sure listener code runs later on the Handler's
        // thread and not inside the locked section.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!stateListeners.isEmpty()) {
                    for (Enumeration<MediaStateListener> e = stateListeners.elements(); e.hasMoreElements(); )
                        e.nextElement().onStateChanged(FileSink.this, s);
                }
            }
        });
    }

    /**
     * Raises error event
     * @param errorDescription error description
     * @param isCritical true if the error is critical
     */
    private void raiseStreamingError(final String errorDescription, final boolean isCritical) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!stateListeners.isEmpty()) {
                    for (Enumeration<MediaStateListener> e = stateListeners.elements(); e.hasMoreElements(); )
                        e.nextElement().onError(FileSink.this, errorDescription, isCritical);
                }
            }
        });
    }

    @Override
    public boolean isNetworkSink() {
        return false;
    }

    /**
     * LastTimestamp of -1 means nothing written yet. OutputIndex stays -1 until start() or a file
     * switch adds the track.
     */
    private class StreamDescriptor {
        public int InputIndex;
        public int OutputIndex;
        public MediaType MediaType;
        public boolean FirstFrame;
        public long LastTimestamp = -1;
    }

    /**
     * A Handler built without a Looper binds to the constructing thread's Looper, so the sink must
     * be created on a thread that has one.
     */
    private Handler handler = new Handler();
    private Vector<MediaStateListener> stateListeners = new Vector<MediaStateListener>();
}

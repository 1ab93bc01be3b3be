/*
 * Captures audio from an AudioCaptureDevice on a worker thread and hands it to MediaEventListener
 * objects, either as raw captured packets when no codec is set or as AAC frames produced by an
 * Android MediaCodec encoder. start() spawns the thread running captureThread(). The device
 * callback queues clones of captured packets in capturedPackets, and the loop drains that queue
 * into encoder input buffers and pulls encoded output. The first encoded output becomes the codec
 * private data of a MediaType announced through onNewStream, and later outputs get timestamps
 * computed from a frame count. The lock guards refCount, state transitions and currentMediaType,
 * while the volatile running flag tells the thread to stop. Configuration setters work only before
 * start(), and state changes reach MediaStateListener objects through a Handler post.
 */
package com.galleno.capture;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;

import com.galleno.common.Codec_t;
import com.galleno.common.ContentType_t;
import com.galleno.common.FileLog;
import com.galleno.common.GlobalContext;
import com.galleno.common.License;
import com.galleno.common.MediaType;
import com.galleno.common.PacketBuffer;
import com.galleno.common.PacketBufferAllocator;
import com.galleno.common.Rational;
import com.galleno.media.MediaEventListener;
import com.galleno.media.MediaState;
import com.galleno.media.MediaStateListener;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

public class AudioCaptureSource implements IAudioCaptureSource {
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Counts addRef() calls not yet matched by release(); close() refuses to run while it is above
     * zero, and stop() does nothing while it is above one.
     */
    private int refCount = 0;
    /**
     * Volatile because the capture thread moves it to Started or Error while other threads read it
     * through state() and the posted listener runnables.
     */
    private volatile MediaState state = MediaState.Initialized;

    private int deviceIndex = 1;
    private UUID uniqueId = UUID.randomUUID();

    /**
     * Set by start() and cleared by stop() or by the capture thread on failure; the thread loop,
     * the tryLock spins and the setter guards all poll it.
     */
    private volatile boolean running = false;
    private volatile boolean finished = false;
    private Thread thread = null;
    private Vector<MediaEventListener> mediaListeners = new Vector<MediaEventListener>();
    private Vector<MediaStateListener> stateListeners = new Vector<MediaStateListener>();
    private Handler handler = null;

    private int sampleRate = 44100;
    /**
     * Holds an AudioFormat channel mask, not a channel count; channels() and the encoder setup
     * convert it back to 1 or 2.
     */
    private int channels = AudioFormat.CHANNEL_IN_MONO;
    private int bitrate = 128000;
    private Codec_t audioCodec = Codec_t.Unknown;

    private AudioCaptureDevice captureDevice = null;
    private AudioCaptureDevice.EventListener captureDeviceListener = null;
    /**
     * Owns one reference to each queued clone; every path that removes an entry calls Release(),
     * either right away or after the data has been copied to the encoder.
     */
    private LinkedBlockingQueue<PacketBuffer> capturedPackets = new LinkedBlockingQueue<PacketBuffer>();
    private PacketBufferAllocator encodedAllocator = null;
    private android.media.MediaCodec encoder = null;
    private MediaCodec.BufferInfo bufferInfo = null;
    private ByteBuffer[] inputBuffers = null;
    private ByteBuffer[] outputBuffers = null;
    /**
     * Incremented on each input dequeue that finds no free buffer and on each output poll that
     * returns INFO_TRY_AGAIN_LATER, and reset whenever a buffer is obtained or real output
     * arrives; 1000 failures plus 5 seconds of encoder age force a re-creation.
     */
    private int failedEncodingActions = 0;
    private long encoderCreated = 0;

    /**
     * Set by the capture thread once the first encoder output is seen, cleared by stop(), and read
     * only as a clone through getMediaType().
     */
    private MediaType currentMediaType = null;

    public AudioCaptureSource() {
        encodedAllocator = GlobalContext.allocator();
        // The no-argument Handler binds to the Looper of the constructing thread, so the source
        // must be built on a thread with a Looper, and all state and error callbacks run on that
        // thread.
        handler = new Handler();
    }

    @Override
    public void close() {
        lock.lock();
        try {
            // Reaching zero references is required; release() relies on this when it calls close()
            // after the count drops to zero.
            if (refCount > 0)
                throw new IllegalStateException("Object can't be disposed if reference count is not zero");
            stop();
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
    public void uniqueId(UUID v) {
        // The id is fixed to the random UUID generated at construction.
        throw new UnsupportedOperationException();
    }

    @Override
    public int deviceId() {
        return deviceIndex;
    }

    @Override
    public void deviceId(int v) {
        // Like every setter here, this one is rejected while the capture thread runs, because the
        // thread reads these fields when it creates the device and the encoder.
        if (running)
            throw new IllegalStateException();
        deviceIndex = v;
    }

    @Override
    public int sampleRate() {
        return sampleRate;
    }

    @Override
    public void sampleRate(int v) {
        if (running)
            throw new IllegalStateException();
        sampleRate = v;
    }

    @Override
    public int channels() {
        // Any mask other than mono is reported as 2 channels.
        return channels == AudioFormat.CHANNEL_IN_MONO ? 1 : 2;
    }

    @Override
    public void channels(int v) {
        if (running)
            throw new IllegalStateException();

        if (v == 1 || v == 2)
            channels = (v == 1) ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        else
            throw new IllegalArgumentException();
    }

    @Override
    public int bitrate() {
        return bitrate;
    }

    @Override
    public void bitrate(int v) {
        if (running)
            throw new IllegalStateException();
        bitrate = v;
    }

    @Override
    public Codec_t codec() {
        return audioCodec;
    }

    @Override
    public void codec(Codec_t v) {
        if (running)
            throw new IllegalStateException();
        // Only AAC is accepted, and createEncoder() maps only AAC to a MIME type.
        if (v == Codec_t.AAC)
            audioCodec = v;
        else
            throw new IllegalArgumentException();
    }

    @Override
    public MediaState state() { return state; }

    @Override
    public void addRef()
    {
        // No try/finally is needed here because incrementing an int cannot throw.
        lock.lock();
        ++refCount;
        lock.unlock();
    }

    @Override
    public void release()
    {
        lock.lock();
        try {
            // The lock is reentrant, so close() and stop() can lock again while this method still
            // holds it.
            if (--refCount == 0)
                close();
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public void open() {
        lock.lock();
        try {
            // The state only moves forward, so calling open() again or after start() changes
            // nothing and fires no callback.
            if (state.ordinal() >= MediaState.Opened.ordinal())
                return;
            state = MediaState.Opened;
            invokeStateChanged();
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public void start() {
        lock.lock();
        try {
            if (running)
                return;
            running = true;
            // The thread reads the configuration fields directly, which is why the setters refuse
            // changes once running is true.
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    captureThread();
                }
            });
            thread.start();

            // The Started state is set once the first encoded sample is produced.
            if (state.ordinal() < MediaState.Opened.ordinal()) {
                state = MediaState.Opened;
                invokeStateChanged();
            }
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public void stop() {
        lock.lock();
        try {
            // With more than one reference outstanding, stop is skipped, so another holder keeps
            // capture running.
            if (refCount > 1)
                return;

            FileLog.Logd ("AudioCaptureSource", "Stopping capture...");

            // Cleared before the join so the capture loop and its tryLock spins exit; the thread
            // itself never waits on the blocking lock while it runs.
            running = false;

            if (thread != null) {
                try {
                    thread.join();
                } catch (Exception e) {
                }
                thread = null;
            }

            // Runs after the join, so device, encoder and queue teardown cannot overlap with the
            // thread using them.
            releaseCapture();
            currentMediaType = null;

            if (state.ordinal() < MediaState.Stopped.ordinal()) {
                state = MediaState.Stopped;
                invokeStateChanged();
            }

            FileLog.Logd ("AudioCaptureSource", "Capture stopped");
        }
        finally {
            lock.unlock();
        }
    }

    @Override
    public MediaType getMediaType(int streamNo) {
        if (streamNo != 0)
            throw new IllegalArgumentException();

        // Uses tryLock with 10 ms sleeps instead of lock(), so a caller gets null instead of
        // waiting while the lock is held and running is false. For example, during stop() the lock
        // is held for the whole join and running has already been cleared.
        while (!lock.tryLock()) {
            if (!running)
                return null;
            try {
                Thread.sleep(10);
            }
            catch (Exception e) {}
        }

        MediaType res = null;
        // A clone is returned so callers cannot change the shared instance, and the result is null
        // until the first encoder output has been handled.
        if (currentMediaType != null)
            res = currentMediaType.clone();
        lock.unlock();
        return res;
    }

    @Override
    public void addMediaEventListener(MediaEventListener l) {
        mediaListeners.add(l);
    }

    @Override
    public void removeMediaEventListener(MediaEventListener l) {
        mediaListeners.remove(l);
    }

    @Override
    public void addMediaStateListener(MediaStateListener l) {
        stateListeners.add(l);
    }

    @Override
    public void removeMediaStateListener(MediaStateListener l) {
        stateListeners.remove(l);
    }

    private void captureThread() {
        FileLog.Logd ("AudioCaptureSource", "Audio encoding thread started");

        try {
            // If the license check fails, running is cleared and the thread returns without
            // opening the device.
            if (!License.check("Capture", License.Functions.Capture)) {
                running = false;
                return;
            }

            // These locals track one encoder's lifetime, and every re-creation path resets them
            // together so timestamps and latency restart from the next captured packet.
            long startTime = 0;
            long encodingStartDts = 0;
            long encodedSamplesNumber = 0;
            long lastDts = 0;
            long estimatedDelay = 0;
            boolean noMediaTypeGenerated = true;
            boolean sendNewStream = true;

            // The encoder is created before the device so it is ready when packets start arriving;
            // if creation fails, the loop retries while encoder stays null.
            if (audioCodec != Codec_t.Unknown)
                createEncoder();

            captureDeviceListener = new AudioCaptureDevice.EventListener() {
                @Override
                public void onNewSample(PacketBuffer pb) {
                    if (running) {
                        try {
                            // The queue holds its own clone, so the device's packet is left alone;
                            // if cloning throws, the packet is dropped and only logged.
                            capturedPackets.add(pb.Clone());
                        } catch (java.lang.Exception ex) {
                            FileLog.Logd("AudioCaptureSource", "Allocator exhausted, drop captured buffer");
                        }
                    }
                }
            };

            // The listener is attached only after the device is created, and packets arriving once
            // running is false are ignored.
            captureDevice = AudioCaptureDevice.create(deviceIndex, sampleRate, channels);
            captureDevice.addEventListener(captureDeviceListener);

            // Bytes per frame for 16-bit PCM: 2 for mono and 4 for stereo, used to turn a byte
            // count into a duration.
            int frameSize = (channels == AudioFormat.CHANNEL_IN_MONO ? 1:2) * 2;

            while (running) {
                // set when nothing was processed in this iteration, so the thread sleeps
                boolean hasWork = true;

                // With no codec set, the thread takes the pass-through branch and never creates an
                // encoder.
                if (audioCodec != Codec_t.Unknown) {
                    long now = System.currentTimeMillis();
                    // For example, 1000 failed polls with an encoder created 6 seconds ago trigger
                    // a re-creation, while the same count at 3 seconds waits.
                    if (failedEncodingActions >= 1000) {
                        // we haven't seen buffers ready
                        if ((now - encoderCreated) >= 5000) {
                            FileLog.Logd("AudioCaptureSource", "Too many buffer fails, re-creating encoder...");
                            releaseEncoder();
                            startTime = 0;
                            encodingStartDts = 0;
                            encodedSamplesNumber = 0;
                            lastDts = 0;
                            estimatedDelay = 0;
                            sendNewStream = true;
                        }
                    }

                    if (encoder == null)
                        createEncoder();
                } else {
                    PacketBuffer sample = null;

                    // Pass-through forwards at most one packet per iteration and skips the sleep
                    // when it took one.
                    if (capturedPackets.size() > 0) {
                        sample = capturedPackets.poll();
                        hasWork = false;
                    }

                    if (sample != null) {
                        try {
                            // Listener exceptions are swallowed so one failing listener does not
                            // stop the loop; the packet is still released below.
                            if (!mediaListeners.isEmpty()) {
                                for (Enumeration<MediaEventListener> e = mediaListeners.elements(); e.hasMoreElements(); ) {
                                    e.nextElement().onNewSample(this, sample);
                                }
                            }
                        } catch (Exception ex) {
                        }
                        sample.Release();
                        sample = null;
                    }
                }

                if (encoder != null) {
                    // Each pass feeds queued packets until the queue is empty or the encoder has
                    // no free input buffer; the break then sends control to output draining.
                    while (running && capturedPackets.size() > 0) {
                        PacketBuffer sample = null;
                        try {
                            int inputBufferIndex = encoder.dequeueInputBuffer(0);
                            if (inputBufferIndex >= 0) {
                                failedEncodingActions = 0;

                                ByteBuffer inputBuffer = null;
                                // API 20 and below use the buffer array fetched when the encoder
                                // was created, and later levels ask the codec for each buffer.
                                if (Build.VERSION.SDK_INT <= 20)
                                    inputBuffer = inputBuffers[inputBufferIndex];
                                else
                                    inputBuffer = encoder.getInputBuffer(inputBufferIndex);
                                inputBuffer.clear();

                                int dropEncodingSamples = 0;
                                // At the first input of an encoder, or with more than 3 packets
                                // backed up, all but the newest packet are dropped; for example, 5
                                // queued packets lose 4, so encoding resumes near real time.
                                if (encodingStartDts == 0 || capturedPackets.size() > 3) {
                                    for (; capturedPackets.size() > 1;) {
                                        PacketBuffer dropped = capturedPackets.poll();
                                        dropped.Release();
                                        dropEncodingSamples++;
                                    }

                                    if (dropEncodingSamples > 0)
                                        FileLog.Logd("AudioCaptureSource", "Non-realtime processing, dropped %d captured packets", dropEncodingSamples);
                                }

                                // The packet stays in the queue while it is copied; AddRef keeps
                                // it alive even after the poll in the else branch, and the Release
                                // further on drops this extra reference.
                                sample = capturedPackets.peek();
                                sample.AddRef();

                                if (encodingStartDts == 0)
                                    encodingStartDts = sample.Dts;

                                // Taken before any split adjustment, so the queued input carries
                                // the timestamp of the data actually copied.
                                long sampleDts = sample.Dts;
                                lastDts = sampleDts;

                                // split the captured packet if it doesn't fit into the input buffer
                                int len = 0;
                                // If the rest of the packet exceeds the input buffer, only a
                                // buffer's worth is copied and the packet stays queued with its
                                // position moved ahead, so the next input continues from there.
                                if (sample.ActualSize() - sample.Position() > inputBuffer.capacity()) {
                                    len = inputBuffer.capacity();
                                    inputBuffer.put(sample.Buffer().array(), sample.Position(), len);
                                    sample.Position(sample.Position() + inputBuffer.capacity());
                                    // Advances the leftover's timestamp by the duration of the
                                    // copied bytes; for example, 4096 bytes of mono 16-bit at
                                    // 44100 Hz give 4096 * 1000 / 2 / 44100 = 46 ms.
                                    sample.Dts += ((len * 1000L) / frameSize) / sampleRate;
                                    sample.Pts = sample.Dts;
                                } else {
                                    // The whole remainder fits, so the queue's reference is
                                    // dropped; the AddRef above keeps the data valid for the copy
                                    // that follows.
                                    capturedPackets.poll();
                                    sample.Release();
                                    len = sample.ActualSize() - sample.Position();
                                    inputBuffer.put(sample.Buffer().array(), sample.Position(), len);
                                }

                                // put() advanced the position, so it is reset to 0 because the
                                // queue call passes offset 0 and len.
                                inputBuffer.position(0);

                                // Records when the first input of this encoder was queued, which
                                // the first-output latency estimate is measured from.
                                if (startTime == 0)
                                    startTime = System.currentTimeMillis();

                                try {
                                    encoder.queueInputBuffer(inputBufferIndex, 0, len, sampleDts, 0);
                                } catch (Exception ex) {
                                    FileLog.Logd("AudioCaptureSource", "Queueing input buffer failed, sample %d: %s", sample.Dts, ex.toString());
                                }

                                // Drops the AddRef reference on both paths, including when
                                // queueing threw, since that failure is only logged.
                                sample.Release();
                                sample = null;
                                hasWork = false;
                            } else {
                                failedEncodingActions++;
                                hasWork = true;
                                break;
                            }
                        } catch (Exception ex) {
                            FileLog.Logd("AudioCaptureSource", "Failed to deque input buffer: %s", ex.toString());
                            if (sample != null) {
                                sample.Release();
                                sample = null;
                            }

                            // Any exception while feeding input discards the encoder and resets
                            // its timing state; the next iteration creates a new one.
                            releaseEncoder();
                            startTime = 0;
                            encodingStartDts = 0;
                            encodedSamplesNumber = 0;
                            lastDts = 0;
                            estimatedDelay = 0;
                            sendNewStream = true;
                            hasWork = false;
                            break;
                        }
                    }

                    boolean reCreateEncoder = false;

                    if (encoder != null)
                        for (int outputBufferIndex = 0; running && !reCreateEncoder && outputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER; ) {
                            try {
                                outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);
                            } catch (Exception ex) {
                                outputBufferIndex = MediaCodec.INFO_TRY_AGAIN_LATER;
                            }

                            switch (outputBufferIndex) {
                                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                    FileLog.Logd("AudioCaptureSource", "INFO_OUTPUT_BUFFERS_CHANGED");
                                    // Refreshing the array matters only on API 20 and below, where
                                    // output buffers are looked up by index in it.
                                    if (Build.VERSION.SDK_INT <= 20)
                                        outputBuffers = encoder.getOutputBuffers();
                                    break;

                                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                    FileLog.Logd("AudioCaptureSource", "INFO_OUTPUT_FORMAT_CHANGED: %s", encoder.getOutputFormat().toString());
                                    break;

                                case MediaCodec.INFO_TRY_AGAIN_LATER:
                                    failedEncodingActions++;
                                    break;

                                default:
                                    // Outputs with no data skip all handling but are still
                                    // returned to the codec below.
                                    if (bufferInfo.size > 0) {
                                        failedEncodingActions = 0;

                                        ByteBuffer outputBuffer = null;
                                        if (Build.VERSION.SDK_INT <= 20)
                                            outputBuffer = outputBuffers[outputBufferIndex];
                                        else
                                            outputBuffer = encoder.getOutputBuffer(outputBufferIndex);

                                        // The first output after each (re)creation is treated as
                                        // codec configuration: it becomes CodecPrivateData and is
                                        // not delivered as a sample. Since noMediaTypeGenerated is
                                        // never set back, only the first encoder of this thread
                                        // announces a MediaType; after a re-creation that first
                                        // output is consumed silently.
                                        if (sendNewStream) {
                                            if (noMediaTypeGenerated) {
                                                MediaType mt = new MediaType();
                                                mt.ContentType = ContentType_t.Audio;
                                                mt.CodecId = audioCodec;
                                                mt.CodecPrivateData = new byte[bufferInfo.size];
                                                outputBuffer.get(mt.CodecPrivateData, 0, bufferInfo.size);
                                                mt.Bitrate = bitrate;
                                                mt.Timescale = new Rational(1, 1000);
                                                mt.SampleRate = sampleRate;
                                                mt.Channels = (channels == AudioFormat.CHANNEL_IN_MONO ? 1 : 2);
                                                mt.BitsPerSample = 16;
                                                noMediaTypeGenerated = false;

                                                FileLog.Logd ("AudioCaptureSource", "Encoded audio media type is ready: codec %s, profile/level %X", mt.CodecId, mt.ProfileLevel);

                                                // Spins on tryLock rather than calling lock(),
                                                // because stop() holds the lock while it joins this
                                                // thread; once running is false the loop gives up
                                                // and the media type is not stored.
                                                boolean locked = false;
                                                while (!locked)
                                                    if (locked = lock.tryLock()) {
                                                        break;
                                                    } else if (!running)
                                                        break;

                                                if (locked) {
                                                    currentMediaType = mt;
                                                    lock.unlock();
                                                }

                                                if (!mediaListeners.isEmpty())
                                                    for (Enumeration<MediaEventListener> e = mediaListeners.elements(); e.hasMoreElements(); ) {
                                                        e.nextElement().onNewStream(this, 0, 1, mt);
                                                    }

                                                // Started is reached only here, when the media type
                                                // is announced.
                                                if (state.ordinal() < MediaState.Started.ordinal()) {
                                                    state = MediaState.Started;
                                                    invokeStateChanged();
                                                }
                                            }
                                            sendNewStream = false;
                                        } else {
                                            // Estimated once per encoder from the first delivered
                                            // frame; for example, 50 ms measured gives 150, raised
                                            // to 300, and 500 ms gives 1500, lowered to 1000.
                                            if (estimatedDelay == 0 && startTime > 0) {
                                                // three times the first encoding latency, clamped to 300..1000 ms
                                                estimatedDelay = (System.currentTimeMillis() - startTime) * 3;
                                                if (estimatedDelay < 300)
                                                    estimatedDelay = 300;
                                                else if (estimatedDelay > 1000)
                                                    estimatedDelay = 1000;
                                                FileLog.Logd("AudioCaptureSource", "Expected audio encoder latency %d (actual %d)", estimatedDelay, (System.currentTimeMillis() - startTime));
                                            }

                                            PacketBuffer sample = encodedAllocator.LockBuffer();
                                            // Copies only the bytes the codec reported when the
                                            // buffer limit differs from the output size.
                                            if (outputBuffer.limit() != bufferInfo.size) {
                                                sample.Append(outputBuffer, 0, bufferInfo.size);
                                            } else {
                                                sample.Append(outputBuffer);
                                            }
                                            outputBuffer.clear();

                                            // Each output counts as 1024 sample frames after the
                                            // first input's timestamp; for example, the 10th frame
                                            // at 44100 Hz gets 1024 * 1000 * 10 / 44100 = 232
                                            // added.
                                            long dts = (1024 * 1000 * encodedSamplesNumber) / sampleRate + encodingStartDts;
                                            // lastDts is the timestamp of the newest queued input,
                                            // so a distance from the computed time at or beyond
                                            // the estimated delay means encoding has drifted from
                                            // capture, and the encoder is rebuilt after this drain
                                            // loop.
                                            if (lastDts > 0 && encodedSamplesNumber > 0 && estimatedDelay > 0) {
                                                long actualDelay = lastDts - dts;
                                                if (java.lang.Math.abs(actualDelay) >= estimatedDelay) {
                                                    FileLog.Logd("AudioCaptureSource", "Too big gap %d in audio encoding, encoded frames %d, re-creating encoder...", actualDelay, encodedSamplesNumber);
                                                    reCreateEncoder = true;
                                                }
                                            }

                                            sample.Pts = dts;
                                            sample.Dts = sample.Pts;
                                            // Every encoded audio frame is marked as a key frame.
                                            sample.KeyFrame = true;

                                            ++encodedSamplesNumber;

                                            try {
                                                if (!mediaListeners.isEmpty())
                                                    for (Enumeration<MediaEventListener> e = mediaListeners.elements(); e.hasMoreElements(); ) {
                                                        e.nextElement().onNewSample(this, sample);
                                                    }
                                            } catch (Exception ex) {
                                            }
                                            // The thread drops its own reference once all
                                            // listeners have returned.
                                            sample.Release();
                                            sample = null;
                                        }
                                    }

                                    // Every non-negative index is handed back to the codec,
                                    // whether or not it produced a sample, so the encoder does not
                                    // run out of output buffers.
                                    encoder.releaseOutputBuffer(outputBufferIndex, true);
                                    break;
                                }
                        }

                    // Re-creation is deferred until the drain loop ends, so the current output
                    // buffer has already been released to the codec.
                    if (reCreateEncoder) {
                        releaseEncoder();
                        startTime = 0;
                        encodingStartDts = 0;
                        encodedSamplesNumber = 0;
                        lastDts = 0;
                        estimatedDelay = 0;
                        sendNewStream = true;
                    }
                }

                // hasWork stays true only when nothing was fed or forwarded, so the 1 ms sleep is
                // skipped while data keeps flowing.
                if (hasWork)
                    try {
                        Thread.sleep(1);
                    } catch (Exception ex) {
                    }
            }
        }
        catch (Exception ex) {
            // unexpected exceptions
            StringWriter errors = new StringWriter();
            ex.printStackTrace(new PrintWriter(errors));

            FileLog.Loge ("AudioCaptureSource", "Unexpected encoding thread exception: %s\n%s", ex.toString(), errors.toString());
            // Error is assigned directly without a state-changed callback; listeners learn of it
            // through the critical onError posted next.
            state = MediaState.Error;
            invokeError(ex.getMessage(), true);

            // The device, encoder and queued clones are released before running is cleared, so a
            // later start() or setter does not meet the leftovers of this thread.
            releaseCapture();
            running = false;
        }

        finished = true;
        FileLog.Logd ("AudioCaptureSource", "Audio encoding thread finished");
    }

    /**
     * Creates, configures and starts the encoder from the current sample rate, channel mask and
     * bitrate; any failure is only logged, and the loop retries while encoder is still null.
     */
    private void createEncoder() {
        try {
            String mime = null;
            switch (audioCodec) {
                case AAC:
                    mime = "audio/mp4a-latm";
                    break;
            }

            encoder = MediaCodec.createEncoderByType(mime);
            MediaFormat format = MediaFormat.createAudioFormat(mime, sampleRate, channels == AudioFormat.CHANNEL_IN_MONO ? 1 : 2);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            bufferInfo = new MediaCodec.BufferInfo();

            // The buffer arrays are fetched only on API 20 and below, matching the index lookups
            // in the capture loop.
            if (Build.VERSION.SDK_INT <= 20) {
                inputBuffers = encoder.getInputBuffers();
                outputBuffers = encoder.getOutputBuffers();
            }

            // Start time for the 5-second age check that gates re-creation after repeated buffer
            // failures.
            encoderCreated = System.currentTimeMillis();

        } catch (Exception ex) {
            FileLog.Loge ("AudioCaptureSource", "Audio encoder creation failed: %s", ex.toString());
        }
    }

    private void releaseCapture() {
        if (captureDevice != null) {
            // The listener is removed before the device is released, so no callback can queue
            // packets during teardown.
            captureDevice.removeEventListener(captureDeviceListener);
            captureDevice.release();
            captureDevice = null;
            captureDeviceListener = null;
        }

        releaseEncoder();

        // Each queued clone still holds a reference, so every entry is polled and released.
        for (;capturedPackets.size() > 0;)
            capturedPackets.poll().Release();
    }

    private void releaseEncoder() {
        if (encoder != null) {
            try {
                encoder.stop();
            } catch (Exception ex) {}
            encoder.release();
            encoder = null;

            // Both values restart so a new encoder gets a full failure budget and a fresh age.
            failedEncodingActions = 0;
            encoderCreated = 0;
        }
    }

    private void invokeStateChanged ()
    {
        // Runs on the Handler's thread and reads state when the runnable executes, not when it is
        // posted, so listeners see the latest state even if it changed in between.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!stateListeners.isEmpty())
                    for (Enumeration<MediaStateListener> e = stateListeners.elements(); e.hasMoreElements(); ) {
                        e.nextElement().onStateChanged(AudioCaptureSource.this, state);
                    }
            }
        });
    }

    private void invokeError (final String desc, final boolean critical)
    {
        // desc and critical are captured when posted, unlike state in the state-change callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!stateListeners.isEmpty())
                    for (Enumeration<MediaStateListener> e = stateListeners.elements(); e.hasMoreElements(); ) {
                        e.nextElement().onError(AudioCaptureSource.this, desc, critical);
                    }
            }
        });
    }

    @Override
    public boolean isNetworkSource() {
        return false;
    }

    @Override
    public int streamCount() {
        return 1;
    }

}

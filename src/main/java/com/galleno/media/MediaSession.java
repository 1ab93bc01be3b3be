/*
 * Runs a capture-to-output pipeline that moves media packets from registered sources to registered
 * sinks on one worker thread. Sources and sinks are added while stopped; start() or
 * startBuffering() launches mainThread, which attaches listeners, opens everything, waits until
 * all sources report Started, assigns session-wide stream indexes, starts opened sinks and then
 * polls every 10 ms. Source callbacks only queue packets in sourceSamples; the worker drains them
 * and either pushes them to started sinks (Running) or keeps a rolling window split at
 * anchor-stream keyframes, in memory or in files (Buffering). Calling start() after
 * startBuffering() replays that window one keyframe segment per loop pass before switching to
 * Running. State shared by callback threads and the worker is guarded by one ReentrantLock, mostly
 * taken through tryLock polling, and errors reach listeners only through invokeError.
 */
package com.galleno.media;

import android.os.Handler;
import android.util.Pair;

import com.galleno.capture.IAudioCaptureSource;
import com.galleno.capture.IVideoCaptureSource;
import com.galleno.common.ContentType_t;
import com.galleno.common.FileLog;
import com.galleno.common.GlobalContext;
import com.galleno.common.MediaType;
import com.galleno.common.PacketBuffer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

public class MediaSession {

    /**
     * Timeouts in milliseconds: a source has 10 s from initialization to report Started, a sink
     * that is not yet started has 1 s (local) or 30 s (network) from its last LastUpdated stamp,
     * and a source that delivers no sample for 10 s while Buffering or Running raises a capture
     * timeout.
     */
    private final int SourceOpenTimeoutMs = 1000 * 10;
    private final int LocalSinkOpenTimeoutMs = 1000 * 1;
    private final int NetworkSinkOpenTimeoutMs = 1000 * 30;
    private final int NoCaptureTimeoutMs = 1000 * 10;

    /**
     * Worker phases: Stopped, then StartingSources until every source reports Started,
     * SourcesReady while indexes are assigned, then Running or Buffering; Buffering turns into
     * Running once a requested replay empties the queue, and Error ends the loop.
     */
    private enum State {
        Stopped,
        StartingSources,
        SourcesReady,
        Buffering,
        Running,
        Error
    }

    /**
     * None is rejected by startBuffering; Memory keeps cloned packets in bufferingQueue, Disk
     * writes packet bytes to per-segment files and queues only their location.
     */
    public enum BufferingType {
        None,
        Memory,
        Disk
    }

    /**
     * StreamIndexMap is indexed by the source's own stream number and holds the session-wide
     * index; MediaTypes is the parallel list of types, and both are filled in the SourcesReady
     * step and emptied by stop(). The listener fields keep the exact instances so stop() can
     * remove them.
     */
    private class MediaSourceState {

        public MediaSourceState(IMediaSource source) {
            MediaSource = source;
            StreamIndexMap = new ArrayList<Integer>();
            MediaTypes = new ArrayList<MediaType>();
            LastUpdated = 0;
        }

        public IMediaSource MediaSource;
        public List<Integer> StreamIndexMap;
        public List<MediaType> MediaTypes;
        public long LastUpdated;
        public MediaEventListener MediaEventListener;
        public MediaStateListener MediaStateListener;
    }

    /**
     * IsStarted guards startSink so streams are added only once per run, and LastUpdated is the
     * reference time for the sink open timeout, stamped at open and again when the sink reports
     * Opened.
     */
    private class MediaSinkState {
        public MediaSinkState(IMediaSink sink) {            
            MediaSink = sink;
            LastUpdated = 0;
        }

        public IMediaSink MediaSink;
        public boolean IsStarted;
        public long LastUpdated;
        public MediaStateListener MediaStateListener;

    }

    /**
     * One bufferingQueue entry; Id comes from bufferSampleCounter and only grows, which lets
     * segment boundaries be found by Id. In Memory mode Sample holds the clone; in Disk mode
     * Sample stays null and FilePath, Offset and Length locate the bytes.
     */
    private class BufferSample {
        public long Id;
        public PacketBuffer Sample;
        public String FilePath;
        public long Offset;
        public int Length;
    }

    /**
     * Also names the per-session buffer folder, so two sessions never share files.
     */
    private UUID sessionId = UUID.randomUUID();
    /**
     * volatile because these flags are read by the worker and by source and sink callback threads
     * without the lock; finished is written by the worker as it exits and stop() spins on it.
     */
    private volatile boolean running = false;
    private volatile boolean startCalled = false;
    private volatile boolean finished = false;
    /**
     * Written by the worker and by source callbacks; transitions made from callbacks happen under
     * the lock.
     */
    private State state = State.Stopped;
    private String errorDescription = "";
    private Thread thread = null;
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Next session-wide stream index; stop() does not reset it, so a restarted session hands out
     * new, higher indexes.
     */
    private int streamIndexCounter = 0;
    private Hashtable<UUID, MediaSourceState> sources = new Hashtable<UUID, MediaSourceState>();
    private Hashtable<UUID, MediaSinkState> sinks = new Hashtable<UUID, MediaSinkState>();
    /**
     * Once set true by checkTimeouts, the sink open check is skipped on later passes.
     */
    private boolean allSinksOpened = false;
    private long lastTimeoutChecked = System.currentTimeMillis();
    private Handler handler = null;
    private Vector<MediaStateListener> stateListeners = new Vector<MediaStateListener>();
    /**
     * Session index of the first video stream, or of the first audio stream when there is no
     * video; buffer segments start at this stream's keyframes. Stays 0 when neither exists.
     */
    private int anchorStreamIndex = 0;
    /**
     * startBuffering sets it to seconds times 10,000,000, the unit the converted buffer timestamps
     * are compared in.
     */
    private long bufferDuration = 0;
    private BufferingType bufferingType = BufferingType.None;
    private long bufferSampleCounter = 0;
    private ConcurrentLinkedQueue<BufferSample> bufferingQueue = new ConcurrentLinkedQueue<BufferSample>();
    /**
     * Three parallel lists with one entry per buffered segment, oldest first: the segment's
     * relative start timestamp, the Id of its first queued sample, and its file path (null in
     * Memory mode). They are always added to and removed from together.
     */
    private List<Long> bufferKeyframes = new ArrayList<Long>();
    private List<Long> bufferIds = new ArrayList<Long>();
    private List<String> bufferFilenames = new ArrayList<String>();
    /**
     * Long.MIN_VALUE marks that no sample has been buffered yet; the first buffered sample's Pts
     * becomes the base that all buffer timestamps are relative to.
     */
    private long bufferBaseTimestamp = Long.MIN_VALUE;
    private long bufferLastTimestamp = 0;
    private String sessionBufferFolder = null;
    /**
     * Open writer for the newest segment file in Disk mode; null in Memory mode and between
     * segments.
     */
    private FileOutputStream bufferFile = null;
    /**
     * Hand-off from source callback threads to the worker; each queued packet carries an extra
     * reference taken in IMediaSource_NewSample that the consumer must release.
     */
    private ConcurrentLinkedQueue<Pair<Object, PacketBuffer>> sourceSamples = new ConcurrentLinkedQueue<Pair<Object, PacketBuffer>>();

    // Life cycle

    public MediaSession() {
        // Lives under the application's files directory and is deleted by cleanupBuffer.
        sessionBufferFolder = GlobalContext.context.getFilesDir() + "/buffer/" + sessionId.toString();
        // Error notifications are posted to the thread that created the session
        handler = new Handler();
    }
    
    /**
     * After an explicit close() the maps are empty, so this call only repeats the stop and buffer
     * cleanup.
     */
    @Override
    protected void finalize() {
        close();
    }

    /**
     * stop() runs first so the worker has finished and listeners are detached before sources are
     * released (balancing addRef in addSource) and sinks closed; clearing the maps makes a second
     * close() release nothing.
     */
    public void close() {        
        stop();
        for (MediaSourceState mediaSource : sources.values()) {
            mediaSource.MediaSource.release();
        }        
        for (MediaSinkState mediaSink : sinks.values()) {
            mediaSink.MediaSink.close();
        }        
        sources.clear();
        sinks.clear();
        cleanupBuffer();
    }

    // Public methods

    public void addSource(IMediaSource mediaSource) throws Exception {
    	// The lock keeps registration from racing with start() or the worker reading the maps.
    	lock.lock();
    	try {
            if (running) {
                throw new Exception("Source can't be added in running state");
            }
            // Keyed by uniqueId, so a source whose id is already present replaces the earlier
            // entry.
            sources.put(mediaSource.uniqueId(), new MediaSourceState(mediaSource));
            mediaSource.addRef();
            FileLog.Logd("MediaSession", "Added source %s", mediaSource.getClass().getName());
    	} finally {
    		lock.unlock();
    	}
    }

    public void addSink(IMediaSink mediaSink) throws Exception {
    	lock.lock();
    	try {
            if (running) {
                throw new Exception("Sink can't be added in running state");
            }
            sinks.put(mediaSink.uniqueId(), new MediaSinkState(mediaSink));
            FileLog.Logd("MediaSession", "Added sink %s", mediaSink.getClass().getName());
    	} finally {
    		lock.unlock();
    	}
    }

    /**
     * Starts the worker without startCalled, so after sources are ready it enters Buffering and
     * keeps roughly the last seconds of media until start() is called. When already running it
     * returns before validating the arguments.
     */
    public void startBuffering(int seconds, BufferingType bufferingType) throws Exception {
        FileLog.Logd("MediaSession", "Starting buffering");
    	lock.lock();
    	try {
            if (running) {      
                return;
            }
            if (seconds <= 0) {
                throw new IllegalArgumentException();
            }
            if (bufferingType == BufferingType.None) {
                throw new IllegalArgumentException();
            }
            // Cast to long before multiplying; for example 5 seconds gives 50,000,000.
            bufferDuration = ((long)seconds) * 10000000;
            this.bufferingType = bufferingType;
            // Must be true before the thread starts, since mainThread loops only while running.
            running = true;
            finished = false;
            thread = new Thread(new Runnable() {
                public void run() {
                    mainThread();
                }
            });
            thread.start();
            FileLog.Logd("MediaSession", "Started buffering %d seconds in %s", seconds, bufferingType.toString());
    	} finally {
    		lock.unlock();
    	}
    }

    /**
     * If startBuffering already launched the worker, this only sets startCalled, which makes the
     * Buffering loop replay the kept media and then switch to Running; otherwise it launches the
     * worker for live output.
     */
    public void start() {
        FileLog.Logd("MediaSession", "Starting media session");
    	lock.lock();
    	try {
    	    // Set before the running check precisely so the buffering case above is handled.
    	    startCalled = true;
            if (running) {
                return;
            }
            running = true;
            finished = false;
            thread = new Thread(new Runnable() {
                public void run() {
                    mainThread();
                }
            });
            thread.start();
            FileLog.Logd("MediaSession", "Media session started");
    	} finally {
    		lock.unlock();
    	}
    }

    /**
     * Waiting while holding the lock does not deadlock because the worker and the callbacks take
     * the lock only through tryLock, and their retry loops give up once running is false.
     */
    public void stop() {
        FileLog.Logd("MediaSession", "Stopping media session");
    	lock.lock();
    	try {
	        if (!running) {
	            return;
	        }
	        // Cleared so a later startBuffering() buffers instead of replaying immediately.
	        running = false;
	        startCalled = false;
	        if (thread != null) {
                while (!finished) {
                    try {
                        Thread.sleep(10);
                    }
                    catch (Exception error) {                        
                    }
                }
                thread = null;
	        }          
            FileLog.Logd("MediaSession", "Media session thread finished");
            for (MediaSourceState source : sources.values()) {
                // Each step has its own try so one failing source does not keep the others from
                // being detached and stopped.
                try {
                    source.MediaSource.removeMediaEventListener(source.MediaEventListener);
                }
                catch (Exception error) {
                }
                try {
                    source.MediaSource.removeMediaStateListener(source.MediaStateListener);
                }
                catch (Exception error) {
                }
                try {
                    source.MediaSource.stop();
                }
                catch (Exception error) {
                }
                // Emptied so the next SourcesReady step rebuilds the mappings from scratch.
                source.StreamIndexMap.clear();
                source.MediaTypes.clear();
            }
            FileLog.Logd("MediaSession", "Sources stopped");
            for (MediaSinkState sink : sinks.values()) {
                sink.MediaSink.stop();            
                // Reset so startSink re-adds streams on the next run.
                sink.IsStarted = false;
            }
            FileLog.Logd("MediaSession", "Sinks stopped");
            // Drops any media not yet replayed, including its files.
            cleanupBuffer();
            int samplesCount = 0;
            // Releases the reference taken in IMediaSource_NewSample for packets the worker never
            // processed.
            while (!sourceSamples.isEmpty()) {
                Pair<Object, PacketBuffer> item = sourceSamples.poll();
                if (item.second != null) {
                    ((PacketBuffer)item.second).Release();
                    samplesCount++;
                }
            }
            FileLog.Logd("MediaSession", "Released %d buffers from source sample queue", samplesCount);
	        state = State.Stopped;
            FileLog.Logd("MediaSession", "Media session Stopped");
    	} finally {
    		lock.unlock();
    	}
    }

    /**
     * Listeners receive only onError calls from invokeError; state changes are not forwarded to
     * them.
     */
    public void addMediaStateListener(MediaStateListener listener) {
        stateListeners.add(listener);
    }

    public void removeMediaStateListener(MediaStateListener listener) {
        stateListeners.remove(listener);
    }

    // IMediaSource callbacks

    private void IMediaSource_NewStream(Object sender, int streamIndex, int streamCount, MediaType mediaType) {
        // Stream announcements are only logged; session indexes are built later from streamCount
        // and getMediaType.
        FileLog.Logd("MediaSession", "Got new stream {0}", mediaType.toString());
    }

    /**
     * Runs on the source's thread. AddRef keeps the packet valid after the callback returns;
     * processSourceSamples or stop() releases it. Packets arriving after stop are ignored.
     */
    private void IMediaSource_NewSample(Object sender, PacketBuffer packet) {
        if (!running) {
            return;
        }
        packet.AddRef();
        sourceSamples.add(Pair.create(sender, packet));
    }

    /**
     * Polls tryLock instead of blocking so that a stop() holding the lock and waiting for the
     * worker is not blocked by this callback; it gives up once running is false.
     */
    private void IMediaSource_StateChanged(Object sender, MediaState state) {
    	while (!lock.tryLock()) {
    		if (!running) {
    			return;
    		}
    		try {
				Thread.sleep(10);
			} catch (Exception err) {                
			}
    	}
    	try {
			switch (state) {
	            // Capture sources that open asynchronously are started here; sources already
	            // Opened right after open() are started by mainThread.
	            case Opened:
	                if (sender instanceof IAudioCaptureSource) {
                        ((IAudioCaptureSource)sender).start();
	                }
	                else if (sender instanceof IVideoCaptureSource) {
                        ((IVideoCaptureSource)sender).start();
	                }
	                break;
	            case Started:
	                // When the last source reports Started, the session moves to SourcesReady;
	                // only the StartingSources phase is affected.
	                if (this.state == State.StartingSources) {
	                	boolean allSourcesStarted = true;
	                    for (MediaSourceState source : sources.values()) {
	                        if (source.MediaSource.state() != MediaState.Started) {
	                            allSourcesStarted = false;
	                            break;
	                        }
	                    }
	                    if (allSourcesStarted) {
	                        FileLog.Logd("MediaSession", "All sources ready");
	                        if (this.state == State.StartingSources) {
	                            this.state = State.SourcesReady;
	                        }
	                    }
	                }
	                break;
			}
    	}
    	catch (Exception err) {
            FileLog.Loge("MediaSession", "State changed exception %s", err.toString());
    	}
    	finally {
    		lock.unlock();
    	}
    }

    /**
     * Errors arriving after stop are dropped.
     */
    private void IMediaSource_Error(Object sender, String errorDescription, boolean isCritical) {
    	if (running) {
            invokeError(errorDescription, isCritical);
    	}
    }

    // IMediaSink callbacks

    private void IMediaSink_StateChanged(Object sender, MediaState state) {
        // Runs on the sink's thread with the same tryLock polling as the source callback.
        FileLog.Logd("MediaSession", "Sink state changed to %s", state.toString());
    	while (!lock.tryLock()) {
    		if (!running) {
    			return;
    		}
    		try {
				Thread.sleep(10);
			} catch (Exception err) {                
			}
    	}
    	try {
            IMediaSink mediaSink = (IMediaSink)sender;
            // Opened restarts the sink's open timeout and, once stream indexes exist (Running or
            // Buffering), starts the sink immediately; sinks that opened earlier are started by
            // the SourcesReady step.
            if (sinks.containsKey(mediaSink.uniqueId())) {           
                MediaSinkState sinkState = sinks.get(mediaSink.uniqueId());
                if (state == MediaState.Opened) {
                	sinkState.LastUpdated = System.currentTimeMillis();
                    if (this.state == State.Running || this.state == State.Buffering) {
                        FileLog.Logd("MediaSession", "Starting sink from callback");
                        startSink(sinkState);
                    }
                }
            }
    	}
    	catch (Exception err) {
            FileLog.Loge("MediaSession", "Sink state change exception %s", err.toString());
    	}
    	finally {
    		lock.unlock();
    	}
    }

    private void IMediaSink_Error(Object sender, String errorDescription, boolean isCritical) {
    	if (running) {
            invokeError(errorDescription, isCritical);
    	}
    }

    // Private methods
    
    private void mainThread() {

        // Three phases: initialization under the lock, a 10 ms polling loop until running is
        // cleared or Error is set, then stopping sources and sinks and setting finished for
        // stop().
        FileLog.Logd("MediaSession", "Media session thread started");

        // Set before listeners are attached, so Started callbacks that get the lock after
        // initialization can still promote to SourcesReady.
        state = State.StartingSources;
        
        // Init sources and sinks

        while (!lock.tryLock()) {
            // If stop() holds the lock and has cleared running, exit at once so its wait on
            // finished ends.
            if (!running) {
                finished = true;
                return;
            }
            try {
                Thread.sleep(10);
            } catch (Exception err) {
            }
        }

        try {                    
            boolean sourcesReady = true;

            // Listeners are attached before open() so no callback is missed, and LastUpdated
            // starts the 10 s source open timeout.
            for (MediaSourceState source : sources.values()) {
                source.LastUpdated = System.currentTimeMillis();
                source.MediaEventListener = new MediaEventListener() {
                    @Override
                    public void onNewStream(Object sender, int streamIndex, int streamCount, MediaType mediaType) {
                        IMediaSource_NewStream(sender, streamIndex, streamCount, mediaType);
                    }
                    @Override
                    public void onNewSample(Object sender, PacketBuffer packet) {
                        IMediaSource_NewSample(sender, packet);
                    }
                };
                source.MediaSource.addMediaEventListener(source.MediaEventListener);
                source.MediaStateListener = new MediaStateListener() {
                    @Override
                    public void onStateChanged(Object sender, MediaState state) {
                        IMediaSource_StateChanged(sender, state);
                    }
                    @Override
                    public void onError(Object sender, String error, boolean critical) {
                        IMediaSource_Error(sender, error, critical);
                    }
                };
                source.MediaSource.addMediaStateListener(source.MediaStateListener);

                source.MediaSource.open();                              
                // A source that opened synchronously is started here; others are started by the
                // Opened callback.
                if (source.MediaSource.state() == MediaState.Opened ) {
                    source.MediaSource.start();
                }
                // Any source not yet Started leaves the state in StartingSources for the callback
                // to promote later.
                if (source.MediaSource.state() != MediaState.Started) {
                    sourcesReady = false;
                }
            }

            for (MediaSinkState sink : sinks.values()) {
                sink.LastUpdated = System.currentTimeMillis();
                // Sink listeners are created once and stop() does not remove them, so a restarted
                // session reuses the same registration instead of adding another.
                if (sink.MediaStateListener == null) {
                    sink.MediaStateListener = new MediaStateListener() {
                        @Override
                        public void onStateChanged(Object sender, MediaState state) {
                            IMediaSink_StateChanged(sender, state);
                        }
                        @Override
                        public void onError(Object sender, String error, boolean critical) {
                            IMediaSink_Error(sender, error, critical);
                        }
                    };
                    sink.MediaSink.addMediaStateListener(sink.MediaStateListener);
                }
                // Only opened here; streams are added and the sink started once indexes are
                // assigned.
                sink.MediaSink.open();
            }

            if (sourcesReady) {
                FileLog.Logd("MediaSession", "All sources ready");
                state = State.SourcesReady;
            }
        }
        catch (Exception e) {
            // Initialization failures are reported immediately and the worker exits, skipping the
            // loop and its stop steps; running stays true, so a later stop() still stops sources
            // and sinks.
            FileLog.Loge("MediaSession", "Source initialization exception %s", e.toString());
            invokeError("Source initialization error: " + e.toString(), true);
            finished = true;
            state = State.Error;
            return;
        }
        finally {
            lock.unlock();
        }
        
        // Start stream        

        while (running) {
            if (state == State.Error) {
                break;
            }

            // Check source state
            
            switch (state) {
                // Waits for the callback to promote the state; if any source has been waiting 10 s
                // or more, fails. When the lock is busy the check is retried on the next pass.
                case StartingSources:
                    if (lock.tryLock()) {
                        try {
                            for (MediaSourceState source : sources.values()) {
                                if (System.currentTimeMillis() - source.LastUpdated >= SourceOpenTimeoutMs) {
                                    FileLog.Loge("MediaSession", "Source %s creation timeout", source.MediaSource.getClass().getName());
                                    errorDescription = "Source creation timeout";
                                    state = State.Error;
                                    break;
                                }
                            }
                        }
                        catch (Exception err) {
                            FileLog.Loge("MediaSession", "Source check exception %s", err.toString());
                        }
                        finally {
                            lock.unlock();
                        }
                    }
                    break;

                // Numbers all streams session-wide in the Hashtable's iteration order, which is
                // not registration order. Example: source A with video and audio visited before
                // source B with audio gives A→0,1 and B→2, and the anchor is 0 (first video);
                // without video the first audio index wins.
                case SourcesReady:
                    if (lock.tryLock()) {
                        try {
                            int anchorVideoStreamIndex = -1;
                            int anchorAudioStreamIndex = -1;
                            for (MediaSourceState source : sources.values()) {
                                // Refreshing LastUpdated here starts the 10 s capture timeout from
                                // the moment indexes exist.
                                source.LastUpdated = System.currentTimeMillis();
                                for (int i=0; i<source.MediaSource.streamCount(); i++) {
                                    source.StreamIndexMap.add(streamIndexCounter);
                                    MediaType mediaType = source.MediaSource.getMediaType(i);
                                    source.MediaTypes.add(mediaType);
                                    if (mediaType.ContentType == ContentType_t.Video && anchorVideoStreamIndex < 0) {
                                        anchorVideoStreamIndex = streamIndexCounter;
                                    }
                                    else if (mediaType.ContentType == ContentType_t.Audio && anchorAudioStreamIndex < 0) {
                                        anchorAudioStreamIndex = streamIndexCounter;
                                    }
                                    streamIndexCounter++;
                                }
                            }
                            if (anchorVideoStreamIndex >= 0) {
                                anchorStreamIndex = anchorVideoStreamIndex;
                            }
                            else if (anchorAudioStreamIndex >= 0) {
                                anchorStreamIndex = anchorAudioStreamIndex;
                            }
                            // Only sinks already Opened are started now; the rest are started by
                            // their Opened callback.
                            for (MediaSinkState sink : sinks.values()) {
                                if (sink.MediaSink.state() == MediaState.Opened) {
                                    FileLog.Logd("MediaSession", "Starting sink from main thread");
                                    startSink(sink);
                                }
                            }
                            // When start() was called before sources became ready, the session
                            // goes straight to Running and nothing is buffered.
                            if (startCalled) {
                                state = State.Running;
                            }
                            else {
                                state = State.Buffering;
                            }
                            FileLog.Logd("MediaSession", "State changed to %s", state.toString());                            
                        }
                        catch (Exception e) {
                            FileLog.Loge("MediaSession", "Sink initialization exception %s", e.toString());
                            errorDescription = "Sink initialization error: " + e.toString();
                            state = State.Error;
                        }
                        finally {
                            lock.unlock();
                        }
                    }
                    break;

                // Incoming samples keep being appended while a replay is in progress, without
                // trimming since startCalled is true, so the queue empties only when the replay
                // catches up.
                case Buffering:
                    checkTimeouts();
                    processSourceSamples();
                    if (startCalled) {
                        writeBuffer();
                    }
                    break;

                case Running:                    
                    checkTimeouts();                    
                    processSourceSamples();
                    break;
            }

            // Fixed 10 ms pause between passes sets the polling rate for samples and timeouts.
            try {
                Thread.sleep(10);
            } 
            catch (Exception err) {
            }
        }
        
        // Loop-detected errors are only recorded in errorDescription and are posted here, once,
        // after the loop ends.
        if (state == State.Error) {
            invokeError(errorDescription, true);
        }

        // stop() stops them again afterwards; each source stop is isolated so one failure does not
        // skip the rest.
        for (MediaSourceState source : sources.values()) {
            try {
                source.MediaSource.stop();
            }
            catch (Exception err) {                
            }
        }
        FileLog.Logd("MediaSession", "Sources stopped in main thread");

        for (MediaSinkState sink : sinks.values()) {
            sink.MediaSink.stop();
        }
        FileLog.Logd("MediaSession", "Sinks stopped in main thread");

        FileLog.Logd("MediaSession", "Media session thread finished");
        finished = true;
    }
	
    /**
     * Adds each stream of each source under its session index, then starts the sink. Requires
     * StreamIndexMap to be filled, since get(i) throws on an empty map, and IsStarted makes the
     * calls from the worker and from the sink callback harmless when both happen.
     */
    private void startSink(MediaSinkState sink) throws Exception {
    	if (!sink.IsStarted) {
            FileLog.Logd("MediaSession", "Starting sink");
            for (MediaSourceState source : sources.values()) {
                for (int i = 0; i<source.MediaSource.streamCount(); i++) {
                    sink.MediaSink.addStream(source.StreamIndexMap.get(i), source.MediaSource.getMediaType(i));
                }
            }
            sink.MediaSink.start();
            sink.IsStarted = true;
    	}
    }

    /**
     * Replays the oldest segment: queued samples from the head up to, but not including, the first
     * sample of the second segment, or all of them when only one segment remains. Example:
     * bufferIds [40, 95] pushes the head samples with Ids below 95. When the queue is empty
     * afterwards, buffering is cleaned up and the state becomes Running; if the lock is busy, the
     * pass is skipped.
     */
    private void writeBuffer() {
        if (lock.tryLock()) {
            try {
                if (bufferKeyframes.size() > 0) {
                    long bufferEndId = -1;
                    if (bufferKeyframes.size() > 1) {
                        bufferEndId = bufferIds.get(1);
                        FileLog.Logd("MediaSession", "Writing cached buffer from %d to %d", bufferKeyframes.get(0), bufferKeyframes.get(1));
                    }
                    else {
                        FileLog.Logd("MediaSession", "Writing cached buffer from %d to the end", bufferKeyframes.get(0));
                    }
                    int samplesWritten = 0;
                    switch (bufferingType) {
                        case Memory:
                            // Pushes the clone using its StreamIndex, already rewritten to the
                            // session index, to every started sink, then Release drops the
                            // reference the queue took.
                            while (bufferingQueue.size() > 0 && bufferingQueue.peek().Id != bufferEndId) {
                                PacketBuffer sample = bufferingQueue.poll().Sample;
                                for (MediaSinkState sinkState : sinks.values()) {
                                    if (sinkState.IsStarted) {
                                        try {
                                            sinkState.MediaSink.pushMedia(sample.StreamIndex, sample);
                                        }
                                        catch (Exception err) {
                                            FileLog.Loge("MediaSession", "Exception: %s", err.toString());
                                        }
                                    }
                                }
                                sample.Release();
                                samplesWritten++;
                            }
                            bufferKeyframes.remove(0);
                            bufferIds.remove(0);
                            bufferFilenames.remove(0);
                            break;
                        case Disk:
                            // The last remaining segment's file is still the open writer, so it is
                            // flushed and closed before reading so every written byte is visible.
                            if (bufferKeyframes.size() == 1 && bufferFile != null) {
                                FileLog.Logd("MediaSession", "Close current buffer file");
                                bufferFile.flush();
                                bufferFile.close();
                                bufferFile = null;
                            }
                            File bufferFileObj = new File(bufferFilenames.get(0));
                            FileInputStream bufferReader = new FileInputStream(bufferFileObj);
                            while (bufferingQueue.size() > 0 && bufferingQueue.peek().Id != bufferEndId) {
                                BufferSample bufferSample = bufferingQueue.poll();
                                // Samples recorded in a different file than the head segment are
                                // skipped and dropped from the queue.
                                if (!bufferSample.FilePath.equals(bufferFilenames.get(0))) {
                                    FileLog.Logd("MediaSession", "Keyframe file name %s doesn't match sample file name %s", bufferFilenames.get(0), bufferSample.FilePath);
                                    continue;
                                }
                                // Seeks only when the recorded offset differs from the reader's
                                // position, so sequential samples are read without seeking.
                                if (bufferSample.Offset != bufferReader.getChannel().position()) {
                                    FileLog.Logd("MediaSession", "Seek to %d, current position %s", bufferSample.Offset, bufferReader.getChannel().position());
                                    bufferReader.getChannel().position(bufferSample.Offset);
                                }
                                // A buffer of the recorded length is filled from the file and
                                // released once all sinks have received it.
                                PacketBuffer sample = GlobalContext.lockBuffer(bufferSample.Length);
                                sample.ReadFrom(bufferReader);
                                for (MediaSinkState sinkState : sinks.values()) {
                                    if (sinkState.IsStarted) {
                                        try {
                                            sinkState.MediaSink.pushMedia(sample.StreamIndex, sample);
                                        }
                                        catch (Exception err) {
                                            FileLog.Loge("MediaSession", "Exception: %s", err.toString());
                                        }
                                    }
                                }
                                sample.Release();
                                samplesWritten++;
                            }
                            bufferReader.close();
                            FileLog.Logd("MediaSession", "Deleting file {0}", bufferFilenames.get(0));
                            // Each segment file is deleted right after its replay.
                            bufferFileObj.delete();
                            bufferKeyframes.remove(0);
                            bufferIds.remove(0);
                            bufferFilenames.remove(0);
                            break;
                    }
                    FileLog.Logd("MediaSession", "Written %d samples", samplesWritten);
                }
                // An empty queue means the replay has caught up, including when nothing was
                // buffered at all.
                if (bufferingQueue.size() == 0) {
                    cleanupBuffer();
                    state = State.Running;
                    FileLog.Logd("MediaSession", "State changed to %s", state.toString());                            
                }
            }
            catch (Exception err) {
                FileLog.Loge("MediaSession", "Exception: %s", err.toString());
            }
            finally {
                lock.unlock();
            }
        }
    }

    /**
     * Runs at most once per second. A not-yet-started network sink opened at t=0 that never
     * reports Opened fails at t≥30000 ms, a local one at t≥1000 ms; after that, any source without
     * a sample for 10 s fails with a capture timeout.
     */
    private void checkTimeouts() {
        if (System.currentTimeMillis() - lastTimeoutChecked >= 1000) {
            if (lock.tryLock()) {
                try {
                    if (!allSinksOpened) {                                    
                        allSinksOpened = true;
                        for (MediaSinkState sink : sinks.values()) {
                            if (!sink.IsStarted) {
                                allSinksOpened = false;
                                double sinkDelay = System.currentTimeMillis() - sink.LastUpdated;
                                if ((sink.MediaSink.isNetworkSink() == false && sinkDelay >= LocalSinkOpenTimeoutMs) ||
                                    (sink.MediaSink.isNetworkSink() == true && sinkDelay >= NetworkSinkOpenTimeoutMs)) {
                                    FileLog.Loge("MediaSession", "Sink %s creation timeout", sink.MediaSink.getClass().toString());
                                    errorDescription = "Sink creation timeout";
                                    state = State.Error;
                                    break;
                                }
                            }
                        }
                    }
                    if (state != State.Error) {
                        for (MediaSourceState source : sources.values()) {
                            if (System.currentTimeMillis() - source.LastUpdated >= NoCaptureTimeoutMs) {
                                FileLog.Loge("MediaSession", "Source %s capture timeout", source.MediaSource.getClass().toString());
                                errorDescription = "Capture timeout";
                                state = State.Error;
                                break;
                            }
                        }
                    }
                }
                catch (Exception err) {
                }
                finally {
                    lock.unlock();
                }
            }
            // Stamped even when tryLock failed, so the next attempt waits another second.
            lastTimeoutChecked = System.currentTimeMillis();
        }
    }

    /**
     * Called from stop(), close() and writeBuffer after a replay. Disk entries have a null Sample,
     * so only Memory entries are released; base and last timestamps return to their unset values
     * so the next buffering starts fresh.
     */
    private void cleanupBuffer() {
        if (bufferFile != null) {
            try {
                bufferFile.close();
            }
            catch (Exception err) {
            }
            bufferFile = null;
        }
        int removedSamples = 0;
        while (bufferingQueue.size() > 0) {
            if (bufferingQueue.peek().Sample != null) {
                bufferingQueue.peek().Sample.Release();
                removedSamples++;
            }
            bufferingQueue.poll();
        }
        FileLog.Logd("MediaSession", "Released %d buffers from buffering queue", removedSamples);
        bufferKeyframes.clear();
        bufferIds.clear();
        bufferFilenames.clear();
        bufferBaseTimestamp = Long.MIN_VALUE;
        bufferLastTimestamp = 0;
        File bufferFolder = new File(sessionBufferFolder);
        if (bufferFolder.exists()) {
            // The folder holds only flat segment files, so deleting each file lets the folder
            // delete succeed.
            for (File file : bufferFolder.listFiles()) {
                FileLog.Logd("MediaSession", "Deleting file %s", file.getAbsolutePath());
                file.delete();
            }
            FileLog.Logd("MediaSession", "Deleting folder %s", sessionBufferFolder);
            bufferFolder.delete();
        }        
    }

    /**
     * Each packet is released after processing, balancing the AddRef in IMediaSource_NewSample
     * whether or not the packet was used.
     */
    private void processSourceSamples() {
        while (sourceSamples.size() > 0) {
            Pair<Object, PacketBuffer> item = sourceSamples.poll();
            processSourceSample(item.first, item.second);
            item.second.Release();
        }
    }

	private void processSourceSample(Object sender, PacketBuffer packet) {
	    // Always called in main worker thread
        while (!lock.tryLock()) {
            // Gives up if the session stops while another thread holds the lock.
            if (!running) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (Exception err) {
            }
        }

        try {
            // Samples arriving in other states, such as during SourcesReady, are dropped.
            if (state == State.Running || state == State.Buffering) {                
                IMediaSource mediaSource = (IMediaSource) sender;
                if (sources.containsKey(mediaSource.uniqueId())) {
                    // Receiving a sample refreshes the source's capture timeout.
                    MediaSourceState sourceState = sources.get(mediaSource.uniqueId());
                    sourceState.LastUpdated = System.currentTimeMillis();
                    // packet.StreamIndex is the source's own stream number; the map turns it into
                    // the session index sinks were given.
                    int streamIndex = sourceState.StreamIndexMap.get(packet.StreamIndex);
                    switch (state) {
                        case Running:
                            for (MediaSinkState sinkState : sinks.values()) {
                                if (sinkState.IsStarted) {
                                    try {
                                        sinkState.MediaSink.pushMedia(streamIndex, packet);
                                    } catch (Exception err) {
                                        FileLog.Loge("MediaSession", "Push exception: %s", err.toString());
                                    }
                                }
                            }
                            break;
                        case Buffering:
                            // Buffering begins with a keyframe of the anchor stream
                            if (bufferKeyframes.size() == 0 && (streamIndex != anchorStreamIndex || packet.KeyFrame != true)) {
                                break;
                            }
                            // The buffer keeps its own copy, independent of the source packet, and
                            // its StreamIndex is rewritten so replay can push it directly.
                            PacketBuffer bufferedSample = packet.Clone();
                            MediaType mediaType = sourceState.MediaTypes.get(packet.StreamIndex);
                            bufferedSample.StreamIndex = streamIndex;
                            long timestamp = 0;
                            boolean needFlush = false;                            
                            // The first buffered sample, always an anchor keyframe per the check
                            // above, fixes the base.
                            if (bufferBaseTimestamp == Long.MIN_VALUE) {
                                bufferBaseTimestamp = bufferedSample.Pts;
                            }
                            // Converts the Pts difference from the stream's timescale to the
                            // internal one, multiplying before dividing to keep integer precision.
                            // With a stream timescale of 1/90000 and an internal one of
                            // 1/10000000, a difference of 90000 becomes 90000*1*10000000/90000/1 =
                            // 10,000,000.
                            timestamp = (bufferedSample.Pts - bufferBaseTimestamp) * mediaType.Timescale.Num * MediaType.InternalTimescale.Den / mediaType.Timescale.Den / MediaType.InternalTimescale.Num;
                            // Keeps the largest timestamp, so out-of-order Pts values never shrink
                            // the measured span.
                            if (timestamp >= bufferLastTimestamp) {
                                bufferLastTimestamp = timestamp;
                            }
                            // Trimming happens only while buffering without start(), on anchor
                            // keyframes, with at least two segments. Example with 5 s
                            // (50,000,000): segments [0, 20M, 40M] and last timestamp 70M give
                            // 70M-20M ≥ 50M, so segment 0 is dropped and at least bufferDuration
                            // remains from the new oldest segment.
                            if (startCalled == false && streamIndex == anchorStreamIndex && bufferedSample.KeyFrame && bufferKeyframes.size() > 1) {
                                long currentTimestamp = bufferKeyframes.get(1);
                                if (bufferLastTimestamp - currentTimestamp >= bufferDuration) {
                                    needFlush = true;
                                    FileLog.Logd("MediaSession", "Need to flush till %d, last timestamp %d", currentTimestamp, bufferLastTimestamp);
                                }
                            }
                            // The first sample Id of the second segment; flushing removes queue
                            // entries until it is at the head.
                            long bufferEndId = needFlush ? bufferIds.get(1) : -1;
                            switch (bufferingType) {
                                case Memory:
                                    // AddRef gives the queue its own reference, because the
                                    // Release at the end of this case drops the one returned by
                                    // Clone.
                                    BufferSample bufferSample = new BufferSample();
                                    bufferSample.Id = bufferSampleCounter++;
                                    bufferSample.Sample = bufferedSample;
                                    bufferingQueue.add(bufferSample);
                                    bufferedSample.AddRef();
                                    // An anchor keyframe opens a new segment starting at this
                                    // sample.
                                    if (streamIndex == anchorStreamIndex && bufferedSample.KeyFrame) {
                                        bufferKeyframes.add(timestamp);
                                        bufferIds.add(bufferSample.Id);
                                        bufferFilenames.add(null);
                                        FileLog.Logd("MediaSession", "Added keyframe %d", timestamp);
                                    }
                                    // The new sample is queued before the flush, so it survives;
                                    // flushed samples are released because the queue owned them.
                                    if (needFlush) {
                                        int flushedSamples = 0;
                                        while (bufferingQueue.size() > 0 && bufferingQueue.peek().Id != bufferEndId) {
                                            bufferingQueue.poll().Sample.Release();
                                            flushedSamples++;
                                        }
                                        FileLog.Logd("MediaSession", "Remove keyframe %d, flushed %d frames", bufferKeyframes.get(0), flushedSamples);
                                        bufferKeyframes.remove(0);
                                        bufferIds.remove(0);
                                        bufferFilenames.remove(0);
                                    }
                                    break;
                                case Disk:
                                    // The entry only records where the bytes go; Sample stays
                                    // null.
                                    BufferSample sample = new BufferSample();
                                    sample.Id = bufferSampleCounter++;
                                    bufferingQueue.add(sample);
                                    // A new segment gets its own file named after its first sample
                                    // Id, and the previous segment's file is flushed and closed.
                                    if (streamIndex == anchorStreamIndex && bufferedSample.KeyFrame) {
                                        File bufferFolder = new File(sessionBufferFolder);
                                        if (!bufferFolder.exists()) {
                                            FileLog.Logd("MediaSession", "Creating folder {0}", sessionBufferFolder);
                                            bufferFolder.mkdirs();
                                        }
                                        String filePath = sessionBufferFolder + "/" + Long.toString(sample.Id);
                                        bufferKeyframes.add(timestamp);
                                        bufferIds.add(sample.Id);
                                        bufferFilenames.add(filePath);
                                        FileLog.Logd("MediaSession", "Added keyframe %d, file %s", timestamp, filePath);
                                        if (bufferFile != null) {
                                            FileLog.Logd("MediaSession", "Closing previous file, size %d", bufferFile.getChannel().position());
                                            bufferFile.flush();
                                            bufferFile.close();
                                        }
                                        File newBufferFile = new File(filePath);
                                        if (!newBufferFile.exists()) {
                                            newBufferFile.createNewFile();
                                        }
                                        bufferFile = new FileOutputStream(newBufferFile, false);
                                    }
                                    // The sample belongs to the newest segment; the offset is the
                                    // writer's position before this write and the length is the
                                    // packet's actual size.
                                    sample.FilePath = bufferFilenames.get(bufferKeyframes.size() - 1);
                                    sample.Offset = bufferFile.getChannel().position();
                                    sample.Length = bufferedSample.ActualSize();
                                    bufferedSample.WriteTo(bufferFile);
                                    // Disk entries hold no buffers, so flushing only drops queue
                                    // entries and deletes the oldest segment's file.
                                    if (needFlush) {
                                        int flushedSamples = 0;
                                        while (bufferingQueue.size() > 0 && bufferingQueue.peek().Id != bufferEndId) {
                                            bufferingQueue.poll();
                                            flushedSamples++;
                                        }
                                        FileLog.Logd("MediaSession", "Remove keyframe %d, file %s, flushed %d frames", bufferKeyframes.get(0), bufferFilenames.get(0), flushedSamples);
                                        new File(bufferFilenames.get(0)).delete();
                                        bufferKeyframes.remove(0);
                                        bufferIds.remove(0);
                                        bufferFilenames.remove(0);
                                    }
                                    break;
                            }
                            // Drops the clone's own reference: in Memory mode the queue's AddRef
                            // keeps it alive, and in Disk mode its bytes are already written.
                            bufferedSample.Release();
                            break;
                    }
                }
            }
        } catch (Exception e) {
            FileLog.Loge("MediaSession", "New sample exception %s", e.toString());
		} finally {
			lock.unlock();
		}
	}    

    /**
     * Called from the worker and from source and sink callbacks; posting through handler moves
     * listener calls off those threads, and each listener gets the session itself as sender.
     */
    private void invokeError(final String errorDescription, final boolean isCritical) {
        handler.post(new Runnable() {
            public void run() {
                if(!stateListeners.isEmpty()) {
                    Enumeration<MediaStateListener> elements = stateListeners.elements();
                    while(elements.hasMoreElements()) {
                        MediaStateListener listener = elements.nextElement();
                        listener.onError(MediaSession.this, errorDescription, isCritical);
                    }
                }
            }
        });
    }

}

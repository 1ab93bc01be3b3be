/*
 * Plays a live stream by decoding its video to a SurfaceView through MediaCodec and its audio
 * through an AudioTrack, paced against the wall clock. Stream descriptions and samples arrive
 * through the MediaEventListener callbacks or the constructors, and cloned copies are put on two
 * concurrent queues. A single player thread in run drains those queues: createDecoder builds a
 * decoder for each stream description, and processSample feeds each sample to a decoder and
 * renders any output whose time has come. When timing drifts, input stalls or no output appears,
 * recreateDecoders rebuilds every decoder from the saved media types and restarts the clock. The
 * constructors that take a media source but no surface leave the thread unstarted, so
 * prepareAndStartPlayer must supply the surface and start it; close stops the thread, joins it and
 * releases everything.
 */
package com.galleno.player;

import android.app.Activity;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.galleno.common.Codec_t;
import com.galleno.common.FileLog;
import com.galleno.common.GlobalContext;
import com.galleno.common.H264ConfigurationParser;
import com.galleno.common.License;
import com.galleno.common.MediaType;
import com.galleno.common.PacketBuffer;
import com.galleno.media.IMediaSource;
import com.galleno.media.MediaEventListener;
import com.galleno.media.MediaState;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LivePlayer extends Thread implements MediaEventListener
{
	/**
	 * Watchdog span for decoding: if nothing has been rendered since the last (re)creation and the
	 * first and last queued DTS are this far apart (for example 0 and 1000), the decoders are
	 * recreated at the end of processSample.
	 */
	private final static long MAX_DECODING_BUFFER_MS = 1000;
	/**
	 * Tolerance in ms: an audio sample trailing the playback clock by this much or more is dropped
	 * before decoding, and decoded output trailing by more than this is released without being
	 * rendered.
	 */
	private final static long ACCEPTABLE_TIMESTAMP_JITTER_MS = 1000;
	/**
	 * Hard bound in ms: a larger gap between the clock and a video (or audio-only) sample, or a
	 * DTS jump this large while the decoder has no free input, forces the decoders to be
	 * recreated.
	 */
	private final static long MAX_TIMESTAMP_JITTER_MS = 60000; // 1 min
	
	/**
	 * Both the run loop and the processSample loop test this flag; close clears it from another
	 * thread, hence volatile.
	 */
	public volatile boolean running = true;
	private IMediaSource mediaSource = null;
	private SurfaceView playbackSurface = null;
	private Rect playbackSurfaceRect = null;
	
	/**
	 * Filled by the constructors and onNewStream, drained only by the player thread; each entry
	 * carries a "StreamIndex" metadata value that createDecoder parses.
	 */
	private ConcurrentLinkedQueue<MediaType> mediaTypeQueue = new ConcurrentLinkedQueue<MediaType>();
	/**
	 * Holds cloned samples; each one is released after processSample, or when createDecoder or
	 * close flushes the queue.
	 */
	private ConcurrentLinkedQueue<PacketBuffer> sampleQueue = new ConcurrentLinkedQueue<PacketBuffer>();
	
	/**
	 * DTS of the first sample after the last (re)creation; all later timestamps are taken relative
	 * to it, and Long.MIN_VALUE means the clock has not started.
	 */
	private long timestampBase = Long.MIN_VALUE;
	/**
	 * Wall-clock ms at which timestampBase was set; now minus this value is the playback clock
	 * that samples are compared against.
	 */
	private long playbackStartedLocalTime = Long.MIN_VALUE;
	/**
	 * Set once a decoder accepts an input buffer; until then, audio samples older than the base
	 * are skipped as pre-roll. cleanupDecoders clears it.
	 */
	private boolean decodingStarted = false;
	/**
	 * cleanupDecoders sets this back to true whenever it releases the video decoder.
	 */
	private boolean waitForKeyframe = true; // drop video until the next keyframe after decoder (re)creation
	/**
	 * Relative DTS of the first sample queued to a decoder since the last reset; used with
	 * lastDecodedTimestamp by the no-output check.
	 */
	private long firstDecodedTimestamp = Long.MIN_VALUE;
	private long lastDecodedTimestamp = Long.MIN_VALUE;
	/**
	 * Relative ms of the last output buffer judged due; it stays Long.MIN_VALUE until something is
	 * output, which is what the no-output check tests.
	 */
	private long lastRenderedTimestamp = Long.MIN_VALUE;
	
	/**
	 * Index of the stream decoded as video, or -1; volatile because onNewSample reads it on the
	 * caller's thread to decide which samples to keep.
	 */
	private volatile int videoInputIndex = -1;
	private MediaType videoMediaType = null;
	private MediaCodec videoDecoder = null;
	/**
	 * Filled only on SDK 20 and earlier; newer SDKs fetch each buffer with getInputBuffer or
	 * getOutputBuffer.
	 */
	private ByteBuffer[] videoInputBuffers = null;
	private ByteBuffer[] videoOutputBuffers = null;
	private BufferInfo videoInfo = null;
	/**
	 * A dequeued output buffer held across passes until its presentation time is reached; -1 when
	 * none is held.
	 */
	private int videoOutputIndex = -1;
	
	/**
	 * Index of the audio stream, or -1; for PCM it is set even though no MediaCodec exists.
	 */
	private volatile int audioInputIndex = -1;
	private MediaType audioMediaType = null;	
	private MediaCodec audioDecoder = null;
	private ByteBuffer[] audioInputBuffers = null;
	private ByteBuffer[] audioOutputBuffers = null;
	private BufferInfo audioInfo = null;
	private int audioOutputIndex = -1;
	/**
	 * Created for both PCM and decoded audio; decoded PCM and raw PCM samples are written to it
	 * directly.
	 */
	private AudioTrack audioTrack = null;
	/**
	 * Locked lazily from the global allocator and reused as the copy target for every decoded
	 * audio buffer; close releases it.
	 */
	private PacketBuffer audioRenderBuffer = null;
	
	/**
	 * Muting skips only the AudioTrack writes, so audio is still decoded, timed and released.
	 */
	private volatile boolean mute = false;
	private volatile boolean isPlaying = false;
	// =========================================================================================================================
	public LivePlayer(SurfaceView playbackSurface, Rect playbackSurfaceRect) throws Exception
	{
		// With no media source attached, the queues can be filled only through onNewStream and
		// onNewSample; the thread starts right away, but isPlaying stays false here.
		if (!License.check("Media", License.Functions.Client, License.Functions.Playback))
		{
			throw new Exception("Invalid license");
		}

		this.playbackSurface = playbackSurface;
		this.playbackSurfaceRect = playbackSurfaceRect;
					
		this.setPriority(Thread.MAX_PRIORITY);
		
		// run begins on the new thread before this constructor returns.
		this.start();
	}
	// =========================================================================================================================
	public LivePlayer(IMediaSource mediaSource) throws Exception
	{
		if (!License.check("Media", License.Functions.Client, License.Functions.Playback))
		{
			throw new Exception("Invalid license");
		}
		
		this.mediaSource = mediaSource;
		// addRef is balanced by release in close.
		this.mediaSource.addRef();
		this.mediaSource.addMediaEventListener(this);
		
		// Streams the source already has are queued here, each clone tagged with its index so
		// createDecoder can later match samples to it.
		if (this.mediaSource.state() == MediaState.Started)
		{
			for (int i = 0; i < mediaSource.streamCount(); i++)
			{
				MediaType mediaType = mediaSource.getMediaType(i).clone();
				FileLog.Logd("LivePlayer", "New stream %d, content %s, codec %s", i, mediaType.ContentType, mediaType.CodecId);
				mediaType.Metadata.put("StreamIndex", Integer.toString(i));
				mediaTypeQueue.add(mediaType);
			}
		}				

		// The thread is not started here; prepareAndStartPlayer must be called with a surface,
		// because the video decoder is configured to output to playbackSurface.
		this.setPriority(Thread.MAX_PRIORITY);		
	}
	// =========================================================================================================================
	public LivePlayer(IMediaSource mediaSource, SurfaceView playbackSurface, Rect playbackSurfaceRect) throws Exception
	{
		if (!License.check("Media", License.Functions.Client, License.Functions.Playback))
		{
			throw new Exception("Invalid license");
		}
		
		this.mediaSource = mediaSource;
		this.mediaSource.addRef();
		this.mediaSource.addMediaEventListener(this);
		
		// Same replay of existing streams as in the source-only constructor.
		if (this.mediaSource.state() == MediaState.Started)
		{
			for (int i = 0; i < mediaSource.streamCount(); i++)
			{
				MediaType mediaType = mediaSource.getMediaType(i).clone();
				FileLog.Logd("LivePlayer", "New stream %d, content %s, codec %s", i, mediaType.ContentType, mediaType.CodecId);
				mediaType.Metadata.put("StreamIndex", Integer.toString(i));
				mediaTypeQueue.add(mediaType);
			}
		}
				
		this.playbackSurface = playbackSurface;
		this.playbackSurfaceRect = playbackSurfaceRect;
					
		this.setPriority(Thread.MAX_PRIORITY);
		
		// The surface fields are assigned above before start, so the player thread sees them when
		// it creates a video decoder.
		this.start();
		this.isPlaying = true;
	}
	//=============================================================================================
	public void prepareAndStartPlayer(SurfaceView playbackSurface, Rect playbackSurfaceRect) {
		// Thread.start throws if the thread was already started, for example after the
		// three-argument constructor; that is caught and logged here, and isPlaying is then left
		// unchanged.
		try {
			this.playbackSurface = playbackSurface;
			this.playbackSurfaceRect = playbackSurfaceRect;

			this.start();
			this.isPlaying = true;
		} catch (Exception ex) {
			FileLog.Loge("LivePlayer", "prepareAndStartPlayer", ex);
		}

	}
	// =========================================================================================================================
	@Override
	protected void finalize() throws Throwable {
		// Repeated calls to close do no harm: the source is nulled, join returns at once on a
		// finished thread, and cleanup checks for null.
		close();
	}
	// =========================================================================================================================
	public boolean mute() {
		return mute;
	}
	// =========================================================================================================================
	public void mute(boolean value) {
		mute = value;
	}
	// =========================================================================================================================
	public boolean isPlaying() {
		return isPlaying;
	}
	// =========================================================================================================================
	public void close()
	{
		// Clearing running makes both the run loop and the processSample loop exit, and join then
		// waits for the player thread, so the decoder cleanup below runs after that thread has
		// stopped.
		this.running = false;
		this.isPlaying = false;
		
		if (mediaSource != null)
		{
			mediaSource.removeMediaEventListener(this);
			mediaSource.release();
			mediaSource = null;
		}				
		try
		{
			this.join();
		}
		catch (Exception e)
		{
		}
		
		// run already cleans up on exit; this call covers a thread that was never started.
		cleanupDecoders(true, true);
		
		// Samples that were still queued when the thread stopped are released here.
		while (!sampleQueue.isEmpty())
		{
			sampleQueue.poll().Release();
		}

		if (audioRenderBuffer != null) {
			audioRenderBuffer.Release();
			audioRenderBuffer = null;
		}
	}
	// =========================================================================================================================
	@Override
	public void onNewStream(Object sender, int streamIndex, int streamCount, MediaType mediaType)
	{
		FileLog.Logd("LivePlayer", "New stream %d, content %s, codec %s", streamIndex, mediaType.ContentType, mediaType.CodecId);
		
		MediaType mediaTypeClone = mediaType.clone();
		// The second argument is the stream's index (the third is the stream count, see
		// RtmpToPlayerProxy); it is stored as the stream index that createDecoder later parses.
		mediaTypeClone.Metadata.put("StreamIndex", Integer.toString(streamIndex));
		mediaTypeQueue.add(mediaTypeClone);
	}
	// =========================================================================================================================
	@Override
	public void onNewSample(Object sender, PacketBuffer sample)
	{	
		// Only samples of streams that already have a decoder (or PCM audio) are kept; until
		// createDecoder sets the indices, and after cleanupDecoders resets them, samples are
		// dropped. The queued clone is released by the player thread.
		if (sample.StreamIndex == videoInputIndex || sample.StreamIndex == audioInputIndex)
		{	
			PacketBuffer sampleClone = sample.Clone();						
			sampleQueue.add(sampleClone);
		}				
	}

	// =========================================================================================================================
	public void run()
	{	
		FileLog.Logd("LivePlayer", "Player thread started");
		
		// A failed check ends the thread before any decoder is created.
		if (!License.check("Media", License.Functions.Client, License.Functions.Playback))
		{
			running = false;
			return;
		}
						
		while (running && !Thread.interrupted())
		{			
			// Stream descriptions take priority over samples; createDecoder also flushes any
			// samples already queued.
			if (!mediaTypeQueue.isEmpty())
			{	
				createDecoder(mediaTypeQueue.poll());
			}
			else if (sampleQueue.isEmpty())
			{
				try
				{
					// Idles in 10 ms steps while both queues are empty.
					sleep(10);
				}
				catch (InterruptedException e)
				{
					// The interrupt status is cleared when sleep throws, so the loop keeps running
					// until running is false.
					continue;
				}							
			}
			else
			{
				PacketBuffer sample = sampleQueue.poll();

				processSample(sample);				
			}			
		}
		
		// Decoders are released on the player thread itself when the loop ends.
		cleanupDecoders(true, true);		
		
		FileLog.Logd("LivePlayer", "Player thread finished");
	}
	// =========================================================================================================================
	private void processSample(PacketBuffer packet)
	{	
		// Each pass of the loop below may queue the sample into its decoder, then pull at most one
		// audio and one video output buffer and render or drop it; the loop ends when the sample
		// has been consumed (sample is null), on any break, or when the player stops.
		PacketBuffer sample                     = packet;
		long processingStarted                  = System.currentTimeMillis();
		long processingStarted2                 = processingStarted;   		
		boolean sleepRequired                   = true;	
		// Budgets in ms: 10 s in total per sample, and 5 s combined with at least 1000 stalled
		// passes for the hang check.
		int processingTimeout                   = 10 * 1000;
		int hangTimeout                         = 5 * 1000;
		// Counts passes with no progress (no free input buffer, or INFO_TRY_AGAIN_LATER on output)
		// and is reset whenever a buffer moves.
		int decoderHangCounter                  = 0;
		// PCM audio has no MediaCodec; such a sample is kept and written straight to the
		// AudioTrack below.
		boolean isPcmAudio                      =
				audioInputIndex >=0                     &&
				sample.StreamIndex == audioInputIndex   &&
				audioMediaType.CodecId == Codec_t.PCM;
		
		while(running && !Thread.interrupted() && sample != null)
		{			
			long now = System.currentTimeMillis();
			
			// processingStarted2 is never advanced, so this fires after 5 s of processing once at
			// least 1000 passes have stalled.
			if (decoderHangCounter >= 1000 && (now - processingStarted2 >= hangTimeout)) {
				recreateDecoders();
				FileLog.Logd("LivePlayer", "Decoder has been hanged, restarting it...");
				break;
			}
			
			if ((now - processingStarted) > processingTimeout) {
				recreateDecoders();
				FileLog.Logd("LivePlayer", "Too long packet processing time %d, restarting decoders...", now - processingStarted);
				break;
			}
									
			// The first sample after a (re)creation defines timestamp zero and starts the playback
			// clock.
			if (timestampBase == Long.MIN_VALUE)
			{
				timestampBase = sample.Dts;
				
				if (timestampBase < 0) {
					break;
				}
				
				playbackStartedLocalTime = now;
				
				FileLog.Logd("LivePlayer", "Set base timestamp %d, track %d", timestampBase, sample.StreamIndex);
			}
			
			// With video present, audio never resets the synchronization; it is only dropped. For
			// example, an audio sample at 2000 ms when the clock reads 3000 ms gives 2000 + 1000
			// <= 3000, so it is skipped.
			if (sample.StreamIndex != videoInputIndex && videoInputIndex >= 0) { // audio sample
				long currentPlaybackTime = now - playbackStartedLocalTime;
				long sampleTimestamp = sample.Dts - timestampBase;
				
				// Before any input has been accepted, samples older than the base are skipped as
				// pre-roll.
				if (!decodingStarted && sample.Dts < timestampBase) {
					FileLog.Logd("LivePlayer", "Skipping stream %d sample %d from decoding (pre-roll)",
						sample.StreamIndex, sample.Dts);
					
					break;
				}
				
				if (sampleTimestamp + ACCEPTABLE_TIMESTAMP_JITTER_MS <= currentPlaybackTime) {
					FileLog.Logd("LivePlayer", "Skipping stream %d sample %d from decoding (too behind), current playback time %d, gap %d",
						sample.StreamIndex, sampleTimestamp, currentPlaybackTime, currentPlaybackTime - sampleTimestamp);
					
					break;
				}
			}
			else  // video sample or audio stream without video
			{
				// This stream drives synchronization: a negative clock, a sample before the base,
				// or a drift over 60 s (for example clock 5000 and sample 70000) recreates the
				// decoders, which resets the base so the next sample restarts the clock.
				long currentPlaybackTime = now - playbackStartedLocalTime;
				long sampleTimestamp = sample.Dts - timestampBase;
				
				if (currentPlaybackTime < 0 || sampleTimestamp < 0 || Math.abs(currentPlaybackTime - sampleTimestamp) > MAX_TIMESTAMP_JITTER_MS)
				{
					FileLog.Logd("LivePlayer", "Resetting synchronization: playback duration %d, timestamp duration %d, gap %d",
						currentPlaybackTime, sampleTimestamp, currentPlaybackTime - sampleTimestamp);
					
					recreateDecoders();
					
					break;
				}
			}
														
			MediaCodec decoder           = null;
			ByteBuffer[] inputBuffers    = null;
			
			if (videoInputIndex >= 0 && sample.StreamIndex == videoInputIndex)
			{
				if (waitForKeyframe) {
					if (sample.KeyFrame) {
						waitForKeyframe = false;
					} else {
						break;
					}
				}			
				decoder = videoDecoder;
				inputBuffers = videoInputBuffers;
			}
			else if (audioInputIndex >= 0 && sample.StreamIndex == audioInputIndex)
			{
				decoder =  audioDecoder;
				inputBuffers = audioInputBuffers;
			}
					
			// Without a decoder, only PCM keeps its sample for the direct write below; any other
			// sample is discarded.
			if (decoder == null) {
				if (!isPcmAudio) {
					sample = null;
				}
				sleepRequired = true;
			}
			else {
				long sampleDts = sample.Dts - timestampBase;
				long samplePts = sample.Pts - timestampBase;	
				int inputIndex = -1;
				
				try {
					// A timeout of 0 makes this non-blocking; a negative index means no input
					// buffer is free yet.
					inputIndex = decoder.dequeueInputBuffer(0);
				} catch (Exception ex) {
					FileLog.Logd("LivePlayer", "Failed to deque input buffer: %s", ex.toString());									
					recreateDecoders();
					break;
				}
	
				if (inputIndex >= 0)
				{
					decodingStarted = true;
					
					// SDK 20 and earlier use the array from getInputBuffers; later SDKs ask the
					// codec for each buffer.
					ByteBuffer inputBuffer = (Build.VERSION.SDK_INT <= 20) ? inputBuffers[inputIndex] : 
																		 decoder.getInputBuffer(inputIndex);
					
					inputBuffer.put(sample.Buffer());
					inputBuffer.position(0);
										
					long currentPlaybackTime = now - playbackStartedLocalTime;
					lastDecodedTimestamp = sampleDts;
					
					if (firstDecodedTimestamp == Long.MIN_VALUE) {
						firstDecodedTimestamp = sampleDts;
						FileLog.Logd("LivePlayer", "Decoding track %d first frame DTS %d (%d), PTS %d (%d), size %d, keyframe %d, parsed buffer %d, input buffer %d, current playback time %d, gap %d",
							sample.StreamIndex, lastDecodedTimestamp, sample.Dts, samplePts, sample.Pts, sample.ActualSize(), 
							sample.KeyFrame ? 1 : 0, sample.Id(), inputIndex, currentPlaybackTime, currentPlaybackTime - lastDecodedTimestamp);		
					}
														
					try {
						// The presentation time is the relative PTS converted from ms to µs (40 ms
						// becomes 40000 µs); output times are divided back by 1000 and compared
						// with the clock. A failure is only logged, and the sample still counts as
						// consumed.
						decoder.queueInputBuffer(inputIndex, 0, sample.ActualSize(), samplePts * 1000, 0);						
					} catch (Exception ex) {
						FileLog.Logd("LivePlayer", "Decoding failed track %d, sample %d: %s", sample.StreamIndex, lastDecodedTimestamp, ex.toString());											
					}	
	
					// Logs only; being late at input does not drop the sample.
					if (currentPlaybackTime - lastDecodedTimestamp > ACCEPTABLE_TIMESTAMP_JITTER_MS)
					{
						FileLog.Logd("LivePlayer", "Decoding track %d, DTS %d (%d), PTS %d (%d), size %d, keyframe %d, parsed buffer %d, input buffer %d, current playback time %d, gap %d",
							sample.StreamIndex, lastDecodedTimestamp, sample.Dts, samplePts, sample.Pts, sample.ActualSize(), sample.KeyFrame ? 1 : 0, 
							sample.Id(), inputIndex, currentPlaybackTime, currentPlaybackTime - lastDecodedTimestamp);
					}

					decoderHangCounter = 0;
					
					sleepRequired = false;
					sample = null;	
				} else {
					// No free input buffer: the stall is counted, and if this sample's DTS is more
					// than 60 s from the last one queued, the decoders are recreated.
					decoderHangCounter++;

					if (lastDecodedTimestamp != Long.MIN_VALUE && Math.abs(sampleDts - lastDecodedTimestamp) > MAX_TIMESTAMP_JITTER_MS) {						
						FileLog.Logd("LivePlayer", "Re-creating decoders (too big timestamp jump), last decoded timestamp %d current %d", this.lastDecodedTimestamp, sampleDts);
						recreateDecoders();
						break;
					}

					sleepRequired = true;
				}
			}
		
			// Only one audio output buffer is held at a time; a new one is dequeued only after the
			// previous one is released.
			if (audioInputIndex >= 0) {				
				if (audioOutputIndex < 0 && audioDecoder != null) {
					int outputIndex = -1;
					
					try {
						outputIndex = audioDecoder.dequeueOutputBuffer(audioInfo, 0);
					} catch (Exception ex) {						
					}
					
					switch(outputIndex)
					{						
					// On SDK 20 and earlier the cached output array must be refreshed, or later
					// indexes would point into stale buffers.
					case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
						FileLog.Logd("LivePlayer", "Audio INFO_OUTPUT_BUFFERS_CHANGED");
						if (Build.VERSION.SDK_INT <= 20) {
							audioOutputBuffers = audioDecoder.getOutputBuffers();
						}
						break;
					case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
						FileLog.Logd("LivePlayer", "Audio New format %s", audioDecoder.getOutputFormat().toString());
						break;
					case MediaCodec.INFO_TRY_AGAIN_LATER:
						decoderHangCounter++;
						break;
					default:
						audioOutputIndex = outputIndex;
						break;			
					}
					
					// End of stream on the audio side ends processing of this sample.
					if (audioInfo != null && (audioInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
					{
						FileLog.Logd("LivePlayer", "audioInfo.flags == BUFFER_FLAG_END_OF_STREAM");						
						break;
					}									
				}
				
				if (audioOutputIndex >= 0 || (isPcmAudio && sample != null)) {
					long desiredPlaybackTime = System.currentTimeMillis() - playbackStartedLocalTime;
					// When audioInfo is null (PCM without any decoder ever created), the PCM
					// sample's relative DTS is used as its time.
					long sampleTimestamp = audioInfo != null ? (audioInfo.presentationTimeUs / 1000) : (sample.Dts - timestampBase);
					
					// Output is used only once due; an early buffer stays held for a later pass.
					// For example, output at 2000 ms is written at clock 2500 ms, but dropped at
					// clock 3100 ms because the gap of 1100 exceeds 1000.
					if (sampleTimestamp <= desiredPlaybackTime) {
						lastRenderedTimestamp = sampleTimestamp;
						
						if (desiredPlaybackTime - sampleTimestamp > ACCEPTABLE_TIMESTAMP_JITTER_MS) {
							FileLog.Logd("LivePlayer", "Skipping audio sample %d from rendering, flags %d, size %d, current playback time %d, gap %d",
								sampleTimestamp, audioInfo != null ? audioInfo.flags : 0, audioInfo != null ? audioInfo.size : 0,
								desiredPlaybackTime, desiredPlaybackTime - lastRenderedTimestamp);
						}
						else {
							if (audioInfo != null && audioInfo.size > 0) {
								ByteBuffer outBuffer = (Build.VERSION.SDK_INT <= 20) ? audioOutputBuffers[audioOutputIndex] :
																						 audioDecoder.getOutputBuffer(audioOutputIndex);
								
								if (audioRenderBuffer == null) {
									audioRenderBuffer = GlobalContext.allocator().LockBuffer();
									// The render buffer is marked fully used once; its backing
									// array receives each decoded buffer.
									audioRenderBuffer.ActualSize(audioRenderBuffer.Size());
								}

								outBuffer.get(audioRenderBuffer.Buffer().array(), 0, audioInfo.size);
								// Clearing resets position and limit so the codec can refill this
								// buffer after it is released.
								outBuffer.clear();
								
								if (!mute) {
									// In streaming mode this write blocks until the bytes are
									// queued in the track.
									audioTrack.write(audioRenderBuffer.Buffer().array(), 0, audioInfo.size);
								}
							}
							else if (isPcmAudio && sample != null) {
								if (!mute) {
									audioTrack.write(sample.Buffer().array(), 0, sample.ActualSize());
								}
								
								// The PCM sample is consumed once written, which ends the sample
								// loop.
								sample = null;
							}
						}					
						
						// Audio buffers are released with render=false because they do not go to a
						// surface.
						if (audioOutputIndex >= 0) {
							audioDecoder.releaseOutputBuffer(audioOutputIndex, false);							
							audioOutputIndex = -1;
						}	

						decoderHangCounter = 0;
						sleepRequired = false;
					}
					else {
						// Waiting for a buffer's presentation time is not counted as a hang.
						decoderHangCounter = 0;
					}
				}	
			}
			
			if (videoInputIndex >= 0) 
			{
				if (videoOutputIndex < 0) {
					int outputIndex = -1;
					
					try {
						// A thrown exception leaves outputIndex at -1, the same value as
						// INFO_TRY_AGAIN_LATER, so it is counted as a stall.
						outputIndex = videoDecoder.dequeueOutputBuffer(videoInfo, 0);
					}
					catch (Exception ex) {
					} 
					
					switch(outputIndex)
					{						
					case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
						FileLog.Logd("LivePlayer", "Video INFO_OUTPUT_BUFFERS_CHANGED");
						if (Build.VERSION.SDK_INT <= 20) {
							videoOutputBuffers = videoDecoder.getOutputBuffers();
						}
						break;
					case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
						FileLog.Logd("LivePlayer", "Video New format %s", videoDecoder.getOutputFormat());
						break;
					case MediaCodec.INFO_TRY_AGAIN_LATER:
						decoderHangCounter++;
						break;
					default:
						videoOutputIndex = outputIndex;
						break;			
					}
					
					if (videoInfo != null && (videoInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
					{
						FileLog.Logd("LivePlayer", "videoInfo.flags == BUFFER_FLAG_END_OF_STREAM");						
						break;
					}
				}			
					
				if (videoOutputIndex >= 0) {
					long desiredPlaybackTime = System.currentTimeMillis() - playbackStartedLocalTime;
				
					long timestamp = videoInfo.presentationTimeUs;
					
					// A frame is released once its time has come: rendered to the surface if it is
					// within 1 s of the clock, otherwise dropped with sleepRequired cleared so the
					// loop catches up without pausing. An early frame stays held.
					if ((videoInfo.presentationTimeUs / 1000) <= desiredPlaybackTime) {
						lastRenderedTimestamp = videoInfo.presentationTimeUs / 1000;
						
						if (desiredPlaybackTime - lastRenderedTimestamp > ACCEPTABLE_TIMESTAMP_JITTER_MS) {
							videoDecoder.releaseOutputBuffer(videoOutputIndex, false);							
							FileLog.Logd("LivePlayer", "Skipping video sample %d from rendering, flags %d, current playback time %d, gap %d",
								lastRenderedTimestamp, videoInfo.flags, desiredPlaybackTime, desiredPlaybackTime - lastRenderedTimestamp);							
							sleepRequired = false;
						}
						else {
							videoDecoder.releaseOutputBuffer(videoOutputIndex, true);							
						}
						
						videoOutputIndex = -1;						
					}

					// Holding a frame that is not yet due counts as progress, not as a hang.
					decoderHangCounter = 0;
				}	
			}						
			
			// A 1 ms pause happens only on passes that moved nothing.
			if (sleepRequired) {
				try {
					sleep(1);
				} catch (Exception ex) {
				}
			}
		}
		
		// The incoming packet is released on every exit path, including each break above.
		packet.Release();
		
		// No-output watchdog: if nothing has been rendered but queued DTS span at least 1 s (first
		// 0, last 1000), the decoders are rebuilt.
		if (lastRenderedTimestamp == Long.MIN_VALUE) {
			if ((lastDecodedTimestamp - firstDecodedTimestamp) >= MAX_DECODING_BUFFER_MS) {				
				FileLog.Logd("LivePlayer", "Re-creating decoders (no output), first decoded timestamp %d last %d", firstDecodedTimestamp, lastDecodedTimestamp);
				recreateDecoders();
			}
		}
	}
	// =========================================================================================================================	
	
	private void recreateDecoders() {							
		// Everything is torn down first, then audio is rebuilt before video; each createDecoder
		// call resets the clock and flushes the sample queue, and samples arriving in between are
		// dropped by onNewSample because the indices are -1.
		cleanupDecoders(true, true);
		
		if (audioMediaType != null) {
			createDecoder(audioMediaType);
		}
		if (videoMediaType != null) {
			createDecoder(videoMediaType);
		}	
	}
	
	private void createDecoder(MediaType mediaType) {
		// A new decoder starts a fresh timeline: the base, clock and watchdog timestamps are
		// reset, and samples queued for the old decoder are discarded.
		timestampBase = Long.MIN_VALUE;
		playbackStartedLocalTime = Long.MIN_VALUE;
		lastRenderedTimestamp = Long.MIN_VALUE;
		firstDecodedTimestamp = Long.MIN_VALUE;
		lastDecodedTimestamp = Long.MIN_VALUE;
		
		while (!sampleQueue.isEmpty()) {
			sampleQueue.poll().Release();
		}
		
		switch (mediaType.ContentType) {
		case Audio:
			// Only the audio side is torn down, so a running video decoder survives a new audio
			// stream.
			cleanupDecoders(false, true);
			
			String audioMimeType = null;
			
			switch(mediaType.CodecId)
			{
			case PCM:
				// PCM gets no MediaCodec below; its samples go straight to the AudioTrack.
				audioMimeType = "audio/wav";
				break;
			case AAC:
			case AAC_LATM:
				audioMimeType = "audio/mp4a-latm";
				break;
			case MP3:
				audioMimeType = "audio/mpeg";
				break;
			default:
				FileLog.Logd("LivePlayer", "Unsupported audio codec %s", mediaType.CodecId.toString());
				break;
			}
			
			if (audioMimeType != null) {				
				try {
					// Track buffer sizes by PCM format: S16 4096 bytes, U8 2048, FLT 8192; unknown
					// formats keep 4096 with 16-bit encoding.
					int audioBufferSize = 4096;
					int audioEncoding = 0;
					
					if (mediaType.CodecId == Codec_t.PCM) {
						
						switch(mediaType.SampleFormat) {
						case S16:
							audioBufferSize = 4096;
							audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
							break;
						case U8:
							audioBufferSize = 4096 / 2;
							audioEncoding = AudioFormat.ENCODING_PCM_8BIT;
							break;
						case FLT:
							audioBufferSize = 4096 * 2;
							audioEncoding = AudioFormat.ENCODING_PCM_FLOAT;
							break;
						default:
							audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
							break;
						}
					}
					else {
						audioDecoder = MediaCodec.createDecoderByType(audioMimeType);
						
						MediaFormat audioFormat = new MediaFormat();
						
						audioFormat.setInteger("channel-count", mediaType.Channels);
						audioFormat.setInteger("sample-rate", mediaType.SampleRate);
						audioFormat.setString("mime", audioMimeType);						
						// Only the presence of the IsAdts key matters here, not its value.
						if (mediaType.Metadata.containsKey("IsAdts")) {
							audioFormat.setInteger("is-adts", 1);
						}
						
						if (mediaType.CodecPrivateData != null) {
							audioFormat.setByteBuffer("csd-0", ByteBuffer.wrap(mediaType.CodecPrivateData));
						}
																	
						audioDecoder.configure(audioFormat, null, null, 0);
						// Decoded AAC or MP3 output is played as 16-bit PCM.
						audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
					}
					
					// Channel counts other than 1, 2, 6 or 8 leave the mask at 0.
					int channelMask = 0;
					int channelCount = mediaType.Channels;		
					switch(channelCount) {
					case 1: channelMask = AudioFormat.CHANNEL_OUT_MONO; break;
					case 2: channelMask = AudioFormat.CHANNEL_OUT_STEREO; break;
					case 6: channelMask = AudioFormat.CHANNEL_OUT_5POINT1; break;
					case 8: channelMask = AudioFormat.CHANNEL_OUT_7POINT1; break;
					}
						
					audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mediaType.SampleRate, channelMask, 
												audioEncoding, audioBufferSize, AudioTrack.MODE_STREAM);				
					
					FileLog.Logd("LivePlayer", "Audio decoder has been created");									
					
					if (audioDecoder != null) {
						audioDecoder.start();				
						audioInfo = new BufferInfo();
						
						if (Build.VERSION.SDK_INT <= 20) {
							audioInputBuffers = audioDecoder.getInputBuffers();
							audioOutputBuffers = audioDecoder.getOutputBuffers();
						}
					}		
					
					audioTrack.play();
					
					FileLog.Logd("LivePlayer", "Audio decoder has been started");
					
					audioMediaType = mediaType;
					// The index is set last, so onNewSample starts keeping audio samples only
					// after the track is playing; a missing "StreamIndex" makes parseInt throw,
					// which leads to the cleanup in the catch block.
					audioInputIndex = Integer.parseInt(audioMediaType.Metadata.get("StreamIndex"));					
				} catch (Exception ex) {
					FileLog.Logd("LivePlayer", "Audio decoder creation exception: %s", ex.toString());									
					cleanupDecoders(false, true);
					audioMediaType = null;			
				}			
			}
			
			break;
			
		case Video:
			cleanupDecoders(true, false);
			
			String videoMimeType = null;
			
			switch(mediaType.CodecId)
			{
			case H264:
				videoMimeType = "video/avc";
				break;
			default:
				FileLog.Logd("LivePlayer", "Unsupported video codec %s", mediaType.CodecId);
				break;
			}
			
			if (videoMimeType != null) {
				
				try {					
					// The parser result supplies SPS at position 0 and PPS at position 1; they are
					// attached as csd-0 and csd-1 only on SDK 20 and earlier.
					ArrayList<byte[]> codecConfigData = H264ConfigurationParser.FindSpsPpsInInitString(mediaType.CodecPrivateData);
					ByteBuffer spsData = ByteBuffer.wrap(codecConfigData.get(0));
					ByteBuffer ppsData = ByteBuffer.wrap(codecConfigData.get(1));
					
					int width = mediaType.Width;
					int height = mediaType.Height;					
					
					// Display width is scaled by the pixel aspect ratio, for example 720 * 16 / 15
					// = 768; the decoder itself is still configured with the coded size.
					if (!mediaType.PixelAspectRatio.IsNull()) {						
						width = width * mediaType.PixelAspectRatio.Num / mediaType.PixelAspectRatio.Den;						
					}
																				
					MediaFormat videoFormat = new MediaFormat();
					
					videoFormat.setInteger("width", mediaType.Width);
					videoFormat.setInteger("height", mediaType.Height);					
					videoFormat.setString("mime", videoMimeType);									
					
					String decoderName = "unknown (SDK v20 or earlier)";
					// On SDK 21 and later the codec is chosen by name from the full codec list for
					// this format.
					if (Build.VERSION.SDK_INT >= 21) {
						decoderName = new MediaCodecList(MediaCodecList.ALL_CODECS).findDecoderForFormat(videoFormat);
						videoDecoder = MediaCodec.createByCodecName(decoderName); 
					} else {
						videoDecoder = MediaCodec.createDecoderByType(videoMimeType);
						videoFormat.setByteBuffer("csd-0", spsData);
						videoFormat.setByteBuffer("csd-1", ppsData);										
					}
					
					// Output goes to the playback surface, so frames appear when
					// releaseOutputBuffer is called with render=true.
					videoDecoder.configure(videoFormat, playbackSurface.getHolder().getSurface(), null, 0);
					videoDecoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
					FileLog.Logd("LivePlayer", "Video decoder has been created, codec: %s", decoderName);
					
					videoDecoder.start();
					
					videoInfo = new BufferInfo();						
					
					if (Build.VERSION.SDK_INT <= 20) {
						videoInputBuffers = videoDecoder.getInputBuffers();
						videoOutputBuffers = videoDecoder.getOutputBuffers();
					}
					
					FileLog.Logd("LivePlayer", "Video decoder has been started");	
					
					videoMediaType = mediaType;
					// As with audio, the index is set only after a successful start, so video
					// samples are accepted from then on.
					videoInputIndex = Integer.parseInt(videoMediaType.Metadata.get("StreamIndex"));	
					
					// The layout change is posted to the UI thread because Android views may only
					// be changed there.
					GlobalContext.mainActivity.runOnUiThread(new UpdateAspectRatio(GlobalContext.mainActivity, playbackSurface, playbackSurfaceRect, width, height));
				} catch (Exception ex) {
					FileLog.Logd("LivePlayer", "Video decoder creation exception: %s", ex.toString());	
					cleanupDecoders(true, false);	
					videoMediaType = null;
				}				
			}		
			break;
			
		default:
			break;
		}		
	}
	// =========================================================================================================================	
	private void cleanupDecoders(boolean video, boolean audio) {
		// The flags pick which side to tear down; decodingStarted is always cleared. A held output
		// buffer is released first, then the codec is stopped (errors ignored) and released, and
		// the stream index is reset so that onNewSample drops that stream. The AudioTrack is
		// released whenever audio is requested, even for PCM with no codec.
		decodingStarted = false;

		
		if (video && videoDecoder != null) {
			if (videoOutputIndex >= 0) {
				try {
					videoDecoder.releaseOutputBuffer(videoOutputIndex, true);
				} catch (Exception ex) {
				}
				
				videoOutputIndex = -1;
			}
			
			try {
				videoDecoder.stop();				
			} catch (Exception ex) {
			}			
			
			videoDecoder.release();
			videoDecoder = null;
			videoInputIndex = -1;
			waitForKeyframe = true;
		}
		
		if (audio && audioDecoder != null) {				
			if (audioOutputIndex >= 0) {
				try {
					audioDecoder.releaseOutputBuffer(audioOutputIndex, true);
				} catch (Exception ex) {
				}
				
				audioOutputIndex = -1;
			}
	
			try {
				audioDecoder.stop();				
			} catch (Exception ex) {
			}			
		
			audioDecoder.release();
			audioDecoder = null;
			audioInputIndex = -1;
		}	
		
		if (audio && audioTrack != null) {
			try {
				audioTrack.stop();
			} catch (Exception ex) {
			}
			
			audioTrack.release();
			audioTrack = null;
		}
	}
	
	/**
	 * Resizes the surface view on the UI thread to the largest size with the video's aspect ratio
	 * that fits the playback rectangle.
	 */
	private class UpdateAspectRatio implements Runnable {
		private Activity activity = null;
		private SurfaceView surfaceView = null;
		private int width = 0;
		private int height = 0;
		private Rect playbackSurfaceRect = null;
		
		public UpdateAspectRatio(Activity activity, SurfaceView surfaceView, Rect playbackSurfaceRect, int width, int height) {
			this.activity = activity;
			this.surfaceView = surfaceView;
			this.playbackSurfaceRect = playbackSurfaceRect;
			this.width = width;
			this.height = height;
		}
		
		public void run() {
			// Without a playback rectangle, the view keeps its current layout.
			if (this.playbackSurfaceRect == null) {
				return;
			}
			
			float aspectRatio = (float)this.width / this.height;
			float screenRatio = (float)(this.playbackSurfaceRect.right - this.playbackSurfaceRect.left) /
					             (this.playbackSurfaceRect.bottom - this.playbackSurfaceRect.top);
			ViewGroup.LayoutParams sizes = surfaceView.getLayoutParams();
		
			// A 1920x1080 video (1.78) in a 1000x1000 rectangle (1.0) is wider, so the width is
			// fixed at 1000 and the height becomes 1000 / 1.78, about 562.
			if (aspectRatio > screenRatio) {
				sizes.width = this.playbackSurfaceRect.right - this.playbackSurfaceRect.left;
				sizes.height = (int)((float)sizes.width / aspectRatio);
			}
			else {
				sizes.height = this.playbackSurfaceRect.bottom - this.playbackSurfaceRect.top;
				sizes.width = (int)((float)sizes.height * aspectRatio);
			}

			FileLog.Logd("LivePlayer", "New AR: %d:%d, screen %dx%d, surface size %dx%d", this.width, this.height, 
				this.playbackSurfaceRect.right - this.playbackSurfaceRect.left, this.playbackSurfaceRect.bottom - this.playbackSurfaceRect.top,
				sizes.width, sizes.height);
			
			surfaceView.setLayoutParams(sizes);	
		}
	}		
}

/*
 * Mixes audio from any number of sources into one 16-bit PCM stream and then either drops it,
 * hands it on as raw PCM, or encodes it to AAC with MediaCodec, delivering the results to media
 * listeners. Callers register sources through setSource, setCaptureMode and removeSource, and
 * capture devices, media sources and pushFrame calls feed packets into the inputPackets queue. A
 * single processing thread started by start() drains that queue through mix() into mixBuffer, cuts
 * timed blocks into mixedPackets with pushOutputSamples(), and then encodes or forwards them. The
 * shared lock guards the source maps and currentMediaType, and is taken with tryLock polling so
 * that callers stop waiting once running turns false. stop() joins the thread before it tears down
 * sources, the encoder and the queues.
 */
package com.galleno.capture;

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
import com.galleno.common.NotifyPropertyChangedListener;
import com.galleno.common.PacketBuffer;
import com.galleno.common.PacketBufferAllocator;
import com.galleno.common.Rational;
import com.galleno.common.SampleFormat_t;
import com.galleno.media.MediaEventListener;
import com.galleno.media.MediaState;
import com.galleno.media.MediaStateListener;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

public class VersatileAudioSource implements IAudioCaptureSource2 {
	/**
	 * Per-source settings owned by the caller side: how the source is captured, its parameters and
	 * listener, and for media sources the chosen audio stream. init() must run on the processing
	 * thread's path (prepareMixer or AddSource) before packets flow.
	 */
	private class SourceState {		
		private AudioSourceKind sourceKind;
		private String sourceId;
		private String fullSourceId;
		private AudioCaptureMode captureMode;
		private AudioSourceAdditionalParameters parameters;
		private NotifyPropertyChangedListener onPropertyChanged;
		
		private AudioCaptureDevice captureDevice;
		private AudioCaptureDevice.EventListener captureDeviceListener;
		private long timestampBase;
		private long systemTimeBase;
		private long capturedFrameCount;
		
		private MediaType mediaType;
		private MediaEventListener sourceMediaEventListener;
		/**
		 * Stays -1 until prepareManualSource finds an audio stream, so samples are only accepted
		 * from a media source that has one.
		 */
		private int streamIndex;
		
		private SourceState() {
			sourceKind = AudioSourceKind.CaptureDevice;
			sourceId = null;
			fullSourceId = null;
			captureMode = null;
			parameters = null;
			onPropertyChanged = null;
			
			captureDevice = null;
			captureDeviceListener = null;
			timestampBase = 0;
			systemTimeBase = 0;
			capturedFrameCount = 0;
			
			mediaType = null;
			sourceMediaEventListener = null;
			streamIndex = -1;
		}
		
		/**
		 * Fills in a default capture mode from the output sampleRate and channels when none was
		 * set, then wires the source: Manual and IMediaSource subscribe to the attached media
		 * source, CaptureDevice opens a device.
		 */
		private void init() {
			if (captureMode == null) {
				captureMode = new AudioCaptureMode();
				captureMode.sampleRate = sampleRate;
				captureMode.channels = channels;
			}

			if (parameters == null)
				parameters = new AudioSourceAdditionalParameters();

			switch (sourceKind) {
			case Manual:
			case IMediaSource:
				prepareManualSource();
				break;

			case CaptureDevice:
				prepareCapture();
				break;
			}
		}
		
		/**
		 * Detaches the parameters listener, then releases whichever of the capture device or media
		 * source was acquired; both release calls do nothing when their resource is absent.
		 */
		private void close() {
			if (parameters != null)
				parameters.removePropertyChangedListener(onPropertyChanged);

			releaseCapture();
			releaseManualSource();
		}
		
		/**
		 * Creates the device only once; a second init() keeps the existing device and listener.
		 */
		private void prepareCapture() {
			if (captureDevice == null) {				
				// Create audio capture device
				captureDeviceListener = new AudioCaptureDevice.EventListener() {
					@Override
					public void onNewSample(PacketBuffer packet) {
						if (!running)
							return;

						try {
							if (!running)
								return;

							PacketBuffer inputPacket = null;

							// A clone is queued because the device owns the incoming packet; the
							// local reference is released in finally once the clone has been
							// queued, and mix() or stop() releases the queued sample later.
							try {
								inputPacket = packet.Clone();
								inputPackets.add(new SourceInputPacket(fullSourceId, inputPacket));
							} catch (Exception exc) {
								throw exc;
							} finally {
								if (inputPacket != null)
									inputPacket.Release();
							}
						} catch (Exception exc) {
							FileLog.Logd("VersatileAudioSource", "Allocator exhausted, drop captured buffer");
						}
					}					
				};				
				// The source id of a capture device must be a decimal device number; any other
				// string makes parseInt throw.
				captureDevice = AudioCaptureDevice.create(Integer.parseInt(sourceId), captureMode.sampleRate, captureMode.channels);
				captureDevice.addEventListener(captureDeviceListener);
			}
		}
		
		private void releaseCapture() {
			if (captureDevice != null) {
				captureDevice.removeEventListener(captureDeviceListener);
				captureDeviceListener = null;
				captureDevice.release();
				captureDevice = null;
			}
		}
		
		/**
		 * Without an attached media source this is a no-op, which leaves mediaType null and
		 * streamIndex -1.
		 */
		private void prepareManualSource() {
			if (captureMode.mediaSource == null)
				return;
			
			// Takes a reference on the media source; releaseManualSource balances it with
			// release().
			captureMode.mediaSource.addRef();			
			
			// Picks the first stream whose content type is Audio and ignores the rest.
			for (int streamIndex = 0; streamIndex < captureMode.mediaSource.streamCount(); streamIndex++) {
				MediaType mediaType = captureMode.mediaSource.getMediaType(streamIndex);				

				if (mediaType.ContentType == ContentType_t.Audio) {
					this.mediaType = mediaType;
					this.streamIndex = streamIndex;
					break;
				}
			}

			// The capture mode takes its rate, channel count and codec from the selected stream,
			// so start() and setCaptureMode validate against the stream's real format.
			captureMode.sampleRate = mediaType.SampleRate;
			captureMode.channels = mediaType.Channels;
			captureMode.codec = mediaType.CodecId;				
			captureMode.sampleFormat = SampleFormat_t.S16;			

			captureMode.mediaSource.addMediaEventListener(sourceMediaEventListener = new MediaEventListener() {
				@Override
				public void onNewStream(Object sender, int streamIndex, int streamCount, MediaType mediaType) {

				}

				@Override
				public void onNewSample(Object sender, PacketBuffer sample) {
					if (!running)
						return;

					if (sample.StreamIndex != SourceState.this.streamIndex)
						return;

					PacketBuffer inputPacket = sample.Clone();
					inputPackets.add(new SourceInputPacket(fullSourceId, inputPacket));
					inputPacket.Release();
				}
			});
		}
		
		/**
		 * Unsubscribes, drops the reference taken in prepareManualSource and clears the field, so
		 * a second call returns early.
		 */
		private void releaseManualSource() {
			if (captureMode == null || captureMode.mediaSource == null)
				return;
			
			captureMode.mediaSource.removeMediaEventListener(sourceMediaEventListener);
			captureMode.mediaSource.release();
			captureMode.mediaSource = null;
		}
	}
	
	/**
	 * Mixer-side state of one source, owned by the processing thread and keyed by the same full id
	 * as sources.
	 */
	private class MixerSourceState {
		/**
		 * Sample-frame position just past the last frame this source wrote into the mix, measured
		 * in the same units as mixBuffer.Dts.
		 */
		private long mediaStreamEndTimestamp;
		private float volume;
		/**
		 * Unit of the source's sample Dts; with the default 1/1000 they are milliseconds.
		 */
		private Rational timescale;
		private MediaDecoder decoder;
		
		private MixerSourceState() {
			mediaStreamEndTimestamp = 0;
			volume = 1;
			timescale = new Rational(1, 1000);
			decoder = null;
		}
	}
			
	/**
	 * Guards sources, captureModes, mixerSources (during commands and prepareMixer) and
	 * currentMediaType.
	 */
	private final ReentrantLock lock;
	/**
	 * Counted by addRef/release; stop() only tears down when at most one reference remains.
	 */
	private int refCount;
	private volatile MediaState state;
	private UUID uniqueId;
	/**
	 * Set by start() and cleared by stop() or on a thread failure; every loop and spin-wait checks
	 * it to stop work.
	 */
	private volatile boolean running;
	private volatile boolean finished;
	private Thread thread;
	private Vector<MediaEventListener> mediaListeners;
	private Vector<MediaStateListener> stateListeners;
	private Handler handler;
	private int sampleRate;
	private int channels;
	private int bitrate;
	private Codec_t audioCodec;
	private PacketBufferAllocator encodedAllocator;
	private MediaCodec encoder;
	private MediaCodec.BufferInfo bufferInfo;
	private ByteBuffer[] inputBuffers;
	private ByteBuffer[] outputBuffers;
	private int failedEncodingActions;
	private long encoderCreated;
	private MediaType currentMediaType;
	/**
	 * Producer-to-thread queue holding both audio samples and source commands (add, update,
	 * delete).
	 */
	private ConcurrentLinkedQueue<SourceInputPacket> inputPackets;
	/**
	 * Mixed PCM blocks waiting to be encoded or forwarded; filled by pushOutputSample and drained
	 * by the codec branch of the processing loop.
	 */
	private ConcurrentLinkedQueue<PacketBuffer> mixedPackets;
	private long lastCaptureQueueLogged;
	private HashMap<String, SourceState> sources;
	private HashMap<String, AudioCaptureMode> captureModes;
	private HashMap<String, MixerSourceState> mixerSources;
	private int outputBitsPerSample;
	/**
	 * Minimum number of frames collected before a block is emitted, and the byte granularity that
	 * emitted blocks are rounded to.
	 */
	private int outputSampleDuration;
	private int outputBlockSize;
	/**
	 * Working PCM buffer whose Dts is a sample-frame index counted from mixSystemTimeBase;
	 * mixBufferEnd is the byte count of mixed data in it and mixBufferSize its capacity.
	 */
	private PacketBuffer mixBuffer;
	private int mixBufferSize;
	private int mixBufferEnd;
	private long mixSystemTimeBase;
	private boolean firstMixerPacket;
	
	/**
	 * Defaults to 44.1 kHz mono at 128 kbit/s with codec Unknown, meaning mixed audio is produced
	 * but discarded until a codec is chosen.
	 */
	public VersatileAudioSource() {
		lock = new ReentrantLock();
		refCount = 0;
		state = MediaState.Initialized;
		uniqueId = UUID.randomUUID();
		running = false;
		finished = false;
		thread = null;
		mediaListeners = new Vector<MediaEventListener>();
		stateListeners = new Vector<MediaStateListener>();
		handler = null;
		sampleRate = 44100;
		channels = 1;
		bitrate = 128000;
		audioCodec = Codec_t.Unknown;
		encodedAllocator = null;
		encoder = null;
		bufferInfo = null;
		inputBuffers = null;
		outputBuffers = null;
		failedEncodingActions = 0;
		encoderCreated = 0;
		currentMediaType = null;
		inputPackets = new ConcurrentLinkedQueue<SourceInputPacket>();
		mixedPackets = new ConcurrentLinkedQueue<PacketBuffer>();
		lastCaptureQueueLogged = System.currentTimeMillis();
		sources = new HashMap<String, SourceState>();
		captureModes = new HashMap<String, AudioCaptureMode>();
		mixerSources = new HashMap<String, MixerSourceState>();
		outputBitsPerSample = 16;
		outputSampleDuration = 1024;
		outputBlockSize = 0;
		mixBuffer = null;
		mixBufferSize = 0;
		mixBufferEnd = 0;		
		mixSystemTimeBase = 0;
		firstMixerPacket = true;
		
		encodedAllocator = GlobalContext.allocator();
		// new Handler() binds to the Looper of the constructing thread, so state and error
		// callbacks are delivered on that thread.
		handler = new Handler();
	}
	
	@Override
	protected void finalize() {
		// Runs close() as a last resort so an unreleased instance still stops its thread.
		close();
	}

	@Override
	public void close() {
		lock.lock();

		try {
			if (refCount == 0)
				stop();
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
	public MediaState state() {
		return state;
	}

	@Override
	public int sampleRate() {
		return sampleRate;
	}

	@Override
	public void sampleRate(int value) {
		if (running)
			throw new IllegalStateException();

		sampleRate = value;
	}

	@Override
	public int channels() {
		return channels;
	}

	/**
	 * The mixer assumes interleaved 16-bit mono or stereo, so only 1 or 2 channels are accepted,
	 * and never while running.
	 */
	@Override
	public void channels(int value) {
		if (running)
			throw new IllegalStateException();

		if (value != 1 && value != 2)
			throw new IllegalArgumentException();

		channels = value;
	}

	@Override
	public int bitrate() {
		return bitrate;
	}

	@Override
	public void bitrate(int value) {
		if (running)
			throw new IllegalStateException();

		bitrate = value;
	}

	@Override
	public Codec_t codec() {
		return audioCodec;
	}

	@Override
	public void codec(Codec_t value) {
		if (running)
			throw new IllegalStateException();

		switch (value) {
		case AAC:
		case PCM:
			audioCodec = value;
			break;

		default:
			throw new IllegalArgumentException();
		}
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
			if (--refCount == 0)
				close();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void open() {
		lock.lock();

		try {
			if (state.ordinal() >= MediaState.Opened.ordinal())
				return;

			state = MediaState.Opened;
			invokeStateChanged();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void start() {
		lock.lock();

		try {
			if (running)
				return;

			// Verify source audio formats
			for (AudioCaptureMode captureMode : captureModes.values()) {
				if (captureMode.sampleRate != 0 && captureMode.sampleRate != sampleRate)
					throw new IllegalArgumentException("Source sample rate must match output sample rate");

				if (captureMode.channels != 0 && captureMode.channels != channels)
					throw new IllegalArgumentException("Source channels must match output channels");
			}

			// running is set before the thread starts so the thread's main loop sees it true from
			// its first check.
			running = true;
			thread = new Thread(new Runnable() {
				public void run() {
					processingThread();
				}
			});
			thread.start();

			if (state.ordinal() < MediaState.Opened.ordinal()) {
				state = MediaState.Opened;
				invokeStateChanged();
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void stop() {
		lock.lock();

		try {
			if (refCount > 1)
				return;
			
			FileLog.Logd("VersatileAudioSource", "Stopping capture...");
			running = false;

			// Joining first guarantees the processing thread no longer touches the encoder, queues
			// or mixBuffer while they are released below.
			if (thread != null) {
				try {
					thread.join();
				} catch (Exception exc2) {					
				}

				thread = null;
			}
			
			for (SourceState source : sources.values())
				source.close();
			
			sources.clear();
			
			releaseEncoder();
			currentMediaType = null;
			
			// Any packets still queued hold buffer references and are released here; command
			// entries carry no sample and are simply dropped.
			while (mixedPackets.size() > 0) {
				PacketBuffer packet = mixedPackets.poll();
				packet.Release();
			}
			
			while (inputPackets.size() > 0) {
				SourceInputPacket sourcePacket = inputPackets.poll();
				
				if (sourcePacket.sample != null)
					sourcePacket.sample.Release();
			}

			if (mixBuffer != null) {
				mixBuffer.Release();
				mixBuffer = null;
			}

			// The Stopped state is only announced once and never overrides a later state such as
			// Error.
			if (state.ordinal() < MediaState.Stopped.ordinal()) {
				state = MediaState.Stopped;
				invokeStateChanged();
			}
			
			FileLog.Logd("VersatileAudioSource", "Capture stopped");
		} finally {
			lock.unlock();
		}
	}

	@Override
	public int streamCount() {
		return 1;
	}

	@Override
	public MediaType getMediaType(int streamIndex) {
		if (streamIndex != 0)
			throw new IllegalArgumentException();

		// Polls tryLock every 10 ms instead of blocking, so a caller gives up with null once
		// running is false.
		while (true) {
			if (lock.tryLock())
				break;

			if (!running)
				return null;

			try {
				Thread.sleep(10);
			} catch (Exception exc) {
			}
		}

		MediaType result = null;

		try {
			result = currentMediaType != null ? currentMediaType.clone() : null;
		} finally {
			lock.unlock();
		}

		return result;
	}
	
	@Override
	public void setCaptureMode(AudioSourceKind sourceKind, String sourceId, AudioCaptureMode captureMode) throws Exception {
		while (true) {
			if (lock.tryLock())
				break;

			if (!running)
				return;

			try {
				Thread.sleep(10);
			} catch (Exception exc) {
			}
		}

		try {
			if (running) {
				if (captureMode.sampleRate != 0 && captureMode.sampleRate != sampleRate)
					throw new IllegalArgumentException("Source sample rate must match output sample rate");

				if (captureMode.channels != 0 && captureMode.channels != channels)
					throw new IllegalArgumentException("Source channels must match output channels");
			}

			// Full ids have the form "[Kind]id", e.g. "[CaptureDevice]0", so the same id under two
			// kinds names two sources.
			String fullSourceId = String.format("[%s]%s", sourceKind.toString(), sourceId);
			
			if (captureModes.containsKey(fullSourceId))
				captureModes.remove(fullSourceId);
			
			captureModes.put(fullSourceId, captureMode);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void setSource(AudioSourceKind sourceKind, final String sourceId, AudioSourceAdditionalParameters parameters) throws Exception {
		while (true) {
			if (lock.tryLock())
				break;

			if (!running)
				return;

			try {
				Thread.sleep(10);
			} catch (Exception exc) {
			}
		}

		try {
			String fullSourceId = String.format("[%s]%s", sourceKind.toString(), sourceId);			
			boolean exists = sources.containsKey(fullSourceId) ? true : false;
			final SourceState source = exists ? sources.get(fullSourceId) : new SourceState();
			
			if (!exists) {
				source.sourceKind = sourceKind;
				source.sourceId = sourceId;
				source.fullSourceId = fullSourceId;				
				
				// The listener reacts to later property changes by queuing an UpdateSource
				// command, so volume changes reach the mixer on the processing thread.
				source.onPropertyChanged = new NotifyPropertyChangedListener() {					
					@Override
					public void onPropertyChanged(Object sender, String propertyName) {
						while (true) {
							if (lock.tryLock())
								break;

							if (!running)
								return;

							try {
								Thread.sleep(10);
							} catch (Exception exc) {
							}
						}

						try {
							updateParameters(source, false);
						} finally {
							lock.unlock();
						}
					}
				};
				
				// A new source without parameters gets a default parameters object so a listener
				// is always attached.
				if (parameters == null) {
					source.parameters = new AudioSourceAdditionalParameters();
					source.parameters.addPropertyChangedListener(source.onPropertyChanged);
				}
				
				sources.put(fullSourceId, source);
			}
			
			// Caller-supplied parameters replace the previous object, moving the listener so the
			// old object no longer triggers updates.
			if (parameters != null) {
				if (source.parameters != null)
					source.parameters.removePropertyChangedListener(source.onPropertyChanged);
				
				source.parameters = parameters;
				source.parameters.addPropertyChangedListener(source.onPropertyChanged);
			}

			// When running, a new source queues AddSource and an existing one UpdateSource; when
			// stopped, nothing is queued and prepareMixer reads the parameters at start.
			if (source.parameters != null && running)
				updateParameters(source, !exists);
		} finally {
			lock.unlock();
		}
	}	

	@Override
	public void removeSource(AudioSourceKind sourceKind, String sourceId) throws Exception {
		while (true) {
			if (lock.tryLock())
				break;

			if (!running)
				return;

			try {
				Thread.sleep(10);
			} catch (Exception exc) {
			}
		}

		try {
			String fullSourceId = String.format("[%s]%s", sourceKind.toString(), sourceId);
			SourceState source = sources.get(fullSourceId);
			
			if (source == null)
				throw new Exception("Source not found");
			
			sources.remove(fullSourceId);
			
			if (captureModes.containsKey(fullSourceId))
				captureModes.remove(fullSourceId);						
			
			source.close();
			
			if (running)			
				inputPackets.add(new SourceInputPacket(fullSourceId, SourceInputCommand.DeleteSource));
		} finally {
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
	
	/**
	 * Hands out a pooled buffer of the requested size that the caller fills and passes to the
	 * PacketBuffer overload of pushFrame.
	 */
	public PacketBuffer lockPacket(int bufferSize) {
		return GlobalContext.lockBuffer(bufferSize);
	}
		
	public void pushFrame(AudioSourceKind sourceKind, String sourceId, PacketBuffer buffer) {
		// Queues the caller's own buffer for a registered source; empty buffers, unknown sources
		// and calls while not running are ignored, and errors are swallowed.
		if (!running || buffer == null || buffer.ActualSize() == 0)
			return;
		
		while (true) {
			if (lock.tryLock())
				break;

			if (!running)
				return;

			try {
				// Producers poll every 1 ms instead of 10 ms to keep latency low while pushing
				// audio.
				Thread.sleep(1);
			} catch (Exception exc) {
			}
		}

		try {
			String fullSourceId = String.format("[%s]%s", sourceKind.toString(), sourceId);
			SourceState source = sources.get(fullSourceId);
			
			if (source == null)
				return;
			
			if (running)			
				inputPackets.add(new SourceInputPacket(fullSourceId, buffer));			
		} catch(Exception exc) {
		} finally {
			lock.unlock();
		}
	}
	
	public void pushFrame(AudioSourceKind sourceKind, String sourceId, byte[] byteBuffer, long timestamp) {
		// Convenience form that pushes the whole array.
		pushFrame(sourceKind, sourceId, byteBuffer, 0, byteBuffer.length, timestamp);
	}
	
	public void pushFrame(AudioSourceKind sourceKind, String sourceId, byte[] byteBuffer, int offset, int size, long timestamp) {
		// Copies raw 16-bit PCM bytes into a pooled buffer and queues it with the caller's
		// timestamp as both Dts and Pts, in the mixer's default 1/1000 timescale.
		if (!running || byteBuffer == null || size == 0)
			return;
		
		while (true) {
			if (lock.tryLock())
				break;

			if (!running)
				return;

			try {
				Thread.sleep(1);
			} catch (Exception exc) {
			}
		}

		PacketBuffer buffer = null;
		
		try {
			String fullSourceId = String.format("[%s]%s", sourceKind.toString(), sourceId);
			SourceState source = sources.get(fullSourceId);
			
			if (source == null)
				return;
			
			// Returns without queuing when the pool cannot supply a buffer, so the frame is
			// dropped.
			buffer = GlobalContext.lockBuffer(size);
			
			if (buffer == null)
				return;
			
			buffer.Append(byteBuffer, offset, size);
			buffer.Position(0);
			buffer.Dts = timestamp;
			buffer.Pts = timestamp;

			if (running)			
				inputPackets.add(new SourceInputPacket(fullSourceId, buffer));			
		} catch(Exception exc) {
		} finally {
			lock.unlock();
			
			// The local reference is released after unlocking; mix() or stop() releases the queued
			// sample.
			if (buffer != null)
				buffer.Release();
		}
	}
	
	public void pushFrame(AudioSourceKind sourceKind, String sourceId, ByteBuffer byteBuffer, long timestamp) {
		// Same as the array overload, but copies the ByteBuffer's remaining bytes.
		if (!running || byteBuffer == null || byteBuffer.remaining() == 0)
			return;
		
		while (true) {
			if (lock.tryLock())
				break;

			if (!running)
				return;

			try {
				Thread.sleep(1);
			} catch (Exception exc) {
			}
		}

		PacketBuffer buffer = null;
		
		try {
			String fullSourceId = String.format("[%s]%s", sourceKind.toString(), sourceId);
			SourceState source = sources.get(fullSourceId);
			
			if (source == null)
				return;
			
			buffer = GlobalContext.lockBuffer(byteBuffer.remaining());
			
			if (buffer == null)
				return;
			
			buffer.Append(byteBuffer);
			buffer.Position(0);
			buffer.Dts = timestamp;
			buffer.Pts = timestamp;

			if (running)			
				inputPackets.add(new SourceInputPacket(fullSourceId, buffer));			
		} catch(Exception exc) {
		} finally {
			lock.unlock();
			
			if (buffer != null)
				buffer.Release();
		}
	}
	
	/**
	 * Body of the processing thread: after a license check it builds the mixer under the lock,
	 * then loops until running is false, mixing queued input, emitting timed blocks and handing
	 * them to the chosen output path. On any uncaught exception it sets Error and reports a
	 * critical error; in every case it closes decoders and marks finished.
	 */
	private void processingThread() {
		final String tag = "VersatileAudioSource";
		FileLog.Logd(tag, "Audio encoding thread started");
		
		try {
			// A failed license check ends the thread quietly with running cleared and no state
			// change.
			if (!License.check("Capture", License.Functions.Capture)) {				
				running = false;
				return;
			}
						
			while (true) {
				if (lock.tryLock())
					break;

				if (!running)
					return;

				try {
					Thread.sleep(10);
				} catch (Exception exc) {
				}
			}
			
			try {
				// prepareMixer runs under the lock because it reads and edits sources and
				// captureModes, which setSource and setCaptureMode also change.
				prepareMixer();
			} catch (Exception exc) {
				StringWriter sw = new StringWriter();
				exc.printStackTrace(new PrintWriter(sw));
				FileLog.Loge(tag, "Unexpected processing thread start exception: %s\n%s", exc.toString(), sw.toString());						
				running = false;
				state = MediaState.Error;
				invokeError(exc.getMessage(), true);
				return;
			} finally {
				lock.unlock();
			}

			// Only AAC needs a MediaCodec; Unknown and PCM pass mixed PCM through the loop without
			// one.
			if (audioCodec != Codec_t.Unknown && audioCodec != Codec_t.PCM)
				createEncoder();
						
			// These locals hold the encoder's timing state and are reset together whenever the
			// encoder is re-created, so output timestamps restart from the next input Dts.
			int encoderLatency = 0;
			long encoderStarted = 0;			
			long firstInputSampleDts = 0;
			long lastInputSampleDts = 0;
			long encodedSampleCount = 0;
			boolean waitForOutputFormat = true;
			int streamCount = 1;
			boolean sendMediaType = true;
			// Bytes per interleaved 16-bit frame, e.g. 4 for stereo, used to convert byte counts
			// to durations.
			int inputBlockSize = channels * 2;
			
			// Mix timestamps are measured in frames from this moment; pushOutputSample adds it
			// back to give wall-clock milliseconds.
			mixSystemTimeBase = System.currentTimeMillis();

			// Main processing loop
			while (running) {
				boolean sleep = true;				
				
				// Process mixing
				if (inputPackets.size() > 0) {	
					sleep = false;					
					mix();
				}
				
				// Push output samples
				pushOutputSamples();
				
				// With no codec selected the mix still runs so timing stays current, but its
				// output is discarded.
				if (audioCodec == Codec_t.Unknown) {
					if (encoder != null) {
						FileLog.Logd(tag, "Releasing encoder, video codec %d", audioCodec);
						releaseEncoder();
					}
					
					// Release mixed samples, nobody consumes them
					while (mixedPackets.size() > 0) {
						PacketBuffer packet = mixedPackets.poll();
						packet.Release();
					}
				} else if (audioCodec == Codec_t.PCM) {
					if (encoder != null) {
						FileLog.Logd(tag, "Releasing encoder, video codec %d", audioCodec);
						releaseEncoder();
					}
					
					if (sendMediaType) {
						MediaType mediaType = new MediaType();
						mediaType.ContentType = ContentType_t.Audio;
						mediaType.CodecId = audioCodec;
						// Raw 16-bit PCM bitrate, e.g. 44100 × 2 × 16 = 1,411,200 bit/s for
						// stereo.
						mediaType.Bitrate = sampleRate * channels * 16;
						mediaType.Timescale = new Rational(1, 1000);
						mediaType.SampleRate = sampleRate;
						mediaType.Channels = channels;
						mediaType.BitsPerSample = 16;

						FileLog.Logd(tag, "Encoded audio media type is ready: %s", mediaType.toString());

						boolean locked = false;

						// Spins without sleeping until the lock is free; if running turns false
						// the format is still sent to listeners but not stored in
						// currentMediaType.
						while (true) {
							if (lock.tryLock()) {
								locked = true;
								break;
							}

							if (!running)
								break;
						}

						if (locked) {
							currentMediaType = mediaType;
							lock.unlock();
						}

						if (!mediaListeners.isEmpty()) {
							Enumeration<MediaEventListener> listeners = mediaListeners.elements();

							while (listeners.hasMoreElements())
								listeners.nextElement().onNewStream(VersatileAudioSource.this, 0, streamCount, mediaType);
						}
					
						// The first announced format moves the state to Started, at most once.
						if (state.ordinal() < MediaState.Started.ordinal()) {
							state = MediaState.Started;					
							invokeStateChanged();
						}

						waitForOutputFormat = false;
						sendMediaType = false;
					}
										
					// Raise media events
					while (mixedPackets.size() > 0) {
						PacketBuffer packet = mixedPackets.poll();
						
						try {
							if (!mediaListeners.isEmpty()) {
								Enumeration<MediaEventListener> listeners = mediaListeners.elements();

								while (listeners.hasMoreElements())
									listeners.nextElement().onNewSample(VersatileAudioSource.this, packet);
							}
						} catch (Exception exc) {
						}
						
						packet.Release();
					}
				} else {
					// AAC path: feed mixed PCM into the encoder, then drain encoded frames,
					// re-creating the encoder when it stalls or drifts.
					long now = System.currentTimeMillis();

					// Too many failed buffer operations, re-create encoder
					if (failedEncodingActions >= 1000 && now - encoderCreated >= 5000) {
						FileLog.Logd(tag, "Too many buffer fails, re-creating encoder...");
						releaseEncoder();
						waitForOutputFormat = true;
						encoderLatency = 0;
						encoderStarted = 0;
						firstInputSampleDts = 0;
						encodedSampleCount = 0;
						lastInputSampleDts = 0;
					}

					if (this.encoder == null)
						createEncoder();

					// A local copy lets the input loop drop its handle after releasing the encoder
					// on an error, without a second look at the field.
					MediaCodec encoder = this.encoder;
										
					if (encoder != null) {														
						// Process input frames per encoder requests
						while (running) {
							if (mixedPackets.size() == 0)
								break;
							
							PacketBuffer packet = null;
							
							try {
								// A zero timeout never blocks; a negative index counts as a failed
								// attempt toward the 1000-fail re-creation threshold.
								int index = encoder.dequeueInputBuffer((long)0);

								if (index >= 0) {
									failedEncodingActions = 0;

									ByteBuffer inputBuffer = null;

									// API 20 and lower use the buffer arrays captured at creation;
									// later levels ask the codec for each buffer.
									if (Build.VERSION.SDK_INT <= 20)
										inputBuffer = inputBuffers[index];
									else
										inputBuffer = encoder.getInputBuffer(index);

									inputBuffer.clear();
																												
									// Detect non-realtime processing, drop stale packets
									if (firstInputSampleDts == 0 || mixedPackets.size() > 3) {
										// On the first input, or when more than three blocks wait,
										// all but the newest are released so the encoder feeds on
										// current audio instead of falling behind.
										int dropped = 0;									
										
										while (mixedPackets.size() > 1) {
											mixedPackets.poll().Release();
											dropped++;
										}
										
										if (dropped > 0)
											FileLog.Logd(tag, "Non-realtime processing, dropped %d mixed packets", dropped);																	
									}							
																	
									// AddRef keeps the head packet alive while it is copied, even
									// after the else branch polls it and drops the queue's
									// reference; the Release after queueing balances it.
									packet = mixedPackets.peek();
									packet.AddRef();

									if (firstInputSampleDts == 0)
										firstInputSampleDts = packet.Dts;		

									lastInputSampleDts = packet.Dts;

									int sampleSize = 0;
									
									// Send captured sample to the encoder
									if (packet.ActualSize() - packet.Position() > inputBuffer.capacity()) {
										// Put whole input buffer									
										sampleSize = inputBuffer.capacity();
										inputBuffer.put(packet.Buffer().array(), packet.Position(), sampleSize);
										packet.Position(packet.Position() + (int) inputBuffer.capacity());
										// The unsent remainder's timestamp moves forward by the
										// duration of the bytes just sent, e.g. 4096 bytes of
										// stereo at 44.1 kHz gives 4096000/4/44100 = 23 ms.
										packet.Dts += sampleSize * 1000L / inputBlockSize / sampleRate;										
										packet.Pts = packet.Dts;
									} else {
										// Put rest of packet
										mixedPackets.poll();
										packet.Release();
										sampleSize = packet.ActualSize() - packet.Position();
										inputBuffer.put(packet.Buffer().array(), packet.Position(), sampleSize);
									}
									
									inputBuffer.position(0);

									if (encoderStarted == 0)
										encoderStarted = System.currentTimeMillis();				

									try {
										// The input's Dts in milliseconds is passed as the
										// presentation time; a rejected buffer is logged and the
										// loop moves on.
										encoder.queueInputBuffer(index, 0, sampleSize, lastInputSampleDts, 0);									
									} catch (Exception exc) {
										FileLog.Logd(tag, "Queueing input buffer failed, sample %d: %s", packet.Dts, exc.toString());
									}									

									packet.Release();
									packet = null;
									
									sleep = false;
								} else {
									failedEncodingActions++;
									sleep = true;
									break;
								}
							} catch (Exception exc) {
								FileLog.Logd(tag, "Failed to deque input buffer: %s", exc.toString());
								releaseEncoder();
								encoder = null;
								
								if (packet != null) {
									packet.Release();
									packet = null;
								}

								sleep = false;
								waitForOutputFormat = true;
								encoderLatency = 0;
								encoderStarted = 0;
								firstInputSampleDts = 0;
								encodedSampleCount = 0;
								lastInputSampleDts = 0;

								break;
							} finally {
								if (packet != null)
									packet.Release();
							}
						}
					}
									
					// Process available encoded samples
					boolean recreateEncoder = false;
									
					if (encoder != null) {
						int bufferIndex = -1;

						// Drains every ready output until the codec reports try-again-later, or
						// stops early when a re-creation has been requested.
						do {
							if (!running || recreateEncoder)
								break;

							try {
								bufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);
							} catch (Exception exc) {
								bufferIndex = -1;
							}

							// On API 20 and lower the output buffer array must be refreshed, or
							// indexes would refer to stale buffers.
							if (bufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
								FileLog.Logd(tag, "INFO_OUTPUT_BUFFERS_CHANGED");

								if (Build.VERSION.SDK_INT <= 20)
									outputBuffers = encoder.getOutputBuffers();
							} else if (bufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
								if (bufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
									FileLog.Logd(tag, "INFO_OUTPUT_FORMAT_CHANGED: %s", encoder.getOutputFormat().toString());
								else {
									// Only non-empty outputs count as progress and reset the
									// failure counter; empty ones are still returned to the codec
									// below.
									if (bufferInfo.size > 0) {
										failedEncodingActions = 0;

										ByteBuffer outputBuffer = null;
										
										if (Build.VERSION.SDK_INT <= 20)
											outputBuffer = outputBuffers[bufferIndex];
										else
											outputBuffer = encoder.getOutputBuffer(bufferIndex);
										
										// After each encoder creation the first non-empty output
										// is consumed as codec configuration; it becomes
										// CodecPrivateData only the first time in a run, because
										// sendMediaType stays false once it has been sent.
										if (waitForOutputFormat) {																									
											// The first output buffer carries the codec configuration
											if (sendMediaType) {
												MediaType mediaType = new MediaType();
												mediaType.ContentType = ContentType_t.Audio;
												mediaType.CodecId = audioCodec;
												mediaType.CodecPrivateData = new byte[bufferInfo.size];
												outputBuffer.get(mediaType.CodecPrivateData, 0, bufferInfo.size);
												mediaType.Bitrate = bitrate;
												mediaType.Timescale = new Rational(1, 1000);													
												mediaType.SampleRate = sampleRate;
												mediaType.Channels = channels;
												mediaType.BitsPerSample = 16;
												
												FileLog.Logd(tag, "Encoded audio media type is ready: %s, profile/level %X", mediaType.toString(), mediaType.GetProfileLevel());

												boolean locked = false;

												while (true) {
													if (lock.tryLock()) {
														locked = true;
														break;
													}

													if (!running)
														break;
												}

												if (locked) {
													currentMediaType = mediaType;
													lock.unlock();
												}

												if (!mediaListeners.isEmpty()) {
													Enumeration<MediaEventListener> listeners = mediaListeners.elements();

													while (listeners.hasMoreElements())
														listeners.nextElement().onNewStream(VersatileAudioSource.this, 0, streamCount, mediaType);
												}																										
												
												if (state.ordinal() < MediaState.Started.ordinal()) {
													state = MediaState.Started;					
													invokeStateChanged();
												}

												sendMediaType = false;
											}

											waitForOutputFormat = false;
										} else {
											// Latency is estimated once, as three times the delay
											// from the first input to the first audio frame, and
											// clamped to 300–1000 ms; e.g. a 150 ms delay gives
											// 450.
											if (encoderLatency == 0 && encoderStarted > 0) {
												encoderLatency = (int)((System.currentTimeMillis() - encoderStarted) * 3);
												
												if (encoderLatency < 300)
													encoderLatency = 300;
												else if (encoderLatency > 1000)
													encoderLatency = 1000;
												
												FileLog.Logd(tag, "Expected audio encoder latency %d (actual %d)", encoderLatency, System.currentTimeMillis() - encoderStarted);
											}
	
											// The encoded frame is copied into a pooled buffer so
											// the codec buffer can be returned at once.
											PacketBuffer packet = encodedAllocator.LockBuffer();											

											if (outputBuffer.limit() != bufferInfo.size)
												packet.Append(outputBuffer, 0, bufferInfo.size);
											else
												packet.Append(outputBuffer);										

											outputBuffer.clear();
											
											// Output timestamps are derived from the count of
											// 1024-sample AAC frames, not from the codec, e.g. 10
											// frames at 44.1 kHz give first Dts + 10240000/44100 =
											// first Dts + 232 ms.
											long dts = firstInputSampleDts + encodedSampleCount * 1024 * 1000 / sampleRate;
											
											// If the latest input Dts drifts from this derived
											// time by at least the latency estimate, the encoder
											// is rebuilt so both timelines restart together.
											if (lastInputSampleDts > 0 && encodedSampleCount > 0 && encoderLatency > 0) {									
												long diff = lastInputSampleDts - dts;
												
												if (Math.abs(diff) >= encoderLatency) {
													FileLog.Logd(tag, "Too big gap %d in audio encoding, encoded frames %d, re-creating encoder...", diff, encodedSampleCount);
													recreateEncoder = true;
												}
											}											
																						
											packet.Pts = dts;
											packet.Dts = dts;
											packet.KeyFrame = true;
											encodedSampleCount++;	

											try {
												if (!mediaListeners.isEmpty()) {
													Enumeration<MediaEventListener> listeners = mediaListeners.elements();

													while (listeners.hasMoreElements())
														listeners.nextElement().onNewSample(VersatileAudioSource.this, packet);
												}
											} catch (Exception exc) {
											}

											packet.Release();
										}
									}

									// Every dequeued buffer, including empty and config ones, is
									// returned to the codec.
									encoder.releaseOutputBuffer(bufferIndex, true);
								}					
							} else
								failedEncodingActions++;
						} while (bufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER);
					}	
											
					// Re-creation is deferred until the drain loop has ended so no output buffer
					// index outlives its encoder.
					if (recreateEncoder) {
						releaseEncoder();
						waitForOutputFormat = true;
						encoderStarted = 0;
						encoderLatency = 0;
						firstInputSampleDts = 0;
						lastInputSampleDts = 0;
						encodedSampleCount = 0;
					}
				}
				
				// Prevent burning CPU while idle
				if (sleep) {
					try {
						Thread.sleep(1);
					} catch (Exception exc) {
					}
				}
			}
		} catch (Exception exc) {
			StringWriter sw = new StringWriter();
			exc.printStackTrace(new PrintWriter(sw));
			FileLog.Loge(tag, "Unexpected encoding thread exception: %s\n%s", exc.toString(), sw.toString());
			
			running = false;
			state = MediaState.Error;
			invokeError(exc.getMessage(), true);
		}

		// Mixer state belongs to this thread, so its decoders are closed here on every exit path
		// that reaches this point.
		for (MixerSourceState mixerSource : mixerSources.values()) {
			if (mixerSource.decoder != null)
				mixerSource.decoder.close();
		}
		
		mixerSources.clear();
		finished = true;
		FileLog.Logd(tag, "Audio encoding thread finished");
	}
	
	/**
	 * Sets up the output layout and a two-second mix buffer, then initialises every registered
	 * source and gives each one mixer state. It must run with the lock held and before the main
	 * loop.
	 */
	private void prepareMixer() {		
		outputBitsPerSample = 16;
		outputBlockSize = (int) (outputBitsPerSample / 8 * channels);
		
		// Two seconds of audio: outputBlockSize is 2 bytes × channels, so 44.1 kHz stereo gives 4
		// × 44100 × 2 = 352800 bytes.
		mixBuffer = GlobalContext.lockBuffer(mixBufferSize = (outputBlockSize * sampleRate * 2));
		// The full capacity is exposed as the working size; mixBufferEnd, not ActualSize, tracks
		// how much holds mixed audio.
		mixBuffer.ActualSize(mixBufferSize);
		mixBufferEnd = 0;
		
		for (SourceState source : sources.values()) {
			AudioCaptureMode captureMode = captureModes.get(source.fullSourceId);

			// A pending capture mode is moved onto the source and removed from the map, so it is
			// applied only once.
			if (captureMode != null) {
				source.captureMode = captureMode;
				captureModes.remove(source.fullSourceId);
			}

			source.init();
			
			MixerSourceState mixerSource = new MixerSourceState();
			
			if (source.parameters != null)
				mixerSource.volume = source.parameters.volume();
						
			// Uncompressed sources are mixed directly; media sources carrying PCM also skip
			// decoding, and every other source gets a generic audio decoder.
			if (source.captureMode.codec != Codec_t.Uncompressed) {
				switch (source.sourceKind) {
				case IMediaSource:
					if (source.mediaType.CodecId != Codec_t.PCM)
						mixerSource.decoder = new MediaDecoder(source.mediaType);

					break;
					
				default:
					mixerSource.decoder = new MediaDecoder(ContentType_t.Audio);
					break;
				}				
			}
			
			mixerSources.put(source.fullSourceId, mixerSource);
		}
	}
	
	/**
	 * Drains the input queue: each entry is a sample to decode and sum into mixBuffer at its
	 * timestamp, or a command to apply. Mixing is 16-bit saturating addition with per-source
	 * volume, and each sample is released in finally whatever happens.
	 */
	private void mix() {
		while (inputPackets.size() > 0) {
			PacketBuffer sample = null;
			SourceInputCommand command = SourceInputCommand.None;
			
			try {
				long time = System.currentTimeMillis();				
				SourceInputPacket inputPacket = inputPackets.poll();
				String sourceId = inputPacket.sourceId;
				sample = inputPacket.sample;
				command = inputPacket.command;
				MixerSourceState mixerSource = null;
				
				// A command entry has no sample; when mixer sources exist it is used to pull one
				// pending decoded frame from the first decoder that has one.
				if (sample != null || (sample == null && mixerSources.size() > 0)) {
					if (sample == null) {
						// Flush decoders
						for (MixerSourceState mss : mixerSources.values()) {
							if (mss.decoder != null) {
								sample = mss.decoder.decode(null);

								if (sample != null) {
									mixerSource = mss;
									break;
								}
							}
						}							
					} else {
						// On the very first packet, or when more than ten are queued, queued
						// samples are discarded until one entry is left or a command reaches the
						// head, so processing catches up with real time.
						if (firstMixerPacket || inputPackets.size() > 10) {
							int dropped = 0;	

							while (inputPackets.size() > 1) {									
								if (sample != null) {
									sample.Release();
									sample = null;
								}									

								if (inputPackets.peek().sample != null) {
									inputPackets.poll().sample.Release();	
									dropped++;
								} else
									break;
							}								

							// The current sample was among those dropped, so only the log is
							// written and the loop moves to the next entry.
							if (sample == null) {
								FileLog.Logd("VersatileAudioSource", "Non-realtime processing, dropped %d captured packets", dropped);
								continue;
							}
						}

						mixerSource = mixerSources.get(sourceId);
						
						// Decoded output replaces the input sample; a null result means the
						// decoder needs more input and nothing is mixed this time.
						if (mixerSource.decoder != null) {
							PacketBuffer decodedSample = mixerSource.decoder.decode(sample);
							sample.Release();
							sample = decodedSample;
						}
					}
					
					if (sample != null) {
						firstMixerPacket = false;
						
						if (time - lastCaptureQueueLogged >= 10000) {
							FileLog.Logd("VersatileAudioSource", "Capture queue size %d", inputPackets.size());

							lastCaptureQueueLogged = time;
						}
						
						// Converts the sample's Dts into a frame index from mixSystemTimeBase;
						// with a 1/1000 timescale, Dts = base + 500 ms at 44.1 kHz gives 500 ×
						// 44100 / 1000 = 22050.
						long ts = (sample.Dts - mixSystemTimeBase * mixerSource.timescale.Den / 1000 / mixerSource.timescale.Num) * sampleRate * mixerSource.timescale.Num / mixerSource.timescale.Den;
						// Frames in the sample, e.g. 4096 bytes of stereo is 1024 frames.
						int sampleCount = sample.ActualSize() / outputBlockSize;

						mixing:
						if (mixBufferEnd == 0 && mixBuffer.Dts == 0) {
							mixBuffer.Insert(sample.Buffer(), 0, sample.ActualSize());
							mixBuffer.Dts = ts;							
							mixBufferEnd = sample.ActualSize();
						} else {
							// Within about one millisecond of frames (sampleRate/1000, 44 at 44.1
							// kHz) the sample is placed right after the source's previous one to
							// absorb timestamp jitter; a larger jump re-anchors the source at its
							// stated time.
							if (Math.abs(ts - mixerSource.mediaStreamEndTimestamp) > sampleRate / 1000) {
								FileLog.Logd("VersatileAudioSource", "Stream %s re-synchronizing SR timestamp %d to the actual SR timestamp %d", sourceId, mixerSource.mediaStreamEndTimestamp, ts);					
								mixerSource.mediaStreamEndTimestamp = ts;
							} else
								ts = mixerSource.mediaStreamEndTimestamp;
	
							// A sample that starts before the buffer loses its leading frames; if
							// it ends before the buffer start it is skipped entirely.
							if (ts < mixBuffer.Dts) {
								FileLog.Logd("VersatileAudioSource", "Stream %s align input timestamp %d to the start of the mixing buffer %d", sourceId, ts, mixBuffer.Dts);
	
								int offset = (int)(mixBuffer.Dts - ts);
	
								if (sampleCount <= offset) {
									FileLog.Logd("VersatileAudioSource", "Stream %s input buffer end %d is earlier than mixer buffer start %d", sourceId, ts + sampleCount, mixBuffer.Dts);
									break mixing;
								}
	
								ts = mixBuffer.Dts;
								sampleCount -= offset;
								sample.Position(offset * outputBlockSize);
							}
							
							// Byte offset of the sample inside the buffer, e.g. 100 frames after
							// mixBuffer.Dts in stereo is 400 bytes.
							int offset = (int) ((ts - mixBuffer.Dts) * outputBlockSize);
	
							if (offset < 0)
								offset = 0;

							// A sample more than two seconds ahead flushes what is mixed so far
							// and restarts the buffer at the sample's time, moving every lagging
							// source's end up to it.
							if (offset > mixBufferSize) {
								FileLog.Logw("VersatileAudioSource", "Stream %s timestamp %d offset %d is outside of the buffer size %d", sourceId, ts, offset, mixBufferSize);

								// Mixing buffer is totally full, flush
								if (mixBufferEnd > 0) {
									FileLog.Logd("VersatileAudioSource", "Flush mixed timestamp %d, size %d", mixBuffer.Dts, mixBufferSize);
									pushOutputSample(mixBuffer, 0, mixBufferEnd);
								}

								mixBuffer.Position(0);
								mixBuffer.ActualSize(mixBufferSize);
								mixBuffer.Dts = ts;
								mixBufferEnd = 0;
								
								// Adjust stream pointers
								for (MixerSourceState ss : mixerSources.values()) {
									if (ss.mediaStreamEndTimestamp < ts)
										ss.mediaStreamEndTimestamp = ts;
								}
									
								offset = 0;
							}		
							
							// Frames that would run past the end of the buffer are cut off.
							if (offset + sample.ActualSize() > mixBufferSize)
								sampleCount = (mixBufferSize - offset) / outputBlockSize;
							
							int mixBufferEndCopy = mixBufferEnd;
	
							// Bytes between the mixed end and this sample's start may hold stale
							// data, so they are zeroed as silence.
							if (offset > mixBufferEndCopy) {
								// Fill gaps with zeros								
	
								for (int i = mixBufferEndCopy; i < offset; i++)
									mixBuffer.Buffer().put(i, (byte) 0);
							}						
							
							sample.Buffer().order(ByteOrder.LITTLE_ENDIAN);
							mixBuffer.Buffer().order(ByteOrder.LITTLE_ENDIAN);
							// Bytes per single-channel 16-bit sample, i.e. 2.
							int sampleSize = outputBlockSize / channels;
	
							for (int i = 0; i < sampleCount; i++) {
								for (int ch = 0; ch < channels; ch++) {
									// Source sample scaled by its volume; e.g. 20000 at volume 0.5
									// becomes 10000.
									int v1 = Math.round(sample.Buffer().getShort(sample.Position() + i * outputBlockSize + ch * sampleSize) * mixerSource.volume);
									// Bytes at or beyond the old mixed end count as silence, so
									// this sample overwrites rather than adds to leftover data
									// there.
									short v2 = offset + i * outputBlockSize + ch * sampleSize < mixBufferEndCopy ? mixBuffer.Buffer().getShort(offset + i * outputBlockSize + ch * sampleSize) : 0;
									int s = v1 + v2;
	
									// The sum is saturated to the 16-bit range, e.g. 30000 + 10000
									// becomes 32767.
									if (s > 32767)
										s = 32767;
	
									if (s < -32768)
										s = -32768;
	
									mixBuffer.Buffer().putShort(offset + i * outputBlockSize + ch * sampleSize, (short)s);								
								}							
							}
							
							// The mixed end only grows; a sample placed inside already-mixed audio
							// leaves it unchanged.
							if (offset + sampleCount * outputBlockSize > mixBufferEndCopy)
								mixBufferEnd = offset + sampleCount * outputBlockSize;
						}
						
						// Records where this source stopped so its next contiguous sample can
						// follow on directly.
						mixerSource.mediaStreamEndTimestamp = ts + sampleCount;
					}
				}
				
				// Commands run after any flushed frame from the same entry has been mixed.
				if (command != SourceInputCommand.None) {
					FileLog.Logd("VersatileAudioSource", "Processing input command %s source %s",
						inputPacket.command,
						inputPacket.sourceId
					);

					processInputCommand(sourceId, command);
				}
			} catch (Exception exc) {
				StringWriter sw = new StringWriter();
				exc.printStackTrace(new PrintWriter(sw));
				FileLog.Loge("VersatileAudioSource", "Unexpected mixer thread exception: %s\n%s", exc.toString(), sw.toString());
			} finally {
				// Release the processed sample
				if (sample != null)
					sample.Release();
			}
		}
	}
	
	/**
	 * Decides how much of mixBuffer is complete enough to emit. The point in time is bounded by
	 * the slowest source, but never more than one second behind the wall clock, and silence fills
	 * the range when there are no sources or they lag. Output is emitted in multiples of
	 * outputSampleDuration bytes.
	 */
	private void pushOutputSamples() {
		// Get samples from mixing buffer
		long currentTime = ((System.currentTimeMillis() - mixSystemTimeBase) * sampleRate / 1000);		
		long mixedLongest = Long.MAX_VALUE;
		int start = -1;
		int end = -1;
		
		// With no sources the mix advances with the wall clock, so listeners still receive
		// continuous silence.
		if (mixerSources.size() == 0) {
			if (mixBuffer.Dts == 0)
				mixBuffer.Dts = currentTime;

			start = mixBufferEnd;					
			mixBufferEnd = (int) ((currentTime - mixBuffer.Dts) * outputBlockSize);
			
			if (mixBufferEnd > mixBufferSize)
				mixBufferEnd = mixBufferSize;

			if (mixBufferEnd < 0)
				mixBufferEnd = 0;

			end = mixBufferEnd;
		} else {
			// Despite its name this ends as the smallest end position, i.e. the source that has
			// delivered least.
			for (MixerSourceState ms : mixerSources.values()) {
				if (ms.mediaStreamEndTimestamp < mixedLongest)
					mixedLongest = ms.mediaStreamEndTimestamp;
			}
			
			// A source lagging more than one second behind the wall clock no longer holds output
			// back: the mix advances to one second behind now and the skipped range becomes
			// silence.
			if (mixedLongest < currentTime - sampleRate) {	
				currentTime -= sampleRate;				
				start = mixBufferEnd;
				mixBufferEnd = (int) ((currentTime - mixBuffer.Dts) * outputBlockSize);
				
				if (mixBufferEnd > mixBufferSize)
					mixBufferEnd = mixBufferSize;

				if (mixBufferEnd < 0)
					mixBufferEnd = 0;
				
				end = mixBufferEnd;
			} else
				currentTime = mixedLongest;
		}
		
				
		if (start >= 0 && end > start) {
			for (int i = start; i < end; i++)
				mixBuffer.Buffer().put(i, (byte) 0);							
		}
				
		// When less than one block is due but the buffer is at least 80% full, a flush is forced
		// of the excess over 80% (at least one block), limited to what every source has already
		// delivered.
		if (currentTime - mixBuffer.Dts < outputSampleDuration) {
			// Check potential buffer overflow							
			if (mixBufferEnd >= mixBufferSize * 8 / 10) {
				long newSize = (mixBufferEnd - mixBufferSize * 8 / 10) / outputBlockSize;

				if (newSize < outputSampleDuration)
					newSize = outputSampleDuration;

				currentTime = mixBuffer.Dts + newSize;

				for (MixerSourceState ms : mixerSources.values()) {
					// Check if track emit samples
					if (ms.mediaStreamEndTimestamp < currentTime)
						currentTime = ms.mediaStreamEndTimestamp;
				}

				FileLog.Logd("VersatileAudioSource", "Forcibly flushing %d ms to prevent buffer overflow (used %d of %d)", newSize / 10000, mixBufferEnd, mixBufferSize);
			}					
		}
		
		// Emits only when at least outputSampleDuration frames are due, and never more than has
		// actually been mixed.
		if (currentTime - mixBuffer.Dts >= outputSampleDuration) {						
			int mixAvail = (int) ((currentTime - mixBuffer.Dts) * outputBlockSize);

			if (mixAvail > mixBufferEnd)
				mixAvail = mixBufferEnd;

			// Rounds down to a multiple of outputSampleDuration bytes, e.g. 5000 becomes 4096.
			mixAvail = (int) (Math.floor((double) mixAvail / (double) outputSampleDuration) * outputSampleDuration);

			if (mixAvail > 0) {
				// New buffer start in frames: the old start plus the frames emitted, e.g. 4096
				// bytes of stereo advance it by 1024.
				long dts = mixBuffer.Dts + (mixAvail / outputBlockSize);
				pushOutputSample(mixBuffer, 0, mixAvail);					
				mixBuffer.Position(mixAvail);
				// The emitted bytes are marked consumed by Position, and the buffer returned by
				// Flush becomes the new mixBuffer; its size and Dts are reset below.
				PacketBuffer newMixBuffer = mixBuffer.Flush();
				mixBuffer = newMixBuffer;
				mixBufferEnd -= mixAvail;

				if (mixBufferEnd < 0)
					mixBufferEnd = 0;
				
				mixBuffer.ActualSize(mixBufferSize);
				mixBuffer.Dts = dts;
			}
		}
	}
	
	/**
	 * Copies a range of the mix into a pooled packet and queues it on mixedPackets for the codec
	 * stage.
	 */
	private void pushOutputSample(PacketBuffer rawFrame, int offset, int size) {
		PacketBuffer outputPacket = GlobalContext.lockBuffer(size);						
		outputPacket.Append(rawFrame.Buffer(), offset, size);
		// Converts the current buffer start from frames to wall-clock milliseconds, e.g. 44100
		// frames at 44.1 kHz is base + 1000 ms; it uses mixBuffer.Dts rather than rawFrame, so
		// callers pass mixBuffer.
		outputPacket.Dts = mixBuffer.Dts * 1000 / sampleRate + mixSystemTimeBase;
		outputPacket.Pts = outputPacket.Dts;
		outputPacket.KeyFrame = true;
		mixedPackets.add(outputPacket);
	}
		
	// Encoder routines
	private void createEncoder() {
		try {						
			String mime = null;

			// Only AAC has a MIME type here; the processing thread calls this only for a codec
			// that is neither Unknown nor PCM, which the codec() setter limits to AAC.
			switch (audioCodec) {
			case AAC:
				mime = MediaFormat.MIMETYPE_AUDIO_AAC;
				break;

			default:
				break;
			}

			// Creates, configures and starts the encoder; on any failure the error is logged and
			// the processing loop tries again on its next pass while encoder is null.
			encoder = MediaCodec.createEncoderByType(mime);
			MediaFormat format = MediaFormat.createAudioFormat(mime, sampleRate, channels);			
			format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);			
			encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			encoder.start();
			bufferInfo = new MediaCodec.BufferInfo();

			// Buffer arrays are captured only on API 20 and lower, matching where the loop uses
			// them.
			if (Build.VERSION.SDK_INT <= 20) {
				inputBuffers = encoder.getInputBuffers();
				outputBuffers = encoder.getOutputBuffers();
			}
			
			encoderCreated = System.currentTimeMillis();
		} catch (Exception exc) {
			FileLog.Loge("VersatileAudioSource", "Audio encoder creation failed: %s", exc.toString());
		}
	}
	
	/**
	 * stop() errors are ignored so release() always runs, and the failure counter and creation
	 * time start over for the next encoder.
	 */
	private void releaseEncoder() {
		if (encoder != null) {
			try {
				encoder.stop();
			} catch (Exception exc) {
			}

			encoder.release();
			encoder = null;

			failedEncodingActions = 0;
			encoderCreated = 0;
		}
	}
	
	/**
	 * Applies a pending capture mode to the source and queues an AddSource or UpdateSource command
	 * for the processing thread; callers hold the lock.
	 */
	private void updateParameters(SourceState source, boolean newSource) {
		AudioCaptureMode captureMode = captureModes.get(source.fullSourceId);
		
		if (captureMode != null) {
			source.captureMode = captureMode;
			captureModes.remove(source.fullSourceId);
		}
		
		inputPackets.add(new SourceInputPacket(source.fullSourceId, newSource ? SourceInputCommand.AddSource : SourceInputCommand.UpdateSource));
	}
	
	/**
	 * Applies a queued source command on the processing thread under the lock, changing
	 * mixerSources to match sources. It returns early for add or update when the source has since
	 * been removed.
	 */
	private void processInputCommand(String fullSourceId, SourceInputCommand command) {
		while (true) {
			if (lock.tryLock())
				break;

			if (!running)
				return;

			try {
				Thread.sleep(10);
			} catch (Exception exc) {
			}
		}

		try {
			SourceState source = null;
			
			if (command == SourceInputCommand.AddSource || command == SourceInputCommand.UpdateSource) {				
				source = sources.get(fullSourceId);
				
				if (source == null)
					return;
			}
			
			switch (command) {
			// Starts a source added while running, with the same volume and decoder choice as
			// prepareMixer.
			case AddSource:
				source.init();
				
				MixerSourceState mixerSource = new MixerSourceState();
				
				if (source.parameters != null)
					mixerSource.volume = source.parameters.volume();
				
				if (source.sourceKind == AudioSourceKind.IMediaSource) {
					Rational sourceTimescale = source.mediaType.Timescale;
				}
				
				if (source.captureMode.codec != Codec_t.Uncompressed) {
					switch (source.sourceKind) {
					case IMediaSource:
						if (source.mediaType.CodecId != Codec_t.PCM)
							mixerSource.decoder = new MediaDecoder(source.mediaType);

						break;

					default:
						mixerSource.decoder = new MediaDecoder(ContentType_t.Audio);
						break;
					}										
				}
				
				mixerSources.put(fullSourceId, mixerSource);
				
				break;
				
			case UpdateSource:	
				// Only the volume is refreshed; the capture mode and decoder stay as they were
				// when the source was added.
				MixerSourceState ms = mixerSources.get(fullSourceId);
				
				if (ms != null && source.parameters != null)
					ms.volume = source.parameters.volume();
				
				break;
				
			case DeleteSource:
				// Closes the source's decoder and removes its mixer state, so its end position no
				// longer holds back output in pushOutputSamples.
				ms = mixerSources.get(fullSourceId);
				
				if (ms != null) {
					if (ms.decoder != null)
						ms.decoder.close();
					
					mixerSources.remove(fullSourceId);
				}
				
				break;
			}
		} catch (Exception exc) {
			StringWriter sw = new StringWriter();
			exc.printStackTrace(new PrintWriter(sw));
			FileLog.Loge("VersatileAudioSource", "Unexpected processing input command exception: %s\n%s", exc.toString(), sw.toString());
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Listeners read state when the posted runnable runs, so they get the state current at that
	 * moment, not the one at posting time.
	 */
	private void invokeStateChanged() {
		// Ensures state changed event will not occur in locked state
		handler.post(new Runnable() {
			public void run() {
				if (!stateListeners.isEmpty()) {
					Enumeration<MediaStateListener> listeners = stateListeners.elements();

					while (listeners.hasMoreElements())
						listeners.nextElement().onStateChanged(VersatileAudioSource.this, state);
				}
			}
		});
	}
	
	/**
	 * Delivers an error to the state listeners on the handler's thread, outside the lock.
	 */
	private void invokeError(final String errorDescription, final boolean isCritical) {
		// Ensures error event will not occur in locked state
		handler.post(new Runnable() {
			public void run() {
				if (!stateListeners.isEmpty()) {
					Enumeration<MediaStateListener> listeners = stateListeners.elements();

					while (listeners.hasMoreElements())
						listeners.nextElement().onError(VersatileAudioSource.this, errorDescription, isCritical);
				}
			}			
		});
	}

	/**
	 * Checks only the sources map without taking the lock; a source removed by removeSource
	 * reports false immediately.
	 */
	public Boolean sourceExist(AudioSourceKind sourceKind, String sourceId) {		
		String fullSourceId = String.format("[%s]%s", sourceKind.toString(), sourceId);
		SourceState source = sources.get(fullSourceId);

		if (source != null)
			return true;
		return false;
	}
		
	@Override
	public boolean isNetworkSource() {
		return false;
	}
}

/*
 * Composites frames from cameras, pushed buffers, media sources and overlay images into one
 * output-sized YUV 4:2:0 frame at a fixed frame rate, and with codec H.264 encodes each composite
 * through MediaCodec and passes the samples to media listeners. Caller threads take the lock,
 * record sources, parameters and pending capture modes, and queue commands and frames on
 * inputPackets. One processing thread, started by start(), drains that queue, owns the compositor
 * and mixerSources, renders frames on a clock into mixedPackets, feeds the encoder and reads its
 * output. Size, rate and encoder settings are set before start(); getMediaType returns a value
 * only after the encoder's first output.
 */
package com.galleno.capture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;

import com.galleno.common.Codec_t;
import com.galleno.common.ContentType_t;
import com.galleno.common.FileLog;
import com.galleno.common.GifDecoder;
import com.galleno.common.GlobalContext;
import com.galleno.common.License;
import com.galleno.common.MediaType;
import com.galleno.common.NotifyPropertyChangedListener;
import com.galleno.common.PacketBuffer;
import com.galleno.common.PacketBufferAllocator;
import com.galleno.common.Rational;
import com.galleno.media.MediaEventListener;
import com.galleno.media.MediaState;
import com.galleno.media.MediaStateListener;
import com.galleno.media.OverlayImage;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Video mixer and H.264 encoder. Sources are composited by RsImageProcessor2 at the output frame
 * rate, also with no sources at all, and the composite is encoded.
 */
public class VersatileVideoSource implements IVideoCaptureSource2 {
	/**
	 * Caller-side record of one source, keyed by fullSourceId. init() runs on the processing
	 * thread when its AddSource command is handled, and then opens the camera or media source that
	 * queues frames on inputPackets.
	 */
	public class SourceState {
		private VideoSourceKind sourceKind;
		private String sourceId;
		/**
		 * The "[kind]id" key built the same way by every public method, so the same id under two
		 * kinds names two different sources.
		 */
		private String fullSourceId;
		private VideoCaptureMode captureMode;
		/**
		 * Callers may edit these in place; every change reaches the mixer as an update.
		 */
		public VideoSourceAdditionalParameters parameters;
		/**
		 * Registered on parameters by setSource; while running it turns each property change into
		 * an UpdateSource command.
		 */
		private NotifyPropertyChangedListener onPropertyChanged;

		private VideoCaptureDevice captureDevice;
		private VideoCaptureDevice.EventListener captureDeviceListener;

		private MediaType mediaType;
		private MediaEventListener sourceMediaEventListener;
		/**
		 * Stays -1 until prepareManualSource finds a video stream; samples from any other stream
		 * index are ignored.
		 */
		private int streamIndex;

		private SourceState() {
			sourceKind = VideoSourceKind.CaptureDevice;
			sourceId = null;
			fullSourceId = null;
			captureMode = null;
			parameters = null;
			onPropertyChanged = null;

			captureDevice = null;
			captureDeviceListener = null;

			mediaType = null;
			sourceMediaEventListener = null;
			streamIndex = -1;
		}

		/**
		 * Without an explicit capture mode the source delivers frames of the output size.
		 */
		private void init() {
			if (captureMode == null) {
				captureMode = new VideoCaptureMode();
				captureMode.width = width;
				captureMode.height = height;
				captureMode.framerate = framerate;
			}

			if (parameters == null)
				parameters = new VideoSourceAdditionalParameters();

			// Kinds other than these two open nothing here; their frames come from pushFrame or
			// from overlay images.
			switch (sourceKind) {
			case IMediaSource:
				prepareManualSource();
				break;

			case CaptureDevice:
				prepareCapture();
				break;
			}
		}

		private void close() {
			if (parameters != null)
				parameters.removePropertyChangedListener(onPropertyChanged);

			releaseCapture();
			releaseManualSource();
		}

		private void prepareCapture() {
			if (captureDevice == null) {
				captureDeviceListener = new VideoCaptureDevice.EventListener() {
					@Override
					public void onNewImage(byte[] data, int offset, int length) {
						// Frames that arrive before start or after running is cleared are not
						// queued.
						if (!running)
							return;

						PacketBuffer inputPacket = GlobalContext.lockBuffer(length);

						// No free buffer, the captured frame is dropped
						if (inputPacket == null)
							return;

						// The camera's bytes are copied into a pooled buffer, and the frame is
						// stamped with its arrival time in milliseconds.
						inputPacket.Append(data, offset, length);
						inputPacket.Dts = inputPacket.Pts = System.currentTimeMillis();
						inputPackets.add(new SourceInputPacket(fullSourceId, inputPacket));
						inputPacket.Release();
					}

					@Override
					public void onCameraUpdated(int width, int height, int framerate) {
					}
				};
				// For capture devices the source id must be a decimal camera number. Frames come
				// as NV21 of the size the camera actually opened with.
				captureDevice = VideoCaptureDevice.create(Integer.parseInt(sourceId), captureMode.width, captureMode.height,
						captureMode.framerate > 0 ? (int) captureMode.framerate : framerate, ImageFormat.NV21, null, 0);
				// The camera may open a size other than the requested one, so the mode takes the
				// size it actually opened with, which the compositor then reads.
				captureMode.width = captureDevice.getWidth();
				captureMode.height = captureDevice.getHeight();
				captureMode.pixelFormat = ImageFormat.NV21;
				captureDevice.addEventListener(captureDeviceListener);
			}
		}

		/**
		 * The listener is removed before the device is released, so no frame reaches the queue for
		 * a source being closed.
		 */
		private void releaseCapture() {
			if (captureDevice != null) {
				captureDevice.removeEventListener(captureDeviceListener);
				captureDeviceListener = null;
				captureDevice.release();
				captureDevice = null;
			}
		}

		private void prepareManualSource() {
			if (captureMode.mediaSource == null)
				return;

			// This reference is dropped by releaseManualSource or when updateParameters swaps in
			// another mode.
			captureMode.mediaSource.addRef();

			// The first video stream of the media source is the one that is mixed.
			for (int streamIndex = 0; streamIndex < captureMode.mediaSource.streamCount(); streamIndex++) {
				MediaType mediaType = captureMode.mediaSource.getMediaType(streamIndex);

				if (mediaType != null && mediaType.ContentType == ContentType_t.Video) {
					this.mediaType = mediaType;
					this.streamIndex = streamIndex;
					break;
				}
			}

			// The codec of the chosen stream decides in processInputCommand whether a decoder is
			// built for this source.
			captureMode.width = mediaType.Width;
			captureMode.height = mediaType.Height;
			captureMode.codec = mediaType.CodecId;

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

					// A clone is queued, so the media source keeps its own sample untouched.
					PacketBuffer inputPacket = sample.Clone();
					inputPackets.add(new SourceInputPacket(fullSourceId, inputPacket));
					inputPacket.Release();
				}
			});
		}

		/**
		 * Clearing mediaSource makes a second call do nothing.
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
	 * Mixer-side state of one source, created and used only on the processing thread: a decoder
	 * for compressed input, the static overlay layer, and the GIF animations with the layer they
	 * are redrawn onto for each output frame.
	 */
	private class MixerSourceState {
		private MediaDecoder decoder;
		private Bitmap overlayBitmap;
		private ArrayList<MovieState> movies;
		private Bitmap animatedBitmap;
		private Canvas animatedCanvas;

		private MixerSourceState() {
			decoder = null;
			overlayBitmap = null;
			movies = null;
			animatedBitmap = null;
			animatedCanvas = null;
		}
	}

	/**
	 * Guards sources, captureModes, currentMediaType and the start and stop sequence; the
	 * processing thread takes it only in short sections.
	 */
	private final ReentrantLock lock;
	/**
	 * While more than one reference is held, stop() does nothing, and close() only stops at zero.
	 */
	private int refCount;
	private volatile MediaState state;
	private UUID uniqueId;
	/**
	 * Read by camera and media callbacks and by every tryLock wait; clearing it ends the
	 * processing loop and makes those waits give up.
	 */
	private volatile boolean running;
	private Thread thread;
	private Vector<MediaEventListener> mediaListeners;
	private Vector<MediaStateListener> stateListeners;
	private Handler handler;
	private int width;
	private int height;
	private int framerate;
	private int bitrate;
	private int keyframeInterval;
	private int profile;
	private int level;
	private Codec_t videoCodec;
	private PacketBufferAllocator encodedAllocator;
	private MediaCodec encoder;
	private MediaCodec.BufferInfo bufferInfo;
	private int encoderPixelFormat;
	/**
	 * The layout the encoder reports after configuration, which is what the compositor writes;
	 * choosePixelFormat accepts only planar or semi-planar.
	 */
	private int actualEncoderPixelFormat;
	/**
	 * Set by each createEncoder, so the next encoder output is taken as codec configuration and
	 * not as a frame.
	 */
	private boolean firstOutputFrame;
	/**
	 * Counts refused input buffers and empty output polls; any success resets it.
	 */
	private int failedEncodingActions;
	private long encoderCreated;
	private MediaType currentMediaType;
	/**
	 * Frames and commands from any thread, consumed only by mix() on the processing thread, in
	 * arrival order.
	 */
	private ConcurrentLinkedQueue<SourceInputPacket> inputPackets;
	/**
	 * Composited frames waiting for the encoder, trimmed to the newest three.
	 */
	private ConcurrentLinkedQueue<PacketBuffer> mixedPackets;
	private HashMap<String, SourceState> sources;
	/**
	 * Modes stored by setCaptureMode and taken, once each, by the next updateParameters for that
	 * source.
	 */
	private HashMap<String, VideoCaptureMode> captureModes;
	private HashMap<String, MixerSourceState> mixerSources;
	private IImageProcessor2 imageProcessor;
	private SurfaceTexture previewTexture;
	private int outputSize;
	/**
	 * Start of the output frame grid; frame n is due at mixSystemTimeBase + n * 1000 / framerate
	 * ms.
	 */
	private long mixSystemTimeBase;
	private long mixedFrameCount;
	private boolean renderFailureLogged;

	/**
	 * Defaults: 1280x720 at 30 fps, 1 Mbit/s, one-second keyframe interval, encoder profile left
	 * to the platform, and no encoding until a codec is set.
	 */
	public VersatileVideoSource() {
		lock = new ReentrantLock();
		refCount = 0;
		state = MediaState.Initialized;
		uniqueId = UUID.randomUUID();
		running = false;
		thread = null;
		mediaListeners = new Vector<MediaEventListener>();
		stateListeners = new Vector<MediaStateListener>();
		handler = null;
		width = 1280;
		height = 720;
		framerate = 30;
		bitrate = 1000000;
		keyframeInterval = 1;
		profile = 0;
		level = 0;
		videoCodec = Codec_t.Unknown;
		encodedAllocator = null;
		encoder = null;
		bufferInfo = null;
		encoderPixelFormat = 0;
		actualEncoderPixelFormat = 0;
		firstOutputFrame = true;
		failedEncodingActions = 0;
		encoderCreated = 0;
		currentMediaType = null;
		inputPackets = new ConcurrentLinkedQueue<SourceInputPacket>();
		mixedPackets = new ConcurrentLinkedQueue<PacketBuffer>();
		sources = new HashMap<String, SourceState>();
		captureModes = new HashMap<String, VideoCaptureMode>();
		mixerSources = new HashMap<String, MixerSourceState>();
		imageProcessor = null;
		previewTexture = null;
		outputSize = 0;
		mixSystemTimeBase = 0;
		mixedFrameCount = 0;
		renderFailureLogged = false;

		// Encoded frames take the shared buffers, keyframes too big for them the media buffers.
		encodedAllocator = GlobalContext.allocator();
		GlobalContext.mediaAllocator();
		// A Handler built with no Looper argument binds to the constructing thread's Looper, so
		// this object must be built on a thread that has one, and state and error events are
		// delivered there.
		handler = new Handler();
	}

	@Override
	protected void finalize() {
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
	public int width() {
		return width;
	}

	@Override
	public void width(int value) {
		// Size and rate are fixed while running, because the compositor, output buffers and
		// encoder are built with them at start.
		if (running)
			throw new IllegalStateException();

		width = value;
	}

	@Override
	public int height() {
		return height;
	}

	@Override
	public void height(int value) {
		if (running)
			throw new IllegalStateException();

		height = value;
	}

	@Override
	public Rational framerate() {
		return new Rational(framerate, 1);
	}

	@Override
	public void framerate(Rational value) {
		if (running)
			throw new IllegalStateException();

		// Rates outside 1 to 60 frames per second are refused.
		if (value.ToDouble() > 60 || value.ToDouble() < 1)
			throw new IllegalArgumentException();

		// A fractional rate is rounded up, so 29.97 becomes 30.
		framerate = (int) Math.ceil(value.ToDouble());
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
	public int keyframeInterval() {
		return keyframeInterval;
	}

	@Override
	public void keyframeInterval(int value) {
		if (running)
			throw new IllegalStateException();

		keyframeInterval = value;
	}

	@Override
	public int profile() {
		return profile;
	}

	@Override
	public void profile(int value) {
		if (running)
			throw new IllegalStateException();

		profile = value;
	}

	@Override
	public int level() {
		return level;
	}

	@Override
	public void level(int value) {
		if (running)
			throw new IllegalStateException();

		level = value;
	}

	@Override
	public Codec_t codec() {
		return videoCodec;
	}

	@Override
	public void codec(Codec_t value) {
		if (running)
			throw new IllegalStateException();

		// Unknown mixes for the preview only, without encoding.
		if (value != Codec_t.H264 && value != Codec_t.Unknown)
			throw new IllegalArgumentException();

		videoCodec = value;
	}

	@Override
	public Object previewControl() {
		return previewTexture;
	}

	/**
	 * Takes the SurfaceTexture the composite is shown on, or null to stop showing it.
	 */
	@Override
	public void previewControl(Object value) {
		lock.lock();

		try {
			// Any object other than a SurfaceTexture fails the cast with ClassCastException.
			previewTexture = (SurfaceTexture) value;

			// The compositor belongs to the processing thread, so a running mixer is told through
			// the queue.
			if (running)
				inputPackets.add(new SourceInputPacket(previewTexture));
		} finally {
			lock.unlock();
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
			// The lock is reentrant, so close() and stop() can take it again from here.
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
			// Once Opened or later, opening again does nothing and raises no event.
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

			// Set before the thread starts, so its loop sees it at once.
			running = true;
			thread = new Thread(new Runnable() {
				public void run() {
					processingThread();
				}
			});
			thread.start();

			// Only Opened is set here; Started follows later, when the encoder has produced its
			// media type.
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
			// With one or no reference held the source stops; with more, the call is ignored.
			if (refCount > 1)
				return;

			FileLog.Logd("VersatileVideoSource", "Stopping capture...");
			// Joining while holding the lock works because every lock wait on the processing
			// thread checks running and gives up once it is cleared.
			running = false;

			if (thread != null) {
				try {
					thread.join();
				} catch (Exception exc2) {
				}

				thread = null;
			}

			// Sources are closed only after the thread has ended, so no callback or command uses
			// them mid-teardown.
			for (SourceState source : sources.values())
				source.close();

			sources.clear();

			releaseEncoder();
			currentMediaType = null;

			if (imageProcessor != null) {
				imageProcessor.close();
				imageProcessor = null;
			}

			// Pooled buffers still queued are returned, so no pool buffer stays locked after a
			// stop.
			while (mixedPackets.size() > 0)
				mixedPackets.poll().Release();

			while (inputPackets.size() > 0) {
				SourceInputPacket sourcePacket = inputPackets.poll();

				if (sourcePacket.sample != null)
					sourcePacket.sample.Release();
			}

			if (state.ordinal() < MediaState.Stopped.ordinal()) {
				state = MediaState.Stopped;
				invokeStateChanged();
			}

			FileLog.Logd("VersatileVideoSource", "Capture stopped");
		} finally {
			lock.unlock();
		}
	}

	@Override
	public int streamCount() {
		return 1;
	}

	/**
	 * Null until the encoder has given its codec configuration (SPS and PPS); from Started on it is
	 * set.
	 */
	@Override
	public MediaType getMediaType(int streamIndex) {
		if (streamIndex != 0)
			throw new IllegalArgumentException();

		// The lock is polled every 10 ms instead of waited on; if the mixer stops meanwhile the
		// call gives up, here returning null.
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
			// A clone is returned, so callers cannot alter the stored media type.
			result = currentMediaType != null ? currentMediaType.clone() : null;
		} finally {
			lock.unlock();
		}

		return result;
	}

	@Override
	public void setCaptureMode(VideoSourceKind sourceKind, String sourceId, VideoCaptureMode captureMode) throws Exception {
		// If the lock is busy and the mixer is not running, the mode is dropped without notice.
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
			// Only stored here; it takes effect at the next updateParameters for this source,
			// which setSource, a parameter change or start triggers.
			captureModes.put(fullSourceId, captureMode);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void setSource(VideoSourceKind sourceKind, final String sourceId, VideoSourceAdditionalParameters parameters) throws Exception {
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
			boolean exists = sources.containsKey(fullSourceId);
			// An existing key is reused, so calling setSource again updates that source and never
			// adds a duplicate.
			final SourceState source = exists ? sources.get(fullSourceId) : new SourceState();

			if (!exists) {
				source.sourceKind = sourceKind;
				source.sourceId = sourceId;
				source.fullSourceId = fullSourceId;

				source.onPropertyChanged = new NotifyPropertyChangedListener() {
					@Override
					public void onPropertyChanged(Object sender, String propertyName) {
						// Property changes may come from any thread, so the listener waits for the
						// lock in the same polling way as the public methods.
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
							if (running)
								updateParameters(source, false);
						} finally {
							lock.unlock();
						}
					}
				};

				// A source without parameters gets a default set so changes can still be observed.
				if (parameters == null) {
					source.parameters = new VideoSourceAdditionalParameters();
					source.parameters.addPropertyChangedListener(source.onPropertyChanged);
				}

				sources.put(fullSourceId, source);
			}

			// The listener moves to the new parameters object, so edits to the old one no longer
			// reach the mixer.
			if (parameters != null) {
				if (source.parameters != null)
					source.parameters.removePropertyChangedListener(source.onPropertyChanged);

				source.parameters = parameters;
				source.parameters.addPropertyChangedListener(source.onPropertyChanged);
			}

			// When not running, nothing is queued; prepareMixer queues AddSource for every
			// recorded source at start.
			if (running)
				updateParameters(source, !exists);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void removeSource(VideoSourceKind sourceKind, String sourceId) throws Exception {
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

			// The source and any pending mode are dropped and its device closed on the caller's
			// thread; its mixer state is removed later on the processing thread by DeleteSource.
			sources.remove(fullSourceId);
			captureModes.remove(fullSourceId);
			source.close();

			if (running)
				inputPackets.add(new SourceInputPacket(fullSourceId, SourceInputCommand.DeleteSource));
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Reads sources without the lock.
	 */
	public Boolean sourceExist(VideoSourceKind sourceKind, String sourceId) {
		return getSource(sourceKind, sourceId) != null;
	}

	/**
	 * Null when no such source is set.
	 */
	public SourceState getSource(VideoSourceKind sourceKind, String sourceId) {
		String fullSourceId = String.format("[%s]%s", sourceKind.toString(), sourceId);
		return sources.get(fullSourceId);
	}

	public void printSources() {
		for (SourceState source : sources.values())
			FileLog.Logd("VersatileVideoSource", "Source %s, zOrder %d, location %s, crop %s", source.fullSourceId,
					source.parameters.zOrder(), source.parameters.location(), source.parameters.crop());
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
	 * Pooled buffer for pushFrame callers, taken from the same pool as captured camera frames.
	 */
	public PacketBuffer lockPacket(int bufferSize) {
		return GlobalContext.lockBuffer(bufferSize);
	}

	/**
	 * Frame of a Manual source, in the format its capture mode gives (RGBA when pixelFormat is 0).
	 * The caller's reference is neither taken nor released here.
	 */
	public void pushFrame(VideoSourceKind sourceKind, String sourceId, PacketBuffer buffer) {
		// Empty buffers and calls while stopped are dropped before any lock is taken.
		if (!running || buffer == null || buffer.ActualSize() == 0)
			return;

		while (true) {
			if (lock.tryLock())
				break;

			if (!running)
				return;

			try {
				// Frames poll the lock every 1 ms, shorter than the 10 ms of control calls, to
				// delay frames less.
				Thread.sleep(1);
			} catch (Exception exc) {
			}
		}

		try {
			String fullSourceId = String.format("[%s]%s", sourceKind.toString(), sourceId);

			// Frames for a key that setSource never added are not queued.
			if (running && sources.containsKey(fullSourceId))
				inputPackets.add(new SourceInputPacket(fullSourceId, buffer));
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Body of the processing thread: license check, encoder and layout choice, compositor setup,
	 * then a loop that mixes input, renders on the clock and moves data through the encoder until
	 * running is cleared.
	 */
	private void processingThread() {
		final String tag = "VersatileVideoSource";
		FileLog.Logd(tag, "Video mixing thread started");

		try {
			if (!License.check("Capture", License.Functions.Capture)) {
				// A failed license check ends the thread without any state change or error event.
				running = false;
				return;
			}

			// The encoder decides the layout of the composite, so it comes first.
			if (videoCodec != Codec_t.Unknown && !choosePixelFormat())
				return;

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
				// prepareMixer reads sources, so it runs under the lock.
				prepareMixer();
			} finally {
				lock.unlock();
			}

			// Cleared after the first media type is sent, so an encoder re-created later in the
			// same run does not announce a second one.
			boolean sendMediaType = true;
			mixSystemTimeBase = System.currentTimeMillis();
			mixedFrameCount = 0;

			// Main processing loop
			while (running) {
				boolean sleep = true;

				if (inputPackets.size() > 0) {
					sleep = false;
					mix();
				}

				// Output frames follow the clock. After a stall the grid moves on instead of
				// catching up with a burst.
				long now = System.currentTimeMillis();
				// Example at 30 fps: frame 3 is due at base + 3 * 1000 / 30 = base + 100 ms.
				long due = mixSystemTimeBase + mixedFrameCount * 1000 / framerate;

				if (now >= due) {
					// Example at 30 fps with frame 3 due at base + 100 and now at base + 250: the
					// lag of 150 ms is at least 33, so the count becomes 250 * 30 / 1000 = 7, due
					// becomes base + 233, that frame is rendered, and frame 8 follows at base +
					// 266.
					if (now - due >= 1000 / framerate) {
						mixedFrameCount = (now - mixSystemTimeBase) * framerate / 1000;
						due = mixSystemTimeBase + mixedFrameCount * 1000 / framerate;
					}

					mixedFrameCount++;
					renderOutputFrame(due);
					sleep = false;
				}

				if (videoCodec == Codec_t.Unknown) {
					// Nobody consumes the composite without a codec
					while (mixedPackets.size() > 0)
						mixedPackets.poll().Release();
				} else {
					// Re-create the encoder once it has refused buffers for about 10 s of frames
					if (failedEncodingActions >= 10000 / framerate && now - encoderCreated >= 5000) {
						FileLog.Logd(tag, "Too many buffer fails, re-creating encoder...");
						releaseEncoder();
					}

					// A failed creation leaves the encoder null, so creation is retried on each
					// pass.
					if (this.encoder == null)
						createEncoder();

					// A local copy, so a failure can end this pass by nulling it after
					// releaseEncoder has cleared the field.
					MediaCodec encoder = this.encoder;

					// A composite larger than an input buffer is fed in slices with the same
					// timestamp; the packet stays at the head of the queue until its last slice.
					while (running && encoder != null && mixedPackets.size() > 0) {
						PacketBuffer packet = null;

						try {
							// A timeout of 0 makes the call return at once, keeping the loop from
							// blocking on the encoder.
							int index = encoder.dequeueInputBuffer(0);

							if (index < 0) {
								failedEncodingActions++;
								break;
							}

							failedEncodingActions = 0;
							ByteBuffer inputBuffer = encoder.getInputBuffer(index);
							inputBuffer.clear();

							packet = mixedPackets.peek();
							// Keeps the packet readable after the queue's reference is dropped;
							// released in finally.
							packet.AddRef();

							int size = packet.ActualSize() - packet.Position();

							// Example: a 1382400-byte frame and a 1000000-byte input buffer give a
							// first slice of 1000000 bytes with the packet left queued at position
							// 1000000, then a second slice of 382400 bytes that removes it.
							if (size > inputBuffer.capacity())
								size = inputBuffer.capacity();
							else {
								mixedPackets.poll();
								packet.Release();
							}

							inputBuffer.put(packet.Buffer().array(), packet.Position(), size);
							packet.Position(packet.Position() + size);
							// MediaCodec times are in microseconds and packet timestamps in ms.
							encoder.queueInputBuffer(index, 0, size, packet.Dts * 1000, 0);
							sleep = false;
						} catch (Exception exc) {
							// Any codec exception discards the encoder; the next pass re-creates it.
							FileLog.Logd(tag, "Failed to queue input buffer: %s", exc.toString());
							releaseEncoder();
							encoder = null;
						} finally {
							if (packet != null)
								packet.Release();
						}
					}

					// Process available encoded frames
					int index = 0;

					// Output is read without waiting until the encoder has none ready; a codec
					// exception here is treated the same as none ready.
					while (running && encoder != null && index != MediaCodec.INFO_TRY_AGAIN_LATER) {
						try {
							index = encoder.dequeueOutputBuffer(bufferInfo, 0);
						} catch (Exception exc) {
							index = MediaCodec.INFO_TRY_AGAIN_LATER;
						}

						if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
							FileLog.Logd(tag, "INFO_OUTPUT_FORMAT_CHANGED: %s", encoder.getOutputFormat().toString());
						else if (index == MediaCodec.INFO_TRY_AGAIN_LATER)
							failedEncodingActions++;
						else if (index >= 0) {
							// Buffers with no data are handed back without being passed on.
							if (bufferInfo.size > 0) {
								failedEncodingActions = 0;
								ByteBuffer outputBuffer = encoder.getOutputBuffer(index);

								// The first output of each encoder is its codec configuration
								// (SPS and PPS). Only the first one of a run is announced as the
								// stream's media type.
								if (firstOutputFrame) {
									firstOutputFrame = false;

									if (sendMediaType) {
										MediaType mediaType = new MediaType();
										mediaType.ContentType = ContentType_t.Video;
										mediaType.CodecId = videoCodec;
										mediaType.CodecPrivateData = new byte[bufferInfo.size];
										outputBuffer.get(mediaType.CodecPrivateData, 0, bufferInfo.size);
										mediaType.Bitrate = bitrate;
										mediaType.Timescale = new Rational(1, 1000);
										mediaType.Width = width;
										mediaType.Height = height;
										mediaType.Framerate = new Rational(framerate, 1);

										FileLog.Logd(tag, "Encoded video media type is ready: %dx%d, %d bit/s", width, height, bitrate);

										// Spins without sleeping until it has the lock or the
										// mixer stops; in the latter case the media type is not
										// stored, but listeners are still told.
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
												listeners.nextElement().onNewStream(VersatileVideoSource.this, 0, 1, mediaType);
										}

										// Started comes only once a media type exists.
										if (state.ordinal() < MediaState.Started.ordinal()) {
											state = MediaState.Started;
											invokeStateChanged();
										}

										sendMediaType = false;
									}
								} else {
									// Keyframes too big for a shared buffer take a media buffer
									PacketBufferAllocator allocator = encodedAllocator.BufferSize() >= bufferInfo.size ? encodedAllocator : GlobalContext.mediaAllocator();
									// With no free buffer the encoded frame is dropped.
									PacketBuffer packet = allocator.LockBuffer();

									if (packet != null) {
										packet.Append(outputBuffer, bufferInfo.offset, bufferInfo.size);
										// Encoder times are microseconds; samples carry
										// milliseconds, matching the 1/1000 timescale of the media
										// type.
										packet.Dts = packet.Pts = bufferInfo.presentationTimeUs / 1000;
										packet.KeyFrame = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;

										// An exception from a listener ends delivery of this
										// packet to the rest of the listeners, but not the thread.
										try {
											if (!mediaListeners.isEmpty()) {
												Enumeration<MediaEventListener> listeners = mediaListeners.elements();

												while (listeners.hasMoreElements())
													listeners.nextElement().onNewSample(VersatileVideoSource.this, packet);
											}
										} catch (Exception exc) {
										}

										packet.Release();
									}
								}
							}

							// Handed back for every non-negative index, including empty buffers,
							// so the encoder does not run out of output buffers.
							encoder.releaseOutputBuffer(index, false);
							sleep = false;
						}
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
			// Any uncaught exception ends the loop, sets Error and raises a critical error event.
			StringWriter sw = new StringWriter();
			exc.printStackTrace(new PrintWriter(sw));
			FileLog.Loge(tag, "Unexpected mixing thread exception: %s\n%s", exc.toString(), sw.toString());

			running = false;
			state = MediaState.Error;
			invokeError(exc.getMessage(), true);
		}

		// Reached after the loop ends or after an exception; mixer state belongs to this thread,
		// so it is torn down here.
		for (MixerSourceState mixerSource : mixerSources.values()) {
			if (mixerSource.decoder != null)
				mixerSource.decoder.close();
		}

		mixerSources.clear();
		FileLog.Logd(tag, "Video mixing thread finished");
	}

	/**
	 * Creates the compositor for the output size and encoder layout, then queues every source set
	 * before start. A compositor that cannot start leaves the output uncomposited.
	 */
	private void prepareMixer() {
		// One 4:2:0 frame: 1280x720 gives 1382400 bytes.
		outputSize = width * height * 3 / 2;
		// Lets one rendering failure be logged again for each start.
		renderFailureLogged = false;

		try {
			IImageProcessor2 processor = new RsImageProcessor2(GlobalContext.context);
			processor.outputWidth(width);
			processor.outputHeight(height);
			// The compositor writes the layout the encoder reported; with codec Unknown no encoder
			// is made in this run, so the field keeps whatever value it already holds.
			processor.outputPixelFormat(actualEncoderPixelFormat);
			processor.setPreviewTexture(previewTexture);
			processor.start();
			imageProcessor = processor;
		} catch (Exception exc) {
			FileLog.Loge("VersatileVideoSource", "Image processor start failed: %s", exc.toString());
		}

		// Each source recorded before start gets an AddSource command, handled by the first mix().
		for (SourceState source : sources.values())
			updateParameters(source, true);
	}

	/**
	 * Runs queued commands and hands source frames to the compositor, decoding compressed ones.
	 */
	private void mix() {
		while (inputPackets.size() > 0) {
			SourceInputPacket inputPacket = inputPackets.poll();
			PacketBuffer sample = inputPacket.sample;

			try {
				if (inputPacket.command == SourceInputCommand.UpdatePreview) {
					// The preview surface is changed only here, on the thread that owns the
					// compositor.
					if (imageProcessor != null)
						imageProcessor.setPreviewTexture(inputPacket.surfaceTexture);
				} else if (inputPacket.command != SourceInputCommand.None)
					processInputCommand(inputPacket.sourceId, inputPacket.command);
				else {
					MixerSourceState mixerSource = mixerSources.get(inputPacket.sourceId);

					// The finally block still runs on continue, so a frame for a source without
					// mixer state is still released.
					if (mixerSource == null)
						continue;

					// Decoded output replaces the input. A null result means the decoder needs
					// more input.
					if (mixerSource.decoder != null) {
						// The compressed input is released right after decoding, and the decoded
						// frame, if any, is released in finally.
						PacketBuffer decodedSample = mixerSource.decoder.decode(sample);
						sample.Release();
						sample = decodedSample;
					}

					if (sample != null && imageProcessor != null)
						imageProcessor.setInputFrame(inputPacket.sourceId, sample);
				}
			} catch (Exception exc) {
				StringWriter sw = new StringWriter();
				exc.printStackTrace(new PrintWriter(sw));
				FileLog.Loge("VersatileVideoSource", "Unexpected mixer exception: %s\n%s", exc.toString(), sw.toString());
			} finally {
				// Release the processed sample
				if (sample != null)
					sample.Release();
			}
		}
	}

	/**
	 * Composites one output frame and queues it for the encoder. A failing compositor still gives
	 * a frame, so the output keeps its pace.
	 */
	private void renderOutputFrame(long timestamp) {
		// Runs once per output frame, so decoders are drained at most one frame per source per
		// output frame.
		for (Map.Entry<String, MixerSourceState> entry : mixerSources.entrySet()) {
			MixerSourceState mixerSource = entry.getValue();

			try {
				// Decoders give one frame per call; this one drains what input has left.
				if (mixerSource.decoder != null) {
					PacketBuffer decodedSample = mixerSource.decoder.decode(null);

					if (decodedSample != null) {
						if (imageProcessor != null)
							imageProcessor.setInputFrame(entry.getKey(), decodedSample);

						decodedSample.Release();
					}
				}

				if (mixerSource.movies != null) {
					// The animated layer is cleared, the static overlay drawn back, then the
					// current frame of each GIF laid over it.
					mixerSource.animatedCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
					mixerSource.animatedCanvas.drawBitmap(mixerSource.overlayBitmap, 0, 0, null);

					for (MovieState movie : mixerSource.movies) {
						// Each animation advances at its own frame rate, the output's when it has
						// none. Without loop the last frame stays.
						int movieFramerate = movie.framerate > 0 ? movie.framerate : framerate;
						// Example with output at 30 fps and a 10 fps GIF of 15 frames: output
						// frames 0 to 2 show GIF frame 0, frame 3 shows 3 * 10 / 30 = 1, and
						// without loop the animation stops at frame 14.
						long frame = movie.positionFrames++ * movieFramerate / framerate;
						int frameCount = movie.gif.getFrameCount();
						frame = movie.loop ? frame % frameCount : Math.min(frame, frameCount - 1);
						mixerSource.animatedCanvas.drawBitmap(movie.gif.getFrame((int) frame), null, movie.location, null);
					}

					if (imageProcessor != null)
						imageProcessor.setInputFrame(entry.getKey(), mixerSource.animatedBitmap);
				}
			} catch (Exception exc) {
				FileLog.Loge("VersatileVideoSource", "Source %s frame update failed: %s", entry.getKey(), exc.toString());
			}
		}

		// With no free buffer this output frame is skipped; the clock has already counted it, so
		// the grid is not delayed.
		PacketBuffer frame = GlobalContext.lockBuffer(outputSize);

		if (frame == null)
			return;

		// The full size is set before rendering, so the encoder is fed a whole frame even if the
		// compositor is missing or fails.
		frame.ActualSize(outputSize);

		try {
			if (imageProcessor != null)
				imageProcessor.renderFrame(frame.Buffer().array(), 0, outputSize);
		} catch (Exception exc) {
			if (!renderFailureLogged)
				FileLog.Loge("VersatileVideoSource", "Composite rendering failed: %s", exc.toString());

			renderFailureLogged = true;
		}

		frame.Dts = frame.Pts = timestamp;
		mixedPackets.add(frame);

		// Non-realtime encoding, drop stale frames
		while (mixedPackets.size() > 3)
			mixedPackets.poll().Release();
	}

	/**
	 * Draws the overlay images of a source into one output-sized layer. Animated GIFs are kept
	 * apart and drawn over that layer for every output frame.
	 */
	private void prepareOverlay(SourceState source, MixerSourceState mixerSource) {
		try {
			Bitmap overlayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(overlayBitmap);
			ArrayList<MovieState> movies = new ArrayList<MovieState>();
			List<OverlayImage> overlayImages = source.parameters.overlayImages();

			if (overlayImages != null) {
				for (OverlayImage overlayImage : new ArrayList<OverlayImage>(overlayImages)) {
					// An image whose data was cleared is on its way out of the list.
					if (overlayImage == null || overlayImage.location() == null)
						continue;

					if (overlayImage.pixelData() != null) {
						// RGBA pixels as Bitmap.copyPixelsToBuffer wrote them
						Bitmap image = Bitmap.createBitmap(overlayImage.width(), overlayImage.height(), Bitmap.Config.ARGB_8888);
						// A duplicate is read, so moving its position leaves the image's own
						// buffer as it was.
						ByteBuffer pixels = overlayImage.pixelData().Buffer().duplicate();
						pixels.position(0);
						image.copyPixelsFromBuffer(pixels);
						canvas.drawBitmap(image, null, overlayImage.location(), null);
						image.recycle();
					} else if (overlayImage.stream() != null) {
						InputStream stream = overlayImage.stream();

						// A stream may be shared by several images and is read again on every
						// rebuild, so it goes back to its start after each read.
						if (stream.markSupported())
							stream.mark(Integer.MAX_VALUE);

						GifDecoder gif = new GifDecoder();
						// A GIF with one frame, or data that is not a GIF, is decoded again from
						// the start as a still image.
						boolean animated = gif.read(stream) && gif.getFrameCount() > 1;

						try {
							stream.reset();
						} catch (Exception exc) {
						}

						if (animated)
							movies.add(new MovieState(gif, overlayImage.location(), overlayImage.framerate(), overlayImage.loop(), overlayImage));
						else {
							Bitmap image = BitmapFactory.decodeStream(stream);

							try {
								stream.reset();
							} catch (Exception exc) {
							}

							if (image != null) {
								canvas.drawBitmap(image, null, overlayImage.location(), null);
								image.recycle();
							}
						}
					}
				}
			}

			// Without animations, the static layer is handed to the compositor once here and
			// renderOutputFrame draws nothing for this source; with them, the composed layer is
			// handed over for every output frame.
			mixerSource.movies = movies.isEmpty() ? null : movies;
			mixerSource.overlayBitmap = overlayBitmap;

			if (mixerSource.movies != null) {
				mixerSource.animatedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				mixerSource.animatedCanvas = new Canvas(mixerSource.animatedBitmap);
			} else if (imageProcessor != null)
				imageProcessor.setInputFrame(source.fullSourceId, overlayBitmap);
		} catch (Exception exc) {
			FileLog.Loge("VersatileVideoSource", "Overlay %s preparation failed: %s", source.fullSourceId, exc.toString());
		}
	}

	/**
	 * Tries encoder input layouts until the encoder reports one the compositor can write, planar
	 * or semi-planar. The accepted encoder is kept.
	 */
	private boolean choosePixelFormat() {
		int[] pixelFormats = {
			MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
			MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
			MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
		};

		for (int pixelFormat : pixelFormats) {
			encoderPixelFormat = pixelFormat;
			createEncoder();

			if (encoder != null && (actualEncoderPixelFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar ||
					actualEncoderPixelFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar))
				return true;

			releaseEncoder();
		}

		state = MediaState.Error;
		invokeError("Initial encoder creation failed", true);
		running = false;
		return false;
	}

	// Encoder routines
	private void createEncoder() {
		try {
			encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
			MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
			format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyframeInterval);
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, encoderPixelFormat);

			// Profile and level are set together, and only when a profile above 0 is given;
			// otherwise the encoder chooses both.
			if (profile > 0) {
				format.setInteger(MediaFormat.KEY_PROFILE, profile);
				format.setInteger(MediaFormat.KEY_LEVEL, level);
			}

			encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			encoder.start();
			bufferInfo = new MediaCodec.BufferInfo();
			// The encoder may answer a request such as Flexible with a concrete layout; this
			// reported value is what choosePixelFormat checks and the compositor writes.
			actualEncoderPixelFormat = encoder.getInputFormat().getInteger(MediaFormat.KEY_COLOR_FORMAT);
			firstOutputFrame = true;
			// The re-create rule in the processing loop keeps an encoder for at least 5 s from
			// this time.
			encoderCreated = System.currentTimeMillis();
		} catch (Exception exc) {
			FileLog.Loge("VersatileVideoSource", "Video encoder creation failed: %s", exc.toString());
			// A failure leaves encoder null, so callers retry or move on.
			releaseEncoder();
		}
	}

	private void releaseEncoder() {
		if (encoder != null) {
			try {
				// Exceptions from stop() are ignored, so release() still runs.
				encoder.stop();
			} catch (Exception exc) {
			}

			encoder.release();
			encoder = null;

			// Counters restart, so a new encoder is not judged by the failures of the old one.
			failedEncodingActions = 0;
			encoderCreated = 0;
		}
	}

	/**
	 * Called under the lock from setSource, from a parameter change and from prepareMixer; applies
	 * any pending capture mode and queues the command that updates the mixer.
	 */
	private void updateParameters(SourceState source, boolean newSource) {
		VideoCaptureMode captureMode = captureModes.remove(source.fullSourceId);

		if (captureMode != null) {
			// A media source already prepared for the source is swapped for the one of the new mode.
			// The new one is taken before the old one is let go, so a stream both modes share stays
			// open; the same mode set again is left as it is.
			VideoCaptureMode previous = source.captureMode;
			MediaEventListener previousListener = source.sourceMediaEventListener;
			// True only when a media source was already prepared for this source and a different
			// mode object arrives; otherwise the new mode is just stored and init() applies it at
			// AddSource.
			boolean prepared = previousListener != null && previous != captureMode;

			source.captureMode = captureMode;

			if (prepared) {
				source.prepareManualSource();

				if (previous.mediaSource != null) {
					previous.mediaSource.removeMediaEventListener(previousListener);
					previous.mediaSource.release();
					previous.mediaSource = null;
				}
			}
		}

		// Mixer state belongs to the processing thread, so changes reach it as queued commands,
		// ordered with the frames.
		inputPackets.add(new SourceInputPacket(source.fullSourceId, newSource ? SourceInputCommand.AddSource : SourceInputCommand.UpdateSource));
	}

	/**
	 * Runs on the processing thread from mix(); takes the lock because it reads sources and the
	 * source's capture mode.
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

		SourceState source = null;
		MixerSourceState mixerSource = null;

		try {
			if (command == SourceInputCommand.AddSource || command == SourceInputCommand.UpdateSource) {
				source = sources.get(fullSourceId);

				// A source removed after its command was queued is skipped.
				if (source == null)
					return;
			}

			switch (command) {
			case AddSource:
				source.init();
				mixerSource = new MixerSourceState();

				// Anything not Uncompressed gets a decoder: a media source's decoder is built from
				// the chosen stream's media type, any other kind's from plain video.
				if (source.captureMode.codec != Codec_t.Uncompressed) {
					mixerSource.decoder = source.sourceKind == VideoSourceKind.IMediaSource ?
							new MediaDecoder(source.mediaType) : new MediaDecoder(ContentType_t.Video);
					// The compositor reads decoded frames in the decoder's layout.
					source.captureMode.pixelFormat = mixerSource.decoder.getActualPixelFormat();
				}

				mixerSources.put(fullSourceId, mixerSource);

				if (imageProcessor != null)
					imageProcessor.setSource(source.sourceKind, source.sourceId, source.captureMode, source.parameters);

				break;

			case UpdateSource:
				// Only a source whose AddSource has run is updated; an update for one not yet
				// added is ignored.
				mixerSource = mixerSources.get(fullSourceId);

				if (mixerSource != null && imageProcessor != null)
					imageProcessor.setSource(source.sourceKind, source.sourceId, source.captureMode, source.parameters);

				break;

			case DeleteSource:
				// Removing the mixer state also stops renderOutputFrame from drawing this source.
				MixerSourceState ms = mixerSources.remove(fullSourceId);

				if (ms != null && ms.decoder != null)
					ms.decoder.close();

				if (imageProcessor != null)
					imageProcessor.removeSource(fullSourceId);

				break;
			}
		} catch (Exception exc) {
			StringWriter sw = new StringWriter();
			exc.printStackTrace(new PrintWriter(sw));
			FileLog.Loge("VersatileVideoSource", "Unexpected processing input command exception: %s\n%s", exc.toString(), sw.toString());
		} finally {
			lock.unlock();
		}

		// Overlay images are drawn outside the lock, since decoding them may take a while.
		if (mixerSource != null && source.sourceKind == VideoSourceKind.Overlay)
			prepareOverlay(source, mixerSource);
	}

	private void invokeStateChanged() {
		// Ensures state changed event will not occur in locked state
		handler.post(new Runnable() {
			public void run() {
				if (!stateListeners.isEmpty()) {
					Enumeration<MediaStateListener> listeners = stateListeners.elements();

					while (listeners.hasMoreElements())
						listeners.nextElement().onStateChanged(VersatileVideoSource.this, state);
				}
			}
		});
	}

	private void invokeError(final String errorDescription, final boolean isCritical) {
		// Ensures error event will not occur in locked state
		handler.post(new Runnable() {
			public void run() {
				if (!stateListeners.isEmpty()) {
					Enumeration<MediaStateListener> listeners = stateListeners.elements();

					while (listeners.hasMoreElements())
						listeners.nextElement().onError(VersatileVideoSource.this, errorDescription, isCritical);
				}
			}
		});
	}

	@Override
	public boolean isNetworkSource() {
		return false;
	}
}

/*
 * Captures video from a camera, from frames the caller pushes in, or from the screen, composites
 * image and text overlays onto it, and encodes the result to H.264 with MediaCodec for registered
 * listeners. Each raw frame gets a timestamp aligned to the output framerate and is queued in
 * capturedPackets. A mixer thread turns each queued frame into an encoder-sized YUV frame in
 * mixedPackets, decoding H.264 camera input first when needed. A capture thread owns the encoder:
 * it feeds it from mixedPackets, drains its output and rebuilds overlays when they change. Setters
 * either refuse changes while running or restart capture, and the worker threads only tryLock the
 * shared lock so that stop() can hold it while joining them.
 */
package com.galleno.capture;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceView;

import com.galleno.common.Codec_t;
import com.galleno.common.ContentType_t;
import com.galleno.common.FileLog;
import com.galleno.common.GlobalContext;
import com.galleno.common.H264ConfigurationParser;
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
import com.galleno.media.OverlayText;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Reference-counted video source. While running, it drives a capture/encode thread and, when a
 * codec is set, a mixing thread, plus callbacks on the handler's thread. All of these share the
 * packet queues, the volatile flags and the lock below.
 */
public class VideoCaptureSource implements IVideoCaptureSource {

    private static final long MAX_TIMESTAMP_JITTER_MS = 60000;		// Maximum allowed jitter for timestamp between decoder input buffers
    private static final long ACCEPTABLE_TIMESTAMP_JITTER_MS = 1000;// Acceptable jitter for timestamp between decoder input buffers
    private static final long MAX_DECODING_BUFFER_MS = 1000;		// Duration of encoded media that can be queued for decoding before any decoded frames are available

    /**
     * Value for cameraPixelFormat meaning the camera delivers H.264 packets; the mixer thread
     * decodes these before converting them.
     */
    public static final int PixelFormatH264 = 0x34363268;			// Video source pixel format with data in H.264 codec format
    public static final int PixelFormatYV12 = 0x32315659;			// Video source pixel format with data in YV12 (YUV 4:2:0, Y, Cr, Cb) format
    /**
     * Default camera format. takeSnapshot compresses its captured frames as NV21 data.
     */
    public static final int PixelFormatNV21 = 17;					// Video source pixel format with data in NV21 format

    /**
     * Guards configuration changes, capture setup and teardown, and the snapshot buffer. Worker
     * threads and device callbacks take it with tryLock in a loop that gives up once running is
     * false. This matters because stop() holds the lock while joining those threads, so a blocking
     * lock() on a worker would never return.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Changed by addRef and release. close() tears down only at zero, and stop() does nothing
     * while more than one reference is held.
     */
    private int refCount = 0;										// Reference count
    /**
     * Volatile because the capture thread writes Error or Started while setters and the handler
     * thread read it. Listeners hear about changes through invokeStateChanged.
     */
    private volatile MediaState state = MediaState.Initialized;		// Capture state
    private UUID uniqueId = UUID.randomUUID();						// Unique identifier
    private long created = System.currentTimeMillis();				// Creation timestamp

    /**
     * Both allocators are taken from GlobalContext when the capture thread starts and cleared when
     * it ends. Encoder output uses the regular allocator when its buffer size fits the sample and
     * the big one otherwise.
     */
    private PacketBufferAllocator encodedAllocator = null;			// Shared encoded packet buffers memory allocator
    private PacketBufferAllocator encodedBigAllocator = null;		// Shared encoded packet buffers memory allocator for big keyframes
    /**
     * Set by start(). Cleared by stop(), by a failed licence check, by choosePixelFormat, by
     * createEncoder and on fatal start errors. Every worker loop and tryLock spin-wait checks it
     * to know when to exit.
     */
    private volatile boolean running = false;
    /**
     * These two flags are set to true as the capture thread and the mixer thread leave their
     * loops.
     */
    private volatile boolean isFinished = false;
    private volatile boolean isMixerFinished = false;
    private Thread thread = null;									// Encoding thread
    private Thread threadMixer = null;								// Mixing thread
    private Vector<MediaEventListener> mediaListeners = new Vector<>();
    private Vector<MediaStateListener> stateListeners = new Vector<>();
    /**
     * Created in the constructor on the constructing thread's Looper. State and error
     * notifications, screen-frame callbacks and the emulator and overlay timers all run on that
     * thread.
     */
    private Handler handler = null;

    private int width = 0;											// Frame width
    private int height = 0;											// Frame height
    /**
     * An integer because framerate(Rational) rounds up. It drives timestamp alignment, encoder
     * configuration and timer periods.
     */
    private int framerate = 30;										// Frames per second
    /**
     * Passed to the encoder as KEY_I_FRAME_INTERVAL.
     */
    private int keyframeInterval = 1;								// Sec
    private int bitrate = 1000000;									// Bitrate, bits per sec
    /**
     * Zero for both profile and level selects the encoder defaults. validateProfileLevel requires
     * both or neither, and createEncoder applies them only on API 21+ when profile is positive.
     */
    private int profile = 0;										// H.264 encoder compatibility profile (Android 5+)
    private int level = 0;											// H.264 encoder compatibility level (Android 5+)
    private Codec_t videoCodec = Codec_t.Unknown;
    /**
     * Byte size of one encoder input frame, width*height*3/2 for 4:2:0. For example, 1280x720
     * gives 1382400. Set by prepareCapture and used to size each mixed frame.
     */
    private int outputSize = 0;
    /**
     * H.264 MIME type, set by validateCodecCapabilities; createEncoder creates and configures the
     * encoder with it.
     */
    private String mime = null;
    /**
     * Candidate encoder colour formats in preference order. The constructor fills it,
     * validateCodecCapabilities prunes and reorders it, and choosePixelFormat tries the entries in
     * this order.
     */
    private ArrayList<Integer> supportedPixelFormats = new ArrayList<>();
    private int encoderPixelFormat = 0;								// Encoder pixel format
    /**
     * Zero means no format has been chosen yet, which makes the capture thread run
     * choosePixelFormat. Both the built-in converter and the image processor lay out the output
     * chroma planes according to this value.
     */
    private int actualEncoderPixelFormat = 0;						// Real encoder input pixel format

    /**
     * Maps each profile to its supported levels. Built by validateCodecCapabilities and checked by
     * validateProfileLevel; it stays null when no encoder reported profile levels.
     */
    private Hashtable<Integer, ArrayList<Integer>> supportedProfileLevels = null;

    private MediaCodec encoder = null;								// Video encoder
    private MediaCodec.BufferInfo bufferInfo = null;
    /**
     * Below API 21, buffers are addressed by index into these arrays, which are fetched once per
     * encoder. Later API levels ask the codec for each index instead.
     */
    private ByteBuffer[] inputBuffers = null;
    private ByteBuffer[] outputBuffers = null;
    /**
     * Counts encoder calls in a row that produced no buffer. When it reaches
     * maxFailedEncodingActions and the encoder is at least 5 s old, the capture thread recreates
     * the encoder.
     */
    private int failedEncodingActions = 0;
    /**
     * Incremented on every createEncoder call and reset only when an input buffer is obtained or a
     * non-empty output arrives. On the fifth increment, createEncoder reports a fatal error.
     */
    private int consecutiveEncoderErrors = 0;
    /**
     * firstInputFrame stays true after each encoder creation until an input buffer is obtained.
     * firstOutputFrame marks the first output of each encoder, which is taken as configuration
     * data. veryFirstOutputFrame limits building the media type to the first encoder after
     * start().
     */
    private boolean firstInputFrame = true;
    private boolean veryFirstOutputFrame = true;
    private boolean firstOutputFrame = true;
    /**
     * Per-window frame counts for the capture thread's 10-second rate log; they are reset after
     * each log.
     */
    private long mixedFrames = 0;
    private long encodedFrames = 0;
    /**
     * Creation time in ms, or 0 once released. It gives a new encoder 5 s before the failure limit
     * can recreate it.
     */
    private long encoderCreated = 0;
    /**
     * Set from the first encoder output after start and cleared by stop. getMediaType returns a
     * clone of it.
     */
    private MediaType currentMediaType = null;

    /**
     * Created by prepareCapture for non-Simple processing and closed by releaseCapture. The mixer
     * thread sends frames to it, and the screen callback sends screen images to it.
     */
    private IImageProcessor imageProcessor = null;
    private long rsProcessingTimeSum = 0;
    private long rsProcessingCount = 0;
    private long rsLastLogged = System.currentTimeMillis();

    /**
     * Snapshot handshake. takeSnapshot sets saveCapturedFrame; the next camera callback copies its
     * frame into lastCapturedFrame under the lock, sets capturedFrameReady and clears the request.
     */
    private volatile boolean saveCapturedFrame = false;				// Take snapshot query
    private volatile boolean capturedFrameReady = false;			// Last captured frame is ready
    private byte[] lastCapturedFrame = null;						// Last captured frame
    /**
     * The framerate setter recomputes this as 10000 / framerate, for example 333 at 30 fps.
     */
    private int maxFailedEncodingActions = 100;						// Max failed actions before the encoder is re-created
    /**
     * Below API 21 only processFrameInternal can be used; newer versions default to a RenderScript
     * processor.
     */
    private ImageProcessingType imageProcessingType =
            (GlobalContext.BuildVersion < 21) ? ImageProcessingType.Simple : ImageProcessingType.RenderScript;

    private boolean isCameraEnabled = false;						// Camera is used
    private boolean isManualVideoEnabled = false;					// Manual video processing is used
    private int cameraIndex = 0;
    /**
     * prepareCapture snaps this to a multiple of 90 and then rewrites it for the camera facing,
     * negating it for facing 1. releaseCapture undoes the rewrite for other facings.
     */
    private int rotation = 0;										// Frame rotation
    /**
     * When zero, prepareCapture derives the camera size from width and height, then replaces it
     * with the size the device reports.
     */
    private int cameraWidth = 0;									// Camera frame width
    private int cameraHeight = 0;									// Camera frame height
    /**
     * Each adjustment pairs with a dirty flag. Setters on any thread store the value and raise the
     * flag; the mixer thread passes changed values to the image processor and clears the flag.
     */
    private volatile float brightnessAdjustment = 0;
    private volatile boolean brightnessDirty = false;
    private volatile float contrastAdjustment = 0;
    private volatile boolean contrastDirty = false;
    private volatile int blurSize = 0;
    private volatile boolean blurDirty = false;

    private SurfaceView sv = null;
    /**
     * Set by the first camera callback or pushFrame call. The capture thread waits up to 30 s for
     * it before reporting a start failure.
     */
    private volatile boolean previewActive = false;					// Preview callback is active
    /**
     * Z-order and location are handed to the image processor; a null location becomes the full
     * output rectangle in prepareCapture.
     */
    private int cameraZOrder = 1;
    private Rect cameraLocation = null;

    private VideoCaptureDevice captureDevice = null;
    private VideoCaptureDevice.EventListener captureDeviceListener = null;
    /**
     * Raw timestamped frames from callbacks or pushFrame, consumed by the mixer thread. The queue
     * owns one reference to each packet, and whoever polls one must release it.
     */
    private ConcurrentLinkedQueue<PacketBuffer> capturedPackets = new ConcurrentLinkedQueue<>();
    /**
     * Encoder-ready frames from the mixer thread, consumed by the capture thread under the same
     * ownership rule.
     */
    private ConcurrentLinkedQueue<PacketBuffer> mixedPackets = new ConcurrentLinkedQueue<>();
    /**
     * Set from the device in prepareCapture. The code compares it with framerate * 1000 and
     * divides 1000000 by it to get a frame period in ms, so 30000 gives about 33 ms.
     */
    private int captureFramerate = 30;								// Camera framerate
    /**
     * When set, onCapturedImage retimes frames onto the output framerate grid and drops frames
     * that arrive before the next grid slot.
     */
    private boolean adjustFramerate = false;						// Framerate adjustment is needed
    /**
     * When false, onCapturedImage replaces the wall-clock time with a nominal time derived from
     * captureFramerate.
     */
    private boolean variableFramerate = false;						// Variable framerate, capture buffers has been taken as is (used for animation or screen capture)
    private long nextExpectedTimestamp = 0;						    // Capture next expected timestamp
    /**
     * Zero means unset. The first frame sets it, and onCapturedImage resets it after a jump of 100
     * ms or more.
     */
    private long timestampBase = 0;									// Timestamp adjustment for continues frame stream encoding without gaps
    private long capturedFrameCount = 0;							// Captured since last reset to timestampBase
    private long totalCapturedFrameCount = 0;						// Total captured frame count
    private long processedCapturedFrameCount = 0;					// Adjusted frame count
    /**
     * Geometry derived in prepareCapture. The input has a luma plane and two chroma planes of half
     * height, with strides rounded up to 16 bytes. The output planes are packed, with strides
     * cameraWidth and cameraWidth/2.
     */
    private int cameraHalfWidth = 0;
    private int cameraHalfHeight = 0;
    private int yCameraInputStride = 0;								// Luma plane stride for camera buffer
    private int uvCameraInputStride = 0;							// Chroma plane stride for camera buffer
    private int yCameraInputSize = 0;
    private int uvCameraInputSize = 0;								// One chroma plane
    private int yCameraOutputStride = 0;                            // Luma plane stride for output buffer
    private int uvCameraOutputStride = 0;                           // Chroma plane stride for output buffer
    private int yCameraOutputSize = 0;
    private int uvCameraOutputSize = 0;								// One chroma plane
    /**
     * processFrameInternal rearranges only YV12 input and copies any other format unchanged. With
     * H264, the mixer decodes packets before converting them.
     */
    private int cameraPixelFormat = PixelFormatNV21;
    private long lastCaptureQueueLogged = System.currentTimeMillis();

    private boolean isScreenEnabled = false;						// Screen capture is used
    private Rect screenLocation = null;
    private int screenZOrder = 0;
    /**
     * Screen capture starts only when all three are set and the result code is negative
     * (Activity.RESULT_OK is -1).
     */
    private MediaProjectionManager mediaProjectionManager = null;    // Media projection service
    private int mediaProjectionResultCode = 0;
    private Intent mediaProjectionResultData = null;
    private long nextExpectedScreenTimestamp = 0;			        // Screen capture next expected timestamp
    private long screenTimestampBase = 0;						    // Timestamp adjustment for continues frame stream encoding without gaps
    private long capturedScreenFrameCount = 0;					    // Screen capture since last reset to screenTimestampBase
    private long processedCapturedScreenFrameCount = 0;			    // Screen capture adjusted frame count
    private int screenWidth = 0;
    private int screenHeight = 0;
    private ScreenCapture screenCapture = null;
    private VirtualDisplay virtualDisplay = null;
    private ImageReader imageReader = null;
    /**
     * Posts empty captured frames every half frame period when the screen is the only source.
     */
    private Runnable runnableCameraCaptureEmulator = null;

    private List<OverlayImage> overlayImages = null;				// Overlay image files
    private int overlayImagesZOrder = 2;
    private List<OverlayText> overlayTexts = null;					// Overlay static text
    private int overlayTextsZOrder = 3;
    private ArrayList<MovieState> animatedOverlayFiles = null;      // Animated overlay images
    private Bitmap bitmapStaticOverlay = null;                      // Overlay image created from static images
    private Bitmap bitmapDynamicOverlay = null;                     // Overlay image combined from static and animated images
    private Canvas canvasDynamicOverlay = null;
    private Runnable runnableAnimatedOverlayProcessor = null;
    /**
     * Time of the first animation tick. stop() resets it to 0, so the next session starts a new
     * animation timeline.
     */
    private long overlayTimestampBase = 0;
    private long overlayFrameCount = 0;
    /**
     * Raised when bitmapDynamicOverlay has new content. The mixer thread hands the bitmap to the
     * image processor under overlayLock and then clears the flag.
     */
    private volatile boolean bitmapDynamicOverlayDirty = false;
    /**
     * Raised by setters and by the property listener. The capture thread rebuilds the overlays
     * when it sees the flag, and prepareOverlayFiles clears it.
     */
    private volatile boolean overlayFilesDirty = false;
    /**
     * Serializes redrawing the overlay on the handler thread, rebuilding it on the capture thread
     * and handing it over on the mixer thread.
     */
    private Object overlayLock = new Object();
    private NotifyPropertyChangedListener overlayListener = null;

    private MediaType decoderMediaType = null;    // media type used to initialize decoder
    private MediaCodec decoder = null;            // video decoder
    private ByteBuffer[] decoderInputBuffers = null;
    private ByteBuffer[] decoderOutputBuffers = null;
    private MediaCodec.BufferInfo decoderInfo = null;
    private int failedDecodingActions = 0;
    private long decodingStarted = System.currentTimeMillis();
    /**
     * Long.MIN_VALUE marks each of these values as unset. releaseDecoder returns them all to that
     * state, so the next packet starts a new timeline.
     */
    private long decoderTimestampBase = Long.MIN_VALUE;         // timestamp base for decoding (decode first buffer timestamp)
    private long playbackStartedLocalTime = Long.MIN_VALUE;
    /**
     * After each reset, input is skipped until a keyframe arrives.
     */
    private boolean decoderWaitForKeyframe = true;
    private long firstDecodedTimestamp = Long.MIN_VALUE;
    private long lastDecodedTimestamp = Long.MIN_VALUE;
    private long lastRenderedTimestamp = Long.MIN_VALUE;

    /**
     * Calls close() during garbage collection; resources are freed only if refCount is zero at
     * that point.
     */
    @Override
    protected void finalize() {
        close();
    }

    /**
     * Frees everything only when refCount is zero. stop() joins the threads and releases capture,
     * encoder and decoder; then the overlay streams are closed and the dynamic overlay bitmap is
     * recycled. Exceptions are discarded, so finalize and release never see them.
     */
    @Override
    public void close() {
        lock.lock();
        try {
            if (refCount == 0) {
                stop();
                closeOverlayFiles();
                closeOverlayTexts();
                if (bitmapDynamicOverlay != null) {
                    bitmapDynamicOverlay.recycle();
                    bitmapDynamicOverlay = null;
                }
            }
        }catch (Exception e) {

        }finally {
            lock.unlock();
        }
    }

    @Override
    public UUID uniqueId() {
        return uniqueId;
    }

    /**
     * The identifier is fixed at construction, so it cannot be set.
     */
    @Override
    public void uniqueId(UUID value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int width() {
        return width;
    }

    /**
     * Throws while running because the encoder, the frame buffers and the processor are sized from
     * the output dimensions at start.
     */
    @Override
    public void width(int value) {
        if (running) {
            throw new IllegalStateException();
        }
        width = value;
    }

    @Override
    public int height() {
        return height;
    }

    @Override
    public void height(int value) {
        if (running) {
            throw new IllegalStateException();
        }
        height = value;
    }

    @Override
    public Codec_t codec() {
        return videoCodec;
    }

    /**
     * Accepts only H264 or Unknown. Unknown turns encoding off: start() then launches no mixer
     * thread and the capture thread discards queued frames. H264 is probed at once against the
     * local encoders, and any probing failure becomes an IllegalArgumentException.
     */
    @Override
    public void codec(Codec_t value) {
        if(running) {
            throw new IllegalStateException();
        }

        if(value != Codec_t.H264 && value != Codec_t.Unknown) {
            throw new IllegalArgumentException();
        }

        videoCodec = value;

        // Probe local encoder capabilities
        if(videoCodec != Codec_t.Unknown) {
            try {
                validateCodecCapabilities();
            }catch (Exception e){
                throw new IllegalArgumentException();
            }
        }
    }

    @Override
    public Rational framerate() {
        return new Rational(framerate, 1);
    }

    /**
     * Accepts 1 to 60 fps and rounds up, so 29.97 becomes 30. It then scales the encoder failure
     * limit to 10000 / framerate, which is 333 at 30 fps.
     */
    @Override
    public void framerate(Rational value) {
        if(running) {
            throw new IllegalStateException();
        }

        if(value.ToDouble() > 60 || value.ToDouble() < 1) {
            throw new IllegalArgumentException();
        }

        framerate = (int)Math.ceil(value.ToDouble());

        maxFailedEncodingActions = 10000 / framerate;
    }

    @Override
    public int keyframeInterval() {
        return keyframeInterval;
    }

    @Override
    public void keyframeInterval(int value) {
        if(running) {
            throw new IllegalStateException();
        }

        keyframeInterval = value;
    }

    @Override
    public int bitrate() {
        return bitrate;
    }

    @Override
    public void bitrate(int value) {
        if(running) {
            throw new IllegalStateException();
        }

        bitrate = value;
    }

    @Override
    public int profile() {
        return profile;
    }

    @Override
    public void profile(int value) {
        if(running) {
            throw new IllegalStateException();
        }

        profile = value;
    }

    @Override
    public int level() {
        return level;
    }

    @Override
    public void level(int value) {
        if(running) {
            throw new IllegalStateException();
        }

        level = value;
    }

    @Override
    public float brightness() {
        return brightnessAdjustment;
    }

    /**
     * Takes effect while running: the mixer thread sees the dirty flag and forwards the value on
     * its next frame. Setting the current value raises no flag. Non-zero values throw below API
     * 21, where no image processor exists to apply them.
     */
    @Override
    public void brightness(float value) {
        if(value != 0 && GlobalContext.BuildVersion < 21) {
            throw new UnsupportedClassVersionError("Brightness is supported on Android 5.0+");
        }

        if (brightnessAdjustment != value) {
            brightnessAdjustment = value;
            brightnessDirty = true;
        }
    }

    @Override
    public float contrast() {
        return contrastAdjustment;
    }

    /**
     * Applied like brightness, through the processor's cameraContrast on the mixer thread. Setting
     * an unchanged value queues nothing.
     */
    @Override
    public void contrast(float value) {
        if(value != 0 && GlobalContext.BuildVersion < 21) {
            throw new UnsupportedClassVersionError("Contrast is supported on Android 5.0+");
        }

        if (contrastAdjustment != value) {
            contrastAdjustment = value;
            contrastDirty = true;
        }
    }

    @Override
    public int blurSize() {
        return blurSize;
    }

    /**
     * Applied through cameraBlurSize on the mixer thread. prepareCapture also passes a non-zero
     * size to each new processor, so the setting survives a capture restart.
     */
    @Override
    public void blurSize(int value) {
        if(value != 0 && GlobalContext.BuildVersion < 21) {
            throw new UnsupportedClassVersionError("Blur is supported on Android 5.0+");
        }

        if(blurSize != value) {
            blurSize = value;
            blurDirty = true;
        }
    }

    @Override
    public boolean isCameraEnabled() {
        return isCameraEnabled;
    }

    /**
     * Rejects enabling while manual video is on, checked before the lock is taken. A real change
     * while running tears capture down and prepares it again under the lock. Failures there are
     * logged, not thrown, so the flag may already hold the new value.
     */
    @Override
    public void isCameraEnabled(boolean value) {

        if(value && isManualVideoEnabled) {
            throw new IllegalArgumentException("Camera capture and manual video can't be enabled simultaneously");
        }

        lock.lock();
        try {

            boolean changed = (isCameraEnabled != value);

            isCameraEnabled = value;

            if (running && changed) {
                releaseCapture();
                prepareCapture();
            }

        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            FileLog.Loge("VideoCaptureSource", "Unexpected isCameraEnabled exception: %s\n%s", e.toString(), sw.toString());
        } finally {
            lock.unlock();
        }
    }

    public boolean isManualVideoEnabled() {
        return isManualVideoEnabled;
    }

    /**
     * Same exclusivity rule as the camera setter. Here capture is released before the flag
     * changes, so releaseCapture still sees the old configuration, and it is then prepared under
     * the new one.
     */
    public void isManualVideoEnabled(boolean value) {

        if(value && isCameraEnabled) {
            throw new IllegalArgumentException("Camera capture and manual video can't be enabled simultaneously");
        }

        lock.lock();
        try {

            if(isManualVideoEnabled != value) {

                // Release old configuration
                if (running)
                    releaseCapture();

                isManualVideoEnabled = value;

                // Apply new configuration
                if (running)
                    prepareCapture();
            }

        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            FileLog.Loge("VideoCaptureSource", "Unexpected isCameraEnabled exception: %s\n%s", e.toString(), sw.toString());
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int cameraId() {
        return cameraIndex;
    }

    /**
     * Switching camera while running reopens the capture device through releaseCapture and
     * prepareCapture.
     */
    @Override
    public void cameraId(int value) {
        lock.lock();
        try {

            boolean changed = (cameraIndex != value);

            cameraIndex = value;

            if (running && changed) {
                releaseCapture();
                prepareCapture();
            }

        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            FileLog.Loge("VideoCaptureSource", "Unexpected cameraId exception: %s\n%s", e.toString(), sw.toString());
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int captureWidth() {
        return cameraWidth;
    }

    /**
     * Zero lets prepareCapture derive the camera width from the output size. The device may
     * substitute its own size.
     */
    @Override
    public void captureWidth(int value) {
        if (running) {
            throw new IllegalStateException();
        }

        cameraWidth = value;
    }

    @Override
    public int captureHeight() {
        return cameraHeight;
    }

    @Override
    public void captureHeight(int value) {
        if (running) {
            throw new IllegalStateException();
        }

        cameraHeight = value;
    }

    @Override
    public int cameraRotation() {
        return rotation;
    }

    /**
     * prepareCapture rounds the value down to a multiple of 90 and keeps it within 0..270, so 100
     * becomes 90 and 450 becomes 90.
     */
    @Override
    public void cameraRotation(int value) {
        if (running) {
            throw new IllegalStateException();
        }

        rotation = value;
    }

    @Override
    public Rect cameraLocation() {
        return cameraLocation;
    }

    /**
     * No comparison is made, so every call while running restarts capture.
     */
    @Override
    public void cameraLocation(Rect value) {
        lock.lock();
        try {

            cameraLocation = value;

            if (running) {
                releaseCapture();
                prepareCapture();
            }

        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            FileLog.Loge("VideoCaptureSource", "Unexpected cameraLocation exception: %s\n%s", e.toString(), sw.toString());
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int cameraZOrder() {
        return cameraZOrder;
    }

    /**
     * A different z-order while running restarts capture, so the new processor receives the new
     * value.
     */
    @Override
    public void cameraZOrder(int value) {
        lock.lock();
        try {

            boolean changed = (cameraZOrder != value);

            cameraZOrder = value;

            if (running && changed) {
                releaseCapture();
                prepareCapture();
            }

        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            FileLog.Loge("VideoCaptureSource", "Unexpected cameraZOrder exception: %s\n%s", e.toString(), sw.toString());
        } finally {
            lock.unlock();
        }
    }


    public int cameraPixelFormat() {
        return cameraPixelFormat;
    }

    /**
     * Only the running state is checked; the value itself is not validated here.
     */
    public void cameraPixelFormat(int value) {
        if(running) {
            throw new IllegalStateException();
        }

        cameraPixelFormat = value;
    }

    @Override
    public SurfaceView previewControl() {
        return sv;
    }

    /**
     * A new surface is handed straight to the running capture device without restarting capture.
     */
    @Override
    public void previewControl(SurfaceView value) {
        lock.lock();
        try {

            boolean changed = (sv != value);

            sv = value;

            if (running && captureDevice != null && changed) {
                captureDevice.surfaceView(sv);
            }

        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            FileLog.Loge("VideoCaptureSource", "Unexpected previewControl exception: %s\n%s", e.toString(), sw.toString());
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean isScreenEnabled() {
        return isScreenEnabled;
    }

    /**
     * No exclusivity check: screen capture can run alongside camera or manual video, and the
     * processor composites them by z-order.
     */
    @Override
    public void isScreenEnabled(boolean value) {

        lock.lock();
        try {

            boolean changed = (isScreenEnabled != value);

            isScreenEnabled = value;

            if (running && changed) {
                releaseCapture();
                prepareCapture();
            }

        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            FileLog.Loge("VideoCaptureSource", "Unexpected isScreenEnabled exception: %s\n%s", e.toString(), sw.toString());
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Rect screenLocation() {
        return screenLocation;
    }

    /**
     * Restarts capture on every call while running. The rectangle's width and height become the
     * virtual display size.
     */
    @Override
    public void screenLocation(Rect value) {
        lock.lock();
        try {

            screenLocation = value;

            if (running) {
                releaseCapture();
                prepareCapture();
            }

        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            FileLog.Loge("VideoCaptureSource", "Unexpected screenLocation exception: %s\n%s", e.toString(), sw.toString());
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int screenZOrder() {
        return screenZOrder;
    }

    @Override
    public void screenZOrder(int value) {
        lock.lock();
        try {

            boolean changed = (screenZOrder != value);

            screenZOrder = value;

            if (running && changed) {
                releaseCapture();
                prepareCapture();
            }

        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            FileLog.Loge("VideoCaptureSource", "Unexpected cameraZOrder exception: %s\n%s", e.toString(), sw.toString());
        } finally {
            lock.unlock();
        }
    }

    public MediaProjectionManager mediaProjectionManager() {
        return mediaProjectionManager;
    }

    /**
     * These three values come from a screen-capture permission request and are used by
     * prepareScreenCapture and releaseScreenCapture; they cannot change while running.
     */
    public void mediaProjectionManager(MediaProjectionManager value) {

        if(running) {
            throw new IllegalStateException();
        }

        mediaProjectionManager = value;
    }

    public int mediaProjectionResultCode() {
        return mediaProjectionResultCode;
    }

    public void mediaProjectionResultCode(int value) {
        if (running) {
            throw new IllegalStateException();
        }

        mediaProjectionResultCode = value;
    }

    public Intent mediaProjectionResultData() {
        return mediaProjectionResultData;
    }

    public void mediaProjectionResultData(Intent value) {
        if (running) {
            throw new IllegalStateException();
        }

        mediaProjectionResultData = value;
    }

    @Override
    public List<OverlayImage> overlayImages() {
        return overlayImages;
    }

    /**
     * Closes the streams of the previous list before storing the new one, then marks overlays for
     * a rebuild. The new list's streams are read by prepareOverlayImages and closed by close().
     */
    @Override
    public void overlayImages(List<OverlayImage> value) {

        if(value != null && GlobalContext.BuildVersion < 21) {
            throw new UnsupportedClassVersionError("Overlay is supported on Android 5.0+");
        }

        if(running) {
            throw new IllegalStateException();
        }

        closeOverlayFiles();

        overlayFilesDirty = true;

        overlayImages = value;
    }

    @Override
    public int overlayImagesZOrder() {
        return overlayImagesZOrder;
    }

    /**
     * Ignored below API 21. A lower value than the text z-order draws images first, so the texts
     * appear above them.
     */
    @Override
    public void overlayImagesZOrder(int value) {
        if (running) {
            throw new IllegalStateException();
        }

        if(GlobalContext.BuildVersion >= 21) {
            overlayImagesZOrder = value;
            overlayFilesDirty = true;
        }
    }

    @Override
    public List<OverlayText> overlayTexts() {
        return overlayTexts;
    }

    /**
     * Replaces the text list and schedules a rebuild; closeOverlayTexts only drops the old
     * reference.
     */
    @Override
    public void overlayTexts(List<OverlayText> value) {

        if(value != null && GlobalContext.BuildVersion < 21) {
            throw new UnsupportedClassVersionError("Overlay is supported on Android 5.0+");
        }

        if(running) {
            throw new IllegalStateException();
        }

        closeOverlayTexts();

        overlayFilesDirty = true;

        overlayTexts = value;
    }

    @Override
    public int overlayTextsZOrder() {
        return overlayTextsZOrder;
    }

    /**
     * When the image and text z-orders are equal, prepareOverlayFiles draws the texts first and
     * the images cover them.
     */
    @Override
    public void overlayTextsZOrder(int value) {
        if (running) {
            throw new IllegalStateException();
        }

        if(GlobalContext.BuildVersion >= 21) {
            overlayTextsZOrder = value;
            overlayFilesDirty = true;
        }
    }

    @Override
    public MediaState state() {
        return state;
    }

    /**
     * VideoCaptureSource class constructor
     */
    public VideoCaptureSource() {
        // new Handler() binds to the current thread's Looper and throws on a thread without one,
        // so the source must be constructed on a Looper thread.
        handler = new Handler();
        // The initial order is Planar, SemiPlanar, then Flexible on API 21+.
        // validateCodecCapabilities later removes the formats no local encoder lists and moves the
        // preferred one to the front.
        supportedPixelFormats.add(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        supportedPixelFormats.add(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        if (GlobalContext.BuildVersion >= 21) {
            supportedPixelFormats.add(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        }
    }

    /**
     * Initialize multimedia subsystem
     */
    public static void initialize(int width, int height, int camera) {
        // Process-wide setup, delegated to VideoCaptureDevice with the arguments unchanged.
        VideoCaptureDevice.initialize(width, height, camera);
    }

    /**
     * Release multimedia subsystem
     */
    public static void uninitialize() {
        VideoCaptureDevice.uninitialize();
    }

    /**
     * Increment reference count by 1
     */
    @Override
    public void addRef() {
        // Uses no try/finally; the increment cannot throw, so the unlock is always reached.
        lock.lock();
        refCount++;
        lock.unlock();
    }

    /**
     * Decrement reference count by 1. If refCount==0 release resources
     */
    @Override
    public void release() {
        lock.lock();
        try {

            // Reaching zero calls close(), which re-enters the reentrant lock and tears everything
            // down.
            if (--refCount == 0) {
                close();
            }

        } finally {
            lock.unlock();
        }
    }

    /**
	 * Open video source
	 */
	@Override
	public void open() {

        lock.lock();
        try {

            // Only moves forward: a source whose state ordinal is already at or above Opened is
            // left as is.
            if (state.ordinal() >= MediaState.Opened.ordinal()) {
                return;
            }

            state = MediaState.Opened;
            invokeStateChanged();

        } finally {
            lock.unlock();
        }
	}

	/**
	 * Start receiving data from media source
	 */
    @Override
    public void start() throws Exception {

        lock.lock();
        try {

            if (running) {
                return;
            }

            FileLog.Logd("VideoCaptureSource", "Starting capture...");

            if (videoCodec != Codec_t.Unknown) {
                FileLog.Logd("VideoCaptureSource", "Starting encoding...");
                // Probing again at every start refreshes the candidate formats and the profile
                // table before profile and level are checked, so an unsupported pair throws before
                // any thread starts.
                validateCodecCapabilities();
                validateProfileLevel();
                // Reset so the first output of the new session defines the media type again and
                // the first accepted input flushes stale frames.
                veryFirstOutputFrame = true;
                firstInputFrame = true;
                firstOutputFrame = true;
                capturedFrameCount = 0;
                encodedFrames = 0;
            }

            // Set before the threads start, because both loops exit as soon as they see it false.
            running = true;

            thread = new Thread(new Runnable() {
                public void run() {
                    captureThread();
                }
            });

            thread.start();

            // With encoding off there is no mixer thread, and the capture thread discards whatever
            // gets queued.
            if (videoCodec != Codec_t.Unknown) {

                threadMixer = new Thread(new Runnable() {
                    public void run() {
                        mixerThread();
                    }
                });

                threadMixer.start();
            }

            // start() without open() still raises the state to Opened. Started is set later by the
            // capture thread, on the first encoder output.
            if (state.ordinal() < MediaState.Opened.ordinal()) {
                state = MediaState.Opened;
                invokeStateChanged();
            }

        }
        finally {
            lock.unlock();
        }
    }

    /**
     * Stop capturing
     */
    @Override
    public void stop() {

        lock.lock();
        try {

            // With more than one reference held, stop does nothing, so one owner cannot halt
            // capture that others still use.
            if (refCount > 1) {
                return;
            }

            // Clearing running first makes both worker loops and any tryLock spin-waits exit, so
            // the joins below finish even though this thread holds the lock.
            running = false;

            FileLog.Logd("VideoCaptureSource", "Stopping capture...");

            if (thread != null) {
                try {
                    thread.join();
                } catch (Exception e2) {
                    ;
                }
                thread = null;
            }

            if (threadMixer != null) {
                try {
                    threadMixer.join();
                } catch (Exception e2) {
                    ;
                }
                threadMixer = null;
            }

            FileLog.Logd("VideoCaptureSource", "Threads stopped");

            // Teardown runs only after both threads are joined: overlays first, then capture
            // (device, screen, queues, processor), then the encoder, then the decoder.
            releaseOverlayFiles();
            // Reset so animated overlays start a new timeline on the next start.
            overlayTimestampBase = 0;

            releaseCapture();

            FileLog.Logd("VideoCaptureSource", "Capture device released");

            releaseEncoder();
            currentMediaType = null;

            FileLog.Logd("VideoCaptureSource", "Encoder released");

            releaseDecoder();

            FileLog.Logd("VideoCaptureSource", "Decoder released");

            // Clean up queues
            while (mixedPackets.size() > 0) {
                mixedPackets.poll().Release();
            }

            while (capturedPackets.size() > 0) {
                capturedPackets.poll().Release();
            }

            // An Error, Stopped or Closed state is left as is; any other state becomes Stopped and
            // is announced.
            if (!(state == MediaState.Stopped ||
                    state == MediaState.Closed ||
                    state == MediaState.Error)) {
                state = MediaState.Stopped;
                invokeStateChanged();
            }

            FileLog.Logd("VideoCaptureSource", "Capture stopped");

        } finally {
            lock.unlock();
        }
    }

    /**
     * Take snapshot
     */
    @Override
    public Callable<OutputStream> takeSnapshot() {
        // Returns a task that asks the next camera callback for a copy of its raw frame and waits
        // for it up to 10 s, polling every 10 ms. It then compresses the frame to JPEG at quality
        // 80. The task yields null on timeout, when capture stops, or when an exception occurs
        // before the stream exists.
        return new Callable<OutputStream>() {

            @Override
            public OutputStream call() throws Exception {

                // Cleared before the request so that a frame copied for an earlier snapshot is not
                // taken as this one.
                capturedFrameReady = false;
                saveCapturedFrame = true;
                byte[] data = null;
                OutputStream os = null;

                try {

                    long start = System.currentTimeMillis();

                    while (true) {

                        if (!running || System.currentTimeMillis() - start >= 10000) {
                            break;
                        }

                        // tryLock with a short sleep keeps the loop checking both the 10-second
                        // timeout and the running flag.
                        if (!capturedFrameReady || !lock.tryLock()) {

                            try {
                                Thread.sleep(10);
                            } catch (Exception e2) {
                                ;
                            }

                            continue;
                        }

                        try {

                            // The reference is taken under the lock; the callback writes into the
                            // array only while a new request is pending.
                            data = lastCapturedFrame;

                        } finally {
                            lock.unlock();
                        }
                        break;
                    }

                    if (data == null) {
                        FileLog.Loge("VideoCaptureSource", "Snapshot waiting timeout");
                        return null;
                    }

                    os = new ByteArrayOutputStream();

                    // Compresses the whole cameraWidth x cameraHeight frame, reading the data as
                    // NV21.
                    YuvImage yuvimage = new YuvImage(data, ImageFormat.NV21, cameraWidth, cameraHeight, null);
                    Rect rect = new Rect(0, 0, cameraWidth, cameraHeight);
                    yuvimage.compressToJpeg(rect, 80, os);

                    return os;

                } catch (Exception e) {
                    FileLog.Loge("VideoCaptureSource", "Failed to take snapshot: %s", e.toString());
                }

                return os;
            }
        };
    }

    /**
     * Returns media stream type
     *
     * @param index Media stream index
     */
    @Override
    public MediaType getMediaType(int index) {
        // Only stream 0 exists.
        if (index != 0) {
            throw new IllegalArgumentException();
        }

        // Spins on tryLock. If the lock is busy and capture is not running, it returns null
        // instead of waiting, because the holder may be stop() joining the threads.
        while (true) {

            if (lock.tryLock()) {
                break;
            }

            if(!running)
                return null;

            try {
                Thread.sleep(10);
            } catch (Exception e2) {
                ;
            }

        }


        try {

            MediaType result;

            // Null until the encoder has produced its first output after start. A clone is
            // returned rather than the shared instance.
            if (currentMediaType != null) {

                result = currentMediaType.clone();

            }
            else {

                result = null;
            }

            return result;

        } finally {
            lock.unlock();
        }
    }

    /**
     * Add media packets listener
     */
    @Override
    public void addMediaEventListener(MediaEventListener listener) {
        // Vector is synchronized; the capture thread enumerates it to deliver streams and samples.
        mediaListeners.add(listener);
    }

    /**
     * Remove notification listener
     */
    @Override
    public void removeMediaEventListener(MediaEventListener listener) {
        mediaListeners.remove(listener);
    }

    /**
     * Add state listener
     */
    @Override
    public void addMediaStateListener(MediaStateListener listener) {
        stateListeners.add(listener);
    }

    /**
     * Remove state listener
     */
    @Override
    public void removeMediaStateListener(MediaStateListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * Get buffer for a raw frame from shared memory pool
     *
     * @return Buffer for raw image
     */
    public PacketBuffer lockPacket() {
        // Sized for one 4:2:0 frame at the camera size, so 640x480 gives 460800 bytes. The caller
        // fills the buffer and passes it to pushFrame, which takes ownership.
        return GlobalContext.lockBuffer(cameraWidth * cameraHeight * 3 / 2);
    }

    /**
     * Process raw frame manually
     *
     * @param packet Frame to process
     */
    public void pushFrame(PacketBuffer packet) {

        // Any call, even one whose frame is rejected below, marks the preview as active so the
        // capture thread stops waiting.
        if(!previewActive) {
            previewActive = true;

            FileLog.Logd("VideoCaptureSource", "Preview callback has been activated");
        }

        // pushFrame always consumes the packet: it is released here, dropped below, released when
        // encoding is off, or queued for the mixer.
        if(!running || !isManualVideoEnabled || packet == null) {

            if(packet != null) {
                packet.Release();
            }

            return;
        }

        capturedFrameCount++;
        totalCapturedFrameCount++;

        // The first frame's Pts, treated as milliseconds, becomes the base that every later frame
        // is aligned against.
        if(timestampBase == 0) {
            timestampBase = packet.Pts;

            FileLog.Logd("VideoCaptureSource", "Image buffer size %d", packet.ActualSize());
        }

        long currentTimestamp = packet.Pts;

        // Frames arriving before the next slot on the output grid are dropped, which thins input
        // that is faster than framerate.
        if(currentTimestamp < nextExpectedTimestamp) {
            // Drop frame
            packet.Release();
            return;
        }

        // Example at 30 fps with base 1000: Pts 1050 gives frame index 1 and aligned time 1033.
        // The index then becomes 2, so the next slot is 1066 and a frame at 1060 would be dropped.
        processedCapturedFrameCount = ((currentTimestamp - timestampBase) * framerate) / 1000;
        long currentTimestampAligned = (processedCapturedFrameCount * 1000) / framerate + timestampBase;
        processedCapturedFrameCount++;

        nextExpectedTimestamp = timestampBase + (processedCapturedFrameCount * 1000) / framerate;

        if(videoCodec != Codec_t.Unknown) {

            // Pts and Dts both get the grid time; the mixer later copies Dts onto the mixed frame.
            packet.Pts = currentTimestampAligned;
            packet.Dts = packet.Pts;

            capturedPackets.add(packet);

            if (System.currentTimeMillis() - lastCaptureQueueLogged >= 10000) {
                FileLog.Logd("VideoCaptureSource", "Capture queue size %d", capturedPackets.size());
                lastCaptureQueueLogged = System.currentTimeMillis();
            }
        } else {
            packet.Release();
        }
    }

    /**
     * Get Camera
     * @return Camera of the capture device
     */
    public Camera getCamera() {

        // Throws unless running, and holds the lock so capture cannot be torn down during the
        // call. A capture device exists only when the camera is enabled.
        lock.lock();
        try {

            if(!running) {
                throw new IllegalStateException("Camera is not opened");
            }

            return captureDevice.getCamera();

        }finally {
            lock.unlock();
        }
    }

    /**
     * Queue captured image for mixing
     */
    private void onCapturedImage(Object sender, byte[] data, int offset, int length) {

        // Called by the device callback with a raw frame, and with null data by the screen and
        // overlay timers to produce empty frames. The time spent here feeds the 10-second
        // statistics log.
        long started = System.currentTimeMillis();

        // Counted for the statistics even when the frame is dropped later.
        totalCapturedFrameCount++;

        PacketBuffer packet = null;

        try {

            if(!previewActive) {
                previewActive = true;

                FileLog.Logd("VideoCaptureSource", "Preview callback has been activated");
            }

            // Dirty method for taking snapshots
            if (data != null && saveCapturedFrame) {
                // Spins on tryLock until it gets the lock or capture stops. The array is
                // reallocated only when the frame length changes.
                while (true) {

                    if (lock.tryLock()) {

                        try {

                            if (lastCapturedFrame == null || lastCapturedFrame.length != length) {
                                lastCapturedFrame = new byte[length];
                            }

                            System.arraycopy(data, offset, lastCapturedFrame, 0, length);

                            capturedFrameReady = true;

                        } finally {
                            lock.unlock();
                        }

                        saveCapturedFrame = false;
                        break;
                    }

                    if (!running) {
                        return;
                    }
                }
            }

            if (!running) {
                return;
            }

            long timestamp = System.currentTimeMillis();

            // The first callback sets the base; timestamps on this path come from the wall clock
            // in ms.
            if(timestampBase == 0) {
                timestampBase = timestamp;

                if(data != null)
                    FileLog.Logd("VideoCaptureSource", "Preview buffer size %d", length);
            }

            long now = timestamp;

            if(!variableFramerate) {
                // Detect capture timestamp jumps because they can't be handled
                // properly by timestamp-based adjustment algorithm below. When
                // capture timestamp jump occurs then we need to reset timestampBase,
                // resetting both capturedFrameCount and processedCapturedFrameCount
                // to 0 to adjust timestamps normally. The frame timestamp is taken
                // from the nominal capture framerate.
                long capturedFrameTimestamp = timestampBase + (capturedFrameCount * 1000000) / captureFramerate;
                // Example: with captureFramerate 30000 and base 0, frame 3 is expected at 100 ms.
                // If the clock reads 210, the gap is 110 ms, so the base moves to the clock and
                // both counters restart from 0.
                long capturedTimestampJitter = capturedFrameTimestamp - timestamp;
                if(Math.abs(capturedTimestampJitter) >= 100) {
                    FileLog.Logd("VideoCaptureSource", "Resynchronized from %d to %d, gap %d, processed frames %d",
                            capturedFrameTimestamp, timestamp, capturedTimestampJitter, capturedFrameCount);
                    timestampBase = timestamp;
                    capturedFrameCount = 0;
                    processedCapturedFrameCount = 0;
                }
                // The frame then carries the nominal time computed above instead of the clock
                // reading.
                timestamp = capturedFrameTimestamp;
            }

            capturedFrameCount++;

            // Same grid alignment as in pushFrame, relative to the capture base. Frames earlier
            // than the next slot return before any buffer is taken.
            if(adjustFramerate) {

                if(timestamp < nextExpectedTimestamp) {
                    // Drop frame
                    return;
                }

                processedCapturedFrameCount = ((timestamp - timestampBase) * framerate) / 1000;
                timestamp = timestampBase + (processedCapturedFrameCount * 1000) / framerate;
                processedCapturedFrameCount++;

                nextExpectedTimestamp = timestampBase + (processedCapturedFrameCount * 1000) / framerate;
            }

            // Emulated frames have length 0 and produce an empty packet, which
            // processFrameImageProcessor passes to the processor as null input.
            packet = GlobalContext.lockBuffer(length);

            if(packet == null) {
                FileLog.Logd("VideoCaptureSource", "No more empty capture buffers, dropping frame %d", timestamp);
                return;
            }

            if(data != null)
                packet.Append(data, offset, length);

            packet.Position(0);
            packet.Pts = timestamp;
            packet.Dts = packet.Pts;

            // Ownership moves to the queue, and clearing packet stops the finally block from
            // releasing it. With encoding off, the packet is released in finally instead.
            if(running && videoCodec != Codec_t.Unknown) {
                capturedPackets.add(packet);
                packet = null;

                if (now - lastCaptureQueueLogged >= 10000) {
                    FileLog.Logd("VideoCaptureSource", "Capture queue size %d", capturedPackets.size());
                    lastCaptureQueueLogged = now;
                }
            }

        } catch (Exception e) {
            // A failed frame is skipped silently
        } finally {

            if (packet != null) {
                packet.Release();
            }

            long finished = System.currentTimeMillis();

            // The average and maximum enqueue times and the observed capture rate are logged every
            // 10 s, after which the window restarts.
            capProcessingTimeSum += finished - started;
            capProcessingCount++;
            if (finished - started > capMaxProcessingTime) {
                capMaxProcessingTime = finished - started;
            }

            if (System.currentTimeMillis() - capLastLogged >= 10000) {
                FileLog.Logd("VideoCaptureSource",
                        "Average enqueueing time %d, max %d, capture framerate %f (%d frames), capture queue size %d",
                        capProcessingTimeSum/capProcessingCount, capMaxProcessingTime, (double)totalCapturedFrameCount / ((double)(System.currentTimeMillis() - capLastLogged)/(double)1000), totalCapturedFrameCount, capturedPackets.size());
                capProcessingTimeSum = 0;
                capProcessingCount = 0;
                capMaxProcessingTime = 0;
                totalCapturedFrameCount = 0;
                capLastLogged = System.currentTimeMillis();
            }
        }
    }

    private void onCameraUpdated(Object sender, int width, int height, int framerate) {

        // Polls for the lock because the capture thread or stop() may hold it, and returns if
        // capture stops in the meantime.
        while (!lock.tryLock()) {
            if(!running)
                return;

            try {
                Thread.sleep(10);
            } catch (Exception e2) {
                ;
            }
        }

        try {

            // The parameters shadow the fields. Capture is rebuilt unless the size is unchanged
            // and captureFramerate is at least the reported rate times 1000: 30000 against a
            // reported 30 keeps it, while a reported 60 rebuilds. The new size is stored between
            // release and prepare, so the device reopens at that size.
            if (!(cameraWidth == width && cameraHeight == height && captureFramerate >= framerate * 1000)) {
                releaseCapture();
                cameraWidth = width;
                cameraHeight = height;
                prepareCapture();
            }

        } catch (Exception e) {
            FileLog.Loge("VideoCaptureSource", "Unexpected OnCameraUpdated exception: %s", e.toString());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Statistics for the 10-second log in onCapturedImage.
     */
    private long capProcessingTimeSum = 0;
    private long capProcessingCount = 0;
    private long capMaxProcessingTime = 0;
    private long capLastLogged = System.currentTimeMillis();

    /**
     * Image mixing thread main processing loop
     */
    private void mixerThread() {

        // Each pass takes one captured frame, decodes it first when the camera delivers H.264,
        // converts it into an outputSize buffer and queues it for the encoder. The thread sleeps
        // 10 ms whenever nothing was produced.
        FileLog.Logd("VideoCaptureSource", "Video mixing thread started");

        while(running) {

            PacketBuffer capturedBuffer = null;
            PacketBuffer decodedBuffer = null;		// Buffer with decoded captured sample
            PacketBuffer mixedFrameBuffer = null;	// Buffer with captured and decoded samples, mixed together
            int captureDrops = 0;

            try {

                // Proceed next frame
                if (capturedPackets.size() > 0) {

                    // For non-H.264 input the queue is cut to 10 frames by discarding the oldest,
                    // so slow conversion falls behind by at most ten frames. H.264 input is not
                    // trimmed, so every packet reaches the decoder.
                    if(cameraPixelFormat != PixelFormatH264) {
                        // Keep the queue short in non-realtime processing by dropping old frames
                        while (capturedPackets.size() > 10) {
                            capturedPackets.poll().Release();
                            captureDrops++;
                        }
                    }

                    capturedBuffer = capturedPackets.poll();
                }

                if(cameraPixelFormat == PixelFormatH264) {
                    // decode also runs with a null packet, so frames still waiting in the decoder
                    // are collected. The encoded packet is released and replaced by the decoded
                    // frame, or by null.
                    decodedBuffer = decode(capturedBuffer);

                    if(capturedBuffer != null) {
                        capturedBuffer.Release();
                    }
                    capturedBuffer = decodedBuffer;
                }

                // Process frame if one is available
                if (capturedBuffer != null) {

                    if(captureDrops > 0) {
                        FileLog.Logd("VideoCaptureSource", "Non-realtime processing, dropped %d captured packets", captureDrops);
                    }

                    // If the pool is empty, the frame is skipped and the captured buffer is
                    // released in finally.
                    mixedFrameBuffer = GlobalContext.lockBuffer(outputSize);

                    if(mixedFrameBuffer == null) {
                        FileLog.Logd("VideoCaptureSource", "No more empty capture buffers, dropping frame %d", capturedBuffer.Dts);
                        continue;
                    }

                    // Simple converts with processFrameInternal; the RenderScript and OpenGL types
                    // both go through the shared image processor.
                    switch (imageProcessingType) {
                        case Simple:
                            processFrameInternal(capturedBuffer.Buffer().array(), mixedFrameBuffer);
                            break;
                        case RenderScript:
                        case OpenGL:
                            processFrameImageProcessor(imageProcessor, capturedBuffer, mixedFrameBuffer);
                            break;
                    }

                    // A zero ActualSize means nothing was written, for example when no processor
                    // exists, and the frame is discarded.
                    if (mixedFrameBuffer.ActualSize() > 0) {
                        mixedFrameBuffer.Position(0);
                        mixedFrameBuffer.Dts = mixedFrameBuffer.Pts = capturedBuffer.Dts;

                        // AddRef balances the Release in the finally block, leaving the queue
                        // holding exactly one reference.
                        mixedFrameBuffer.AddRef();

                        mixedPackets.add(mixedFrameBuffer);
                    }

                    // Skips the sleep so that a backlog drains at full speed.
                    continue;
                }

                try {
                    Thread.sleep(10);
                } catch (Exception e2) {
                    ;
                }

            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                FileLog.Loge("VideoCaptureSource", "Unexpected mixer thread exception: %s\n%s", e.toString(), sw.toString());
            } finally {
                // Every pass releases its own references, whether it queued, skipped or failed.
                if (capturedBuffer != null) {
                    capturedBuffer.Release();
                }

                capturedBuffer = null;

                if (mixedFrameBuffer != null) {
                    mixedFrameBuffer.Release();
                }

                mixedFrameBuffer = null;
            }
        }

        isMixerFinished = true;

        FileLog.Logd("VideoCaptureSource", "Video mixing thread finished");
    }

    /**
     * Video capture and encoding main loop
     */
    private void captureThread() {
        // Owns the encoder for the whole session. It checks the licence, picks an encoder pixel
        // format once, prepares capture and waits for the first frame. It then loops creating,
        // feeding and draining the encoder until running is cleared or a fatal error occurs.
        FileLog.Logd("VideoCaptureSource", "Video encoding thread started");

        long started = System.currentTimeMillis();

        try {

            // Without a capture licence the thread ends quietly by clearing running.
            if(!License.check("Capture", License.Functions.Capture)) {
                running = false;
                return;
            }

            encodedAllocator = GlobalContext.allocator();
            encodedBigAllocator = GlobalContext.mediaAllocator();

            // Choose encoder pixel format on first start
            if (videoCodec != Codec_t.Unknown) {

                // Format probing creates and releases trial encoders. It runs once per instance,
                // because actualEncoderPixelFormat stays set afterwards.
                if(actualEncoderPixelFormat == 0) {
                    if (!choosePixelFormat())
                        return;
                }
            }

            // Spin on tryLock because stop() may hold the lock while waiting for this thread.
            while(true) {

                if (lock.tryLock()) {
                    break;
                }

                if(!running) {
                    return;
                }

                try {
                    Thread.sleep(10);
                } catch (Exception e2) {
                    ;
                }
            }

            try {

                // prepareCapture passes the chosen encoder format to the image processor as its
                // output format, so it must follow choosePixelFormat.
                prepareCapture();

            } finally {
                lock.unlock();
            }

            long wait = System.currentTimeMillis();

            // Up to 30 s is allowed for the first frame. After that the state becomes Error,
            // listeners get a fatal error and the main loop is skipped.
            while (running && !previewActive) {
                if (System.currentTimeMillis() - wait < 30000) {
                    try {
                        Thread.sleep(10);
                    } catch (Exception e3) {
                        ;
                    }
                    continue;
                }

                state = MediaState.Error;
                invokeError("Capture start failed", true);
                running = false;
            }

            while (running) {

                try {

                    long now = System.currentTimeMillis();

                    // Sleep after this iteration if nothing has been processed
                    boolean noMixedPackets = true;

                    // With encoding turned off, any encoder is released and the queued frames are
                    // discarded so their buffers return to the pool.
                    if (videoCodec == Codec_t.Unknown) {

                        if (encoder != null) {
                            FileLog.Logd("VideoCaptureSource", "Releasing encoder, video codec %d", videoCodec);
                            releaseEncoder();
                        }

                        // Clean up encoding queues
                        while (capturedPackets.size() > 0) {
                            capturedPackets.poll().Release();
                        }

                        while (mixedPackets.size() > 0) {
                            mixedPackets.poll().Release();
                        }

                    } else {

                        // Re-create encoder if it has stopped accepting or producing buffers
                        if (failedEncodingActions >= maxFailedEncodingActions &&
                                (now - encoderCreated >= 5000)) {

                            // The encoder is recreated only after the failure limit is reached and
                            // it has existed for at least 5 s, so a slow-starting codec is not
                            // torn down at once.
                            FileLog.Logd("VideoCaptureSource", "Too many buffer fails, releasing encoder...");
                            releaseEncoder();
                            FileLog.Logd("VideoCaptureSource", "Encoder released");
                        }

                        // Encoder is not created yet or released, let's just re-create it
                        if (encoder == null) {
                            FileLog.Logd("VideoCaptureSource", "(Re)creating encoder...");
                            createEncoder();
                            FileLog.Logd("VideoCaptureSource", "Encoder (re)created");
                        }

                        // Proceed next frame
                        if (encoder != null) {
                            // Feeds queued frames while the encoder offers input buffers; a
                            // dequeue timeout of 0 never blocks.
                            while (running && mixedPackets.size() > 0) {

                                PacketBuffer mixedPacket = null;
                                int size = 0;

                                try {

                                    int inputBufferIndex = encoder.dequeueInputBuffer(0);

                                    // With no input buffer before the first successful input, the
                                    // oldest frame is dropped so the queue does not fill while the
                                    // codec warms up.
                                    if (inputBufferIndex < 0) {
                                        failedEncodingActions++;

                                        if(firstInputFrame) {
                                            PacketBuffer packet = mixedPackets.poll();

                                            FileLog.Logd("VideoCaptureSource", "Encoder is not ready, dropping frame %d", packet.Dts);

                                            packet.Release();
                                        }

                                        noMixedPackets = false;
                                        break;
                                    }

                                    ByteBuffer inputBuffer = null;

                                    // Below API 21 the input buffer comes from the array captured
                                    // at creation; later levels ask the codec for each index.
                                    if (GlobalContext.BuildVersion < 21) {
                                        inputBuffer = inputBuffers[inputBufferIndex];
                                    } else {
                                        inputBuffer = encoder.getInputBuffer(inputBufferIndex);
                                    }
                                    inputBuffer.clear();

                                    // On the first accepted input, all frames except the newest
                                    // are dropped, so encoding starts close to real time.
                                    if (firstInputFrame) {
                                        FileLog.Logd("VideoCaptureSource", "Input video buffer size %d", inputBuffer.capacity());

                                        FileLog.Logd("VideoCaptureSource", "Ready to start encoding, dropping %d mixed frames", mixedPackets.size() - 1);

                                        // Flush frame skipped during threads initialization
                                        while (mixedPackets.size() > 1) {
                                            mixedPackets.poll().Release();
                                        }
                                    }

                                    firstInputFrame = false;
                                    failedEncodingActions = 0;
                                    consecutiveEncoderErrors = 0;

                                    // peek, not poll: a frame larger than the input buffer stays
                                    // at the head and is sent in parts, with its position
                                    // advancing each time.
                                    mixedPacket = mixedPackets.peek();
                                    mixedPacket.AddRef();	// Track used buffers

                                    // Example: a 1382400-byte frame and a 1000000-byte input
                                    // buffer are sent as 1000000 bytes, then the remaining 382400
                                    // bytes in the next buffer, both with the same timestamp.
                                    if(mixedPacket.ActualSize() - mixedPacket.Position() > inputBuffer.capacity()) {

                                        size = inputBuffer.capacity();

                                        inputBuffer.put(mixedPacket.Buffer().array(), mixedPacket.Position(), size);

                                        mixedPacket.Position(mixedPacket.Position() + inputBuffer.capacity());
                                    }else {
                                        // Last part: the frame leaves the queue and the queue's
                                        // reference is released. The reference added above keeps
                                        // the buffer alive until it has been copied.
                                        mixedPackets.poll();
                                        mixedFrames++;

                                        mixedPacket.Release();

                                        size = mixedPacket.ActualSize() - mixedPacket.Position();

                                        inputBuffer.put(mixedPacket.Buffer());
                                    }

                                    inputBuffer.position(0);

                                    try {
                                        // Dts is in ms and the codec takes microseconds; flags 0
                                        // mark an ordinary frame.
                                        encoder.queueInputBuffer(inputBufferIndex, 0, size, mixedPacket.Dts * 1000, 0);
                                    } catch (Exception e2) {
                                        FileLog.Logd("VideoCaptureSource", "Queueing input buffer failed, sample %d: %s", mixedPacket.Dts, e2.toString());
                                    }

                                    mixedPacket.Release();
                                    noMixedPackets = false;

                                } catch (Exception e) {
                                    // Any codec failure releases the encoder, and the next loop
                                    // pass recreates it.
                                    FileLog.Logd("VideoCaptureSource", "Failed to deque input buffer: %s", e.toString());
                                    releaseEncoder();

                                    if(firstInputFrame) {
                                        PacketBuffer packet = mixedPackets.poll();

                                        FileLog.Logd("VideoCaptureSource", "Encoder is not ready, dropping frame %d", packet.Dts);

                                        packet.Release();
                                    }

                                    if (mixedPacket != null) {
                                        mixedPacket.Release();
                                    }

                                    noMixedPackets = false;
                                    break;
                                }
                            }

                            // Output is drained only once input has started, and until the codec
                            // reports nothing ready.
                            if (encoder != null && !firstInputFrame) {

                                int eresult = 0;

                                while (running && eresult != MediaCodec.INFO_TRY_AGAIN_LATER) {
                                    try {
                                        eresult = encoder.dequeueOutputBuffer(bufferInfo, 0);

                                    } catch (Exception e) {
                                        FileLog.Logd("VideoCaptureSource", "Dequeue output buffer exception %s", e.toString());
                                        eresult = MediaCodec.INFO_TRY_AGAIN_LATER;
                                    }

                                    // Below API 21 the cached output array must be refreshed after
                                    // this signal.
                                    if (eresult == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {

                                        FileLog.Logd("VideoCaptureSource", "Encoder INFO_OUTPUT_BUFFERS_CHANGED");

                                        if (GlobalContext.BuildVersion < 21) {
                                            outputBuffers = encoder.getOutputBuffers();
                                        }
                                    } else if (eresult == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

                                        FileLog.Logd("VideoCaptureSource", "Encoder INFO_OUTPUT_FORMAT_CHANGED: %s", encoder.getOutputFormat().toString());

                                    } else if (eresult == MediaCodec.INFO_TRY_AGAIN_LATER) {
                                        failedEncodingActions++;
                                    } else {

                                        // Empty outputs go back to the codec without resetting the
                                        // failure counters.
                                        if (bufferInfo.size <= 0) {
                                            FileLog.Logd("VideoCaptureSource", "Lock output buffer size is 0");

                                            encoder.releaseOutputBuffer(eresult, true);
                                            continue;
                                        }

                                        failedEncodingActions = 0;
                                        consecutiveEncoderErrors = 0;

                                        ByteBuffer outputBuffer = null;

                                        if (GlobalContext.BuildVersion < 21) {
                                            outputBuffer = outputBuffers[eresult];
                                        } else {
                                            outputBuffer = encoder.getOutputBuffer(eresult);
                                        }

                                        // The first output of each encoder is treated as
                                        // configuration data. Only the first encoder of a session
                                        // turns it into the media type; later encoders skip it.
                                        if (firstOutputFrame) {

                                            firstOutputFrame = false;

                                            if (veryFirstOutputFrame) {

                                                veryFirstOutputFrame = false;

                                                // Create media type
                                                MediaType mt = new MediaType();
                                                mt.ContentType = ContentType_t.Video;
                                                mt.CodecId = videoCodec;
                                                // The whole first output becomes CodecPrivateData,
                                                // from which GetProfileLevel is read for the log
                                                // line.
                                                mt.CodecPrivateData = new byte[bufferInfo.size];

                                                outputBuffer.get(mt.CodecPrivateData, 0, bufferInfo.size);

                                                mt.Bitrate = bitrate;
                                                mt.Timescale = new Rational(1, 1000);
                                                mt.Width = width;
                                                mt.Height = height;
                                                mt.Framerate = new Rational(framerate, 1);

                                                FileLog.Logd("VideoCaptureSource", "Encoded video media type is ready: codec %s, profile/level %X", mt.CodecId, mt.GetProfileLevel());

                                                boolean isLocked= false;
                                                // Spins on tryLock until it gets the lock or running
                                                // clears. In the second case the media type is not
                                                // stored, but listeners are still notified.
                                                while(true) {

                                                    if (lock.tryLock()) {
                                                        isLocked = true;
                                                        break;
                                                    }

                                                    if(!running)
                                                        break;

                                                }

                                                if(isLocked) {

                                                    try {

                                                        currentMediaType = mt;

                                                    } finally {
                                                        lock.unlock();
                                                    }
                                                }

                                                if (!mediaListeners.isEmpty()) {
                                                    Enumeration<MediaEventListener> enumOne = mediaListeners.elements();

                                                    while (enumOne.hasMoreElements()) {
                                                        enumOne.nextElement().onNewStream(this, 0, 1, mt);
                                                    }
                                                }

                                                // Started is announced once, when the media type is
                                                // first published.
                                                if (state.ordinal() < MediaState.Started.ordinal()) {
                                                    state = MediaState.Started;
                                                    invokeStateChanged();
                                                }
                                            }
                                        } else {

                                            PacketBuffer result = null;

                                            // Example: a 40 KB sample goes to the regular
                                            // allocator if its BufferSize is at least 40 KB, and
                                            // to the big allocator otherwise.
                                            PacketBufferAllocator allocator = ((encodedAllocator.BufferSize() >= bufferInfo.size) ?
                                                    encodedAllocator : encodedBigAllocator);

                                            result = allocator.LockBuffer();

                                            if (outputBuffer.limit() != bufferInfo.size) {
                                                // Guess this means that it is a packed buffer, so we need to extract the actual data
                                                result.Append(outputBuffer, 0, bufferInfo.size);
                                            } else {
                                                // Otherwise the whole buffer is copied.
                                                result.Append(outputBuffer);
                                            }

                                            outputBuffer.clear();

                                            // Converts microseconds back to ms, the unit of the
                                            // input Dts.
                                            result.Dts = result.Pts = bufferInfo.presentationTimeUs / 1000;
                                            if (GlobalContext.BuildVersion < 21) {
                                                result.KeyFrame = ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
                                            } else {
                                                result.KeyFrame = ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
                                            }

                                            encodedFrames++;

                                            try {

                                                // An exception from a listener ends delivery of this
                                                // sample but not encoding. The sample is released
                                                // right after delivery, so listeners hold it only
                                                // during their call unless they add a reference.
                                                if (!mediaListeners.isEmpty()) {
                                                    Enumeration<MediaEventListener> enumOne = mediaListeners.elements();

                                                    while (enumOne.hasMoreElements()) {
                                                        enumOne.nextElement().onNewSample(this, result);
                                                    }
                                                }

                                            } catch (Exception e) {
                                            }

                                            result.Release();
                                            noMixedPackets = false;
                                        }

                                        // Every dequeued index goes back to the codec, including
                                        // the configuration output.
                                        encoder.releaseOutputBuffer(eresult, true);
                                    }
                                }
                            }
                        }
                    }

                    // Overlay rebuilds run on this thread whenever a setter or the property
                    // listener has marked them.
                    if(overlayFilesDirty) {
                        releaseOverlayFiles();
                        prepareOverlayFiles();
                    }

                    if (System.currentTimeMillis() - started >= 10000) {
                        FileLog.Logd("VideoCaptureSource", "Average mixing framerate %f encoding framerate %f",
                                (double)mixedFrames / ((double)(System.currentTimeMillis() - started)/(double)1000),
                                (double)encodedFrames / ((double)(System.currentTimeMillis() - started)/(double)1000));
                        started = System.currentTimeMillis();

                        mixedFrames = 0;
                        encodedFrames = 0;
                    }

                    // Wait for new frame
                    if (noMixedPackets) {
                        try {
                            Thread.sleep(10);
                        } catch (Exception e2) {
                            ;
                        }
                    }

                } catch (Exception e) {
                    // Any unexpected exception ends the loop with a fatal error; the finally below
                    // still runs.
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    FileLog.Loge("VideoCaptureSource", "Unexpected capture thread exception: %s\n%s", e.toString(), sw.toString());
                    state = MediaState.Error;
                    invokeError(e.getMessage(), true);
                    break;
                }
            }

        } catch(Exception e){
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            FileLog.Loge("VideoCaptureSource", "Unexpected capture thread exception: %s\n%s", e.toString(), sw.toString());
            state = MediaState.Error;
            invokeError(e.getMessage(), true);
        }finally {
            // Dropping the allocators and setting isFinished mark the thread as done, however it
            // ended.
            encodedAllocator = null;
            encodedBigAllocator = null;
            isFinished = true;

            FileLog.Logd("VideoCaptureSource", "Video encoding thread finished");
        }
    }

    /**
     * Process buffer using open image processor
     *
     * @param input Captured frame
     * @param output Output buffer
     */
    private void processFrameImageProcessor(IImageProcessor processor, PacketBuffer input, PacketBuffer output) {

        // With no processor nothing is written, so the mixer discards the frame.
        if(processor == null) {
            return;
        }

        // Started lazily on the mixer thread, the same thread that calls processCameraFrame.
        if (!processor.isStarted()) {
            processor.start();
        }

        // Each pending setting is applied once and its flag cleared even if applying it failed, so
        // a failing value is not retried.
        if(blurDirty) {
            try {
                processor.cameraBlurSize(blurSize);
            }catch (Exception e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                FileLog.Loge("VideoCaptureSource", "Unexpected configure blur exception: %s\n%s", e.toString(), sw.toString());
            }

            blurDirty = false;
        }

        if(brightnessDirty) {
            try {
                processor.cameraBrightness(brightnessAdjustment);
            }catch (Exception e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                FileLog.Loge("VideoCaptureSource", "Unexpected configure brightness exception: %s\n%s", e.toString(), sw.toString());
            }

            brightnessDirty = false;
        }

        if(contrastDirty) {
            try {
                processor.cameraContrast(contrastAdjustment);
            }catch (Exception e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                FileLog.Loge("VideoCaptureSource", "Unexpected configure contrast exception: %s\n%s", e.toString(), sw.toString());
            }

            contrastDirty = false;
        }

        // The overlay bitmap is handed over under overlayLock, so the handler thread cannot redraw
        // it during the update.
        if(bitmapDynamicOverlayDirty) {
            synchronized (overlayLock) {
                try {
                    processor.updateOverlayImage(bitmapDynamicOverlay);
                } catch (Exception e) {
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    FileLog.Loge("VideoCaptureSource", "Unexpected static image exception: %s\n%s", e.toString(), sw.toString());
                }

                bitmapDynamicOverlayDirty = false;
            }
        }

        try {

            long start = System.currentTimeMillis();

            // The size is set before processing so the processor writes into outputSize bytes, and
            // set again afterwards in case processing threw.
            output.ActualSize(outputSize);

            // Empty input, which comes from emulated frames, is passed as null, meaning there is
            // no camera image for this frame.
            processor.processCameraFrame(input.ActualSize() == 0 ? null : input.Buffer(), output.Buffer());

            long finish = System.currentTimeMillis();

            rsProcessingTimeSum += finish - start;
            rsProcessingCount++;

            // Logs the cumulative average processing time at most once every 10 s.
            if (System.currentTimeMillis() - rsLastLogged >= 10000) {
                FileLog.Logd("VideoCaptureSource", "Average RS processing time %d", rsProcessingTimeSum / rsProcessingCount);
                rsLastLogged = System.currentTimeMillis();
            }

        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            FileLog.Loge("VideoCaptureSource", "Unexpected process frame exception: %s\n%s", e.toString(), sw.toString());
        }

        output.ActualSize(outputSize);
    }

    /**
     * Generates output image with given parameters using internal image processing functions
     *
     * @param src Input buffer with YV12 data (will be copied to output)
     * @param output Output buffer
     */
    private void processFrameInternal(byte src[], PacketBuffer output) {

        // Converts a YV12 camera frame into the encoder's input layout, rotating it by 90, 180 or
        // 270 degrees on the way; other formats are copied unchanged. The input is a 16-aligned
        // luma plane, then a Cr plane and a Cb plane. The output is packed luma followed by either
        // interleaved Cb/Cr (SemiPlanar) or separate Cb and Cr planes.
        if(cameraPixelFormat != PixelFormatYV12) {

            output.Append(src);

        } else if (Math.abs(rotation) == 90) {

            // Rotate luma plane, handle subsampled planes
            int srcDelta = yCameraInputSize;
            // The first byte of the last output row. Width and height swap, so each output row is
            // cameraHeight bytes.
            int dstStart = cameraHeight * (cameraWidth - 1);
            output.ActualSize(outputSize);
            byte[] planeDst = output.Buffer().array();

            if(actualEncoderPixelFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {

                byte[] data = src;

                byte[] buf2 = planeDst;

                int delta1 = 0;
                // Starts at the last interleaved chroma row of the output, which is cameraHeight
                // bytes wide and cameraHalfWidth rows tall.
                int delta2 = cameraHeight * (cameraHalfWidth - 1) + yCameraOutputSize;

                // Each step moves a 2x2 luma block and one chroma pair. Input column c goes to
                // output row cameraWidth-1-c and input row r to output column r, so idx1 moves up
                // two rows per j.
                for (int i = 0; i < cameraHalfHeight; i++) {

                    int idx1 = dstStart + (i << 1);
                    int idx2 = delta2 + (i << 1);

                    for (int j = 0; j < cameraHalfWidth; j++) {
                        buf2[idx1] = data[delta1 + (j << 1)];
                        buf2[idx1 - cameraHeight] = data[delta1 + (j << 1) + 1];
                        buf2[idx1 + 1] = data[delta1 + (j << 1) + yCameraInputStride];
                        buf2[idx1 - cameraHeight + 1] = data[delta1 + (j << 1) + yCameraInputStride + 1];

                        // Cr goes to the odd byte and Cb to the even byte of each pair, so Cb
                        // comes first.
                        buf2[idx2 + 1] = data[srcDelta + j];
                        buf2[idx2 + 0] = data[srcDelta + j + uvCameraInputSize];
                        idx1 -= (cameraHeight << 1);
                        idx2 -= cameraHeight;
                    }
                    delta1 += (yCameraInputStride << 1);
                    srcDelta += uvCameraInputStride;
                }
            }else {

                byte[] data = src;

                byte[] buf2 = planeDst;

                int delta1 = 0;
                // Each planar chroma row here is cameraHalfHeight bytes. delta2 starts at the last
                // row of the first plane, and delta3 offsets into the second plane.
                int delta2 = cameraHalfHeight * (cameraHalfWidth - 1) + yCameraOutputSize;
                int delta3 = uvCameraOutputSize;

                for (int i = 0; i < cameraHalfHeight; i++) {

                    int idx1 = (i << 1) + dstStart;
                    int idx2 = delta2 + i;

                    for (int j = 0; j < cameraHalfWidth; j++) {
                        buf2[idx1] = data[delta1 + (j << 1)];
                        buf2[idx1 - cameraHeight] = data[delta1 + (j << 1) + 1];
                        buf2[idx1 + 1] = data[delta1 + (j << 1) + yCameraInputStride];
                        buf2[idx1 - cameraHeight + 1] = data[delta1 + (j << 1) + yCameraInputStride + 1];

                        // Cr lands in the second output plane and Cb in the first.
                        buf2[idx2 + delta3] = data[srcDelta + j];
                        buf2[idx2 + 0] = data[srcDelta + j + uvCameraInputSize];
                        idx1 -= (cameraHeight << 1);
                        idx2 -= cameraHalfHeight;
                    }
                    delta1 += (yCameraInputStride << 1);
                    srcDelta += uvCameraInputStride;
                }
            }
        } else if (Math.abs(rotation) == 180) {

            // A 180-degree turn reverses both axes. delta3 starts at the last luma byte and moves
            // back two rows per pass.
            int srcDelta = yCameraInputSize;

            output.ActualSize(outputSize);
            byte[] planeDst = output.Buffer().array();

            if(actualEncoderPixelFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {

                byte[] data = src;

                byte[] buf2 = planeDst;

                int delta2 = 0;
                int delta3 = cameraHeight * yCameraOutputStride - 1;
                // Points at the last Cb/Cr pair of the interleaved chroma, whose size is
                // cameraHalfHeight * cameraWidth.
                int delta4 = (yCameraOutputSize + cameraHalfHeight * cameraWidth - 2);

                for (int i = 0; i < cameraHalfHeight; i++) {
                    for (int j = 0; j < cameraHalfWidth; j++) {
                        buf2[delta3 - (j << 1)] = data[delta2 + (j << 1)];
                        buf2[delta3 - (j << 1) - 1] = data[delta2 + (j << 1) + 1];
                        buf2[delta3 - (j << 1) - yCameraOutputStride] = data[delta2 + (j << 1) + yCameraInputStride];
                        buf2[delta3 - (j << 1) - yCameraOutputStride - 1] = data[delta2 + (j << 1) + yCameraInputStride + 1];

                        buf2[delta4 - (j << 1) + 1] = data[srcDelta + j];
                        buf2[delta4 - (j << 1) + 0] = data[srcDelta + j + uvCameraInputSize];
                    }
                    delta2 += (yCameraInputStride << 1);
                    srcDelta += uvCameraInputStride;
                    delta3 -= (yCameraOutputStride << 1);
                    delta4 -= (uvCameraOutputStride << 1);
                }
            }else {

                byte[] data = src;

                byte[] buf2 = planeDst;

                int delta2 = 0;
                int delta3 = cameraHeight * yCameraOutputStride - 1;
                // The last byte of the first chroma plane; adding delta5 reaches the same spot in
                // the second plane.
                int delta4 = yCameraOutputSize + cameraHalfHeight * uvCameraOutputStride - 1;
                int delta5 = uvCameraOutputSize;

                for (int i = 0; i < cameraHalfHeight; i++) {
                    for (int j = 0; j < cameraHalfWidth; j++) {
                        buf2[delta3 - (j << 1)] = data[delta2 + (j << 1)];
                        buf2[delta3 - (j << 1) - 1] = data[delta2 + (j << 1) + 1];
                        buf2[delta3 - (j << 1) - yCameraOutputStride] = data[delta2 + (j << 1) + yCameraInputStride];
                        buf2[delta3 - (j << 1) - yCameraOutputStride - 1] = data[delta2 + (j << 1) + yCameraInputStride + 1];

                        buf2[delta4 - j + delta5] = data[srcDelta + j];
                        buf2[delta4 - j + 0] = data[srcDelta + j + uvCameraInputSize];
                    }
                    delta2 += (yCameraInputStride << 1);
                    srcDelta += uvCameraInputStride;
                    delta3 -= (yCameraOutputStride << 1);
                    delta4 -= uvCameraOutputStride;
                }
            }

        } else if (Math.abs(rotation) == 270) {

            // Rotate luma plane, handle subsampled planes
            int srcDelta = yCameraInputSize;

            output.ActualSize(outputSize);
            byte[] planeDst = output.Buffer().array();

            if(actualEncoderPixelFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {

                byte[] data = src;

                byte[] buf2 = planeDst;

                int delta1 = 0;

                for (int i = 0; i < cameraHalfHeight; i++) {

                    // Input column c goes to output row c and input row r to output column
                    // cameraHeight-1-r. idx1 starts in row 0 and moves down two rows per j.
                    int idx1 = (cameraHeight - 1 - (i << 1));
                    // Chroma pairs start at the right end of the first interleaved chroma row and
                    // move down one row per j.
                    int idx2 = yCameraOutputSize + cameraHeight - 1 - (i << 1);

                    for (int j = 0; j < cameraHalfWidth; j++) {
                        buf2[idx1] = data[delta1 + (j << 1)];
                        buf2[idx1 + cameraHeight] = data[delta1 + (j << 1) + 1];
                        buf2[idx1 - 1] = data[delta1 + (j << 1) + yCameraInputStride];
                        buf2[idx1 + cameraHeight - 1] = data[delta1 + (j << 1) + yCameraInputStride + 1];

                        buf2[idx2 + 0] = data[srcDelta + j];
                        // Cb is placed in the left byte and Cr in the right byte of each pair.
                        buf2[idx2 - 1] = data[srcDelta + j + uvCameraInputSize];
                        idx1 += (cameraHeight << 1);
                        idx2 += cameraHeight;
                    }
                    delta1 += (yCameraInputStride << 1);
                    srcDelta += uvCameraInputStride;
                }
            }else {

                byte[] data = src;

                byte[] buf2 = planeDst;

                int delta1 = 0;
                int delta4 = uvCameraOutputSize;

                for (int i = 0; i < cameraHalfHeight; i++) {

                    int idx1 = (cameraHeight - 1 - (i << 1));
                    // Starts at the last column of the first chroma row of the first plane.
                    int idx2 = yCameraOutputSize + cameraHalfHeight - 1 - i;

                    for (int j = 0; j < cameraHalfWidth; j++) {
                        buf2[idx1] = data[delta1 + (j << 1)];
                        buf2[idx1 + cameraHeight] = data[delta1 + (j << 1) + 1];
                        buf2[idx1 - 1] = data[delta1 + (j << 1) + yCameraInputStride];
                        buf2[idx1 + cameraHeight - 1] = data[delta1 + (j << 1) + yCameraInputStride + 1];

                        buf2[idx2 + delta4] = data[srcDelta + j];
                        buf2[idx2 + 0] = data[srcDelta + j + uvCameraInputSize];
                        idx1 += (cameraHeight << 1);
                        idx2 += cameraHalfHeight;
                    }
                    delta1 += (yCameraInputStride << 1);
                    srcDelta += uvCameraInputStride;
                }
            }

        } else if(Math.abs(rotation) == 0 || Math.abs(rotation) == 360){

            // Rotation 0 needs no turn, and -360 from a front-facing camera arrives here too. The
            // luma plane is copied as one block of yCameraInputSize bytes.
            output.Append(src, 0, yCameraInputSize); // Copy Y plane

            // Process subsampled planes
            output.ActualSize(outputSize);

            // Interleaves Cb at even and Cr at odd bytes, writing one output chroma row for each
            // input chroma row.
            if(actualEncoderPixelFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {

                int cStart = yCameraInputSize;
                int cCbStart = yCameraInputSize + uvCameraInputSize;
                int cOutStart = yCameraOutputSize;

                int delta5 = uvCameraOutputStride * 2;

                byte[] dst = output.Buffer().array();

                for (int y = 0; y < cameraHalfHeight; y++) {
                    for (int x = 0; x < cameraHalfWidth; x++) {
                        dst[cOutStart + (x << 1) + 1] = src[cStart + x];
                        dst[cOutStart + (x << 1) + 0] = src[cCbStart + x];
                    }

                    cStart += uvCameraInputStride;
                    cCbStart += uvCameraInputStride;
                    cOutStart += delta5;
                }
            }else {
                int uStart = yCameraInputSize + uvCameraInputSize;
                int vStart = yCameraInputSize;
                int delta5 = uvCameraInputStride;

                // With equal strides each chroma plane is copied as one block; otherwise it is
                // copied row by row, cameraHalfWidth bytes each. A width of 640 gives 320 and 320,
                // so block copy; 360 gives 192 and 180, so row copy.
                if (delta5 == uvCameraOutputStride) {

                    output.Insert(yCameraOutputSize, src, uStart, uvCameraInputSize);
                    output.Insert(yCameraOutputSize + uvCameraOutputSize, src, vStart, uvCameraInputSize);

                } else {
                    int dstUVStride = uvCameraOutputStride;
                    int bytesToCopy = cameraHalfWidth;

                    for (int y = 0; y < cameraHalfHeight; y++) {
                        output.Insert(yCameraOutputSize + 0 + (dstUVStride * y), src, uStart, bytesToCopy);
                        output.Insert(yCameraOutputSize + uvCameraOutputSize + (dstUVStride * y), src, vStart, bytesToCopy);

                        uStart += delta5;
                        vStart += delta5;
                    }
                }
            }
        }
    }

    /**
     * Probe local H.264 encoders for supported pixel formats and profile levels
     *
     * @throws Exception
     */
    private void validateCodecCapabilities() throws Exception {

        // Scans every encoder that lists the H.264 MIME type and collects all their colour formats
        // and profile levels. It then narrows supportedPixelFormats to formats some encoder lists,
        // with the preferred one first. Throws when no candidate remains, or for any codec other
        // than H264.
        mime = null;

        switch (videoCodec) {

            case H264:
                mime = MediaFormat.MIMETYPE_VIDEO_AVC;
                int pixelFormat = 0;

                ArrayList<Integer> availablePixelFormats = new ArrayList<Integer>();

                int mediaCodecCount = MediaCodecList.getCodecCount();

                for (int i = 0; i < mediaCodecCount; i++) {
                    MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);

                    if (!info.isEncoder()) {
                        continue;
                    }

                    String[] types = info.getSupportedTypes();

                    for (int j = 0; j < types.length; j++) {

                        if (types[j].equalsIgnoreCase(mime)) {

                            try {
                                MediaCodecInfo.CodecCapabilities cc = info.getCapabilitiesForType(mime);

                                for (int n = 0; n < cc.colorFormats.length; n++) {
                                    int colorFormat = cc.colorFormats[n];

                                    FileLog.Logd("VideoCaptureSource", "Encoder pixel format %x", colorFormat);

                                    availablePixelFormats.add(colorFormat);

                                    // Below API 21 the first Planar or SemiPlanar format seen is
                                    // preferred; from API 21 only Flexible is preferred.
                                    if (GlobalContext.BuildVersion < 21) {
                                        if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {	// 3 planes
                                            if (pixelFormat == 0) {
                                                pixelFormat = colorFormat;
                                            }

                                            FileLog.Logd("VideoCaptureSource", "Found supported encoder pixel format COLOR_FormatYUV420Planar");
                                        } else  if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {	// 2 planes
                                            if (pixelFormat == 0) {
                                                pixelFormat = colorFormat;
                                            }

                                            FileLog.Logd("VideoCaptureSource", "Found supported encoder pixel format COLOR_FormatYUV420SemiPlanar");
                                        }
                                    }else {
                                        if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible) {	// 2-3 planes
                                            if (pixelFormat == 0) {
                                                pixelFormat = colorFormat;
                                            }

                                            FileLog.Logd("VideoCaptureSource", "Found supported encoder pixel format COLOR_FormatYUV420Flexible");
                                        }
                                    }
                                }

                                // Each encoder that reports profile levels gets a new table, so
                                // the final table holds the entries of the last such encoder.
                                if (cc.profileLevels != null && cc.profileLevels.length > 0) {

                                    supportedProfileLevels = new Hashtable<>();

                                    for(MediaCodecInfo.CodecProfileLevel pl : cc.profileLevels) {

                                        ArrayList<Integer> levels = null;

                                        if(!supportedProfileLevels.containsKey(pl.profile)) {
                                            levels = new ArrayList<>();

                                            supportedProfileLevels.put(pl.profile, levels);
                                        }else {
                                            levels = supportedProfileLevels.get(pl.profile);
                                        }

                                        // Each level is stored once per profile.
                                        if(!levels.contains(pl.level)) {
                                            levels.add(pl.level);
                                        }
                                    }
                                }
                            }
                            catch (Exception e) {

                            }
                        }
                    }
                }

                // Iterates over a copy because the list is changed inside the loop.
                List<Integer> pixelFormats = new ArrayList<Integer>(supportedPixelFormats);

                for (int i : pixelFormats) {

                    if (!availablePixelFormats.contains(i)) {
                        supportedPixelFormats.remove(Integer.valueOf(i));
                    }
                }

                if (pixelFormat > 0) {

                    if (supportedPixelFormats.contains(pixelFormat)) {
                        supportedPixelFormats.remove(Integer.valueOf(pixelFormat));
                    }

                    // Moving the preferred format to the front makes choosePixelFormat try it
                    // first.
                    supportedPixelFormats.add(0, pixelFormat);
                }

                if (supportedPixelFormats.size() == 0) {
                    FileLog.Loge("VideoCaptureSource", "No compatible encoder pixel format found");
                    throw new Exception("No compatible encoder pixel format found");
                }

                // When Flexible is offered, Planar and SemiPlanar are added as fallbacks, because
                // choosePixelFormat accepts an encoder only if its actual input format is one of
                // those two.
                if(supportedPixelFormats.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)) {
                    if (!supportedPixelFormats.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)) {
                        supportedPixelFormats.add(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                    }
                    if (!supportedPixelFormats.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
                        supportedPixelFormats.add(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                    }
                }

                break;

            default:
                throw new IllegalArgumentException("Unsupported video codec");
        }
    }

    private void validateProfileLevel(){

        // Both zero selects the encoder defaults.
        if(profile == 0 && level == 0) {
            return;
        }

        if(profile == 0 || level == 0) {
            throw new IllegalArgumentException("Both profile and level must be specified");
        }

        boolean found = false;

        // A pair passes only if the probed table lists that level under that profile. With no
        // table, every non-default pair is rejected.
        if(supportedProfileLevels != null && supportedProfileLevels.containsKey(profile)) {

            if(supportedProfileLevels.get(profile).contains(level)) {
                found = true;

            }
        }

        if(!found) {
            throw new IllegalArgumentException("Specified profile or level is not supported by local encoder");
        }
    }

    private void prepareCapture() {

        // Snaps rotation to 0, 90, 180 or 270 using its absolute value, so -90 becomes 90 and -360
        // becomes 0. The front-facing sign flip is applied again further down.
        if(rotation != 0) {
            rotation = ((Math.abs(rotation) / 90) * 90) % 360;
        }

        outputSize = width * height * 3 / 2;

        if(isCameraEnabled || isManualVideoEnabled) {

            // Camera-type sources default to covering the whole output frame.
            if(cameraLocation == null) {
                cameraLocation = new Rect(0, 0, width, height);
            }

            // An unset camera size is taken from the output size with the longer side as width, so
            // 720x1280 requests 1280x720.
            if(cameraWidth == 0 || cameraHeight == 0) {

                if (width > height) {
                    cameraWidth = width;
                    cameraHeight = height;
                } else {
                    cameraWidth = height;
                    cameraHeight = width;
                }
            }
        }

        if(isCameraEnabled) {

            // Simple processing below API 21 can only rearrange YV12, so YV12 is what the camera
            // is asked for.
            if(GlobalContext.BuildVersion < 21 && imageProcessingType == ImageProcessingType.Simple) {
                cameraPixelFormat = PixelFormatYV12;
            }

            captureDevice = VideoCaptureDevice.create(cameraIndex, cameraWidth, cameraHeight, framerate, cameraPixelFormat, sv, rotation);
            // The device may choose a size other than the requested one, and the geometry below
            // uses what it reports.
            cameraWidth = captureDevice.getWidth();
            cameraHeight = captureDevice.getHeight();

            int deviceRotation = captureDevice.getFacing();
            // Facing 1 negates rotation and turns 0 into -360, which processFrameInternal treats
            // like 0. Other facings use 360 - rotation, so 90 becomes 270.
            if(deviceRotation == 1) {
                rotation = -rotation;
                if(rotation == 0)
                    rotation = -360;
            }
            else {
                rotation = (360 - rotation) % 360;
            }
        }

        if(isCameraEnabled || isManualVideoEnabled) {
            cameraHalfWidth = cameraWidth / 2;
            cameraHalfHeight = cameraHeight / 2;

            // Example: a cameraWidth of 360 gives a luma stride of 368 and a chroma stride of 192.
            // With height 640, the planes are then 235520 and 61440 bytes.
            yCameraInputStride = (cameraWidth + 15) / 16 * 16;
            uvCameraInputStride = (yCameraInputStride / 2 + 15) / 16 * 16;
            yCameraInputSize = yCameraInputStride * cameraHeight;
            uvCameraInputSize = uvCameraInputStride * cameraHeight / 2;

            // Output planes are packed without padding.
            yCameraOutputStride = cameraWidth;
            uvCameraOutputStride = cameraWidth / 2;
            yCameraOutputSize = yCameraOutputStride * cameraHeight;
            uvCameraOutputSize = uvCameraOutputStride * cameraHeight / 2;
        }

        if(isScreenEnabled) {

            if(screenLocation == null) {
                screenLocation = new Rect(0, 0, width, height);
            }

            // The virtual display is created at this size.
            screenWidth = screenLocation.width();
            screenHeight = screenLocation.height();
        }

        // An image processor is created only for non-Simple processing with encoding on and at
        // least one source or overlay.
        if(imageProcessingType != ImageProcessingType.Simple && videoCodec != Codec_t.Unknown) {

            boolean needImageProcessor = isCameraEnabled || isManualVideoEnabled ||
                    isScreenEnabled || overlayImages != null || overlayTexts != null;

            if (needImageProcessor) {
                IImageProcessor processor = null;

                switch (imageProcessingType) {
                    case RenderScript:
                        processor = new RsImageProcessor(GlobalContext.context);
                        break;
                    case OpenGL:
                        processor = new OpenGLImageProcessor();
                        break;
                }

                processor.outputWidth(width);
                processor.outputHeight(height);
                // The processor writes in the encoder's actual input format, so choosePixelFormat
                // must already have run.
                processor.outputPixelFormat(actualEncoderPixelFormat);

                if (isCameraEnabled | isManualVideoEnabled) {
                    processor.setCameraEnabled(true);
                    processor.cameraZOrder(cameraZOrder);
                    processor.cameraWidth(cameraWidth);
                    processor.cameraHeight(cameraHeight);
                    // H.264 camera input reaches the processor after decoding, so the processor is
                    // told it is YV12.
                    processor.cameraPixelFormat((cameraPixelFormat == PixelFormatH264 ? PixelFormatYV12 : cameraPixelFormat));
                    processor.cameraRotation(rotation);
                    processor.cameraLocation(cameraLocation);

                    // Non-default adjustments are applied to the new processor here; later changes
                    // go through the dirty flags.
                    if (brightnessAdjustment != 0) {
                        processor.cameraBrightness(brightnessAdjustment);
                    }

                    if (contrastAdjustment != 0) {
                        processor.cameraContrast(contrastAdjustment);
                    }

                    if (blurSize != 0) {
                        processor.cameraBlurSize(blurSize);
                    }
                }

                if (isScreenEnabled) {
                    processor.setScreenEnabled(true);
                    processor.screenZOrder(screenZOrder);
                    processor.screenWidth(screenWidth);
                    processor.screenHeight(screenHeight);
                    processor.screenLocation(screenLocation);
                }

                if (overlayImages != null || overlayTexts != null) {
                    processor.setHaveOverlayImage(true);
                    // Images and texts share one flattened bitmap, placed at the lower of their
                    // two z-orders.
                    processor.overlayImageZOrder(Math.min(overlayImagesZOrder, overlayTextsZOrder));
                }

                imageProcessor = processor;
            }
        }

        FileLog.Logd("VideoCaptureSource", "Video params: %dx%d, rotation %d, camera pixel format %d", width, height, rotation, cameraPixelFormat);

        if(isCameraEnabled) {

            // Device framerate settings are read each time the camera is prepared. A capture rate
            // above framerate*1000, such as 60000 at 30 fps, forces retiming.
            captureFramerate = captureDevice.getCaptureFramerate();
            adjustFramerate = captureDevice.getAdjustFramerate();
            variableFramerate = captureDevice.getVariableFramerate();

            if (captureFramerate > framerate * 1000) {
                adjustFramerate = true;
            }

            // Forwards device callbacks into this source; releaseCapture removes the listener
            // before releasing the device.
            captureDeviceListener = new VideoCaptureDevice.EventListener() {

                @Override
                public void onNewImage(byte[] data, int offset, int length) {
                    VideoCaptureSource.this.onCapturedImage(captureDevice, data, offset, length);
                }

                @Override
                public void onCameraUpdated(int width, int height, int framerate) {
                    VideoCaptureSource.this.onCameraUpdated(captureDevice, width, height, framerate);
                }
            };

            captureDevice.addEventListener(captureDeviceListener);

        }else if(isManualVideoEnabled) {
            adjustFramerate = true;
        }

        if(isScreenEnabled) {

            // Screen setup returns early below API 21 or without a granted projection.
            prepareScreenCapture();
        }

        if(overlayImages != null || overlayTexts != null) {
            // Builds the overlays only if they are marked dirty; prepareOverlayFiles checks the
            // flag itself.
            prepareOverlayFiles();
        }
    }

    private void releaseCapture() {
        // Releases screen capture, the device and its listener, discards both queues and closes
        // the processor. Parts that were never prepared are skipped.
        releaseScreenCapture();

        if (captureDevice != null) {

            // Restore the requested rotation so the next prepareCapture applies the facing flip once.
            if (captureDevice.getFacing() != 1) {
                rotation = (360 - rotation) % 360;
            }

            captureDevice.removeEventListener(captureDeviceListener);
            captureDeviceListener = null;

            // Detaches the preview surface from the device before releasing it.
            if(sv != null) {
                captureDevice.surfaceView(null);
            }

            captureDevice.release();
            captureDevice = null;
        }

        // Frames prepared under the old configuration are discarded along with their buffer
        // references.
        while (capturedPackets.size() > 0) {
            capturedPackets.poll().Release();
        }

        while (mixedPackets.size() > 0) {
            mixedPackets.poll().Release();
        }

        if(imageProcessor != null) {
            imageProcessor.close();
            imageProcessor = null;
        }
    }

    /**
     * Create H.264 encoder, iterate through all supported encoder pixel formats until any valid is found
     */
    private boolean choosePixelFormat()
    {
        // Tries each candidate format by creating a real encoder. It accepts the first whose
        // reported input format is Planar or SemiPlanar, the two layouts processFrameInternal
        // writes.
        boolean fValidNv12Found = false;

        FileLog.Logd("VideoCaptureSource", "Choosing encoder pixel format");

        for(Integer i : supportedPixelFormats) {

            FileLog.Logd("VideoCaptureSource", "Trying pixel format %d", i);

            encoderPixelFormat = i;
            actualEncoderPixelFormat = 0;

            // Each attempt counts toward the five-creation limit in createEncoder, because
            // consecutiveEncoderErrors is reset only once an encoder accepts input or emits data.
            createEncoder();

            if(encoder == null || actualEncoderPixelFormat != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar &&
                    actualEncoderPixelFormat != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {

                FileLog.Logd("VideoCaptureSource", "Encoder creation failed, encoder %d, actual pixel format %d", (encoder != null ? 1 : 0), actualEncoderPixelFormat);

                releaseEncoder();
                continue;
            }

            FileLog.Logd("VideoCaptureSource", "Encoder successfully created with pixel format %d, actual pixel format %d", encoderPixelFormat, actualEncoderPixelFormat);
            fValidNv12Found = true;
            break;
        }
        // The trial encoder is always released here, and the capture loop creates the working one.
        // encoderPixelFormat and actualEncoderPixelFormat keep the accepted values.
        releaseEncoder();

        // Finding no usable format is fatal: the state becomes Error, listeners are notified and
        // running is cleared, so the caller returns.
        if(!fValidNv12Found) {
            state = MediaState.Error;
            invokeError("Initial encoder creation failed", true);
            running = false;
        }

        return running;
    }

    /**
     * Create encoder with given parameters
     */
    private void createEncoder() {
        try {

            // Counts creations since the last successful encoder activity; the fifth in a row is
            // fatal and stops capture.
            if(++consecutiveEncoderErrors >= 5) {
                state = MediaState.Error;
                invokeError("Too many encoder errors", true);
                running = false;
                return;
            }

            encoder = MediaCodec.createEncoderByType(mime);

            MediaFormat mp = MediaFormat.createVideoFormat(mime, width, height);
            mp.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
            mp.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            mp.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
            mp.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyframeInterval);
            // Requests the format chosen by choosePixelFormat; the codec's actual choice is read
            // back below.
            mp.setInteger(MediaFormat.KEY_COLOR_FORMAT, encoderPixelFormat);

            if(GlobalContext.BuildVersion >= 21) {
                // validateProfileLevel has already checked the pair against the probed table.
                if(profile > 0) {
                    mp.setInteger(MediaFormat.KEY_PROFILE, profile);
                    mp.setInteger(MediaFormat.KEY_LEVEL, level);
                }
            }

            encoder.configure(mp, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            encoder.start();

            bufferInfo = new MediaCodec.BufferInfo();

            if (GlobalContext.BuildVersion < 21) {
                inputBuffers = encoder.getInputBuffers();
                outputBuffers = encoder.getOutputBuffers();
            }

            // Read actual encoder input pixel format
            if (GlobalContext.BuildVersion >= 21) {

                // The reported input format can differ from the request; the converters follow the
                // reported one.
                MediaFormat inputFormat = encoder.getInputFormat();
                int real_arg_pixel_format = inputFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);

                actualEncoderPixelFormat = real_arg_pixel_format;

                FileLog.Logd("VideoCaptureSource", "Created encoder real input pixel format: %d", actualEncoderPixelFormat);
            }
            else {
                actualEncoderPixelFormat = encoderPixelFormat;
                FileLog.Logd("VideoCaptureSource", "Created encoder with input pixel format: %d", actualEncoderPixelFormat);
            }

            // A new encoder restarts the input warm-up handling and the 5-second grace period.
            firstInputFrame = true;
            encoderCreated = System.currentTimeMillis();

        } catch (Exception e) {
            FileLog.Loge("VideoCaptureSource", "Video encoder creation failed: %s", e.toString());
            // A failure leaves encoder null, so the capture loop tries again on its next pass.
            releaseEncoder();
        }
    }

    /**
     * Finalize and release encoder
     */
    private void releaseEncoder() {
        // Flush and stop errors are ignored so that release still runs. Resetting firstOutputFrame
        // makes the next encoder's first output count as configuration again.
        if (encoder != null) {

            try {
                encoder.flush();
            } catch (Exception ee) {
            }

            try {
                encoder.stop();
            } catch (Exception ee) {
            }

            if (GlobalContext.BuildVersion >= 21) {
                encoder.reset();
            }

            encoder.release();
            encoder = null;

            failedEncodingActions = 0;
            encoderCreated = 0;
            firstOutputFrame = true;
        }
    }

    /**
     * Create media projection and virtual display
     */
    private void prepareScreenCapture() {

        // Needs API 21. Below that, or without a granted projection, screen capture stays off
        // without any error.
        if(GlobalContext.BuildVersion < 21)
            return;

        if(mediaProjectionManager == null || mediaProjectionResultCode >= 0 || mediaProjectionResultData == null)
            return;

        screenCapture = ScreenCapture.create(mediaProjectionManager, mediaProjectionResultCode, mediaProjectionResultData);

        // RGBA frames at the screen-location size, with at most two images buffered.
        imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 2);

        // Mirrors the screen into the reader's surface.
        virtualDisplay = screenCapture.getMediaProjection().createVirtualDisplay("ScreenCapture",
                screenWidth, screenHeight, screenCapture.getDensity(),
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);

        // Images arrive on the handler's thread.
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                VideoCaptureSource.this.processScreenFrame(imageReader);
            }
        }, handler);

        // Empty frames are posted every half frame period, 16 ms at 30 fps, and the retiming in
        // onCapturedImage thins them to the output rate.
        if(!isCameraEnabled && !isManualVideoEnabled) {

            variableFramerate = true;
            adjustFramerate = true;

            runnableCameraCaptureEmulator = new Runnable() {
                @Override
                public void run() {
                    VideoCaptureSource.this.onCapturedImage(null, null, 0, 0);

                    handler.postDelayed(runnableCameraCaptureEmulator, (1000/framerate)/2);
                }
            };

            // Emulate captured frames so that output is produced without camera input
            handler.postDelayed(runnableCameraCaptureEmulator, (1000/framerate)/2);
        }
    }

    /**
     * Release media projection and virtual display
     */
    private void releaseScreenCapture() {

        // Uses the same guards as prepareScreenCapture. It cancels the emulator first, releases
        // the display before closing the reader it draws into, and releases the projection last.
        if(GlobalContext.BuildVersion < 21)
            return;

        if(mediaProjectionManager == null || mediaProjectionResultCode >= 0 || mediaProjectionResultData == null)
            return;

        if (runnableCameraCaptureEmulator != null) {
            handler.removeCallbacks(runnableCameraCaptureEmulator);
            runnableCameraCaptureEmulator = null;
        }

        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (imageReader != null) {
            imageReader.setOnImageAvailableListener(null, null);
            imageReader.close();
            imageReader = null;
        }

        if (screenCapture != null) {
            screenCapture.release();
            screenCapture = null;
        }
    }

    /**
     * Extract image from screen capture and push it to image processor
     */
    private void processScreenFrame(ImageReader imageReader) {

        // Takes the newest screen image and drops it if it arrives before the next grid slot.
        // Otherwise it hands plane 0 and its row stride to the processor. The image is closed in
        // every case.
        if(GlobalContext.BuildVersion < 21)
            return;

        long timestamp = System.currentTimeMillis();

        // The first screen frame sets the base for the screen's framerate grid.
        if(screenTimestampBase == 0) {
            screenTimestampBase = timestamp;
        }

        Image image = null;

        capturedScreenFrameCount++;

        try {
            image = imageReader.acquireLatestImage();

            if(image != null) {

                if (timestamp < nextExpectedScreenTimestamp) {
                    // Drop frame
                    return;
                }

                // Example at 30 fps with base 0: an image at 50 ms is frame 1 and the next slot is
                // 66 ms, so an image at 60 ms is dropped.
                processedCapturedScreenFrameCount = ((timestamp - screenTimestampBase) * framerate) / 1000;
                timestamp = (processedCapturedScreenFrameCount * 1000) / framerate;
                processedCapturedScreenFrameCount++;

                nextExpectedScreenTimestamp = screenTimestampBase + (processedCapturedScreenFrameCount * 1000) / framerate;

                Image.Plane plane = image.getPlanes()[0];

                imageProcessor.updateScreen(plane.getBuffer(), plane.getRowStride());
            }else {
                FileLog.Logd("VideoCaptureSource", "Frame %d, screen image not available", timestamp);
            }
        }
        catch (Exception e) {
            FileLog.Loge("VideoCaptureSource", "Process screen frame failed: %s", e.toString());
        }
        finally {

            if(image != null)
                image.close();
        }
    }

    private void prepareOverlayImages(Canvas canvas) {

        // Draws static overlay images into the canvas at their locations and collects animated
        // ones for per-frame drawing. Each image's stream is rewound after every decode so it can
        // be read again.
        if(overlayImages == null)
            return;

        // One shared listener marks the overlays dirty when any image or text reports a property
        // change.
        if(overlayListener == null) {
            overlayListener = new NotifyPropertyChangedListener() {
                @Override
                public void onPropertyChanged(Object sender, String property) {
                    synchronized (overlayLock) {
                        overlayFilesDirty = true;
                    }
                }
            };
        }

        for(OverlayImage overlayImage : overlayImages) {

            overlayImage.addPropertyChangedListener(overlayListener);

            Movie movie = null;

            // Marking with Integer.MAX_VALUE lets the stream be reset after Movie.decodeStream has
            // read it.
            if(overlayImage.stream().markSupported()) {
                overlayImage.stream().mark(Integer.MAX_VALUE);
            }

            try {
                movie = Movie.decodeStream(overlayImage.stream());
            }catch (Exception ee) {

            }

            try {
                overlayImage.stream().reset();
            }catch (Exception ee) {

            }

            // Example at 30 fps: an animation lasting 500 ms exceeds the 33 ms frame period and is
            // animated. An image that decodes to no movie, or to a shorter one, is drawn once.
            if (movie != null && movie.duration() > (1000/framerate)) { // Animated image, drawn per output frame

                if (animatedOverlayFiles == null)
                    animatedOverlayFiles = new ArrayList<MovieState>();

                animatedOverlayFiles.add(new MovieState(movie, overlayImage.location()));

            }
            else {

                Bitmap sourceBitmap = null;

                try {

                    sourceBitmap = BitmapFactory.decodeStream(overlayImage.stream());

                    // Scales the full source bitmap into the overlay location.
                    canvas.drawBitmap(sourceBitmap, new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight()), overlayImage.location(), null);

                } catch (Exception e) {

                } finally {
                    if(sourceBitmap != null) {
                        sourceBitmap.recycle();
                    }
                }

                // Rewound again so a later rebuild can decode the image anew.
                try {
                    overlayImage.stream().reset();
                }catch (Exception ee) {

                }
            }
        }
    }

    private void prepareOverlayTexts(Canvas canvas) {

        // Draws each text starting at its location's left/top, which Canvas.drawText uses as the
        // start of the baseline.
        if(overlayTexts == null)
            return;

        if(overlayListener == null) {
            overlayListener = new NotifyPropertyChangedListener() {
                @Override
                public void onPropertyChanged(Object sender, String property) {
                    synchronized (overlayLock) {
                        overlayFilesDirty = true;
                    }
                }
            };
        }

        for(OverlayText overlayText : overlayTexts) {

            overlayText.addPropertyChangedListener(overlayListener);

            Paint textPaint = new Paint();
            textPaint.setStyle(Paint.Style.FILL);
            // A zero font colour counts as unset: white when an outline will surround the text,
            // black otherwise.
            if(overlayText.fontColor() != 0) {
                textPaint.setColor(overlayText.fontColor());
            }else if(overlayText.outlineWidth() > 0){
                textPaint.setColor(0xFFFFFFFF); // White
            }else {
                textPaint.setColor(0xFF000000); // Black
            }
            int fontStyle = 0;
            if(overlayText.fontBold()) {
                fontStyle = fontStyle | Typeface.BOLD;
            }
            if(overlayText.fontItalic()) {
                fontStyle = fontStyle | Typeface.ITALIC;
            }
            textPaint.setTypeface(Typeface.create(overlayText.fontFamily(), fontStyle));
            // Sizes that are not positive fall back to 10.
            if(overlayText.fontSize() > 0) {
                textPaint.setTextSize(overlayText.fontSize());
            }else {
                textPaint.setTextSize(10);
            }

            // The outline is stroked first and the fill is drawn over it.
            if(overlayText.outlineWidth() > 0) {
                Paint outlinePaint = new Paint();
                outlinePaint.setStyle(Paint.Style.STROKE);
                outlinePaint.setStrokeWidth(overlayText.outlineWidth());
                if(overlayText.outlineColor() != 0) {
                    outlinePaint.setColor(overlayText.outlineColor());
                }else {
                    outlinePaint.setColor(0xFF000000); // Black
                }
                outlinePaint.setTypeface(Typeface.create(overlayText.fontFamily(), fontStyle));
                outlinePaint.setTextSize(textPaint.getTextSize());

                canvas.drawText(overlayText.text(), overlayText.location().left, overlayText.location().top, outlinePaint);
            }

            canvas.drawText(overlayText.text(), overlayText.location().left, overlayText.location().top, textPaint);
        }
    }

    private void prepareOverlayFiles() {

        // Below API 21 overlays are unsupported; the flag is cleared so the capture loop stops
        // asking for a rebuild.
        if(GlobalContext.BuildVersion < 21) {
            overlayFilesDirty = false;
            return;
        }

        // Holding overlayLock keeps the animation timer and the mixer from using the bitmaps while
        // they are replaced.
        synchronized (overlayLock) {

            if(!overlayFilesDirty) {
                return;
            }

            // The overlays are composed on a transparent bitmap the size of the output frame.
            Bitmap resultOverlayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resultOverlayBitmap);

            // The lower z-order is drawn first and ends up underneath; on a tie, texts go first.
            if(overlayImagesZOrder < overlayTextsZOrder) {
                prepareOverlayImages(canvas);
                prepareOverlayTexts(canvas);
            }else {
                prepareOverlayTexts(canvas);
                prepareOverlayImages(canvas);
            }

            overlayFrameCount = 0;

            // The previous dynamic bitmap is recycled because a new one replaces it below.
            if (bitmapDynamicOverlay != null) {
                bitmapDynamicOverlay.recycle();
            }

            // With animations, the composed static layer is kept, and a copy of it is redrawn on
            // every timer tick; the mixer receives the copy.
            if (animatedOverlayFiles != null) {

                bitmapStaticOverlay = resultOverlayBitmap;
                bitmapDynamicOverlay = Bitmap.createBitmap(resultOverlayBitmap);
                canvasDynamicOverlay = new Canvas(bitmapDynamicOverlay);

                // With overlays as the only source, processAnimatedOverlays produces the frames,
                // and their timestamps are retimed.
                if (!isCameraEnabled && !isManualVideoEnabled && !isScreenEnabled) {

                    variableFramerate = true;
                    adjustFramerate = true;
                }

                runnableAnimatedOverlayProcessor = new Runnable() {

                    @Override
                    public void run() {
                        VideoCaptureSource.this.processAnimatedOverlays();

                        handler.postDelayed(runnableAnimatedOverlayProcessor, (1000 / framerate));
                    }
                };

                handler.postDelayed(runnableAnimatedOverlayProcessor, (1000 / framerate));

            } else {
                // Static overlays only: the composed bitmap itself is the overlay, handed to the
                // processor once through the dirty flag.
                bitmapDynamicOverlay = resultOverlayBitmap;
                canvasDynamicOverlay = new Canvas(bitmapDynamicOverlay);

                bitmapDynamicOverlayDirty = true;
            }

            overlayFilesDirty = false;
        }
    }

    private void releaseOverlayFiles() {

        // Detaches the listeners, cancels the animation timer and frees the static layer. The
        // dynamic bitmap is left for prepareOverlayFiles or close to recycle, and the streams stay
        // open for the next build.
        synchronized (overlayLock) {
            if (overlayImages != null) {
                for (OverlayImage overlayImage : overlayImages) {
                    overlayImage.removePropertyChangedListener(overlayListener);
                }
            }

            if(runnableAnimatedOverlayProcessor != null) {
                handler.removeCallbacks(runnableAnimatedOverlayProcessor);

                runnableAnimatedOverlayProcessor = null;
            }

            if(bitmapStaticOverlay != null) {
                bitmapStaticOverlay.recycle();
                bitmapStaticOverlay = null;
            }

            animatedOverlayFiles = null;
        }
    }

    private void closeOverlayFiles() {
        // Closes every overlay stream, ignoring errors, and forgets the list. Called when the list
        // is replaced or the source closes.
        if(overlayImages != null) {
            for (OverlayImage overlayImage : overlayImages) {
                try {
                    overlayImage.stream().close();
                }catch (Exception e) {

                }
            }

            overlayImages = null;
        }
    }

    private void closeOverlayTexts() {
        if(overlayTexts != null) {
            overlayTexts = null;
        }
    }

    private void processAnimatedOverlays() {

        // Redraws the animated overlay on each timer tick: clear it, copy the static layer, draw
        // each movie at its current phase, then mark the bitmap for the mixer.
        if(bitmapStaticOverlay == null ||
                bitmapDynamicOverlay == null ||
                animatedOverlayFiles == null)
            return;

        long timestamp = System.currentTimeMillis();

        if(overlayTimestampBase == 0) {
            overlayTimestampBase = timestamp;
        }

        try {

            // Aligns the tick to the framerate grid counted from the first tick, as the capture
            // paths do.
            overlayFrameCount = ((timestamp - overlayTimestampBase) * framerate) / 1000;
            timestamp = overlayTimestampBase + (overlayFrameCount * 1000) / framerate;
            overlayFrameCount++;

            synchronized (overlayLock) {

                canvasDynamicOverlay.drawColor(0, PorterDuff.Mode.CLEAR);
                canvasDynamicOverlay.drawBitmap(bitmapStaticOverlay, 0, 0, null);

                for (MovieState movieState : animatedOverlayFiles) {

                    // The phase is the aligned wall-clock time modulo the animation length; for
                    // example, 1234 modulo 500 gives movie time 234.
                    int relTime = (int) (timestamp % movieState.durationMs);

                    movieState.movie.setTime(relTime);
                    movieState.movie.draw(canvasDynamicOverlay, movieState.location.left, movieState.location.top);
                }

                bitmapDynamicOverlayDirty = true;
            }

        } catch (Exception e) {
            FileLog.Loge("VideoCaptureSource", "Process animated overlays failed: %s", e.toString());
        }

        if(!isCameraEnabled && !isManualVideoEnabled && !isScreenEnabled) {
            // Emulate captured frames to update video sequence
            VideoCaptureSource.this.onCapturedImage(null, null, 0, 0);
        }
    }

    /**
     * Send notification about state changed for player
     */
    private void invokeStateChanged() {

        // Posts to the handler, so listeners run on its thread. state is read when the runnable
        // runs, so quick successive changes may all report the latest state.
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (!stateListeners.isEmpty()) {
                    Enumeration<MediaStateListener> enumOne = stateListeners.elements();

                    while (enumOne.hasMoreElements()) {
                        enumOne.nextElement().onStateChanged(VideoCaptureSource.this, state);
                    }
                }
            }
        });
    }

    /**
     * Send notification about error condition
     */
    private void invokeError(String errorDescription, boolean fatal) {

        // Copied into finals for the anonymous runnable; listeners receive them on the handler
        // thread.
        final String err = errorDescription;
        final boolean isFatal = fatal;

        handler.post(new Runnable() {

            @Override
            public void run() {
                if (!stateListeners.isEmpty()) {
                    Enumeration<MediaStateListener> enumOne = stateListeners.elements();

                    while (enumOne.hasMoreElements()) {
                        enumOne.nextElement().onError(VideoCaptureSource.this, err, isFatal);
                    }
                }
            }
        });
    }

    /**
     * Decode captured H.264 packet, returns decoded frame if one is available
     */
    private PacketBuffer decode(PacketBuffer packet) {

        // Feeds one H.264 packet, or none, to the decoder and returns at most one decoded frame,
        // or null. It builds the media type from the first packet carrying SPS and PPS, creates
        // the decoder on demand and resets it on stalls, timestamp jumps or missing output.
        // Returned timestamps are back on the packets' own timeline.
        long timestamp = System.currentTimeMillis();

        // decoderMediaType is built only once, and releaseDecoder leaves it in place, so later
        // decoders reuse the first SPS and PPS.
        if(decoderMediaType == null) {

            if(packet == null) {
                return null;
            }

            ArrayList<byte[]> spsPps = H264ConfigurationParser.FindSpsPps(packet.Buffer(), 0);

            // Packets without both parameter sets are skipped until one arrives.
            if(spsPps == null || spsPps.get(0) == null || spsPps.get(1) == null) {
                // We are still waiting for initialization data
                return null;
            }

            decoderMediaType = new MediaType();
            decoderMediaType.ContentType = ContentType_t.Video;
            decoderMediaType.CodecId = Codec_t.H264;

            H264ConfigurationParser.GenerateCodecPrivateData(decoderMediaType, spsPps.get(0), spsPps.get(1));

            H264ConfigurationParser parser = new H264ConfigurationParser();
            parser.Parse(packet.Buffer().array(), 0);

            decoderMediaType.Width = parser.GetWidth();
            decoderMediaType.Height = parser.GetHeight();
            decoderMediaType.Bitrate = parser.GetBitrate();
        }

        // Create decoders
        if(decoder == null) {
            createDecoder();

            if(decoder == null) {
                return null;
            }
        }

        // Watchdog: 1000 idle calls and 5 s since creation count as a hung decoder, which is
        // released here and recreated on a later call.
        if(decoder != null && failedDecodingActions >= 1000 && (timestamp - decodingStarted) >= 5000) {

            FileLog.Logd("VideoCaptureSource", "Decoder has been hanged, restarting it...");

            releaseDecoder();

            return null;
        }

        PacketBuffer result = null;

        if(packet != null) {

            // Initialize timestamp base
            if(decoderTimestampBase == Long.MIN_VALUE) {
                // Nothing is fed until a packet with a non-negative Dts arrives. That packet's Dts
                // and the current clock become the two timeline bases.
                if(packet.Dts < 0) {
                    return null;
                }

                decoderTimestampBase = packet.Dts;

                playbackStartedLocalTime = timestamp;

                FileLog.Logd("VideoCaptureSource", "Set base timestamp %d, track %d", decoderTimestampBase, packet.StreamIndex);
            }


            long localeTime = timestamp - playbackStartedLocalTime;
            long sampleTime = packet.Dts - decoderTimestampBase;

            // Elapsed wall time and elapsed stream time must agree within 60 s, otherwise the
            // decoder and its bases are reset. For example, 5000 ms of clock against 70000 ms of
            // stream is a 65000 ms gap and resets.
            if (localeTime < 0 ||
                    sampleTime < 0 ||
                    Math.abs(localeTime - sampleTime) > MAX_TIMESTAMP_JITTER_MS) {

                FileLog.Logd("VideoCaptureSource", "Resetting synchronization: playback duration %d, timestamp duration %d, gap %d",
                        localeTime, sampleTime, localeTime - sampleTime);

                releaseDecoder();

                return null;
            }

            // After every reset, input is skipped until a keyframe arrives.
            if(decoderWaitForKeyframe) {
                if(!packet.KeyFrame) {
                    return null;
                }

                decoderWaitForKeyframe = false;
            }

            // Times are made relative to the base; pts is passed to the codec in microseconds.
            long dts = packet.Dts - decoderTimestampBase;
            long pts = packet.Pts - decoderTimestampBase;

            int inputBufferIndex = -1;

            try {

                inputBufferIndex = decoder.dequeueInputBuffer(0);

            }
            catch (Exception e) {
                FileLog.Logd("VideoCaptureSource", "Failed to deque input buffer: %s", e.toString());
                releaseDecoder();
                return null;
            }

            if (inputBufferIndex >= 0) {

                failedDecodingActions = 0;

                ByteBuffer inputBuffer = null;

                // SDK 20 and below use the cached input array.
                if (Build.VERSION.SDK_INT <= 20) {
                    inputBuffer = decoderInputBuffers[inputBufferIndex];
                } else {
                    inputBuffer = decoder.getInputBuffer(inputBufferIndex);
                }

                inputBuffer.put(packet.Buffer());
                inputBuffer.position(0);

                lastDecodedTimestamp = dts;

                if (firstDecodedTimestamp == Long.MIN_VALUE) {
                    firstDecodedTimestamp = dts;

                    FileLog.Logd("VideoCaptureSource", "Decoding track %d first frame DTS %d (%d), PTS %d (%d), size %d, keyframe %d, parsed buffer %d, input buffer %d, current playback time %d, gap %d",
                            packet.StreamIndex, lastDecodedTimestamp, packet.Dts, pts, packet.Pts,
                            packet.ActualSize(), (packet.KeyFrame ? 1 : 0), packet.Id(), inputBufferIndex, localeTime, localeTime - lastDecodedTimestamp);
                }

                try {
                    decoder.queueInputBuffer(inputBufferIndex, 0, packet.ActualSize(), pts * 1000, 0);
                } catch (Exception e) {
                    FileLog.Logd("VideoCaptureSource", "Decoding failed track %d, sample %d: %s", packet.StreamIndex, lastDecodedTimestamp, e.toString());
                }

                if (localeTime - lastDecodedTimestamp > 1000) {
                    FileLog.Logd("VideoCaptureSource", "Decoding track %d, DTS %d (%d), PTS %d (%d), size %d, keyframe %d, parsed buffer %d, input buffer %d, current playback time %d, gap %d",
                            packet.StreamIndex, lastDecodedTimestamp, packet.Dts, pts, packet.Pts,
                            packet.ActualSize(), (packet.KeyFrame ? 1 : 0), packet.Id(), inputBufferIndex, localeTime, localeTime - lastDecodedTimestamp);
                }

            } else {

                failedDecodingActions++;

                // With no free input slot, a jump of more than 60 s from the last fed timestamp
                // resets the decoder.
                if(lastDecodedTimestamp != Long.MIN_VALUE && Math.abs(dts - lastDecodedTimestamp) > MAX_TIMESTAMP_JITTER_MS) {

                    FileLog.Logd("VideoCaptureSource", "Re-creating decoders (too big timestamp jump), last decoded timestamp %d current %d", lastDecodedTimestamp, dts);

                    releaseDecoder();

                    return null;
                }
            }
        }

        // Retrieve output
        int decoderOutputFlags = -1;

        // Output is polled on every call, with or without input, so frames inside the decoder
        // drain.
        try {
            decoderOutputFlags = decoder.dequeueOutputBuffer(decoderInfo, 0);
        } catch (Exception e) {
            // Ignore
        }

        if (decoderOutputFlags == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {

            FileLog.Logd("VideoCaptureSource", "Decoder INFO_OUTPUT_BUFFERS_CHANGED");

            if (android.os.Build.VERSION.SDK_INT <= 20) {
                decoderOutputBuffers = decoder.getOutputBuffers();
            }

        } else if (decoderOutputFlags == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

            FileLog.Logd("VideoCaptureSource", "Decoder INFO_OUTPUT_FORMAT_CHANGED: %s", decoder.getOutputFormat());

        } else if (decoderOutputFlags == MediaCodec.INFO_TRY_AGAIN_LATER) {
            failedDecodingActions++;
        } else {

            if (decoderInfo.size > 0) {

                failedDecodingActions = 0;

                ByteBuffer outputBuffer = null;

                if (GlobalContext.BuildVersion < 21) {
                    outputBuffer = decoderOutputBuffers[decoderOutputFlags];
                } else {
                    outputBuffer = decoder.getOutputBuffer(decoderOutputFlags);
                }

                result = GlobalContext.lockBuffer(decoderInfo.size);

                if (outputBuffer.limit() != decoderInfo.size) {
                    // Guess this means that it is a packed buffer, so we need to extract the actual data
                    result.Append(outputBuffer, 0, decoderInfo.size);
                } else {
                    result.Append(outputBuffer);
                }

                outputBuffer.clear();

                // Example: base 5000 and a presentation time of 40000 µs give Dts 5040, the
                // original packet time.
                result.Dts = result.Pts = (decoderInfo.presentationTimeUs / 1000) + decoderTimestampBase;
                // Each decoded frame is a full picture, so all of them are marked as keyframes.
                result.KeyFrame = true;

                lastRenderedTimestamp = System.currentTimeMillis();

            } else {
                FileLog.Logd("VideoCaptureSource", "Decoder output buffer size is 0");
            }

            // The index goes back to the codec whether or not data was copied.
            decoder.releaseOutputBuffer(decoderOutputFlags, true);
        }

        // Until the first frame is rendered, more than 1000 ms of fed stream without any output
        // resets the decoder.
        if (lastRenderedTimestamp == Long.MIN_VALUE) {

            if(lastDecodedTimestamp - firstDecodedTimestamp >= MAX_DECODING_BUFFER_MS) { // Too many encoded media packets without any decoded frame rendered

                FileLog.Logd("VideoCaptureSource", "Re-creating decoders (no output), first decoded timestamp %d last %d", firstDecodedTimestamp, lastDecodedTimestamp);

                releaseDecoder();
            }
        }

        return result;
    }

    private void createDecoder() {

        // Starts from a clean decoder state, which also resets the timeline bases.
        releaseDecoder();

        switch(decoderMediaType.CodecId) {
            case H264:

                try {

                    ArrayList<byte[]> spsPps;

                    // Recovers SPS and PPS from the codec private data built in decode.
                    spsPps = H264ConfigurationParser.FindSpsPpsInInitString(decoderMediaType.CodecPrivateData);

                    ByteBuffer spsBuf = ByteBuffer.wrap(spsPps.get(0));
                    ByteBuffer ppsBuf = ByteBuffer.wrap(spsPps.get(1));

                    MediaFormat format = new MediaFormat();
                    format.setInteger(MediaFormat.KEY_WIDTH, decoderMediaType.Width);
                    format.setInteger(MediaFormat.KEY_HEIGHT, decoderMediaType.Height);
                    format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);

                    String decoderName = "unknown (SDK v20 or earlier)";

                    // API 21+ picks a decoder name for this format from the regular-codec list;
                    // older levels create a decoder by MIME type.
                    if (android.os.Build.VERSION.SDK_INT >= 21) {
                        MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);

                        decoderName = codecList.findDecoderForFormat(format);

                        decoder = MediaCodec.createByCodecName(decoderName);
                    } else {
                        decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                    }

                    // SPS and PPS go to the decoder as csd-0 and csd-1 on every SDK.
                    format.setByteBuffer("csd-0", spsBuf);
                    format.setByteBuffer("csd-1", ppsBuf);

                    decoder.configure(format, null, null, 0);

                    FileLog.Logd("VideoCaptureSource", "Video decoder has been created, codec: %s", decoderName);

                    decoder.start();

                    decoderInfo = new MediaCodec.BufferInfo();

                    if (android.os.Build.VERSION.SDK_INT <= 20) {
                        decoderInputBuffers = decoder.getInputBuffers();
                        decoderOutputBuffers = decoder.getOutputBuffers();
                    }

                    decodingStarted = System.currentTimeMillis();

                    FileLog.Logd("VideoCaptureSource", "Video decoder has been started");
                } catch (Exception e) {
                    FileLog.Logd("VideoCaptureSource", "Video decoder creation exception: %s", e.toString());
                    // A failure leaves decoder null; decode then returns null and tries again on
                    // the next call.
                    releaseDecoder();
                }

                break;
            default:
                FileLog.Logd("VideoCaptureSource", "Unsupported video codec %s", decoderMediaType.CodecId);
                break;
        }
    }

    private void releaseDecoder() {

        // Clears all synchronization state even when no decoder exists, so the next packet
        // restarts timing and waits for a keyframe.
        failedDecodingActions = 0;
        decodingStarted = Long.MIN_VALUE;
        decoderTimestampBase = Long.MIN_VALUE;
        playbackStartedLocalTime = Long.MIN_VALUE;
        decoderWaitForKeyframe = true;
        firstDecodedTimestamp = Long.MIN_VALUE;
        lastDecodedTimestamp = Long.MIN_VALUE;
        lastRenderedTimestamp = Long.MIN_VALUE;

        if (decoder != null) {
            try {
                decoder.stop();
            } catch (Exception ee) {

            }
            decoder.release();

            decoder = null;
            decoderInputBuffers = null;
            decoderOutputBuffers = null;
            decoderInfo = null;
        }
    }

    @Override
    public boolean isNetworkSource() {
        // Frames come from local capture.
        return false;
    }

    @Override
    public int streamCount() {
        // A single video stream at index 0, matching the check in getMediaType.
        return 1;
    }

    /**
     * Selects the frame conversion path: Simple uses processFrameInternal, while RenderScript and
     * OpenGL create the matching IImageProcessor in prepareCapture.
     */
    public static enum ImageProcessingType {
        Simple,
        RenderScript,
        OpenGL,
    }
}

/*
 * Composites a camera frame, a captured screen image and an overlay bitmap on the GPU with
 * RenderScript, then turns the result into a YUV 4:2:0 byte buffer laid out for a video encoder.
 * The setters only store configuration. start() sizes every allocation and script from it, and
 * close() destroys them. Each processCameraFrame call copies the frame in, runs processFrame, and
 * copies the packed result into the caller's buffer. processFrame chains YUV-to-RGB, resize,
 * rotate, blur, mixer, color matrix and the output converter. updateScreen fills a byte array that
 * processFrame reads under the same lock. Below API 21 the constructor, start and the per-frame
 * methods return at once.
 */
package com.galleno.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.MediaCodecInfo;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.BaseObj;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicColorMatrix;
import android.renderscript.ScriptIntrinsicResize;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Log;

import com.galleno.common.ScriptC_convertToYUV;
import com.galleno.common.ScriptC_mixBitmaps;
import com.galleno.common.ScriptC_rotate;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Lifecycle: set sizes, sources and formats first, then call start(). Frames and screen updates
 * may then be fed in, and close() ends the session.
 */
public class RsImageProcessor implements IImageProcessor {

    //
    // Private properties
    //

    /* base settings */
    private RenderScript rs;
    /**
     * Output frame size in pixels, read by start() to size the output allocations and the
     * converter script.
     */
    private int width = 0;
    private int height = 0;
    /**
     * Byte count of one packed 4:2:0 output frame, width * height * 3 / 2; for 1280x720 that is
     * 1382400.
     */
    private int bufferSize = 0;
    private int yOutputStride = 0;
    private int uvOutputStride = 0;
    private int yOutputSize = 0;
    private int uvOutputSize = 0;
    /**
     * Encoder color format from MediaCodecInfo.CodecCapabilities. start() picks the chroma stride
     * from it and passes it on to the converter script.
     */
    private int actualEncoderPixelFormat = 0;
    /**
     * Row length in bytes of intermediateScreenRgbBuffer: screenWidth * 4, one RGBA pixel per 4
     * bytes with no padding.
     */
    private int intermediateScreenRgbBufferStride = 0;

    /* camera settings */
    private boolean isCameraEnabled = false;
    /**
     * Compared with screenZOrder when the mixer is built; with these defaults (1 and 0)
     * cameraFirst is set to false.
     */
    private int cameraZOrder = 1;

    private int cameraWidth = 0;
    private int cameraHeight = 0;
    /**
     * Camera size after resizing but before rotation. For 90 or 270 degrees it is the location
     * rectangle with width and height swapped, so the rotation yields the rectangle's own shape.
     */
    private int cameraResizedWidth = 0;
    private int cameraResizedHeight = 0;
    /**
     * Camera size after rotation, always the location rectangle's size; the blur allocation uses
     * it too.
     */
    private int cameraRotatedWidth = 0;
    private int cameraRotatedHeight = 0;
    /**
     * Where the camera picture lands in the output. start() and configureMixer dereference it
     * whenever the camera is enabled, so it must be set by then.
     */
    private Rect cameraLocation = null;
    private int cameraPixelFormat = ImageFormat.NV21;
    private int rotation = 0;

    /* screen settings */
    private boolean isScreenEnabled = false;
    private int screenZOrder = 0;

    private int screenWidth = 0;
    private int screenHeight = 0;
    private Rect screenLocation = null;

    /* overlay image settings */
    private boolean haveOverlayFiles = false;
    private int overlayImageZOrder = 0;

    /**
     * Brightness and contrast are stored in user units and scaled by 12.7 in configureMixer, so 10
     * maps to 127.
     */
    private float brightnessAdjustment = 0f;
    private float contrastAdjustment = 0f;
    /**
     * Blur radius for the camera picture; 0 disables the blur stage.
     */
    private int blurSize = 0;
    private boolean isStarted = false;

    /* renderscript intrinsics and allocations  */
    private Allocation allocCameraInputYuv;
    /**
     * RGBA copy of the camera frame produced by the YUV-to-RGB intrinsic, at the camera's native
     * size.
     */
    private Allocation allocCameraInputRgb;
    private Allocation allocResizedCamera;
    private Allocation allocRotatedCamera;
    private Allocation allocScreen;
    private Allocation allocStaticImage;
    private Allocation allocMixedBitmaps;
    private Allocation allocBlur;
    /**
     * Same RGBA type as allocOutputRgb, but each pixel's channels hold Y, U and V after the color
     * matrix runs.
     */
    private Allocation allocOutputYuv;
    private Allocation allocOutputRgb;
    /**
     * One-dimensional byte allocation of bufferSize bytes, holding the frame in the encoder's
     * plane layout.
     */
    private Allocation allocRealOutputYuv;

    private ScriptIntrinsicYuvToRGB scriptCameraYuvToRgb;
    private ScriptIntrinsicResize scriptResizeCamera;
    private ScriptC_rotate scriptRotateCamera;
    private ScriptC_mixBitmaps scriptMixer;
    private ScriptIntrinsicBlur scriptBlur;
    private ScriptIntrinsicColorMatrix scriptRgbToYuv;
    private ScriptC_convertToYUV scriptOutputBufferConverter;

    /* helper buffers */
    private byte[] intermediateOutputBuffer;
    /**
     * Latest screen image, written by updateScreen and read by processFrame. Both lock on this
     * array object, so it must not be replaced while frames run.
     */
    private byte[] intermediateScreenRgbBuffer;

    //
    // Constructor
    //

    public RsImageProcessor(Context context) {
        // Below API 21 rs stays null, and every method that would use it returns early for the
        // same check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;
        rs = RenderScript.create(context);
    }

    /**
     * Releases the RenderScript objects if the processor is collected without an explicit close().
     * Fields that are already null are skipped.
     */
    @Override
    protected void finalize() {
        close();
    }

    //
    // IImageProcessor implementation
    //

    public boolean isStarted() { return isStarted; }

    /**
     * Output size and format are only read by start(); changing them afterwards does not resize
     * existing allocations.
     */
    public int outputWidth() { return width; }
    public void outputWidth(int value) { width = value; }
    public int outputHeight() { return height; }
    public void outputHeight(int value) { height = value; }
    public int outputPixelFormat() { return actualEncoderPixelFormat; }
    public void outputPixelFormat(int value) { actualEncoderPixelFormat = value; }

    public boolean isCameraEnabled() { return isCameraEnabled; }
    /**
     * start() builds the camera stages only if this is true at that moment.
     */
    public void setCameraEnabled(boolean value) { isCameraEnabled = value; }
    public int cameraPixelFormat() { return cameraPixelFormat; }
    public void cameraPixelFormat(int value) { cameraPixelFormat = value; }
    public int cameraZOrder() { return cameraZOrder; }
    public void cameraZOrder(int value) { cameraZOrder = value; }
    public int cameraWidth() { return cameraWidth; }
    public void cameraWidth(int value) { cameraWidth = value; }
    public int cameraHeight() { return cameraHeight; }
    public void cameraHeight(int value) { cameraHeight = value; }
    public int cameraRotation() { return rotation; }
    public void cameraRotation(int value) { rotation = value; }
    public Rect cameraLocation() { return cameraLocation; }
    public void cameraLocation(Rect value) { cameraLocation = value; }
    /**
     * Brightness and contrast affect only the camera picture, through the mixer script's
     * cameraAdjustY path.
     */
    public float cameraBrightness() { return brightnessAdjustment; }
    /**
     * These setters go through configureMixer, which stores the values and, once started, builds
     * the mixer if none exists yet.
     */
    public void cameraBrightness(float value) { configureMixer(false, value, contrastAdjustment); }
    public float cameraContrast() { return contrastAdjustment; }
    public void cameraContrast(float value) { configureMixer(false, brightnessAdjustment, value); }
    public int cameraBlurSize() { return blurSize; }
    /**
     * Stores the radius; before start() nothing else happens, since configureBlur returns until
     * isStarted is set.
     */
    public void cameraBlurSize(int value) { configureBlur(value); }

    public boolean isScreenEnabled() { return isScreenEnabled; }
    public void setScreenEnabled(boolean value) { isScreenEnabled = value; }
    public int screenZOrder() { return screenZOrder; }
    public void screenZOrder(int value) { screenZOrder = value; }
    public int screenWidth() { return screenWidth; }
    public void screenWidth(int value) { screenWidth = value; }
    public int screenHeight() { return screenHeight; }
    public void screenHeight(int value) { screenHeight = value; }
    public Rect screenLocation() {  return screenLocation; }
    public void screenLocation(Rect value) { screenLocation = value; }

    public boolean haveOverlayImage() { return haveOverlayFiles; }
    public void setHaveOverlayImage(boolean value) { haveOverlayFiles = value; }
    public int overlayImageZOrder() { return overlayImageZOrder; }
    public void overlayImageZOrder(int value) { overlayImageZOrder = value; }

    public void start() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;
        int w = width;
        int h = height;
        int type;

        // The Y plane has width * height bytes, and each chroma plane a quarter of that, hence
        // 3/2.
        bufferSize = width * height * 3 / 2;
        yOutputStride = width;
        // For 1280x720 semi-planar, uvOutputStride is 1280 and uvOutputSize is 460800, the whole
        // interleaved plane. Planar gives 640 and 230400, so the V plane starts 230400 bytes after
        // U.
        if (actualEncoderPixelFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
            uvOutputStride = width; // semi-planar, interleaved u/v
        else
            uvOutputStride = width / 2; // planar, separate u and v

        yOutputSize = width * height;
        uvOutputSize = (uvOutputStride * height / 2);

        if (isCameraEnabled) {
            // initialize allocations
            if (Math.abs(rotation) % 180 == 0) {
                // Math.abs(rotation) % 180 is 0 for 0, 180 and -180, which keep the rectangle's
                // orientation. Other values swap it: a 640x360 rectangle rotated by 90 is resized
                // to 360x640.
                cameraResizedWidth = cameraLocation.width();
                cameraResizedHeight = cameraLocation.height();
            } else {
                cameraResizedWidth = cameraLocation.height();
                cameraResizedHeight = cameraLocation.width();
            }
            cameraRotatedWidth = cameraLocation.width();
            cameraRotatedHeight = cameraLocation.height();
            w = cameraWidth;
            h = cameraHeight;
            type = cameraPixelFormat;

            // The input allocation takes the camera's YUV format as is; the intrinsic below
            // converts it to U8_4 RGBA.
            Type.Builder tb = new Type.Builder(rs, Element.U8(rs)).setX(w).setY(h).setYuvFormat(type);
            allocCameraInputYuv = Allocation.createTyped(rs, tb.create(), Allocation.USAGE_SCRIPT);
            Type.Builder tbrgb = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(w).setY(h);
            allocCameraInputRgb = Allocation.createTyped(rs, tbrgb.create(), Allocation.USAGE_SCRIPT);
            scriptCameraYuvToRgb = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));

            // Resizing is skipped when the camera already has the pre-rotation size.
            // scriptResizeCamera then stays null, and processFrame uses that null to skip the
            // stage.
            if (cameraResizedWidth != cameraWidth || cameraResizedHeight != cameraHeight) {
                Type.Builder tbresized = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(cameraResizedWidth).setY(cameraResizedHeight);
                allocResizedCamera = Allocation.createTyped(rs, tbresized.create(), Allocation.USAGE_SCRIPT);
                scriptResizeCamera = ScriptIntrinsicResize.create(rs);
            }

            // A nonzero rotation builds the rotate script. Its output allocation and target size
            // are bound once here, and processFrame only passes the input.
            if (rotation != 0) {
                Type.Builder tbrotated = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(cameraRotatedWidth).setY(cameraRotatedHeight);
                allocRotatedCamera = Allocation.createTyped(rs, tbrotated.create(), Allocation.USAGE_SCRIPT);
                scriptRotateCamera = new ScriptC_rotate(rs);
                scriptRotateCamera.set_width(cameraRotatedWidth);
                scriptRotateCamera.set_height(cameraRotatedHeight);
                scriptRotateCamera.set_rotation(rotation);
                scriptRotateCamera.set_rotatedOut(allocRotatedCamera);
            }

        }

        // The mixer is needed whenever output is more than one source copied 1:1. That means an
        // overlay, both sources, a brightness or contrast change, or a source rectangle not
        // covering exactly (0,0)-(width,height). Without it, processFrame feeds the single source
        // straight into the color matrix, so that source must already be width x height.
        if (haveOverlayFiles || (isCameraEnabled && isScreenEnabled) || brightnessAdjustment != 0f || contrastAdjustment != 0f
                || (isCameraEnabled && (cameraLocation.left != 0 || cameraLocation.top != 0 || cameraLocation.right != width || cameraLocation.bottom != height))
                || (isScreenEnabled && (screenLocation.left != 0 || screenLocation.top != 0 || screenLocation.right != width || screenLocation.bottom != height))) {
            // useScreenData = true builds the mixer even though isStarted is still false here.
            configureMixer(true, brightnessAdjustment, contrastAdjustment);
        }

        // initialize base buffers, allocations and scripts
        w = width;
        h = height;
        // One type serves both RGBA buffers, because the color matrix maps pixel to pixel at full
        // output size.
        Type.Builder tb = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(w).setY(h);
        allocOutputRgb = Allocation.createTyped(rs, tb.create(), Allocation.USAGE_SCRIPT);
        allocOutputYuv = Allocation.createTyped(rs, tb.create(), Allocation.USAGE_SCRIPT);
        // setRGBtoYUV turns RGB into Y, U, V in the first three channels. setAdd shifts U and V by
        // half the channel range so their signed values fit unsigned bytes.
        scriptRgbToYuv = ScriptIntrinsicColorMatrix.create(rs);
        scriptRgbToYuv.setRGBtoYUV();
        scriptRgbToYuv.setAdd(0, 0.5f, 0.5f, 0);
        Type.Builder tbout = new Type.Builder(rs, Element.U8(rs)).setX(bufferSize);
        allocRealOutputYuv = Allocation.createTyped(rs, tbout.create(), Allocation.USAGE_SCRIPT);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // There is no Allocation.copy1DRangeToUnchecked for APIs < 23
            intermediateOutputBuffer = new byte[bufferSize];
        }

        // The converter script gets every layout value it needs to pack allocOutputYuv into
        // allocRealOutputYuv. That includes the strides, where the U plane starts (after
        // yOutputSize bytes), where the V plane starts (after a further uvOutputSize bytes) and
        // the format.
        scriptOutputBufferConverter = new ScriptC_convertToYUV(rs);
        scriptOutputBufferConverter.set_width(width);
        scriptOutputBufferConverter.set_height(height);
        scriptOutputBufferConverter.set_yStride(yOutputStride);
        scriptOutputBufferConverter.set_uvStride(uvOutputStride);
        scriptOutputBufferConverter.set_uStart(yOutputSize);
        scriptOutputBufferConverter.set_vStart(yOutputSize + uvOutputSize);
        scriptOutputBufferConverter.set_pixelFormat(actualEncoderPixelFormat);
        scriptOutputBufferConverter.set_yuvOut(allocRealOutputYuv);

        // Allocated only when the screen source is enabled; otherwise the field is set to null.
        if (isScreenEnabled) {
            intermediateScreenRgbBufferStride = screenWidth * 4;
            intermediateScreenRgbBuffer = new byte[intermediateScreenRgbBufferStride * screenHeight];
        } else
            intermediateScreenRgbBuffer = null;

        // isStarted must be true before configureBlur, which does nothing while not started.
        isStarted = true;
        if (isCameraEnabled)
            configureBlur(blurSize);
    }

    /**
     * This destroys the RenderScript objects and drops references. intermediateScreenRgbBuffer is
     * kept, so updateScreen still has its lock object.
     */
    public void close() {
        // Cleared first so configureMixer and configureBlur stop building objects for this
        // session. Calling close() twice is harmless because destroyObjects skips nulls.
        isStarted = false;
        destroyObjects(allocCameraInputYuv, allocCameraInputRgb, allocResizedCamera, allocRotatedCamera, allocScreen,
                allocStaticImage, allocMixedBitmaps, allocBlur, allocOutputRgb, allocOutputYuv, allocRealOutputYuv,
                scriptCameraYuvToRgb, scriptResizeCamera, scriptRotateCamera, scriptMixer, scriptBlur, scriptRgbToYuv,
                scriptOutputBufferConverter);
        allocCameraInputYuv = null;
        allocCameraInputRgb = null;
        allocResizedCamera = null;
        allocRotatedCamera = null;
        allocScreen = null;
        allocStaticImage = null;
        allocMixedBitmaps = null;
        allocBlur = null;
        allocOutputRgb = null;
        allocOutputYuv = null;
        allocRealOutputYuv = null;

        scriptCameraYuvToRgb = null;
        scriptResizeCamera = null;
        scriptRotateCamera = null;
        scriptMixer = null;
        scriptBlur = null;
        scriptRgbToYuv = null;
        scriptOutputBufferConverter = null;

        // Below API 23 the byte[] processCameraFrame recreates this buffer when needed; the
        // ByteBuffer variant relies on start() having made it.
        intermediateOutputBuffer = null;
    }

    /**
     * Both buffers must be array-backed, because array() is used. Before API 23 the whole
     * bufferSize bytes are put at the output buffer's position. From API 23 on, limit() bytes are
     * written into the backing array from index 0, ignoring position.
     */
    public void processCameraFrame(ByteBuffer frameDataIn, ByteBuffer imageDataOut) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                return;
            boolean haveCameraData = false;
            if (isCameraEnabled && frameDataIn != null) {
                // The whole backing array is copied into the camera allocation, so its size must
                // match that of the YUV type built in start().
                allocCameraInputYuv.copyFrom(frameDataIn.array());
                haveCameraData = true;
            }

            // Without new camera data the frame is still produced, and the mixer keeps whatever
            // camera allocation it was bound to last.
            processFrame(haveCameraData);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // There is no Allocation.copy1DRangeToUnchecked for APIs < 23
                allocRealOutputYuv.copyTo(intermediateOutputBuffer);
                imageDataOut.put(intermediateOutputBuffer);
            } else
                allocRealOutputYuv.copy1DRangeToUnchecked(0, imageDataOut.limit(), imageDataOut.array());
        } catch (Exception ex) {
            // Any failure, such as a buffer too small for put, is logged and swallowed; the output
            // buffer may then hold a partial or stale frame.
            StringWriter writer = new StringWriter();
            ex.printStackTrace(new PrintWriter(writer));
            Log.e("RsImageProcessor", String.format("processCameraFrame1 exception: %s\n%s", ex.toString(), writer.toString()));
        }
    }

    /**
     * Same flow as the ByteBuffer variant, but the output goes into a plain array at
     * imageDataOutOffset.
     */
    public void processCameraFrame(byte[] frameDataIn, byte[] imageDataOut, int imageDataOutOffset, int imageDataOutLength) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                return;
            boolean haveCameraData = false;
            if (isCameraEnabled && frameDataIn != null) {
                allocCameraInputYuv.copyFrom(frameDataIn);
                haveCameraData = true;
            }

            processFrame(haveCameraData);

            // copy1DRangeToUnchecked writes from index 0 of the array, so a nonzero offset also
            // goes through the intermediate buffer. For offset 16 and length 1382400, the frame is
            // copied whole, then System.arraycopy moves those bytes to index 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || imageDataOutOffset != 0) {
                // There is no Allocation.copy1DRangeToUnchecked for APIs < 23
                if (intermediateOutputBuffer == null)
                    intermediateOutputBuffer = new byte[bufferSize];
                allocRealOutputYuv.copyTo(intermediateOutputBuffer);
                System.arraycopy(intermediateOutputBuffer, 0, imageDataOut, imageDataOutOffset, imageDataOutLength);
            } else
                allocRealOutputYuv.copy1DRangeToUnchecked(0, imageDataOutLength, imageDataOut);
        } catch (Exception ex) {
            StringWriter writer = new StringWriter();
            ex.printStackTrace(new PrintWriter(writer));
            Log.e("RsImageProcessor", String.format("processCameraFrame2 exception: %s\n%s", ex.toString(), writer.toString()));
        }
    }

    /**
     * stride is the source's row length in bytes and may include padding beyond screenWidth * 4.
     */
    public void updateScreen(ByteBuffer screenBuffer, int stride) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;
        // processFrame locks the same array while copying it into an allocation, so a frame never
        // reads a half-written screen image.
        synchronized (intermediateScreenRgbBuffer) {
            // With padding, each row is read from its own start and packed tightly. For a
            // 1080-wide screen with stride 4352, row 1 is read at position 4352 and written at
            // 4320. Otherwise a single get fills the whole array from the current position.
            if (stride != intermediateScreenRgbBufferStride) {
                int pos = 0;
                byte[] dest = intermediateScreenRgbBuffer;
                for (int i = 0; i < screenHeight; i++) {
                    ((Buffer) screenBuffer).position(i * stride);
                    screenBuffer.get(dest, pos, intermediateScreenRgbBufferStride);
                    pos += intermediateScreenRgbBufferStride;
                }
            } else
                screenBuffer.get(intermediateScreenRgbBuffer);
        }
    }

    /**
     * Frames are dropped until a mixer exists, since allocStaticImage is only created with it. The
     * bitmap must be width x height to match that allocation.
     */
    public void updateOverlayImage(Bitmap bitmap) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;
        if (allocStaticImage != null)
            allocStaticImage.copyFrom(bitmap);
    }

    //
    // Private methods and functions
    //

    private static void destroyObjects(BaseObj... objs) {
        // Null entries are skipped, so close() works whatever subset of objects start() created.
        for (BaseObj obj : objs)
            if (obj != null)
                obj.destroy();
    }

    /**
     * imageAlloc follows the camera picture through each stage that exists, ending at the last one
     * run. The mixer or screen branch then replaces it before the color matrix and the output
     * converter.
     */
    private void processFrame(boolean haveCameraData) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;
        Allocation imageAlloc = null;

        if (isCameraEnabled && haveCameraData) {
            scriptCameraYuvToRgb.setInput(allocCameraInputYuv);
            scriptCameraYuvToRgb.forEach(allocCameraInputRgb);
            imageAlloc = allocCameraInputRgb;
            if (scriptResizeCamera != null) {
                scriptResizeCamera.setInput(imageAlloc);
                // Bicubic scaling of the RGBA camera frame to cameraResizedWidth x
                // cameraResizedHeight.
                scriptResizeCamera.forEach_bicubic(allocResizedCamera);
                imageAlloc = allocResizedCamera;
            }
            if (scriptRotateCamera != null) {
                // The kernel reads imageAlloc and writes into allocRotatedCamera, which start()
                // bound as rotatedOut.
                scriptRotateCamera.forEach_rotate(imageAlloc);
                imageAlloc = allocRotatedCamera;
            }
            // Checking scriptBlur too covers a radius set before start() on a processor whose
            // camera is disabled, where no blur objects were built.
            if (blurSize > 0 && scriptBlur != null) {
                scriptBlur.setInput(imageAlloc);
                scriptBlur.forEach(allocBlur);
                imageAlloc = allocBlur;
            }
        }

        if (scriptMixer != null) {
            // update mixer with allocations for camera, screen and static picture
            if (isCameraEnabled && imageAlloc != null)
                scriptMixer.set_cameraIn(imageAlloc);
            // The screen is copied into allocScreen each frame, since updateScreen may have
            // changed the array between frames.
            if (isScreenEnabled) {
                synchronized (intermediateScreenRgbBuffer) {
                    allocScreen.copyFrom(intermediateScreenRgbBuffer);
                }
                scriptMixer.set_screenIn(allocScreen);
            }
            // The kernel runs over the overlay image as its input and writes the composite through
            // the mixedOut binding into allocMixedBitmaps.
            scriptMixer.forEach_mixBitmaps(allocStaticImage);
            imageAlloc = allocMixedBitmaps;
        } else if (isScreenEnabled) {
            synchronized (intermediateScreenRgbBuffer) {
                // Held under the same lock as updateScreen, for the same reason as in the mixer
                // branch.
                allocOutputRgb.copyFrom(intermediateScreenRgbBuffer);
            }
            imageAlloc = allocOutputRgb;
        }

        // The color matrix writes Y, U, V per pixel. The converter then reads them and packs the
        // encoder's planes into allocRealOutputYuv, which processCameraFrame copies out.
        scriptRgbToYuv.forEach(imageAlloc, allocOutputYuv);
        scriptOutputBufferConverter.forEach_convertToYUV(allocOutputYuv);
    }

    /**
     * useScreenData true means a full rebuild, as start() requests; false means a setter call that
     * only changes brightness and contrast.
     */
    private void configureMixer(boolean useScreenData, float brightness, float contrast) {
        brightnessAdjustment = brightness;
        contrastAdjustment = contrast;
        // Before start() setters only store values, since start() decides whether a mixer is
        // needed at all. If none was built at start(), the first later change creates one, and
        // processFrame then routes every frame through it.
        if (!useScreenData && !isStarted)
            return;
        // Allocations and the script are built on start or on the first call after it. Later brightness and
        // contrast changes only update the values below.
        if (useScreenData || scriptMixer == null) {
            // base
            Type.Builder ta;
            int w = width;
            int h = height;

            // screen allocation
            if (isScreenEnabled) {
                // allocScreen has the screen's own size; the mixer places it using screenLocation.
                ta = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(screenWidth).setY(screenHeight);
                allocScreen = Allocation.createTyped(rs, ta.create(), Allocation.USAGE_SCRIPT);
            }
            ta = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(w).setY(h);
            // Overlay and composite share the output size, with one fresh allocation each.
            allocStaticImage = Allocation.createTyped(rs, ta.create(), Allocation.USAGE_SCRIPT);
            allocMixedBitmaps = Allocation.createTyped(rs, ta.create(), Allocation.USAGE_SCRIPT);

            // scripts
            scriptMixer = new ScriptC_mixBitmaps(rs);
            // cameraFirst is true only when the camera's z-order is strictly lower than the
            // screen's; equal values give false.
            scriptMixer.set_cameraFirst(cameraZOrder < screenZOrder);

            // The haveCamera and haveScreen flags tell the script which sources to draw. The
            // rectangle edges are passed only for enabled sources.
            scriptMixer.set_haveCamera(isCameraEnabled);
            if (isCameraEnabled) {
                scriptMixer.set_cameraXFrom(cameraLocation.left);
                scriptMixer.set_cameraXTo(cameraLocation.right);
                scriptMixer.set_cameraYFrom(cameraLocation.top);
                scriptMixer.set_cameraYTo(cameraLocation.bottom);
            }
            scriptMixer.set_haveScreen(isScreenEnabled);
            if (isScreenEnabled) {
                scriptMixer.set_screenXFrom(screenLocation.left);
                scriptMixer.set_screenXTo(screenLocation.right);
                scriptMixer.set_screenYFrom(screenLocation.top);
                scriptMixer.set_screenYTo(screenLocation.bottom);
            }
            scriptMixer.set_mixedOut(allocMixedBitmaps);
        }

        // update non-alpha settings
        if (contrastAdjustment == 0f && brightnessAdjustment == 0)
            scriptMixer.set_cameraAdjustY(false);
        else {
            // With both values at 0 the script skips the adjustment entirely; otherwise it applies
            // both factors together.
            scriptMixer.set_cameraAdjustY(true);

            // Brightness becomes an offset on a 0..255 scale: 10 gives 127, and -5 gives -63.5.
            float br = brightnessAdjustment * 12.7f;
            scriptMixer.set_cameraBrightness(br);
            // With C = contrast * 12.7, the factor is 259(C+255) / (255(259-C)). Contrast 0 gives
            // 1, contrast 10 gives about 2.94, and -10 gives about 0.34. The factor grows without
            // bound as contrast nears 259/12.7 ≈ 20.39 and turns negative beyond it.
            float con = 259.f * (contrastAdjustment * 12.7f + 255.f) / (255.f * (259.f - contrastAdjustment * 12.7f));
            scriptMixer.set_cameraContrast(con);
        }
    }

    /**
     * start() calls this again after isStarted is set, so a radius stored earlier takes effect
     * then.
     */
    private void configureBlur(int value) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;
        blurSize = value;
        if (!isStarted)
            return;
        // A value of 0 or less leaves any existing blur objects in place; processFrame skips the
        // stage because blurSize is not positive.
        if (value > 0) {
            if (scriptBlur == null) {
                // Sized to the rotated camera size. That matches the last camera stage, because
                // when resize and rotate are both skipped the camera size already equals the
                // location size.
                Type.Builder tb = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(cameraRotatedWidth).setY(cameraRotatedHeight);
                allocBlur = Allocation.createTyped(rs, tb.create(), Allocation.USAGE_SCRIPT);
                scriptBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            }
            // ScriptIntrinsicBlur accepts radii above 0 and up to 25; other values make setRadius
            // throw.
            scriptBlur.setRadius(blurSize);
        }
    }
}

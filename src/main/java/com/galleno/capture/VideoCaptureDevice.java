/*
 * Opens a camera by index and shares it: create returns one instance per index from a static
 * table, adding a reference. When a caller asks for a larger width, height or framerate, create
 * reopens the camera with the new settings. startCapture opens the camera, sets size, format,
 * focus and an fps range, then previews onto either the caller's SurfaceView or an internal
 * SurfaceTexture, and each preview frame is passed to every registered listener. The table's lock
 * guards the count, the table and preview-target swaps, and release closes the camera when the
 * count reaches zero.
 */
package com.galleno.capture;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceView;

import com.galleno.common.FileLog;
import com.galleno.common.GlobalContext;
import com.galleno.common.PacketBuffer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

@SuppressWarnings({"WeakerAccess", "deprecation"})
public class VideoCaptureDevice {

    public interface EventListener {
        void onCameraUpdated(int width, int height, int framerate);
        void onNewImage(byte[] data, int start, int length);
    }

    private final boolean USE_OUR_ALLOCATOR = false;

    private static Object captureAllocatorLock = new Object();
    // Keyed by camera index, it holds each device that still has an outstanding reference; it also
    // serves as the lock for counts and preview swaps.
    private static final Hashtable<Integer, VideoCaptureDevice> activeCameras =
            new Hashtable<Integer, VideoCaptureDevice>();

    // The creator holds the first reference; each reuse through create adds one and each release
    // removes one.
    private int refCount = 1;
    private int cameraIndex = 0;
    private Camera camera = null;
    private SurfaceView sv = null;
    private SurfaceTexture surfaceTexture = null;
    private int width = 0;
    private int height = 0;
    private double framerate = 0;
    private int pixelFormat = 0;
    private int previewRotation = 0;
    private int facing = 0;
    private int captureFramerate = 0;
    private boolean adjustFramerate = false;
    private boolean variableFramerate = false;
    // Dispatch loops iterate over a toArray copy, so a listener may add or remove listeners during
    // a callback without disturbing that loop.
    private Vector listeners = new Vector();
    // Emptied by stopCameraPreview, which releases each buffer as it removes it.
    private Queue<PacketBuffer> receiveQueue = new ConcurrentLinkedQueue<PacketBuffer>();
    private int receiveBufferActualSize = 0;
    private boolean isZoomSupported = false;
    private boolean isSmoothZoomSupported = false;
    private int maxZoom = 0;

    private VideoCaptureDevice(int cameraIndex, int width, int height, int framerate,
                              int pixelFormat, SurfaceView sv, int previewRotation) {
        this.cameraIndex = cameraIndex;
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        this.pixelFormat = pixelFormat;
        this.previewRotation = previewRotation;
        this.sv = sv;
        // Preview target used when no SurfaceView is set; it is constructed with cameraIndex as
        // its texture name argument.
        this.surfaceTexture = new SurfaceTexture(cameraIndex);
        // If opening or configuring fails, the camera, if opened, and the texture are released
        // before the exception propagates, so the instance never enters the table.
        try {
            startCapture();
        } catch (RuntimeException ex) {
            releaseCapture();
            surfaceTexture.release();
            throw ex;
        }
    }

    public static VideoCaptureDevice create(int cameraIndex, int width, int height, int framerate,
                                            int pixelFormat, SurfaceView sv, int previewRotation) {
        synchronized (activeCameras) {
            VideoCaptureDevice result = activeCameras.get(cameraIndex);
            // On reuse, the request's pixelFormat and previewRotation are ignored.
            if (result != null) {
                // The device exists already
                result.addRef();
                // A reopen happens when any one of the requested width, height or framerate is
                // larger, and then all three take the request's values.
                if (result.width < width || result.height < height || result.framerate < framerate) {
                    result.upgrade(width, height, framerate);
                }
                // A null view keeps the current preview target, while a different non-null view
                // moves the preview to it.
                if (sv != null) {
                    result.surfaceView(sv);
                }
            } else {
                // New device
                result = new VideoCaptureDevice(cameraIndex, width, height, framerate, pixelFormat,
                        sv, previewRotation);
                // The table entry is added only after construction succeeded.
                activeCameras.put(cameraIndex, result);
            }
            return result;
        }
    }

    // Passes width*height*4 and numberOfBuffers*3 to GlobalContext.initializeExtra under the
    // allocator lock; for 1280x720 with 4 buffers these are 3686400 and 12.
    public static void initialize(int numberOfBuffers, int width, int height) {
        synchronized (captureAllocatorLock) {
            GlobalContext.initializeExtra(
                    width * height * 4,
                    numberOfBuffers * 3
            );
        }
    }

    public static void uninitialize() {
    }

    // Frees the camera and the texture but leaves the table alone; release calls this once the
    // count reaches zero.
    public void close() {
        releaseCapture();
        surfaceTexture.release();
    }

    public SurfaceView surfaceView() {
        synchronized (activeCameras) {
            return sv;
        }
    }

    // Passing the same view changes nothing. Otherwise the preview is stopped, the target is
    // swapped and the preview restarts, and a restart failure is logged rather than thrown, so the
    // new view stays assigned.
    public void surfaceView(SurfaceView sv) {
        synchronized (activeCameras) {
            if (this.sv != sv) {
                stopCameraPreview();
                this.sv = sv;
                try {
                    startCameraPreview();
                } catch (Exception ex) {
                    FileLog.Loge("VideoCaptureDevice", "Failed to restart preview: %s", ex.toString());
                }
            }
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFacing() {
        return facing;
    }

    public int getCaptureFramerate() {
        return captureFramerate;
    }

    public boolean getAdjustFramerate() {
        return adjustFramerate;
    }

    public boolean getVariableFramerate() {
        return variableFramerate;
    }

    public Camera getCamera() {
        synchronized (activeCameras) {
            return camera;
        }
    }

    // More releases than creates is only logged; the entry is removed and the device closed either
    // way.
    public void release() {
        synchronized (activeCameras) {
            refCount--;
            if (refCount <= 0) {
                if (refCount < 0) {
                    FileLog.Logw("VideoCaptureDevice", "Camera %d negative ref count", cameraIndex);
                }
                activeCameras.remove(cameraIndex);
                close();
            }
        }
    }

    public void addEventListener(EventListener eventListener) {
        listeners.add(eventListener);
    }

    public void removeEventListener(EventListener eventListener) {
        listeners.remove(eventListener);
    }

    private void addRef() {
        synchronized (activeCameras) {
            refCount++;
        }
    }

    // The open camera is released first because startCapture calls Camera.open on the same index
    // again. Listeners learn the new size before the reopen, while no frames are flowing. If the
    // reopen fails, the camera stays released and the exception reaches create.
    private void upgrade(int width, int height, int framerate) {
        releaseCapture();
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        if (!listeners.isEmpty()) {
            for (Object item : listeners.toArray()) {
                EventListener eventListener = (EventListener) item;
                eventListener.onCameraUpdated(width, height, framerate);
            }
        }
        try {
            startCapture();
        } catch (RuntimeException ex) {
            releaseCapture();
            throw ex;
        }
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void startCapture() {
        FileLog.Logd("VideoCaptureDevice",
                "Start capturing camera %d, pixel format %d, resolution %dx%d, desired framerate %d",
                cameraIndex, pixelFormat, width, height, captureFramerate);
        // Size of a 4:2:0 frame at 12 bits per pixel, so 640x480 gives 460800 bytes.
        receiveBufferActualSize = width * height * 3 / 2;
        camera = Camera.open(cameraIndex);
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraIndex, cameraInfo);
        facing = cameraInfo.facing;
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewFormat(pixelFormat);
        parameters.setPreviewSize(width, height);
        // Continuous video focus is set only when the camera lists it, since setParameters rejects
        // an unsupported mode.
        if (parameters.getSupportedFocusModes()
                .contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        List<Integer> supportedPreviewFormats = parameters.getSupportedPreviewFormats();
        FileLog.Logd("VideoCaptureDevice", "Available preview pixel formats:");
        for (Integer value : supportedPreviewFormats) {
            FileLog.Logd("VideoCaptureDevice", "%d", value.intValue());
        }

        // Log supported framerates
        List<int[]> supportedFramerates = parameters.getSupportedPreviewFpsRange();
        FileLog.Logd("VideoCaptureDevice", "Available framerates:");
        for (int[] framerates : supportedFramerates) {
            FileLog.Logd("VideoCaptureDevice", "%d - %d", framerates[0], framerates[1]);
        }

        // Try to find exact fixed framerate
        adjustFramerate = false;
        variableFramerate = false;
        captureFramerate = 0;
        // Index into supportedFramerates, or -1 until a range is picked. Ranges are in frames per
        // second times 1000, hence framerate * 1000.
        int chosenFramerate = -1;
        int index = 0;
        for (int[] framerates : supportedFramerates) {
            // First pass takes the first fixed range (min equals max) at or above the target. For
            // a target of 30 with [15000,15000] and [30000,30000], it picks the second, sets
            // captureFramerate to 30000 and leaves adjust false. With only [60000,60000], it picks
            // that range and sets adjust true.
            if (framerates[0] == framerates[1] && framerates[1] >= framerate * 1000) {
                if (framerates[1] > framerate * 1000) {
                    adjustFramerate = true;
                }
                captureFramerate = framerates[1];
                chosenFramerate = index;
                break;
            }
            index++;
        }

        // Index of the best range that falls short of the target: the highest max, with ties
        // broken by the higher min; -1 until one is seen.
        int minFramerateDelta = -1;
        if (chosenFramerate < 0) {
            // Exact framrate not found, use auto framerates
            index = -1;
            for (int[] framerates : supportedFramerates) {
                index++;
                // Second pass takes the first range, fixed or not, whose max reaches the target
                // and marks the rate variable. captureFramerate stays 0 on this path and the
                // fallback.
                if (framerates[1] >= framerate * 1000) {
                    if (framerates[1] > framerate * 1000) {
                        adjustFramerate = true;
                    }
                    variableFramerate = true;
                    chosenFramerate = index;
                    break;
                } else if (minFramerateDelta < 0 ||
                           supportedFramerates.get(minFramerateDelta)[1] < framerates[1] ||
                           supportedFramerates.get(minFramerateDelta)[1] == framerates[1] &&
                           supportedFramerates.get(minFramerateDelta)[0] < framerates[0]) {
                    minFramerateDelta = index;
                }
            }
            // Fallback when nothing reaches the target. For a target of 60 with [15000,30000] and
            // [30000,30000], both fall short; the second wins the tie on its higher min and is
            // applied with adjust and variable both true.
            if (chosenFramerate < 0 && minFramerateDelta >= 0) {
                // Can't meet framerate requirements
                adjustFramerate = true;
                variableFramerate = true;
                chosenFramerate = minFramerateDelta;
            }
        }
        if (chosenFramerate >= 0) {
            // Apply required framerate
            FileLog.Logd("VideoCaptureDevice", "Chosen framerate %d - %d",
                    supportedFramerates.get(chosenFramerate)[0],
                    supportedFramerates.get(chosenFramerate)[1]);
            parameters.setPreviewFpsRange(
                    supportedFramerates.get(chosenFramerate)[0],
                    supportedFramerates.get(chosenFramerate)[1]);
        } else {
            // Only reached when the camera lists no ranges; no fps range is set, and both flags
            // are raised.
            FileLog.Logd("VideoCaptureDevice", "No framerates chosen");
            adjustFramerate = true;
            variableFramerate = true;
        }

        // Check zoom
        isZoomSupported = parameters.isZoomSupported();
        isSmoothZoomSupported = parameters.isSmoothZoomSupported();
        maxZoom = parameters.getMaxZoom();

        // All parameters are applied in one call, before the preview starts.
        camera.setParameters(parameters);
        startCameraPreview();
    }

    private void releaseCapture() {
        // The null check lets this run after a failed open, or twice in a row, such as on
        // upgrade's failure path followed by close.
        if (camera != null) {
            stopCameraPreview();
            camera.release();
            camera = null;
        }
    }

    @SuppressWarnings("deprecation")
    private void startCameraPreview() {
        try {
            // With a SurfaceView, the preview gets its rotation and holder. Without one, any
            // display is detached and the internal texture becomes the target, so frames still
            // arrive.
            if (sv != null) {
                camera.setDisplayOrientation(previewRotation);
                camera.setPreviewDisplay(sv.getHolder());                
            } else {                
                camera.setPreviewDisplay(null);
                camera.setPreviewTexture(surfaceTexture);
            }
        } catch (Exception ex) {
            // Only logged; the callback is set and the preview started anyway.
            FileLog.Loge("VideoCaptureDevice", "setPreviewDisplay failed: %s", ex.toString());
        }
        // With setPreviewCallback, the camera hands over a newly allocated array for every frame.
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                VideoCaptureDevice.this.onPreviewFrame(data);
            }
        });
        camera.startPreview();
    }

    private void stopCameraPreview() {
        try {
            // The callback is removed before stopping, so no frame reaches listeners afterwards.
            // Each step has its own try, so one failure does not skip the rest, including the
            // queue drain.
            camera.setPreviewCallback(null);
        } catch (Exception ex) {
            FileLog.Loge("VideoCaptureDevice", "Failed to reset preview callback: " + ex.toString());
        }
        try {
            camera.stopPreview();
        } catch (Exception ex) {
            FileLog.Loge("VideoCaptureDevice", "Failed to stop preview: " + ex.toString());
        }
        // Each queued buffer is released once, then removed.
        while (receiveQueue.size() > 0) {
            PacketBuffer packetBuffer = receiveQueue.peek();
            packetBuffer.Release();
            receiveQueue.poll();
        }
    }

    // Listeners receive the camera's array itself, from offset 0 for its full length. An exception
    // from any listener is swallowed and skips the remaining listeners for that frame.
    public void onPreviewFrame(byte[] data) {
        try {
            int size = data.length;            

            if (!listeners.isEmpty()) {
                for (Object item : listeners.toArray()) {
                    EventListener eventListener = (EventListener) item;
                    eventListener.onNewImage(data, 0, size);
                }
            }
        } catch (Exception ignored) {
        }
    }
}

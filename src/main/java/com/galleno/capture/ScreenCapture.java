/*
 * Shares one screen-recording projection among callers: create builds it from the permission
 * result on the first call, and after that hands back the same object with its reference count
 * raised. Each create must be paired with a release. The count and the single shared slot are
 * guarded by one lock. When the last holder releases, the slot is cleared and the projection is
 * stopped. Display density is read once, at construction, from the main activity's display.
 */
package com.galleno.capture;

import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import com.galleno.common.FileLog;
import com.galleno.common.GlobalContext;

@SuppressWarnings("WeakerAccess")
public class ScreenCapture {

    /**
     * The one live instance, or null. While it is set, create ignores its arguments and returns
     * this object.
     */
    private static ScreenCapture activeScreenCapture = null;
    private static Object syncObject = new Object();

    /**
     * Starts at 1 because the caller of create that builds the instance holds the first reference.
     */
    private int refCount = 1;
    private MediaProjectionManager mediaProjectionManager = null;
    private int mediaProjectionResultCode = 0;
    private Intent mediaProjectionResultData = null;
    private MediaProjection mediaProjection = null;
    private int density = 0;

    private ScreenCapture(MediaProjectionManager mediaProjectionManager, int mediaProjectionResultCode,
                          Intent mediaProjectionResultData) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.mediaProjectionManager = mediaProjectionManager;
            this.mediaProjectionResultCode = mediaProjectionResultCode;
            this.mediaProjectionResultData = mediaProjectionResultData;
            // Get density of the display
            density = 160;
            // 160 stays as the density if reading the main activity's display metrics throws, for
            // example when mainActivity is null.
            try {
                Display display = GlobalContext.mainActivity.getWindowManager().getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                density = metrics.densityDpi;
            } catch (Exception ignored) {
            }
            // The projection is obtained once here, and later callers share it rather than calling
            // getMediaProjection again.
            mediaProjection = this.mediaProjectionManager.getMediaProjection(this.mediaProjectionResultCode,
                    this.mediaProjectionResultData);
        }
    }

    public static ScreenCapture create(MediaProjectionManager mediaProjectionManager,
                                       int mediaProjectionResultCode, Intent mediaProjectionResultData) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            throw new UnsupportedOperationException("Screen capture is supported on Android 5.0+");
        }
        // Only a negative result code passes: -1 is accepted, while 0 or any positive code throws,
        // as does a null manager or intent.
        if (mediaProjectionManager == null ||
                mediaProjectionResultCode >= 0 ||
                mediaProjectionResultData == null) {
            throw new IllegalArgumentException();
        }

        // Lookup and install run under the same lock as release, so two racing callers cannot both
        // build a projection, and a release cannot clear the slot between the lookup and addRef.
        synchronized (syncObject) {
            ScreenCapture result = activeScreenCapture;
            if (result != null) {
                // The device exists already
                result.addRef();
            } else {
                // New device
                result = new ScreenCapture(mediaProjectionManager, mediaProjectionResultCode,
                        mediaProjectionResultData);
                activeScreenCapture = result;
            }
            return result;
        }
    }

    /**
     * Stops and drops the projection without touching the count or the shared slot, and release
     * calls it once the count reaches zero. Afterwards getMediaProjection returns null.
     */
    public void close() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mediaProjection != null) {
                mediaProjection.stop();
                mediaProjection = null;
            }
        }
    }

    public MediaProjection getMediaProjection() {
        return mediaProjection;
    }

    public int getDensity() {
        return density;
    }

    /**
     * A count below zero means more releases than creates. This is logged, but the slot is still
     * cleared and close runs again, which does nothing once the projection is null.
     */
    public void release() {
        synchronized (syncObject) {
            refCount--;
            if (refCount <= 0) {
                if (refCount < 0) {
                    FileLog.Logw("ScreenCapture", "Screen capture negative ref count");
                }
                activeScreenCapture = null;
                close();
            }
        }
    }

    /**
     * Called from inside create's synchronized block; Java monitors are reentrant, so taking
     * syncObject again here does not block.
     */
    private void addRef() {
        synchronized (syncObject) {
            refCount++;
        }
    }
}

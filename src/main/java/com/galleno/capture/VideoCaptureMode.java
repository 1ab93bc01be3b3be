/*
 * Plain settings holder for a video source: frame size, rate, codec and pixel format, an optional
 * region and media source, and the permission result for screen recording. Fields start at zero or
 * null, and the codec starts at Uncompressed.
 */
package com.galleno.capture;

import android.content.Intent;
import android.graphics.Rect;
import android.media.projection.MediaProjectionManager;

import com.galleno.common.Codec_t;
import com.galleno.media.IMediaSource;

@SuppressWarnings("WeakerAccess")
public class VideoCaptureMode {

    public int width = 0;
    public int height = 0;
    public double framerate = 0;
    public Codec_t codec = Codec_t.Uncompressed;
    public int pixelFormat = 0;

    public Rect region = null;
    public IMediaSource mediaSource = null;

    // Screen recording parameters
    public MediaProjectionManager mediaProjectionManager = null;
    public int mediaProjectionResultCode = 0;
    public Intent mediaProjectionResultData = null;
}

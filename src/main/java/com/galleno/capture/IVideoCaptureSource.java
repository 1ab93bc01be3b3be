/*
 * Extends the media source contract with settings for a capture that encodes video and places a
 * camera layer, a screen layer and lists of text and image overlays, each with its own z-order.
 * Encoder settings are codec, bitrate, profile, level and keyframe interval, while captureWidth
 * and captureHeight are kept apart from the encoded width and height. takeSnapshot returns a
 * Callable, so the snapshot stream is produced only when the caller invokes it.
 */
package com.galleno.capture;

import android.graphics.Rect;
import android.view.SurfaceView;

import com.galleno.common.Codec_t;
import com.galleno.common.Rational;
import com.galleno.media.IMediaSource;
import com.galleno.media.OverlayImage;
import com.galleno.media.OverlayText;

import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.Callable;

//Video capture source acting as a media source
public interface IVideoCaptureSource extends IMediaSource {
    //PROPERTIES
    int cameraId();
    void cameraId(int value);

    Codec_t codec();
    void codec(Codec_t value);

    //Encoding bitrate
    int bitrate();
    void bitrate(int value);

    //Video size
    int width();
    void width(int value);
    int height();
    void height(int value);

    //Nominal framerate
    Rational framerate();
    void framerate(Rational value);

    Rect cameraLocation();
    void cameraLocation(Rect value);

    int cameraZOrder();
    void cameraZOrder(int value);

    int cameraRotation();
    void cameraRotation(int value);

    /**
     * Both accessors of this flag, and of the screen flag below, share the is-prefixed name and
     * differ only by the boolean argument.
     */
    boolean isCameraEnabled();
    void isCameraEnabled(boolean value);

    Rect screenLocation();
    void screenLocation(Rect value);

    int screenZOrder();
    void screenZOrder(int value);

    boolean isScreenEnabled();
    void isScreenEnabled(boolean value);

    /**
     * Unlike the other properties this one is an Android view, which ties implementations to the
     * UI layer.
     */
    SurfaceView previewControl();
    void previewControl(SurfaceView value);

    float brightness();
    void brightness(float value);

    float contrast();
    void contrast(float value);

    int blurSize();
    void blurSize(int value);

    /**
     * Overlay texts and images are whole lists set at once, each list with a single z-order shared
     * by all its items.
     */
    List<OverlayText> overlayTexts();
    void overlayTexts(List<OverlayText> value);

    int overlayTextsZOrder();
    void overlayTextsZOrder(int value);

    List<OverlayImage> overlayImages();
    void overlayImages(List<OverlayImage> value);

    int overlayImagesZOrder();
    void overlayImagesZOrder(int value);

    int profile();
    void profile(int value);

    int level();
    void level(int value);

    int keyframeInterval();
    void keyframeInterval(int value);

    /**
     * Separate from width and height above, so the captured size and the encoded video size can be
     * set apart.
     */
    int captureWidth();
    void captureWidth(int value);

    int captureHeight();
    void captureHeight(int value);

    //PUBLIC METHODS
    Callable<OutputStream> takeSnapshot();
}

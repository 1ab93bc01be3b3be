package com.galleno.capture;

import com.galleno.common.Codec_t;
import com.galleno.common.Rational;
import com.galleno.media.IMediaSource;

//Video capture or processing source
public interface IVideoCaptureSource2 extends IMediaSource {
    //PROPERTIES
    Codec_t codec();
    /**
     * Unlike IVideoCaptureSource there is no camera id or layer layout. Inputs are attached as
     * sources identified by kind and id.
     */
    void codec(Codec_t value);

    int bitrate();
    void bitrate(int value);

    int width();
    void width(int value);

    int height();
    void height(int value);

    int keyframeInterval();
    void keyframeInterval(int value);

    int profile();
    void profile(int value);

    int level();
    void level(int value);

    Rational framerate();
    void framerate(Rational value);

    //Preview control object
    Object previewControl();
    /**
     * Typed as Object rather than SurfaceView, so callers must pass whatever view type the
     * implementation expects.
     */
    void previewControl(Object value);

    //PUBLIC METHODS
    //Configure a new video capture/processing source which produces frames
    void setSource(VideoSourceKind kind, String sourceId, VideoSourceAdditionalParameters additionalSettings) throws Exception;

    //Set current capture mode
    void setCaptureMode(VideoSourceKind kind, String sourceId, VideoCaptureMode captureSettings) throws Exception;

    //Remove one of the configured video capture/processing sources
    void removeSource(VideoSourceKind kind, String sourceId) throws Exception;
}

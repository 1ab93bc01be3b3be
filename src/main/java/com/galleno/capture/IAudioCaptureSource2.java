package com.galleno.capture;

import com.galleno.common.Codec_t;
import com.galleno.media.IMediaSource;

//Audio capture or processing source
public interface IAudioCaptureSource2 extends IMediaSource {
    //PROPERTIES
    int bitrate();

    void bitrate(int value);

    int sampleRate();

    void sampleRate(int value);

    int channels();

    void channels(int value);

    Codec_t codec();

    /**
     * Unlike IAudioCaptureSource there is no device id. Sources are added, configured and removed
     * by kind plus source id, and each of those calls may throw.
     */
    void codec(Codec_t value);

    //PUBLIC METHODS
    //Configure a new audio capture source which produces samples
    void setSource(AudioSourceKind kind, String sourceId, AudioSourceAdditionalParameters additionalSettings) throws Exception;

    //Set current capture mode
    void setCaptureMode(AudioSourceKind kind, String sourceId, AudioCaptureMode mode) throws Exception;

    //Remove one of the configured sources
    void removeSource(AudioSourceKind kind, String sourceId) throws Exception;
}

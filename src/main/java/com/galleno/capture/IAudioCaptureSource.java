package com.galleno.capture;

import com.galleno.common.Codec_t;
import com.galleno.media.IMediaSource;

//Audio capture source using the device identified by 'deviceId'
public interface IAudioCaptureSource extends IMediaSource {
    //PROPERTIES
    int deviceId();
    /**
     * Each property is a same-named getter and setter pair rather than get/set prefixes.
     */
    void deviceId(int value);

    int bitrate();
    void bitrate(int value);

    int sampleRate();
    void sampleRate(int value);

    int channels();
    void channels(int value);

    Codec_t codec();
    void codec(Codec_t value);
}

package com.galleno.capture;

import com.galleno.common.Codec_t;
import com.galleno.common.SampleFormat_t;
import com.galleno.media.IMediaSource;

//Defines the audio encoding and decoding properties
public class AudioCaptureMode {
    //PUBLIC FIELDS
    //Current audio capture sample rate
    public int sampleRate = 0;

    //Current audio capture number of channels
    public int channels = 0;

    //Current audio codec to be used for audio encoding
    public Codec_t codec = Codec_t.Uncompressed;

    //Exact PCM sample format
    public SampleFormat_t sampleFormat = SampleFormat_t.None;

    //Media source producing samples
    public IMediaSource mediaSource = null;
}

package com.galleno.capture;

//List of audio capture sources supported by the audio capture instance
public enum AudioSourceKind {
    /**
     * Paired with a source id when sources are set or removed.
     */
    CaptureDevice,		//Capture using one of the audio device
    Manual,				//Locally produced audio samples
    IMediaSource		//Samples obtained from another media source/stream
}

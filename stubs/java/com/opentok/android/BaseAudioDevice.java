// Stand-in for the OpenTok (Vonage Video) Android SDK's BaseAudioDevice (the SDK can't run here).
// Written from the SDK's documented interface for custom audio devices; not the SDK's code. No
// audio flows: captured samples written to the bus are dropped and no samples come back to render,
// and the stand-in sessions never call the device.
package com.opentok.android;

import java.nio.ByteBuffer;

public abstract class BaseAudioDevice {

    public static class AudioSettings {
        private final int sampleRate;
        private final int numChannels;

        public AudioSettings(int sampleRate, int numChannels) {
            this.sampleRate = sampleRate;
            this.numChannels = numChannels;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public int getNumChannels() {
            return numChannels;
        }
    }

    public static class AudioBus {

        AudioBus() {
        }

        public void writeCaptureData(ByteBuffer data, int numberOfSamples) {
        }

        /** Returns how many samples were written into data: always none here. */
        public int readRenderData(ByteBuffer data, int numberOfSamples) {
            return 0;
        }
    }

    private final AudioBus audioBus = new AudioBus();

    public AudioBus getAudioBus() {
        return audioBus;
    }

    public abstract boolean initCapturer();

    public abstract boolean startCapturer();

    public abstract boolean stopCapturer();

    public abstract boolean destroyCapturer();

    public abstract boolean initRenderer();

    public abstract boolean startRenderer();

    public abstract boolean stopRenderer();

    public abstract boolean destroyRenderer();

    public abstract int getEstimatedCaptureDelay();

    public abstract int getEstimatedRenderDelay();

    public abstract AudioSettings getCaptureSettings();

    public abstract AudioSettings getRenderSettings();

    public abstract void onPause();

    public abstract void onResume();
}

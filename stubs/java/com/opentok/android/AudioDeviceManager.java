// Stand-in for the OpenTok (Vonage Video) Android SDK's AudioDeviceManager (the SDK can't run
// here). Written from the app's callers; not the SDK's code. Holds the process's audio device.
package com.opentok.android;

public class AudioDeviceManager {
    private static BaseAudioDevice audioDevice;

    public static BaseAudioDevice getAudioDevice() {
        return audioDevice;
    }

    public static void setAudioDevice(BaseAudioDevice audioDevice) {
        AudioDeviceManager.audioDevice = audioDevice;
    }
}

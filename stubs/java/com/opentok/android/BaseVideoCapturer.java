// Stand-in for the OpenTok (Vonage Video) Android SDK's BaseVideoCapturer (the SDK can't run
// here). Written from the app's callers; not the SDK's code. Nothing is captured.
package com.opentok.android;

public class BaseVideoCapturer {

    BaseVideoCapturer() {
    }

    public void stopCapture() {
    }

    public void destroy() {
    }
}

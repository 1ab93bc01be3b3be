// Stand-in for the OpenTok (Vonage Video) Android SDK's OpentokError (the SDK can't run here).
// Written from the app's callers; not the SDK's code.
package com.opentok.android;

public class OpentokError {
    private final String message;

    OpentokError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

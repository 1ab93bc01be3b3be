// Stand-in for the OpenTok (Vonage Video) Android SDK's Connection (the SDK can't run here).
// Written from the app's callers; not the SDK's code. One per connected Session.
package com.opentok.android;

public class Connection {
    private final String connectionId;

    Connection(String connectionId) {
        this.connectionId = connectionId;
    }

    public String getConnectionId() {
        return connectionId;
    }
}

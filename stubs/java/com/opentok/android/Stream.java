// Stand-in for the OpenTok (Vonage Video) Android SDK's Stream (the SDK can't run here). Written
// from the app's callers; not the SDK's code. A published stream, shared by every session that
// sees it; audio and video follow its publisher's settings. No media flows, so the video size is
// a nominal 640x480.
package com.opentok.android;

public class Stream {
    private final String streamId;
    private final PublisherKit publisher;
    private final Connection connection;

    Stream(String streamId, PublisherKit publisher, Connection connection) {
        this.streamId = streamId;
        this.publisher = publisher;
        this.connection = connection;
    }

    public String getStreamId() {
        return streamId;
    }

    public String getName() {
        return publisher.name;
    }

    public boolean hasAudio() {
        return publisher.publishAudio;
    }

    public boolean hasVideo() {
        return publisher.publishVideo;
    }

    public Connection getConnection() {
        return connection;
    }

    public int getVideoWidth() {
        return 640;
    }

    public int getVideoHeight() {
        return 480;
    }
}

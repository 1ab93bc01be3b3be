// Stand-in for the OpenTok (Vonage Video) Android SDK's PublisherKit (the SDK can't run here).
// Written from the app's callers; not the SDK's code. No media is captured or sent.
package com.opentok.android;

import android.content.Context;
import android.view.View;

/**
 * Unlike the SDK's publisher, this stub captures and sends no media: with no renderer given its
 * view stays a black View, and changing audio or video only notifies the stub Session.
 */
public class PublisherKit {

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    final String name;
    final BaseVideoRenderer renderer;
    private final BaseVideoCapturer capturer = new BaseVideoCapturer();
    PublisherListener publisherListener;
    boolean publishAudio = true;
    boolean publishVideo = true;
    Stream stream;
    Session session;

    PublisherKit(Context context, String name, BaseVideoRenderer renderer) {
        this.name = name;
        this.renderer = renderer != null ? renderer : new PlainViewRenderer(context);
    }

    public void setPublisherListener(PublisherListener publisherListener) {
        this.publisherListener = publisherListener;
    }

    public BaseVideoRenderer getRenderer() {
        return renderer;
    }

    public View getView() {
        return renderer.getView();
    }

    public void setStyle(String key, String value) {
        renderer.setStyle(key, value);
    }

    public Stream getStream() {
        return stream;
    }

    public BaseVideoCapturer getCapturer() {
        return capturer;
    }

    public void setPublishAudio(boolean publishAudio) {
        if (this.publishAudio == publishAudio) return;
        this.publishAudio = publishAudio;
        if (session != null) session.streamChanged(stream, true, publishAudio);
    }

    public void setPublishVideo(boolean publishVideo) {
        if (this.publishVideo == publishVideo) return;
        this.publishVideo = publishVideo;
        if (session != null) session.streamChanged(stream, false, publishVideo);
    }
}

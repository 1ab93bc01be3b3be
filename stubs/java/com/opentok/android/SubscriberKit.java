// Stand-in for the OpenTok (Vonage Video) Android SDK's SubscriberKit (the SDK can't run here).
// Written from the app's callers; not the SDK's code. No media is received; the listeners hear
// when the stream's publisher turns its audio or video on or off.
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class SubscriberKit {

    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriber);

        void onDisconnected(SubscriberKit subscriber);

        void onError(SubscriberKit subscriber, OpentokError error);
    }

    public interface StreamListener {
        void onReconnected(SubscriberKit subscriber);

        void onDisconnected(SubscriberKit subscriber);

        default void onAudioEnabled(SubscriberKit subscriber) {
        }

        default void onAudioDisabled(SubscriberKit subscriber) {
        }
    }

    public interface VideoListener {
        void onVideoDataReceived(SubscriberKit subscriber);

        void onVideoDisabled(SubscriberKit subscriber, String reason);

        void onVideoEnabled(SubscriberKit subscriber, String reason);

        void onVideoDisableWarning(SubscriberKit subscriber);

        void onVideoDisableWarningLifted(SubscriberKit subscriber);
    }

    final Stream stream;
    final BaseVideoRenderer renderer;
    SubscriberListener subscriberListener;
    private StreamListener streamListener;
    private VideoListener videoListener;
    private boolean subscribeToAudio = true;

    SubscriberKit(Context context, Stream stream, BaseVideoRenderer renderer) {
        this.stream = stream;
        this.renderer = renderer != null ? renderer : new PlainViewRenderer(context);
    }

    public void setSubscriberListener(SubscriberListener subscriberListener) {
        this.subscriberListener = subscriberListener;
    }

    public void setStreamListener(StreamListener streamListener) {
        this.streamListener = streamListener;
    }

    public void setVideoListener(VideoListener videoListener) {
        this.videoListener = videoListener;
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

    /**
     * This only stores the flag, which nothing in this stub reads, while in the SDK it stops this
     * subscriber from receiving the stream's audio.
     */
    public void setSubscribeToAudio(boolean subscribeToAudio) {
        this.subscribeToAudio = subscribeToAudio;
    }

    void streamChanged(boolean audio, boolean enabled) {
        if (audio) {
            if (streamListener == null) return;
            if (enabled) streamListener.onAudioEnabled(this);
            else streamListener.onAudioDisabled(this);
        } else {
            renderer.onVideoPropertiesChanged(enabled);
            if (videoListener == null) return;
            if (enabled) videoListener.onVideoEnabled(this, "publishVideo");
            else videoListener.onVideoDisabled(this, "publishVideo");
        }
    }
}

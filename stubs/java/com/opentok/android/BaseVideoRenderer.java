// Stand-in for the OpenTok (Vonage Video) Android SDK's BaseVideoRenderer (the SDK can't run here).
// Written from the app's callers; not the SDK's code. The stand-in delivers no frames.
package com.opentok.android;

import android.view.View;

import java.nio.ByteBuffer;

public abstract class BaseVideoRenderer {
    public static final String STYLE_VIDEO_SCALE = "STYLE_VIDEO_SCALE";
    public static final String STYLE_VIDEO_FIT = "STYLE_VIDEO_FIT";
    public static final String STYLE_VIDEO_FILL = "STYLE_VIDEO_FILL";

    /** One I420 video frame: the Y plane, then U, then V, in one buffer. */
    public static final class Frame {
        private final ByteBuffer buffer;
        private final int width;
        private final int height;
        private final int yStride;
        private final int uvStride;
        private final boolean mirrored;

        Frame(ByteBuffer buffer, int width, int height, int yStride, int uvStride, boolean mirrored) {
            this.buffer = buffer;
            this.width = width;
            this.height = height;
            this.yStride = yStride;
            this.uvStride = uvStride;
            this.mirrored = mirrored;
        }

        public ByteBuffer getBuffer() {
            return buffer;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getYstride() {
            return yStride;
        }

        public int getUvStride() {
            return uvStride;
        }

        public boolean isMirroredX() {
            return mirrored;
        }

        public void recycle() {
        }
    }

    public abstract void onFrame(Frame frame);

    public abstract void setStyle(String key, String value);

    public abstract void onVideoPropertiesChanged(boolean videoEnabled);

    public abstract View getView();

    public abstract void onPause();

    public abstract void onResume();
}

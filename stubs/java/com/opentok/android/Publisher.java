// Stand-in for the OpenTok (Vonage Video) Android SDK's Publisher (the SDK can't run here).
// Written from the app's callers; not the SDK's code. There is no camera to switch.
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

    public static class Builder {
        private final Context context;
        private String name;
        private BaseVideoRenderer renderer;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder renderer(BaseVideoRenderer renderer) {
            this.renderer = renderer;
            return this;
        }

        public Publisher build() {
            return new Publisher(context, name, renderer);
        }
    }

    private Publisher(Context context, String name, BaseVideoRenderer renderer) {
        super(context, name, renderer);
    }

    public void cycleCamera() {
    }
}

// Part of the stand-in for the OpenTok (Vonage Video) Android SDK (the SDK can't run here): the
// renderer a publisher or subscriber gets when none is given. Its view is a plain black View.
package com.opentok.android;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

class PlainViewRenderer extends BaseVideoRenderer {
    private final View view;

    PlainViewRenderer(Context context) {
        view = new View(context);
        view.setBackgroundColor(Color.BLACK);
    }

    @Override
    public void onFrame(Frame frame) {
    }

    @Override
    public void setStyle(String key, String value) {
    }

    @Override
    public void onVideoPropertiesChanged(boolean videoEnabled) {
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }
}

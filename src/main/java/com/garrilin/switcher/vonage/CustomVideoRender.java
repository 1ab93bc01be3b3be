/*
 * Draws the frames that the OpenTok SDK hands to this BaseVideoRenderer into an OpenGL ES 2.0
 * GLSurfaceView, and forwards each frame to an optional VonageSource. The constructor wires a
 * GLRendererHelper into the view in render-when-dirty mode, so onFrame gives the frame to the
 * helper and then requests a redraw; without that request nothing is drawn. The style,
 * video-enable and lifecycle callbacks go to the helper or the view, and each callback logs and
 * swallows its own exceptions.
 */
package com.garrilin.switcher.vonage;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.View;

import com.opentok.android.BaseVideoRenderer;
import com.garrilin.switcher.model.source.VonageSource;

public class CustomVideoRender extends BaseVideoRenderer {

    /**
     * The view returned by getView; its GL thread is the one that calls the renderer.
     */
    GLSurfaceView mRenderView;
    GLRendererHelper mRenderer;
    /**
     * May be null, in which case onFrame and onVideoPropertiesChanged skip forwarding; it can be
     * replaced after construction through setVonageSource.
     */
    VonageSource vonageSource;
    /**
     * Stored and exposed only; nothing in this class reads it for drawing.
     */
    Integer zOrder;

    public void setVonageSource(VonageSource vonageSource) {
        this.vonageSource = vonageSource;
    }

    public Integer getzOrder() {
        return zOrder;
    }

    public void setzOrder(Integer zOrder) {
        this.zOrder = zOrder;
    }

    public CustomVideoRender(Context context, VonageSource vonageSource, Integer zOrder) {
        Log.d("CustomVideoRender", "new CustomVideoRender");
        mRenderView = new GLSurfaceView(context);
        // Must come before setRenderer, because GLSurfaceView reads the client version when
        // setRenderer creates its GL thread.
        mRenderView.setEGLContextClientVersion(2);
        this.vonageSource = vonageSource;
        this.zOrder = zOrder;
        mRenderer = new GLRendererHelper();
        mRenderView.setRenderer(mRenderer);
        // The render mode may only be set after setRenderer; with WHEN_DIRTY the view redraws only
        // on requestRender.
        mRenderView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

    }

    @Override
    public void onFrame(final Frame frame) {
        try {
            if (vonageSource != null) {
                // The frame goes to the source before the renderer, so the source still receives
                // it if displayFrame throws.
                vonageSource.pushFrame(frame);
            }
            mRenderer.displayFrame(frame);
            mRenderView.requestRender();
        } catch (Exception e) {
            Log.e("CustomVideoRender", "onFrame error ", e);
        }
    }

    @Override
    public void setStyle(String key, String value) {
        try {
            // Only the video-scale key is handled; other keys and other scale values leave the
            // renderer unchanged.
            if (BaseVideoRenderer.STYLE_VIDEO_SCALE.equals(key)) {
                if (BaseVideoRenderer.STYLE_VIDEO_FIT.equals(value)) {
                    mRenderer.enableVideoFit(true);
                } else if (BaseVideoRenderer.STYLE_VIDEO_FILL.equals(value)) {
                    mRenderer.enableVideoFit(false);
                }
            }
        } catch (Exception e) {
            Log.e("CustomVideoRender", "setStyle error ", e);
        }
    }

    @Override
    public void onVideoPropertiesChanged(boolean videoEnabled) {
        try {
            Log.d("CustomVideoRender", "onVideoPropertiesChanged videoEnabled " + videoEnabled);
            // Inverted because the helper takes a disable flag, so videoEnabled false becomes
            // disableVideo(true).
            mRenderer.disableVideo(!videoEnabled);
            if (mRenderView != null) {
                mRenderView.requestRender();
            }
            if (vonageSource != null) {
                // Notifies the UI listener obtained from the source and passes the source itself
                // as the argument.
                vonageSource.getAdapterSourceUiChangesListener().setVideoOnOrOff(vonageSource);
            }
        } catch (Exception e) {
            Log.e("CustomVideoRender", "onVideoPropertiesChanged error ", e);
        }
    }

    @Override
    public View getView() {
        return mRenderView;
    }

    @Override
    public void onPause() {
        try {
            if (mRenderView != null) {
                // Pauses the GL thread with the host lifecycle; onResume below restarts it.
                mRenderView.onPause();
            }
        } catch (Exception e) {
            Log.e("CustomVideoRender", "onPause error ", e);
        }
    }

    @Override
    public void onResume() {
        try {
            if (mRenderView != null) {
                mRenderView.onResume();
            }
        } catch (Exception e) {
            Log.e("CustomVideoRender", "onResume error ", e);
        }
    }

}

// Stand-in for the Spotlight tutorial library's Spotlight (that library is not served by Maven
// Central). Written from the app's callers; not the library's code.
package com.takusemba.spotlight;

import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A tour over an activity: start() lays a full-screen layer over the activity's decor view and
 * shows the first target's overlay in it; next() ends the current target and shows the following
 * one, or finishes after the last; finish() removes the layer without ending the current target.
 * Touches reach the views under the layer only through the hole at the current anchor.
 */
public class Spotlight {
    private final Activity activity;
    private final List<Target> targets;
    private final int backgroundColor;
    private final long duration;
    private final TimeInterpolator animation;
    private Layer layer;
    private int current;

    private Spotlight(Builder builder) {
        activity = builder.activity;
        targets = new ArrayList<>(builder.targets);
        backgroundColor = builder.backgroundColor;
        duration = builder.duration;
        animation = builder.animation;
    }

    public void start() {
        if (layer != null || targets.isEmpty()) return;
        layer = new Layer(activity, backgroundColor);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(layer,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layer.setAlpha(0f);
        layer.animate().alpha(1f).setDuration(duration).setInterpolator(animation);
        show(0);
    }

    public void next() {
        if (layer == null) return;
        Layer shown = layer;
        Target ended = targets.get(current);
        if (ended.listener != null) ended.listener.onEnded();
        // onEnded may have finished this tour already.
        if (layer != shown) return;
        if (current + 1 < targets.size()) {
            show(current + 1);
        } else {
            finish();
        }
    }

    public void finish() {
        if (layer == null) return;
        ViewGroup parent = (ViewGroup) layer.getParent();
        if (parent != null) parent.removeView(layer);
        layer = null;
    }

    private void show(int index) {
        current = index;
        Target target = targets.get(index);
        layer.removeAllViews();
        layer.target = target;
        if (target.overlay != null) {
            // One overlay view may serve several targets and several tours.
            ViewGroup parent = (ViewGroup) target.overlay.getParent();
            if (parent != null) parent.removeView(target.overlay);
            layer.addView(target.overlay, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        layer.invalidate();
        if (target.listener != null) target.listener.onStarted();
    }

    /** Dims the screen except for a round hole at the current target's anchor. */
    private static class Layer extends FrameLayout {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int backgroundColor;
        Target target;
        private float holeX, holeY, holeRadius;

        Layer(Context context, int backgroundColor) {
            super(context);
            this.backgroundColor = backgroundColor;
            setWillNotDraw(false);
        }

        private void findHole() {
            holeRadius = 0;
            if (target == null || target.anchor == null || target.shape == null) return;
            int[] anchorAt = new int[2];
            int[] layerAt = new int[2];
            target.anchor.getLocationInWindow(anchorAt);
            getLocationInWindow(layerAt);
            holeX = anchorAt[0] - layerAt[0] + target.anchor.getWidth() / 2f;
            holeY = anchorAt[1] - layerAt[1] + target.anchor.getHeight() / 2f;
            holeRadius = target.shape.getRadius();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            findHole();
            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            if (holeRadius > 0) path.addCircle(holeX, holeY, holeRadius, Path.Direction.CW);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(backgroundColor);
            canvas.drawPath(path, paint);
            if (holeRadius > 0 && target.effect != null && target.effect.getRadius() > holeRadius) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(target.effect.getColor());
                paint.setAlpha(128);
                paint.setStrokeWidth(target.effect.getRadius() - holeRadius);
                canvas.drawCircle(holeX, holeY, (target.effect.getRadius() + holeRadius) / 2f, paint);
            }
        }

        /** Touches the overlay's views leave alone go through the hole, and stop everywhere else. */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            findHole();
            return Math.hypot(event.getX() - holeX, event.getY() - holeY) > holeRadius;
        }
    }

    public static class Builder {
        private final Activity activity;
        private List<Target> targets = new ArrayList<>();
        private int backgroundColor;
        private long duration;
        private TimeInterpolator animation;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTargets(Target... targets) {
            this.targets = Arrays.asList(targets);
            return this;
        }

        public Builder setTargets(List<? extends Target> targets) {
            this.targets = new ArrayList<>(targets);
            return this;
        }

        public Builder setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public Builder setAnimation(TimeInterpolator animation) {
            this.animation = animation;
            return this;
        }

        public Spotlight build() {
            return new Spotlight(this);
        }
    }
}

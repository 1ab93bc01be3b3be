// Stand-in for the Spotlight tutorial library's Target (that library is not served by Maven
// Central). Written from the app's callers; not the library's code.
package com.takusemba.spotlight;

import android.view.View;

import com.takusemba.spotlight.effet.RippleEffect;
import com.takusemba.spotlight.shape.Circle;

/** One step of a tour: the view to point at, how to mark it, and the overlay shown with it. */
public class Target {
    final View anchor;
    final Circle shape;
    final RippleEffect effect;
    final View overlay;
    final OnTargetListener listener;

    Target(View anchor, Circle shape, RippleEffect effect, View overlay, OnTargetListener listener) {
        this.anchor = anchor;
        this.shape = shape;
        this.effect = effect;
        this.overlay = overlay;
        this.listener = listener;
    }

    public static class Builder {
        private View anchor;
        private Circle shape;
        private RippleEffect effect;
        private View overlay;
        private OnTargetListener listener;

        public Builder setAnchor(View anchor) {
            this.anchor = anchor;
            return this;
        }

        public Builder setShape(Circle shape) {
            this.shape = shape;
            return this;
        }

        public Builder setEffect(RippleEffect effect) {
            this.effect = effect;
            return this;
        }

        public Builder setOverlay(View overlay) {
            this.overlay = overlay;
            return this;
        }

        public Builder setOnTargetListener(OnTargetListener listener) {
            this.listener = listener;
            return this;
        }

        public Target build() {
            return new Target(anchor, shape, effect, overlay, listener);
        }
    }
}

// Stand-in for the Spotlight tutorial library's RippleEffect (that library is not served by Maven
// Central). Written from the app's callers; not the library's code.
package com.takusemba.spotlight.effet;

/**
 * A ring around the hole, out to radius pixels from the anchor's centre, in the given colour. The
 * stand-in draws it still, at half opacity.
 */
public class RippleEffect {
    final float offset;
    final float radius;
    final int color;

    public RippleEffect(float offset, float radius, int color) {
        this.offset = offset;
        this.radius = radius;
        this.color = color;
    }

    public float getRadius() {
        return radius;
    }

    public int getColor() {
        return color;
    }
}

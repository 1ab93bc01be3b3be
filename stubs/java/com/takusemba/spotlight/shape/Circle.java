// Stand-in for the Spotlight tutorial library's Circle shape (that library is not served by Maven
// Central). Written from the app's callers; not the library's code.
package com.takusemba.spotlight.shape;

/** A round hole of the given radius, in pixels, cut around the target's anchor. */
public class Circle {
    final float radius;

    public Circle(float radius) {
        this.radius = radius;
    }

    public float getRadius() {
        return radius;
    }
}

// Stand-in for the Spotlight tutorial library's OnTargetListener (that library is not served by
// Maven Central). Written from the app's callers; not the library's code.
package com.takusemba.spotlight;

/** Told when its target is shown (onStarted) and when the tour moves past it (onEnded). */
public interface OnTargetListener {
    void onStarted();

    void onEnded();
}

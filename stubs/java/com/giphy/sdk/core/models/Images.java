// Stand-in for the GIPHY SDK's Images model (not served by Maven Central). Written from the app's
// callers: the renditions of one GIF, of which the app reads downsizedMedium.
package com.giphy.sdk.core.models;

public class Images {
    private final Image downsizedMedium;

    public Images(Image downsizedMedium) {
        this.downsizedMedium = downsizedMedium;
    }

    public Image getDownsizedMedium() {
        return downsizedMedium;
    }
}

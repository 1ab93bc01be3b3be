// Stand-in for the GIPHY SDK's Image model (not served by Maven Central). Written from the app's
// callers: one rendition of a GIF, of which the app reads gifUrl.
package com.giphy.sdk.core.models;

public class Image {
    private final String gifUrl;

    public Image(String gifUrl) {
        this.gifUrl = gifUrl;
    }

    public String getGifUrl() {
        return gifUrl;
    }
}

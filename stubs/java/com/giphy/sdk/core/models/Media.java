// Stand-in for the GIPHY SDK's Media model (not served by Maven Central). Written from the app's
// callers: the app reads images.downsizedMedium.gifUrl and title.
package com.giphy.sdk.core.models;

public class Media {
    private final String title;
    private final Images images;

    public Media(String title, Images images) {
        this.title = title;
        this.images = images;
    }

    public String getTitle() {
        return title;
    }

    public Images getImages() {
        return images;
    }
}

/*
 * Public, mutable holder for one animated overlay, backed either by an android.graphics.Movie or
 * by a GifDecoder, together with its target rectangle and playback position, which callers read
 * and advance.
 */
package com.galleno.capture;

import android.graphics.Movie;
import android.graphics.Rect;

import com.galleno.common.GifDecoder;
import com.galleno.media.OverlayImage;

public class MovieState
{
    public Movie movie;
    public GifDecoder gif;
    public long positionFrames = 0;
    public int positionMs;
    public int durationMs;
    public int framerate = 0;
    public Rect sourceLocation;
    public Rect location;
    public boolean loop = true;
    public OverlayImage overlayImage = null;

    public MovieState(android.graphics.Movie movie, Rect location)
    {
        this.movie = movie;
        this.durationMs = movie.duration();
        this.positionMs = 0;
        this.location = location;
    }

    /**
     * GIF form: durationMs and positionMs stay 0 and movie stays null.
     */
    public MovieState(GifDecoder gif, Rect location, int framerate, boolean loop, OverlayImage overlayImage)
    {
        this.gif = gif;
        this.location = location;
        this.framerate = framerate;
        this.loop = loop;
        this.overlayImage = overlayImage;
    }
}

package com.galleno.media;

import android.graphics.Rect;

import com.galleno.common.NotifyPropertyChangedListener;
import com.galleno.common.PacketBuffer;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Observable overlay image. Each setter fires onPropertyChanged with the property name, and most
 * fire only when the value differs.
 */
public class OverlayImage {
    // Private members
    private InputStream stream = null; // Input stream for overlay image
    private String base64Data = null; // Base-64 encoded representation of the overlay image
    private PacketBuffer pixelData = null; // Decoded pixel data
    private Rect location = null; // Overlay location
    private Vector listeners = new Vector(); // List of property changed listeners
    private int width = 0;
    private int height = 0;
    private int framerate = 0;
    private boolean loop = true;

    /**
     * Vector allows duplicates, so a listener added twice is notified twice. remove drops only its
     * first occurrence.
     */
    public void addPropertyChangedListener(NotifyPropertyChangedListener listener) { listeners.add(listener); }
    public void removePropertyChangedListener(NotifyPropertyChangedListener listener) { listeners.remove(listener); }

    /**
     * Sets or gets the stream for reading image data
     * @return InputStream
     */
    public InputStream stream() { return this.stream; }
    public void stream(InputStream newValue) {
        // Compared by reference, so passing the same stream object again fires no notification.
        if (newValue != this.stream) {
            this.stream = newValue;
            notifyPropertyChanged("Stream");
        }
    }

    /**
     * Sets or gets the base-64 encoded representation of the image data.
     * @return String
     */
    public String base64Data() { return this.base64Data; }

    public void base64Data(String newValue) {
        // Compared with equals on the argument; a null newValue clears the data.
        if (newValue == null ? this.base64Data != null : !newValue.equals(this.base64Data)) {
            this.base64Data = newValue;
            notifyPropertyChanged("Base64Data");
        }
    }

    /**
     * Gets the decoded pixel data.
     * @return Packet buffer containing the decoded pixel data.
     */
    public PacketBuffer pixelData() { return this.pixelData; }

    public int width() { return width; }

    public int height() { return height; }

    /**
     * Keeps exactly one reference on the current buffer: it releases the old one and adds a
     * reference to the new one. It always notifies, even when the buffer and size are unchanged.
     */
    public void pixelData(PacketBuffer newValue, int w, int h) {
        if (newValue != null)
            newValue.AddRef();

        if (this.pixelData != null)
            this.pixelData.Release();

        this.pixelData = newValue;
        this.width = w;
        this.height = h;

        notifyPropertyChanged("PixelData");
    }

    /**
     * Sets or gets the location of the overlay image.
     * @return Rectangle containing the location of the overlay.
     */
    public Rect location() { return this.location; }
    public void location(Rect newValue) {
        // Compared by reference, so mutating the same Rect and setting it again notifies nobody.
        if (newValue != this.location) {
            this.location = newValue;
            notifyPropertyChanged("Location");
        }
    }

    /**
     * Sets or gets the frame rate for the image.
     * @return Framerate
     */
    public int framerate() { return this.framerate; }
    public void framerate(int newValue) {
        if (newValue != this.framerate) {
            this.framerate = newValue;
            notifyPropertyChanged("Framerate");
        }
    }

    /**
     * Sets or gets a Boolean that specifies whether to loop the image's animation.
     * @return Loop enabled
     */
    public boolean loop() { return this.loop; }
    public void loop(boolean newValue) {
        if (newValue != this.loop) {
            this.loop = newValue;
            notifyPropertyChanged("Loop");
        }
    }

    // Notifies listeners of a changed property
    private void notifyPropertyChanged(String property) {
        // Listeners are called in registration order on the caller's thread.
        if (!listeners.isEmpty()) {
            Enumeration enumeration = listeners.elements();

            while (enumeration.hasMoreElements())
                ((NotifyPropertyChangedListener)enumeration.nextElement()).onPropertyChanged(this, property);
        }
    }
}

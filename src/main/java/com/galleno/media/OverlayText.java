package com.galleno.media;

import android.graphics.Rect;

import com.galleno.common.NotifyPropertyChangedListener;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Observable text overlay. Unlike OverlayImage, every setter except location notifies on each
 * call, even when the value is unchanged.
 */
public class OverlayText {
    // Private members
    private String text = null;
    private String fontFamily = null;
    private float fontSize = 0f;
    private boolean fontBold = false;
    private boolean fontItalic = false;
    private int fontColor = 0;
    private int outlineColor = 0;
    private float outlineWidth = 0f;
    private Rect location = null;
    private Vector listeners = new Vector(); // List of property changed listeners

    /**
     * Vector allows duplicates, so a listener added twice is notified twice. remove drops only its
     * first occurrence.
     */
    public void addPropertyChangedListener(NotifyPropertyChangedListener listener) { listeners.add(listener); }
    public void removePropertyChangedListener(NotifyPropertyChangedListener listener) { listeners.remove(listener); }

    /**
     * Sets or gets the text of the overlay.
     * @return String
     */
    public String text() { return this.text; }
    /**
     * Accepts null and notifies unconditionally.
     */
    public void text(String newValue) {
        this.text = newValue;
        notifyPropertyChanged("Text");
    }

    /**
     * Sets or gets the font family of the overlay.
     * @return String
     */
    public String fontFamily() { return this.fontFamily; }
    public void fontFamily(String newValue) {
        this.fontFamily = newValue;
        notifyPropertyChanged("FontFamily");
    }

    /**
     * Sets or gets the font size of the overlay.
     * @return float
     */
    public float fontSize() { return this.fontSize; }
    /**
     * Any float is stored as given, with no range check.
     */
    public void fontSize(float newValue) {
        this.fontSize = newValue;
        notifyPropertyChanged("FontSize");
    }

    /**
     * Sets or gets a Boolean specifying whether font is bold.
     * @return Boolean
     */
    public boolean fontBold() { return this.fontBold; }
    public void fontBold(boolean newValue) {
        this.fontBold = newValue;
        notifyPropertyChanged("FontBold");
    }

    /**
     * Sets or gets a Boolean specifying whether font is italic.
     * @return Boolean
     */
    public boolean fontItalic() { return this.fontItalic; }
    public void fontItalic(boolean newValue) {
        this.fontItalic = newValue;
        notifyPropertyChanged("FontItalic");
    }

    /**
     * Sets or gets the font color of the overlay.
     * @return Integer
     */
    public int fontColor() { return this.fontColor; }
    /**
     * Stored as a raw int and passed through unchanged.
     */
    public void fontColor(int newValue) {
        this.fontColor = newValue;
        notifyPropertyChanged("FontColor");
    }

    /**
     * Sets or gets the outline color of the overlay.
     * @return Integer
     */
    public int outlineColor() { return this.outlineColor; }
    public void outlineColor(int newValue) {
        this.outlineColor = newValue;
        notifyPropertyChanged("OutlineColor");
    }

    /**
     * Sets or gets the outline width of the overlay.
     * @return float
     */
    public float outlineWidth() { return this.outlineWidth; }
    public void outlineWidth(float newValue) {
        this.outlineWidth = newValue;
        notifyPropertyChanged("OutlineWidth");
    }

    /**
     * Sets or gets the location of the overlay text.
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

package com.galleno.capture;

import com.galleno.common.NotifyPropertyChangedListener;

import java.util.Enumeration;
import java.util.Vector;

//Helper class to store additional audio capture source settings
public class AudioSourceAdditionalParameters {
    //PRIVATE FIELDS
    //Current volume
    private float volume = 1.0f;

    //Event listeners notified when a property value changes
    private Vector listeners = new Vector();

    //PRIVATE METHODS
    //Notify all registered event listeners of the particular property change
    private void notifyPropertyChanged(String propertyName) {
        // Listeners are called synchronously on the thread that changed the property.
        if (!listeners.isEmpty()) {
            for (Enumeration en = listeners.elements(); en.hasMoreElements(); ) {
                NotifyPropertyChangedListener listener = (NotifyPropertyChangedListener) en.nextElement();

                listener.onPropertyChanged(this, propertyName);
            }
        }
    }

    //PUBLIC METHODS
    public void addPropertyChangedListener(NotifyPropertyChangedListener listener) {
        listeners.add(listener);
    }

    public void removePropertyChangedListener(NotifyPropertyChangedListener listener) {
        listeners.remove(listener);
    }

    //PUBLIC PROPERTIES
    //Audio volume, 1 by default
    public float volume() {
        return volume;
    }

    public void volume(float volume) {
        // Exact float comparison: setting the current value again sends no notification.
        if (volume != this.volume) {
            this.volume = volume;

            // Listeners tell properties apart by this name string.
            notifyPropertyChanged("volume");
        }
    }
}

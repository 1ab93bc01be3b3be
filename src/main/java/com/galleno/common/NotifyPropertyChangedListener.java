/*
 * Callback that receives an object and the name of a member that changed.
 */
package com.galleno.common;

public interface NotifyPropertyChangedListener {
    void onPropertyChanged(Object object, String member);
}

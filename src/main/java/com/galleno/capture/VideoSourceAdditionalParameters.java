/*
 * Holds per-source display settings (placement, crop, stacking order, rotation, image adjustments
 * and overlays) and tells registered listeners the property name whenever one is set. Scalar and
 * rectangle setters notify only on a change, while the overlay list setters always notify.
 */
package com.galleno.capture;

import android.graphics.Rect;

import com.galleno.common.NotifyPropertyChangedListener;
import com.galleno.media.OverlayImage;
import com.galleno.media.OverlayText;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

@SuppressWarnings("WeakerAccess")
public class VideoSourceAdditionalParameters {

	private Rect location = null;
	private Rect crop = null;
	private int zOrder = 0;
	private int rotation = 0;
	private float brightness = 0;
	private float contrast = 0;
	private int blurSize = 0;
	private java.util.List<OverlayImage> overlayImages = null;
	private java.util.List<OverlayText> overlayTexts = null;
	private Vector listeners = new Vector();

	public void addPropertyChangedListener(NotifyPropertyChangedListener listener) {
		listeners.add(listener);
	}

	public void removePropertyChangedListener(NotifyPropertyChangedListener listener) {
		listeners.remove(listener);
	}

	public Rect location() {
		return location;
	}
	public void location(Rect value) {
		// Rectangles are compared by reference: a new Rect with the same coordinates still
		// notifies, while setting the current Rect again after mutating it does not.
		if (value != location) {
			location = value;
			notifyPropertyChanged("location");
		}
	}

	public Rect crop() {
		return crop;
	}
	public void crop(Rect value) {
		if (value != crop) {
			crop = value;
			notifyPropertyChanged("crop");
		}
	}
	
	public int zOrder() {
		return zOrder;
	}
	public void zOrder(int value) {
		if (value != zOrder) {
			zOrder = value;
			notifyPropertyChanged("zOrder");
		}
	}
	
	/**
	 * Image rotation
	 */
	public int rotation() {
		return rotation;
	}
	public void rotation(int value) {
		if (value != rotation) {
			rotation = value;
			notifyPropertyChanged("rotation");
		}
	}

	/**
	 * Image brightness
	 */
	public float brightness() {
		return brightness;
	}
	public void brightness(float value) {
		// Floats compare with !=, and NaN never equals itself, so setting NaN notifies every time.
		if (value != brightness) {
			brightness = value;
			notifyPropertyChanged("brightness");
		}
	}
	
	/**
	 * Image contrast
	 */
	public float contrast() {
		return contrast;
	}
	public void contrast(float value) {
		if (value != contrast) {
			contrast = value;
			notifyPropertyChanged("contrast");
		}
	}
	
	/**
	 * Image blur size
	 */
	public int blurSize() {
		return blurSize;
	}
	public void blurSize(int value) {
		if (value != blurSize) {
			blurSize = value;
			notifyPropertyChanged("blurSize");
		}
	}
	
	/**
	 * Overlay images
	 */
	public List<OverlayImage> overlayImages() {
		return overlayImages;
	}
	public void overlayImages(List<OverlayImage> value) {
		// Notifies even when the same list is passed again, so re-setting a list after editing it
		// in place still reaches listeners.
		overlayImages = value;
		notifyPropertyChanged("overlayImages");
	}
	
	/**
	 * Overlay texts
	 */
	public List<OverlayText> overlayTexts() {
		return overlayTexts;
	}
	public void overlayTexts(List<OverlayText> value) {
		overlayTexts = value;
		notifyPropertyChanged("overlayTexts");
	}

	/**
	 * Listeners are called synchronously, in registration order, each with this object and the
	 * property name.
	 */
	private void notifyPropertyChanged(String name) {
		if (!listeners.isEmpty()) {
			Enumeration enumer = listeners.elements();
			while (enumer.hasMoreElements()) {
				NotifyPropertyChangedListener client = (NotifyPropertyChangedListener) enumer.nextElement();
				client.onPropertyChanged(this, name);
			}
		}
	}

}

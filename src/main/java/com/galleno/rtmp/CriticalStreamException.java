package com.galleno.rtmp;

/**
 * An exception that identifies the RTMP stream has entered a critical state.
 */
public class CriticalStreamException extends Exception {
	/**
	 * This checked exception's no-argument form leaves getMessage null.
	 */
	public CriticalStreamException() { }
	public CriticalStreamException(String message) {
		super(message);
	}
}

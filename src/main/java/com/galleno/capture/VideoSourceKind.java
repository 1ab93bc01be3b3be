package com.galleno.capture;

/**
 * Identifies where a video source's frames come from.
 */
public enum VideoSourceKind {
	/**
	 * Video source is a capture device on the host, such as a camera
	 */
	CaptureDevice,

	/**
	 * Screen capture source
	 */
	Screen,

	Manual,

	/**
	 * Source based on {@link IMediaSource} media source
	 */
	IMediaSource,

	Overlay
}

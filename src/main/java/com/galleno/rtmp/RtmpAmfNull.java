package com.galleno.rtmp;

/**
 * Has no state; only its class carries meaning.
 */
public class RtmpAmfNull {
	// AMF0-only type used to represent a null object reference.
}

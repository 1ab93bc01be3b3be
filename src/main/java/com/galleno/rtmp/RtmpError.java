/*
 * Error categories a session can report, from none to failed authorization.
 */
package com.galleno.rtmp;

public enum RtmpError {

	NoError,
	Unspecified,
	LowBandwidth,
	AuthorizationFailed
	
}

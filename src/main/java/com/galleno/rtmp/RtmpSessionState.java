/*
 * Stages of an RTMP session, from handshake through active to stopped or error.
 */
package com.galleno.rtmp;

public enum RtmpSessionState {
	Uninitialized,
	HanshakeVersionSent,
	HanshakeAckSent,
	ConnectingToApplication,	
	AuthenticationInProgress,
	Active,
	Stopped, Error		
}

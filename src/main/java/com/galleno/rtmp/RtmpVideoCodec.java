/*
 * Integer identifiers for the video codec field of RTMP/FLV video data, with Undefined for none.
 */
package com.galleno.rtmp;

public class RtmpVideoCodec {
	/**
	 * -1 lies outside the 4-bit FLV codec ID range, so it cannot clash with a real identifier.
	 */
	public static final int Undefined = -1;
	public static final int FLV1 = 0x02;
	public static final int ScreenVideo = 0x03;
	public static final int VP6 = 0x04;
	public static final int VP6Alpha = 0x05;
	public static final int ScreenVideo2 = 0x06;	
	public static final int AVC = 0x07;
	
}

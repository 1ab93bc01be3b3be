/*
 * Integer codes for configuration, media data or end of stream.
 */
package com.galleno.rtmp;

public class RtmpMediaPacketType {

	public final static int Configuration = 0x0;
	public final static int Media = 0x1;
	public final static int Eos = 0x2;
	
}

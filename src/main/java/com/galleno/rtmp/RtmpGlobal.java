/*
 * Shared RTMP limits, timeouts and buffer sizes, plus the process-wide packet buffer allocators,
 * which delegate to GlobalContext.
 */
package com.galleno.rtmp;

import com.galleno.common.GlobalContext;
import com.galleno.common.PacketBufferAllocator;

public class RtmpGlobal {

	public final static int RtmpDefaultAckWindowSize = 2500000;
	public final static int RtmpDefaultChunkSize = 128;
	public final static int RtmpDefaultOurChunkSize = 1024;
	/**
	 * A C1, C2, S1 or S2 packet is 8 bytes of time fields plus the 1528 random bytes.
	 */
	public final static int RtmpHandshakeSize = 1536;
	public final static int RtmpHandshakeRandomBytesSize = 1528;
	public final static int RtmpMaxConnections = 5;
	public final static int RtmpPingRequestIntervalMs = 10000;
	public final static int RtmpSessionInactivityTimeoutMs = 30000;
	/**
	 * Timestamps wrap at 2 to the 24th, 16777216.
	 */
	public final static int RtmpTimestampWrapAround = 0x1000000;
	public final static byte RtmpVersion = 3;
	
	public final static int TransportBufferSize = 8192;
	public final static int SegmentBufferSize = 10 * 1024 * 1024;
	public final static int OneMediaBufferSize = 1024 * 1024;
	
	public static PacketBufferAllocator allocator() {
		return GlobalContext.allocator();
	}
	
	public static PacketBufferAllocator mediaAllocator() {
		return GlobalContext.mediaAllocator();
	}
	
}

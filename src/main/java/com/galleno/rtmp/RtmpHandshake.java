/*
 * Parses and builds handshake packets. The Decode methods read the client's C0, C1 and C2 from a
 * buffer and return null when too few bytes have arrived. The Generate methods build the server's
 * S0, S1 and S2, where S2 is made from the decoded C1 through GenerateCS2. ValidateCS2 checks a
 * received C2 against our S1, and ToRtmpChunk serializes the S packets into a buffer from the
 * shared allocator.
 */
package com.galleno.rtmp;

import com.galleno.common.EndianBinaryReader;
import com.galleno.common.EndianBinaryWriter;
import com.galleno.common.PacketBuffer;

import java.util.Random;

public class RtmpHandshake extends RtmpMessage {

	public long Time;
	public long Time2;
	public byte[] RandomBytes = new byte[RtmpGlobal.RtmpHandshakeRandomBytesSize];
	public byte Version;
	
	public static RtmpHandshake DecodeCS0(PacketBuffer buff) {
		// Validate that enough bytes available
		if (buff.ActualSize() == 0) {
			return null;
		}
		
		RtmpHandshake hs = new RtmpHandshake();
		hs.MessageType = RtmpIntMessageType.HandshakeC0;
		hs.Version = buff.Buffer().get();
		
		return hs;
	}
	
	public static RtmpHandshake DecodeCS1(PacketBuffer buff) throws Exception {
		// Validate that enough bytes available
		if (buff.ActualSize() < RtmpGlobal.RtmpHandshakeSize) {
			return null;
		}
		
		RtmpHandshake hs = new RtmpHandshake();
		hs.MessageType = RtmpIntMessageType.HandshakeC1;
		// Read
		EndianBinaryReader reader = new EndianBinaryReader(buff);
		hs.Time = reader.ReadInt64(4);
		hs.Time2 = reader.ReadInt64(4);
		reader.Read(hs.RandomBytes, 0, RtmpGlobal.RtmpHandshakeRandomBytesSize);
		
		return hs;
	}
	
	public static RtmpHandshake DecodeCS2(PacketBuffer buff) throws Exception {
		// Validate that enough bytes available
		if (buff.ActualSize() < RtmpGlobal.RtmpHandshakeSize) {
			return null;
		}
		
		RtmpHandshake hs = new RtmpHandshake();
		hs.MessageType = RtmpIntMessageType.HandshakeC2;
		// Read
		EndianBinaryReader reader = new EndianBinaryReader(buff);
		hs.Time = reader.ReadInt64(4);
		hs.Time2 = reader.ReadInt64(4);
		reader.Read(hs.RandomBytes, 0, RtmpGlobal.RtmpHandshakeRandomBytesSize);
		
		return hs;
	}
	
	public static RtmpHandshake GenerateCS0() {
		RtmpHandshake hs = new RtmpHandshake();
		hs.MessageType = RtmpIntMessageType.HandshakeS0;
		hs.Version = RtmpGlobal.RtmpVersion;
		
		return hs;
	}
	
	public static RtmpHandshake GenerateCS1() {
		RtmpHandshake hs = new RtmpHandshake();
		hs.MessageType = RtmpIntMessageType.HandshakeS1;
		hs.Time = 0;
		hs.Time2 = 0;
		// Both time fields are zero, matching the 8 zero bytes ToRtmpChunk writes for S1.
		new Random().nextBytes(hs.RandomBytes);
		
		return hs;
	}
	
	/**
	 * Called on the S1 we sent, with the decoded C2: only Time and the random bytes must match,
	 * and Time2 is not compared.
	 */
	public boolean ValidateCS2(RtmpHandshake hs) {
		if (Time != hs.Time) {
			return false;
		}
		
		for (int i = 0; i < RtmpGlobal.RtmpHandshakeRandomBytesSize; i++) {
			if (RandomBytes[i] != hs.RandomBytes[i]) {
				return false;
			}
		}
		
		return true;
	}
	
	public RtmpHandshake GenerateCS2() {
		RtmpHandshake hs = new RtmpHandshake();
		hs.MessageType = RtmpIntMessageType.HandshakeS2;
		hs.Time = Time;
		hs.Time2 = 0;
		// Shares the array rather than copying it, so the echoed bytes change if the C1's array
		// changes.
		hs.RandomBytes = RandomBytes;
		
		return hs;
	}
	
	@Override
	public PacketBuffer ToRtmpChunk(int csId) throws Exception {
		// Prepare rtmp chunk
		PacketBuffer buff = null;
		
		// Any MessageType other than S0, S1 or S2 returns null, and csId is not used.
		switch (MessageType) {
		case HandshakeS0:
			buff = RtmpGlobal.allocator().LockBuffer();
			buff.ActualSize(1);
			buff.Buffer().put(Version);
			break;
		
		case HandshakeS1:
			buff = RtmpGlobal.allocator().LockBuffer();
			buff.ActualSize(RtmpGlobal.RtmpHandshakeSize);
			// Write time
			for (int i = 0; i < 8; i++) {
				buff.Buffer().put((byte) 0x0);
			}
			// Write random data
			EndianBinaryWriter writer = new EndianBinaryWriter(buff);
			writer.Write(RandomBytes);
			break;
		
		case HandshakeS2:
			buff = RtmpGlobal.allocator().LockBuffer();
			buff.ActualSize(RtmpGlobal.RtmpHandshakeSize);
			// Write header
			writer = new EndianBinaryWriter(buff);
			writer.Write(Time, 4);
			writer.Write(Time2, 4);
			writer.Write(RandomBytes);
			break;
		}
		
		return buff;
	}
	
}

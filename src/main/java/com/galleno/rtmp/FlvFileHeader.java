/*
 * Builds the nine-byte FLV file header in an allocator buffer: signature, version, an audio/video
 * flags byte, then the header size as the data offset.
 */
package com.galleno.rtmp;

import com.galleno.common.EndianBinaryWriter;
import com.galleno.common.PacketBuffer;

// 9-byte FLV file header
public class FlvFileHeader {
	public byte FileVersion = 1;
	public boolean HaveAudio = false;
	public boolean HaveVideo = false;
	
	public FlvFileHeader(boolean haveAudio, boolean haveVideo)
	{
	    HaveAudio = haveAudio;
	    HaveVideo = haveVideo;
	}

	public PacketBuffer ToPacketBuffer() throws Exception {
		PacketBuffer packetBuffer = RtmpGlobal.allocator().LockBuffer();
	    packetBuffer.ActualSize(HeaderSize());

	    EndianBinaryWriter o = new EndianBinaryWriter(packetBuffer);

		o.Write((byte)'F'); /* signature */
		o.Write((byte)'L');
		o.Write((byte)'V');
		o.Write(FileVersion);
		// Video sets bit 0 and audio sets bit 2, so a file with both gets flags 5 and one with
		// audio alone gets 4.
		byte flags = (byte)((HaveVideo ? (byte)1 : (byte)0) | (HaveAudio ? (byte)4 : (byte)0));
		o.Write(flags);
		o.Write(HeaderSize());

	    return packetBuffer;
	}

	public int HeaderSize() {
        return 9;
	}
}

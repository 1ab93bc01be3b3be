/*
 * Serializes the 11-byte FLV tag header: the tag type, a 24-bit data size, a timestamp split into
 * two parts, and a 24-bit stream ID.
 */
package com.galleno.rtmp;

import com.galleno.common.EndianBinaryWriter;
import com.galleno.common.PacketBuffer;

public class FlvTagHeader {
	public int TagType;
	public int DataSize;
	public long Timestamp;
	public int StreamId;
	
	public FlvTagHeader()
	{
	    TagType = 255;
	    DataSize = 0;
	    Timestamp = 0;
	    StreamId = 0;
	}

	public int HeaderSize()
	{
        return 11;
	}

    public PacketBuffer ToPacketBuffer() throws Exception
    {
    	return ToPacketBuffer(RtmpGlobal.allocator().LockBuffer());
    }

    public PacketBuffer ToPacketBuffer(PacketBuffer packetBuffer) throws Exception
    {
        // Sizes the buffer to the current position plus 11 bytes, so the header fits after any
        // content already there.
        packetBuffer.ActualSize(HeaderSize() + packetBuffer.Position());

        EndianBinaryWriter o = new EndianBinaryWriter(packetBuffer);

        o.Write((byte)TagType);
        o.Write(DataSize, 3);
        o.Write((int)(Timestamp & 0x00FFFFFF), 3);
		// Bits 24 to 31 follow the low 24 bits, so a timestamp of 0x01234567 writes 0x234567 and
		// then 0x01.
		o.Write((byte)((Timestamp & 0xFF000000) >> 24));
        o.Write(StreamId, 3);

        return packetBuffer;
    }
}

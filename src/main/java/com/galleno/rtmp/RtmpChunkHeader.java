/*
 * Encodes and decodes RTMP chunk headers: a one- to three-byte basic header with format and chunk
 * stream ID, an 11-, 7-, 3- or 0-byte message header chosen by format, then an optional four-byte
 * extended timestamp. HeaderSize gives the length ToPacketBuffer reserves, and Decode reads the
 * same layout back, returning null with the position restored when bytes are missing. Fields a
 * format omits keep their constructor sentinels until RtmpChunkStream fills them from its cached
 * state.
 */
package com.galleno.rtmp;

import com.galleno.common.EndianBinaryReader;
import com.galleno.common.EndianBinaryWriter;
import com.galleno.common.Origin;
import com.galleno.common.PacketBuffer;

import java.nio.ByteOrder;

// Describes the information in an RTMP chunk header
public class RtmpChunkHeader {
	// Chunk header
	public byte Format; // Message header size: 0 = 11 bytes, 1 = 7 bytes, 2 = 3 bytes, 3 = 0 bytes
	public int ChunkStreamId;
	
	// Message header
	public long Timestamp; // Present if Format was 0; may use extended encoding
	public long TimestampDelta; // Present if Format was 1, 2; may use extended encoding
	public int MessageLength; // Present if Format was 0, 1
	public int MessageType; // Present if Format was 0, 1
	public int MessageStreamId; // Present if Format was 0
	
	/**
	 * These sentinels mark fields that are not yet known; RtmpChunkStream treats a negative
	 * timestamp or length, or type 255, as corrupt.
	 */
	public RtmpChunkHeader()
	{
	    Timestamp = -1;
	    TimestampDelta = -1;
	    MessageLength = -1;
	    MessageType = 255;
	    MessageStreamId = -1;
	}

	public int HeaderSize()
	{
	    int headerSize = 0;

	    // IDs 64 to 319 fit in one extra byte as the ID minus 64, while larger IDs need two extra
	    // bytes.
	    if (ChunkStreamId > 319)
	        headerSize = 3;
	    else if (ChunkStreamId >= 64)
	        headerSize = 2;
	    else
	        headerSize = 1;

	    if (Format <= 2)
	    {
	        int ts = (Format == 0 ? (int)Timestamp : (int)TimestampDelta);
	        // A 24-bit field value at or above 0xFFFFFF is sent as that marker plus four extra
	        // bytes. For example, format 0 on chunk stream 300 with timestamp 20,000,000 gives 2 +
	        // 4 + 11 = 17.
	        if (ts >= 16777215)
	            headerSize += 4;

	        switch (Format)
	        {
	            case 0:
	                headerSize += 11;
	                break;
	            case 1:
	                headerSize += 7;
	                break;
	            case 2:
	                headerSize += 3;
	                break;
	        }
	    }

	    return headerSize;
	}

	// Decodes a chunk header; returns null and restores the position if not enough data is available.
	public static RtmpChunkHeader Decode(PacketBuffer packetBuffer) throws Exception
	{
        if (packetBuffer.ActualSize() - packetBuffer.Position() < 1) // must be able to read the first byte to even check what the header size is
            return null;

	    byte firstByte = packetBuffer.Buffer().get();
	    
	    RtmpChunkHeader decodedHeader = new RtmpChunkHeader();
        decodedHeader.Format = (byte)((firstByte & 0b11000000) >> 6);
        decodedHeader.ChunkStreamId = firstByte & 0b00111111;

        int headerSize = 1;
        switch (decodedHeader.ChunkStreamId) {
        case 0:
            if (packetBuffer.ActualSize() - packetBuffer.Position() < 1) {
                // Un-reads the first byte so the caller can retry the whole header once more data
                // arrives.
                packetBuffer.Position(packetBuffer.Position() - 1);
                return null;
            }
            decodedHeader.ChunkStreamId = (packetBuffer.Buffer().get() & 0xFF) + 64;
            headerSize += 1;
            break;
        case 1:
            if (packetBuffer.ActualSize() - packetBuffer.Position() < 2) {
                packetBuffer.Position(packetBuffer.Position() - 1);
                return null;
            }
            // Reads two extra bytes, low byte first: bytes 0x10 and 0x02 give 16 + 64 + 2 * 256 =
            // 592.
            decodedHeader.ChunkStreamId = (packetBuffer.Buffer().get() & 0xFF) + 64 + (packetBuffer.Buffer().get() & 0xFF) * 256;
            headerSize += 2;
            break;
        }

        int formatHeaderSize = 0;
        switch (decodedHeader.Format) {
        case 0: formatHeaderSize = 11; break;
        case 1: formatHeaderSize = 7; break;
        case 2: formatHeaderSize = 3; break;
        case 3: formatHeaderSize = 0; break;
        }

        // The extended timestamp is checked separately below, because whether it is present is
        // only known after reading the three-byte field.
        if (formatHeaderSize > packetBuffer.ActualSize() - packetBuffer.Position()) {
            packetBuffer.Position(packetBuffer.Position() - headerSize);
            return null;
        }

        EndianBinaryReader r = new EndianBinaryReader(packetBuffer);

        if (decodedHeader.Format <= 2) {
            // Holds the timestamp for format 0 and the delta for formats 1 and 2.
            int firstHeaderFieldInt = r.ReadInt32(3);
            
            // Message header fields
            if (decodedHeader.Format <= 1) {
                decodedHeader.MessageLength = r.ReadInt32(3);
                decodedHeader.MessageType = r.ReadByte() & 0xFF;
                if (decodedHeader.Format == 0) {
                    // RTMP stores the message stream ID little-endian.
                    decodedHeader.MessageStreamId = r.ReadInt32(4, ByteOrder.LITTLE_ENDIAN);
                }
            }

            // Extended timestamp if applicable
            if (firstHeaderFieldInt == 16777215) {
                if (packetBuffer.ActualSize() - packetBuffer.Position() < 4) {
                    // Rewinds past both the basic header and the message header that were already
                    // consumed.
                    packetBuffer.Position(packetBuffer.Position() - headerSize - formatHeaderSize);
                    return null;
                }
                firstHeaderFieldInt = r.ReadInt32();
            }
            
            // Save either the Timestamp or the TimestampDelta value
            if (decodedHeader.Format == 0)
                decodedHeader.Timestamp = firstHeaderFieldInt;
            else
                decodedHeader.TimestampDelta = firstHeaderFieldInt;
        }

        // Format 3 returns here with only the basic header read and all message fields still at
        // their sentinels.
        return decodedHeader;
	}

    public PacketBuffer ToPacketBuffer() throws Exception {
    	return ToPacketBuffer(RtmpGlobal.allocator().LockBuffer());
    }

    public PacketBuffer ToPacketBuffer(PacketBuffer packetBuffer) throws Exception {
        // Writes after any bytes already in the buffer, sizing it to the current position plus the
        // header length.
        packetBuffer.ActualSize(HeaderSize() + packetBuffer.Position());

        EndianBinaryWriter w = new EndianBinaryWriter(packetBuffer);
        
        w.Seek(packetBuffer.Position(), Origin.FILE_BEGIN);
        if (ChunkStreamId > 319)
        {
        	w.Write((byte)((Format << 6) | 1));
        	// The three-byte form writes the low byte and then the high byte of the ID minus 64,
        	// so ID 600 writes 536 as 24 then 2.
        	w.Write((byte)((ChunkStreamId - 64) % 256));
        	w.Write((byte)((ChunkStreamId - 64) / 256));
        }
        else if (ChunkStreamId >= 64)
        {
        	w.Write((byte)(Format << 6));
        	w.Write((byte)(ChunkStreamId - 64));
        }
        else
        	w.Write((byte)((Format << 6) | (byte)ChunkStreamId));

        if (Format <= 2)
        {
            int ts = (Format == 0 ? (int)Timestamp : (int)TimestampDelta);

            int extendedTimestamp = 0;
            // Values at or above the marker are replaced by it, and the real value goes after the
            // message header fields, which is the order Decode expects.
            if (ts >= 16777215)
            {
                extendedTimestamp = ts;
                ts = 16777215;
            }

            w.Write(ts, 3);

            // Message header fields
            if (Format <= 1) {
                w.Write(MessageLength, 3);
                w.Write((byte)MessageType);
                if (Format == 0) {
                    w.Write(MessageStreamId, 4, ByteOrder.LITTLE_ENDIAN);
                }
            }

            // This is true whenever the marker was substituted, including for a timestamp of
            // exactly 0xFFFFFF.
            if (ts == 16777215)
            	w.Write(extendedTimestamp);
        }
        
        return packetBuffer;
    }
}

package com.galleno.rtmp;

import com.galleno.common.EndianBinaryWriter;
import com.galleno.common.Origin;
import com.galleno.common.PacketBuffer;

/**
 * RTMP SET CHUNK SIZE MESSAGE
 */
public class RtmpMessageSetChunkSize extends RtmpMessage {

    /**
     * Chunk size.
     */
    private int chunkSize = 128;

    /**
     * The chunk size
     */
    public int ChunkSize() {
        return chunkSize;
    }
    /**
     * The chunk size
     */
    public void ChunkSize(int value) {
        // The maximum chunk size is 2^31 - 1.
        chunkSize = value & 0x7FFFFFFF;
        // Clamp to 2^24 - 1 as a precaution
        if (chunkSize > 0xFFFFFF) chunkSize = 0xFFFFFF;
    }

    /**
     * Creates new set chunk size message
     *
     * @param chunkSize Chunk size
     */
    public RtmpMessageSetChunkSize(int chunkSize) {
        ChunkSize(chunkSize);
        MessageType = RtmpIntMessageType.ProtoControlSetChunkSize;
        OrigMessageType = RtmpMessageType.SetChunkSize;
    }

    @Override
    public PacketBuffer ToRtmpChunk(int chunkSize) throws Exception {
        // Create header
        RtmpChunkHeader header = new RtmpChunkHeader();
        header.Format = 0;
        header.Timestamp = 0;
        header.ChunkStreamId = 2;
        header.MessageStreamId = 0;
        header.MessageLength = 4;
        header.MessageType = RtmpMessageType.SetChunkSize;

        // Create data packet
        var tmp = header.ToPacketBuffer();
        tmp.ActualSize(tmp.ActualSize() + 4);
        var writer = new EndianBinaryWriter(tmp);
        writer.Seek(4, Origin.FILE_END);
        writer.Write(ChunkSize());

        // Rewrite data packet with chunks. This function expects to have at least one additional packet, at the beginning, of size messageOffset
        RtmpMessage.SplitToChunks(header, tmp, chunkSize);

        return tmp;
    }
}

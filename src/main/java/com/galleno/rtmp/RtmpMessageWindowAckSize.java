package com.galleno.rtmp;

import com.galleno.common.EndianBinaryWriter;
import com.galleno.common.Origin;
import com.galleno.common.PacketBuffer;

/**
 * RTMP WINDOW ACKNOWLEDGEMENT SIZE MESSAGE
 */
public class RtmpMessageWindowAckSize extends RtmpMessage {

    /**
     * Acknowledgement size.
     */
    public long AckSize;

    /**
     * Creates new window acknowledgement size message
     *
     * @param ackSize Acknowledgement size
     */
    public RtmpMessageWindowAckSize(long ackSize) {
        AckSize = ackSize;
        MessageType = RtmpIntMessageType.ProtoControlWindowAknowledgementSize;
        OrigMessageType = RtmpMessageType.WindowAknowledgementSize;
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
        header.MessageType = RtmpMessageType.WindowAknowledgementSize;

        // Create data packet
        var tmp = header.ToPacketBuffer();
        tmp.ActualSize(tmp.ActualSize() + 4);
        var writer = new EndianBinaryWriter(tmp);
        writer.Seek(4, Origin.FILE_END);
        writer.Write(AckSize, 4);

        // Rewrite data packet with chunks. This function expects to have at least one additional packet, at the beginning, of size messageOffset
        RtmpMessage.SplitToChunks(header, tmp, chunkSize);

        return tmp;
    }
}

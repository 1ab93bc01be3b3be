package com.galleno.rtmp;

import com.galleno.common.EndianBinaryWriter;
import com.galleno.common.Origin;
import com.galleno.common.PacketBuffer;

/**
 * RTMP SET PEER BANDWIDTH MESSAGE
 */
public class RtmpMessageSetPeerBandwidth extends RtmpMessage {

    public static final byte LimitTypesHard = 0;
    public static final byte LimitTypesSoft = 1;
    public static final byte LimitTypesDynamic = 2;

    /**
     * Acknowledgement size.
     */
    public long AckSize;
    /**
     * Limit type.
     */
    public byte LimitType;

    /**
     * Creates new set peer bandwidth message
     *
     * @param ackSize   Acknowledgement size
     * @param limitType Limit type: soft, hard, dynamic
     */
    public RtmpMessageSetPeerBandwidth(long ackSize, byte limitType) {
        AckSize = ackSize;
        LimitType = limitType;
        MessageType = RtmpIntMessageType.ProtoControlSetPeerBandwidth;
        OrigMessageType = RtmpMessageType.SetPeerBandwidth;
    }

    @Override
    public PacketBuffer ToRtmpChunk(int chunkSize) throws Exception {
        // Create header
        RtmpChunkHeader header = new RtmpChunkHeader();
        header.Format = 0;
        header.Timestamp = 0;
        header.ChunkStreamId = 2;
        header.MessageStreamId = 0;
        header.MessageLength = 5;
        header.MessageType = RtmpMessageType.SetPeerBandwidth;

        // Create data packet
        var tmp = header.ToPacketBuffer();
        tmp.ActualSize(tmp.ActualSize() + 5);
        var writer = new EndianBinaryWriter(tmp);
        writer.Seek(5, Origin.FILE_END);
        writer.Write(AckSize, 4);
        writer.Write(LimitType);

        // Rewrite data packet with chunks. This function expects to have at least one additional packet, at the beginning, of size messageOffset
        RtmpMessage.SplitToChunks(header, tmp, chunkSize);

        return tmp;
    }
}

package com.galleno.rtmp;

import com.galleno.common.EndianBinaryWriter;
import com.galleno.common.Origin;
import com.galleno.common.PacketBuffer;

/**
 * RTMP USER CONTROL MESSAGE
 */
public class RtmpMessageUserControl extends RtmpMessage {

    public static final short EventTypeStreamBegin = 0;
    public static final short EventTypeStreamEOF = 1;
    public static final short EventTypeStreamDry = 2;
    public static final short EventTypeSetBufferLength = 3;
    public static final short EventTypeStreamIsRecorded = 4;
    public static final short EventTypePingRequest = 6;
    public static final short EventTypePingResponse = 7;

    /**
     * Event type.
     */
    public short EventType;
    /**
     * Target message stream id.
     */
    public int TargetMessageStreamId;
    /**
     * Buffer length. Used only with
     * EventTypeSetBufferLength.
     */
    public long BufferLength;
    /**
     * Ping timestamp. Used only with
     * EventTypePingRequest and
     * EventTypePingResponse.
     */
    public long PingTimestamp;

    /**
     * Creates RTMP user control message.
     *
     * @param eventType       Event type
     * @param messageStreamId Target message stream ID
     */
    public RtmpMessageUserControl(short eventType, int messageStreamId) {
        EventType = eventType;
        TargetMessageStreamId = messageStreamId;
        MessageType = RtmpIntMessageType.ProtoControlUserControl;
        OrigMessageType = RtmpMessageType.UserControl;
    }

    /**
     * Creates RTMP user control message. Use with
     * EventTypeSetBufferLength.
     *
     * @param eventType       Event type
     * @param messageStreamId Target message stream ID
     * @param bufferLength    Buffer length in milliseconds
     */
    public RtmpMessageUserControl(short eventType, int messageStreamId, long bufferLength) {
        EventType = eventType;
        TargetMessageStreamId = messageStreamId;
        BufferLength = bufferLength;
        MessageType = RtmpIntMessageType.ProtoControlUserControl;
        OrigMessageType = RtmpMessageType.UserControl;
    }

    /**
     * Creates RTMP user control message. Use with
     * EventTypePingRequest and
     * EventTypePingResponse.
     *
     * @param eventType     Event type
     * @param pingTimestamp Ping timestamp in milliseconds
     */
    public RtmpMessageUserControl(short eventType, long pingTimestamp) {
        EventType = eventType;
        PingTimestamp = pingTimestamp;
        MessageType = RtmpIntMessageType.ProtoControlUserControl;
        OrigMessageType = RtmpMessageType.UserControl;
    }

    @Override
    public PacketBuffer ToRtmpChunk(int chunkSize) throws Exception {
        var messageOffset = EventType != EventTypeSetBufferLength ? 6 : 10;

        // Create header
        RtmpChunkHeader header = new RtmpChunkHeader();
        header.Format = 0;
        header.Timestamp = PingTimestamp % 0x1000000;
        header.ChunkStreamId = 2;
        header.MessageStreamId = 0;
        header.MessageLength = messageOffset;
        header.MessageType = RtmpMessageType.UserControl;

        // Create data packet
        var tmp = header.ToPacketBuffer();
        tmp.ActualSize(tmp.ActualSize() + messageOffset);
        var writer = new EndianBinaryWriter(tmp);
        writer.Seek(messageOffset, Origin.FILE_END);
        writer.Write(EventType);
        switch (EventType) {
            case EventTypeStreamBegin:
            case EventTypeStreamEOF:
            case EventTypeStreamDry:
                writer.Write(TargetMessageStreamId);
                break;
            case EventTypeSetBufferLength:
                writer.Write(TargetMessageStreamId);
                writer.Write(BufferLength, 4);
                break;
            case EventTypeStreamIsRecorded:
                writer.Write(TargetMessageStreamId);
                break;
            case EventTypePingRequest:
            case EventTypePingResponse:
                writer.Write(PingTimestamp, 4);
                break;
        }

        // Rewrite data packet with chunks. This function expects to have at least one additional packet, at the beginning, of size messageOffset
        RtmpMessage.SplitToChunks(header, tmp, chunkSize);

        return tmp;
    }
}

package com.galleno.rtmp;

import com.galleno.common.Origin;
import com.galleno.common.PacketBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * RTMP METADATA MESSAGE
 */
public class RtmpMessageMetadata extends RtmpMessage {

    /**
     * Metadata.
     */
    public ArrayList<Object> Parameters;

    /**
     * Index of the parameters to start validation and encoding from.
     */
    public int FirstDataIndex = 0;

    /**
     * Message total size.
     */
    private int totalSize = 0;

    /**
     * Creates new metadata message
     *
     * @param parameters Parameters
     */
    public RtmpMessageMetadata(List<Object> parameters) {
        Parameters = (parameters == null || parameters instanceof ArrayList) ? (ArrayList<Object>) parameters : new ArrayList<Object>(parameters);
        MessageType = RtmpIntMessageType.DataUnsupported;
        OrigMessageType = RtmpMessageType.DataAmf0;

        // Validate parameters and detect message type
        if (Parameters.size() > 0 && Parameters.get(0) instanceof String) {
            switch ((String) Parameters.get(0)) {
                case "@setDataFrame":
                    if (Parameters.size() >= 3 && Parameters.get(1) instanceof String && ((String) Parameters.get(1)).equals("onMetaData") &&
                            Parameters.get(2) instanceof RtmpAmfObject) {
                        FirstDataIndex = 2;
                        MessageType = RtmpIntMessageType.DataMetadata;
                    }
                    break;
                case "onMetaData":
                    if (Parameters.size() >= 2 && Parameters.get(1) instanceof RtmpAmfObject) {
                        FirstDataIndex = 1;
                        MessageType = RtmpIntMessageType.DataMetadata;
                    }
                    break;
                case "onFI":
                    if (Parameters.size() >= 2 && Parameters.get(1) instanceof RtmpAmfObject) {
                        FirstDataIndex = 1;
                        MessageType = RtmpIntMessageType.DataTimestamp;
                    }
                    break;
            }
        }
    }

    @Override
    public PacketBuffer ToRtmpChunk(int chunkSize) throws Exception {
        // Create header
        RtmpChunkHeader header = new RtmpChunkHeader();
        header.Format = 0;
        header.Timestamp = Timestamp % 0x1000000;
        header.ChunkStreamId = ChunkStreamId;
        header.MessageStreamId = MessageStreamId;
        header.MessageType = RtmpMessageType.DataAmf0;

        int messageOffset = header.HeaderSize();
        totalSize = 0;

        // Create body
        var tmp = createBody(messageOffset, 0);

        // Add body size to the header so it can be sent through the socket as one buffer
        tmp.Position(0);
        header.MessageLength = totalSize - messageOffset;
        header.ToPacketBuffer(tmp);
        tmp.ActualSize(totalSize);

        // Rewrite data packet with chunks. This function expects to have at least one additional packet, at the beginning, of size messageOffset
        RtmpMessage.SplitToChunks(header, tmp, chunkSize);

        return tmp;
    }

    @Override
    public PacketBuffer ToFlvTag() throws Exception {
        // Create header
        FlvTagHeader header = new FlvTagHeader();
        header.TagType = RtmpMessageType.DataAmf0;
        header.StreamId = 0;
        header.Timestamp = Timestamp % 0x1000000;

        int messageOffset = header.HeaderSize();
        totalSize = 0;

        // Create body
        var tmp = createBody(messageOffset, Parameters.size() > 0 && Parameters.get(0) instanceof String && ((String) Parameters.get(0)).equals("@setDataFrame") ? 1 : 0);

        // Add body size to the header so it can be sent through the socket as one buffer
        tmp.Position(0);
        header.DataSize = totalSize - messageOffset;
        header.ToPacketBuffer(tmp);
        tmp.ActualSize(totalSize);

        return tmp;
    }

    /**
     * Creates body
     *
     * @param messageOffset   Offset to free space at the beginning
     * @param firstDataIndex  Index of the parameters to start encoding from
     * @throws Exception
     */
    private PacketBuffer createBody(int messageOffset, int firstDataIndex) throws Exception {
        // Create data packet
        var tmp = RtmpGlobal.allocator().LockBuffer();
        tmp.ActualSize(tmp.Size());
        var writer = new RtmpEndianBinaryWriter(tmp);
        writer.Seek(messageOffset, Origin.FILE_BEGIN);

        // Create RTMP message
        writer.WriteAmf0(Parameters, firstDataIndex);
        totalSize = tmp.Position();
        return tmp;
    }
}

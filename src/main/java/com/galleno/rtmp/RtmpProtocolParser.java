package com.galleno.rtmp;

import com.galleno.common.FileLog;
import com.galleno.common.GlobalContext;
import com.galleno.common.PacketBuffer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * RTMP PROTOCOL PARSER
 */
public class RtmpProtocolParser {

    /**
     * Current chunk size.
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
        chunkSize = value;
        for (var item : chunkStreams.values()) item.ChunkSize = value;
    }

    /**
     * Session state.
     */
    public RtmpSessionState State = RtmpSessionState.Uninitialized;

    /**
     * Data stream.
     */
    private PacketBuffer dataStream = null;
    /**
     * List of registered chunk streams.
     */
    private HashMap<Integer, RtmpChunkStream> chunkStreams = new HashMap<Integer, RtmpChunkStream>();
    /**
     * List of registered message streams.
     */
    private ArrayList<Integer> registeredMessageStreams = new ArrayList<Integer>();
    /**
     * Whether the parser is re-aligning to the next chunk after data for an unknown message stream.
     */
    private boolean aligning = false;

    /**
     * Output queue.
     */
    private ArrayList<PacketBuffer> outputQueue = new ArrayList<PacketBuffer>();

    /**
     * Creates RTMP protocol parser.
     */
    public RtmpProtocolParser() {
        chunkStreams.put(2, new RtmpChunkStream(2, ChunkSize()));
        dataStream = GlobalContext.lockBuffer(3 * 1024 * 1024);
    }

    @Override
    protected void finalize() throws Throwable {
        close();
    }

    /**
     * Closes all allocated resources.
     */
    public void close() {
        if (dataStream != null) {
            dataStream.Release();
            dataStream = null;
        }
        for (var item : chunkStreams.values()) item.close();
        chunkStreams.clear();
        for (var item : outputQueue) item.Release();
        outputQueue.clear();
    }

    /**
     * Tries to decode a new message from socket data.
     *
     * @param data Data to be decoded
     */
    public RtmpMessage Decode(PacketBuffer data) throws Exception {
        if (data != null) dataStream.Append(data.Buffer(), 0, data.ActualSize());
        if (dataStream.ActualSize() == 0) return null;
        dataStream.Position(0);

        RtmpMessage msg = null;
        switch (State) {
            case Uninitialized:
                msg = RtmpHandshake.DecodeCS0(dataStream);
                dataStream = dataStream.Flush();
                break;
            case HanshakeVersionSent:
                msg = RtmpHandshake.DecodeCS1(dataStream);
                dataStream = dataStream.Flush();
                break;
            case HanshakeAckSent:
                msg = RtmpHandshake.DecodeCS2(dataStream);
                dataStream = dataStream.Flush();
                break;
            default:
                // Decode messages in loop
                do {
                    // Decode chunk header
                    var header = RtmpChunkHeader.Decode(dataStream);
                    // If we didn't decode chunk header, that means that there is not enough data in the socket
                    if (header == null) break;
                    // Check if we have decoded the correct message stream Id. Drop broken data
                    RtmpChunkStream chunkStream;
                    if (chunkStreams.containsKey(header.ChunkStreamId)) chunkStream = chunkStreams.get(header.ChunkStreamId);
                    else {
                        chunkStream = new RtmpChunkStream(header.ChunkStreamId, ChunkSize());
                        chunkStreams.put(header.ChunkStreamId, chunkStream);
                    }
                    var messageStreamId = header.MessageStreamId;
                    if (messageStreamId < 0) messageStreamId = chunkStream.MessageStreamId;
                    if (!registeredMessageStreams.contains(messageStreamId)) {
                        if (!aligning) {
                            FileLog.Loge("RtmpProtocolParser", "Received unknown message stream %d", messageStreamId);
                            FileLog.Loge("RtmpProtocolParser", "Dropping %d bytes and re-aligning to the next chunk...", dataStream.ActualSize() - dataStream.Position() + header.HeaderSize());
                            aligning = true;
                        }
                        // Drop the whole packet
                        dataStream.Position(dataStream.ActualSize());
                        break;
                    }
                    if (aligning) {
                        FileLog.Loge("RtmpProtocolParser", "Re-aligned to the chunk start");
                        aligning = false;
                    }
                    // Process chunk
                    var result = chunkStreams.get(header.ChunkStreamId).Decode(header, dataStream, true);
                    msg = result.message;
                    // If we got data, return it. Otherwise, continue reading, until there is no more data to read
                    if (msg != null || !result.canContinue) break;
                } while (dataStream.Position() < dataStream.ActualSize());
                dataStream = dataStream.Flush(true);
                break;
        }
        return msg;
    }

    /**
     * Encodes message from object to socket format.
     *
     * @param msg       Message to be encoded.
     * @param chunkSize Chunk size to be used.
     */
    public void Encode(RtmpMessage msg, int chunkSize) throws Exception {
        outputQueue.add(msg.ToRtmpChunk(chunkSize));
    }

    /**
     * Gets next packet to send.
     */
    public PacketBuffer GetSendPacket() {
        if (outputQueue.size() > 0) {
            var p = outputQueue.get(0);
            outputQueue.remove(0);
            return p;
        } else
            return null;
    }

    /**
     * Registers RTMP message stream.
     *
     * @param messageStreamId Message stream Id to register.
     */
    public void RegisterMessageStream(int messageStreamId) {
        if (!registeredMessageStreams.contains(messageStreamId)) registeredMessageStreams.add(messageStreamId);
    }

    /**
     * Unregisters RTMP message stream.
     *
     * @param messageStreamId Message stream Id to unregister.
     */
    public void UnregisterMessageStream(int messageStreamId) {
        if (registeredMessageStreams.contains(messageStreamId)) registeredMessageStreams.remove(Integer.valueOf(messageStreamId));
    }

    /**
     * Checks if RTMP message stream is registered.
     *
     * @param messageStreamId Message stream Id to check.
     */
    public boolean IsMessageStreamRegistered(int messageStreamId) {
        return registeredMessageStreams.contains(messageStreamId);
    }

    /**
     * Aborts parsing of the current message on the given chunk stream.
     *
     * @param chunkStreamId Chunk stream Id
     */
    public void Abort(int chunkStreamId) {
        if (chunkStreams.containsKey(chunkStreamId)) chunkStreams.get(chunkStreamId).Abort();
    }
}

package com.galleno.rtmp;

import com.galleno.common.FileLog;
import com.galleno.common.PacketBuffer;

// This class holds the current connection state of a remote unique chunk stream
public class RtmpChunkStream {
    // Chunk stream core variables BEGIN
    private int chunkStreamId;
    /**
     * Largest payload per chunk. Longer messages arrive over several chunks.
     */
    public int ChunkSize;
    /**
     * Absolute timestamp of the current message, or -1 until a Format 0 header arrives.
     */
    private long timestamp;
    private long timestampDelta;
    private int messageLength; // bytes
    private int messageType;
    public int MessageStreamId;
    // Chunk stream core variables END

    // Metadata for incomplete messages pending data receipt 
    private RtmpChunkHeader incompleteMessageChunkHeader; // Header used to decode the message once fully received
    /**
     * Locked media buffer owned by this stream. It is released when the message completes, in
     * Abort or in close.
     */
    private PacketBuffer incompleteMessageStream;
    
    /**
     * canContinue tells the caller whether to keep parsing the same buffer. message stays null
     * until a message is complete.
     */
    public static class DecodeResult {
    	public boolean canContinue;
    	public RtmpMessage message;

    	public DecodeResult(boolean canContinue) {
    		this.canContinue = canContinue;
    		this.message = null;
    	}
    }

    public RtmpChunkStream(int chunkStreamId, int chunkSize) {
    	// Chunk stream core variables BEGIN
    	this.timestamp = -1;
    	this.timestampDelta = -1;
    	this.messageLength = -1;
    	this.messageType = 0xFF;
    	this.incompleteMessageChunkHeader = null;
    	// Chunk stream core variables END
    	this.incompleteMessageStream = null;
    	this.chunkStreamId = chunkStreamId;
    	this.ChunkSize = chunkSize;
    	this.MessageStreamId = -1;
    }

    /**
     * Backstop release for a pending buffer when close was never called.
     */
    @Override
    protected void finalize() throws Throwable {
    	close();
    }
    
    public void close() {
    	if (incompleteMessageStream != null) {
    		incompleteMessageStream.Release();
    		// Remove the partially received message stream reference to prevent double-release errors
    		incompleteMessageStream = null;
    	}
    }
    
    /**
     * Expects the buffer positioned just after chunkHeader. On short data it rewinds to the header
     * start and returns canContinue false, so the same header is decoded again later.
     */
    public DecodeResult Decode(RtmpChunkHeader chunkHeader, PacketBuffer packetBuffer, boolean readAll) throws Exception {
    	DecodeResult result = new DecodeResult(readAll);
    	
        // Fill in the fields omitted by the chunk header format from the chunk stream state,
        // and save the fields it specifies.
        switch (chunkHeader.Format) {
        case 0: // New message: timestamp, message length, message type, message stream ID
            // Timestamp received is absolute.
            timestamp = chunkHeader.Timestamp;
            // Zeroing the delta keeps a following Format 3 message from reapplying an older delta.
            timestampDelta = 0;
            // Copy remaining message properties
            messageLength = chunkHeader.MessageLength;
            messageType = chunkHeader.MessageType;
            MessageStreamId = chunkHeader.MessageStreamId;
            break;
        case 1: // Timestamp delta, message length, message type
            // The delta is added to the cached timestamp below.
            timestampDelta = chunkHeader.TimestampDelta;
            messageLength = chunkHeader.MessageLength;
            messageType = chunkHeader.MessageType;
            // Copies the cached absolute timestamp. The delta is added only when a new message
            // starts.
            chunkHeader.Timestamp = timestamp;
            chunkHeader.MessageStreamId = MessageStreamId;
            break;
        case 2: // Timestamp delta only
            // The delta is added to the cached timestamp below.
            timestampDelta = chunkHeader.TimestampDelta;
            chunkHeader.Timestamp = timestamp;
            chunkHeader.MessageLength = messageLength;
            chunkHeader.MessageType = messageType;
            chunkHeader.MessageStreamId = MessageStreamId;
            break;
        case 3: // No message header
            // Use all of timestamp, timestampDelta, messageLength, messageType
            chunkHeader.Timestamp = timestamp;
            // Reuses the last delta. For example, timestamp 1000 with delta 30 gives 1030, then
            // 1060 for successive new messages.
            chunkHeader.TimestampDelta = timestampDelta;
            chunkHeader.MessageLength = messageLength;
            chunkHeader.MessageType = messageType;
            chunkHeader.MessageStreamId = MessageStreamId;
            break;
        }
        // If the message length was specified as gigantic (which we don't accept), we must be out of sync.
        // The message type of 255 is also invalid.
        boolean corrupted;
        // A negative timestamp means no Format 0 header has set the cache yet.
        if (chunkHeader.Timestamp < 0 || chunkHeader.MessageLength < 0 || chunkHeader.MessageType == 255) {
            corrupted = true;
        } else {
            corrupted = true;
            // Lengths must stay below 1 MiB for audio (8), 10 MiB for video (9) and 10 KiB
            // otherwise.
            switch (chunkHeader.MessageType) {
                case 8: // Audio packet limit = 1MB
                    if (chunkHeader.MessageLength < 1048576) corrupted = false;
                    break;
                case 9: // Video packet limit = 10MB
                    if (chunkHeader.MessageLength < 10485760) corrupted = false;
                    break;
                default: // Default packet limit = 10KB
                    if (chunkHeader.MessageLength < 10240) corrupted = false;
                    break;
            }
        }
        if (corrupted) {
        	FileLog.Loge("RtmpChunkStream", "Received corrupted chunk header");
        	// The logged count includes the header bytes already consumed.
        	FileLog.Loge("RtmpChunkStream", "Dropping %d bytes and re-aligning to the next chunk...", (packetBuffer.ActualSize() - packetBuffer.Position() + chunkHeader.HeaderSize()));
        	packetBuffer.Position(packetBuffer.ActualSize()); // Empty the packet stream
        	return result; // Mark position as unusable - need to re-align
        }

        // Checks if the current message is in-flight
        boolean perpetuating = this.incompleteMessageChunkHeader != null &&
        		this.incompleteMessageChunkHeader.MessageType == chunkHeader.MessageType &&
        		this.incompleteMessageChunkHeader.MessageStreamId == chunkHeader.MessageStreamId &&
        		this.incompleteMessageChunkHeader.MessageLength == chunkHeader.MessageLength;
        // A chunk continues the pending message only if type, stream id and length all match.
        // Otherwise a message no longer than ChunkSize is decoded in one go.
        if (chunkHeader.MessageLength <= ChunkSize && !perpetuating) {
            // We can get this packet in one go!
            if (chunkHeader.MessageLength > packetBuffer.ActualSize() - packetBuffer.Position()) {
            	result.canContinue = false;
            	// HeaderSize must equal the bytes the header consumed, or the retry starts
            	// misaligned.
            	packetBuffer.Position(packetBuffer.Position() - chunkHeader.HeaderSize()); // Don't destroy the packet data
                return result; // Not enough data in the stream to process yet
            }
            // Applied once per message. A retry after rewinding decodes the same header again and
            // advances the timestamp again.
            if (timestampDelta > 0) {
                // Apply the timestamp delta to the current timestamp.
            	timestamp = timestamp + timestampDelta;
            	chunkHeader.Timestamp = timestamp;
            }
            result.message = RtmpMessage.Decode(chunkHeader, packetBuffer);
        } else {
            // The message spans several chunks; collect them until it is complete.
            if (incompleteMessageStream != null && !perpetuating) {
                // A different message has started; the pending one can no longer complete.
                Abort();
            }
            if (incompleteMessageStream == null) {
                // Has not been started yet.
                // Need to start new one for this in-flight packet.
            	if (chunkHeader.MessageLength > RtmpGlobal.mediaAllocator().BufferSize()) {
            		// Grows the media buffers to 1.5 times the message length and keeps the count.
            		// For example, 200000 becomes 300000.
            		int newMessageLength = chunkHeader.MessageLength * 3 / 2;
            		RtmpGlobal.mediaAllocator().Reallocate(newMessageLength, RtmpGlobal.mediaAllocator().BufferCount());
            	}

            	incompleteMessageStream = RtmpGlobal.mediaAllocator().LockBuffer();
            	incompleteMessageStream.StreamIndex = -1;
                // Keep the chunk header
                incompleteMessageChunkHeader = chunkHeader;
                if (timestampDelta > 0) {
                    // Apply the timestamp delta to the current timestamp.
                	timestamp = timestamp + timestampDelta;
                	chunkHeader.Timestamp = timestamp;
                }
            }
            // Only copy in what belongs to this chunk.
            int finalPacketSize = Math.min(chunkHeader.MessageLength - incompleteMessageStream.ActualSize(), ChunkSize);
            if (finalPacketSize > packetBuffer.ActualSize() - packetBuffer.Position()) {
                // We don't have enough bytes to continue; we'll have to wait for the next batch of data.
            	result.canContinue = false;
            	// The partial buffer stays in place, so the retried chunk is recognised as
            	// continuing the same message.
            	packetBuffer.Position(packetBuffer.Position() - chunkHeader.HeaderSize()); // Don't destroy the packet data
                return result;
            }
            incompleteMessageStream.Append(packetBuffer.Buffer(), packetBuffer.Position(), finalPacketSize);
            packetBuffer.Position(packetBuffer.Position() + finalPacketSize); // Advance past the copied bytes
            if (incompleteMessageStream.ActualSize() >= chunkHeader.MessageLength) {
                // Time to parse it, we now have all of the message!
                incompleteMessageStream.Position(0);
                result.message = RtmpMessage.Decode(incompleteMessageChunkHeader, incompleteMessageStream);
                // Cleared together with the saved header so the next multi-chunk message starts
                // fresh.
                incompleteMessageStream.Release();
                incompleteMessageStream = null;
                incompleteMessageChunkHeader = null;
            }
        }

        return result;
    }
    
    /**
     * Drops only the partial message. The cached timestamp, length and type remain for later
     * compressed headers.
     */
    public void Abort() {
        if (incompleteMessageStream != null) {
            incompleteMessageStream.Release();
            incompleteMessageStream = null;
            incompleteMessageChunkHeader = null;
        }
    }
}

package com.galleno.rtmp;

import com.galleno.common.ContentType_t;
import com.galleno.common.EndianBinaryWriter;
import com.galleno.common.Origin;
import com.galleno.common.PacketBuffer;

/**
 * RTMP MEDIA MESSAGE
 */
public class RtmpMessageMedia extends RtmpMessage {

    /**
     * Content type
     */
    public ContentType_t ContentType;

    /**
     * Packet type
     */
    public int PacketType;
    /**
     * Audio codec.
     */
    public int AudioCodec;
    /**
     * Audio sample rate.
     */
    public int SampleRate;
    /**
     * Audio sample size.
     */
    public int SampleSize;
    /**
     * Audio channels.
     */
    public int Channels;
    /**
     * Video codec.
     */
    public int VideoCodec;
    /**
     * Video decoder delay (B frames).
     */
    public int DecoderDelay;
    /**
     * Is it a keyframe.
     */
    public boolean KeyFrame;

    /**
     * Media packet
     */
    public PacketBuffer MediaData;
    /**
     * Media packet data offset
     */
    public int MediaDataOffset;

    /**
     * Message total size.
     */
    private int totalSize = 0;

    /**
     * Creates new audio message
     *
     * @param audioCodec      Audio codec
     * @param packetType      Packet type
     * @param sampleRate      Sample rate as plain number in Hz (8000, 11025, 22050 or 44100)
     * @param sampleSize      Sample size as plain number in bits (8 or 16)
     * @param channels        Channels number (1 or 2)
     * @param mediaDataOffset Offset to media data
     */
    public RtmpMessageMedia(int audioCodec, int packetType, int sampleRate, int sampleSize, int channels, int mediaDataOffset) {
        MessageType = RtmpIntMessageType.Audio;
        OrigMessageType = RtmpMessageType.Audio;
        ContentType = ContentType_t.Audio;

        PacketType = packetType;

        MediaDataOffset = mediaDataOffset;

        AudioCodec = audioCodec;
        SampleRate = sampleRate;
        SampleSize = sampleSize;
        Channels = channels;
    }

    /**
     * Creates new video message
     *
     * @param videoCodec   Video codec
     * @param packetType   Packet type
     * @param decoderDelay Decoder delay
     * @param keyframe     Whether it's a keyframe or not
     */
    public RtmpMessageMedia(int videoCodec, int packetType, int decoderDelay, boolean keyframe) {
        MessageType = RtmpIntMessageType.Video;
        OrigMessageType = RtmpMessageType.Video;
        ContentType = ContentType_t.Video;

        PacketType = packetType;

        DecoderDelay = decoderDelay;

        MediaDataOffset = 5;

        VideoCodec = videoCodec;

        KeyFrame = keyframe;
    }

    @Override
    public PacketBuffer ToRtmpChunk(int chunkSize) throws Exception {
        // Create header
        RtmpChunkHeader header = new RtmpChunkHeader();
        header.Format = 0;
        header.Timestamp = Timestamp % 0x1000000;
        header.ChunkStreamId = ChunkStreamId;
        header.MessageStreamId = MessageStreamId;

        header.MessageType = OrigMessageType;
        int messageOffset = header.HeaderSize();
        totalSize = 0;

        // Create body
        var tmp = createBody(chunkSize, messageOffset);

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
        header.TagType = OrigMessageType;
        header.StreamId = 0;
        header.Timestamp = Timestamp % 0x1000000;

        int messageOffset = header.HeaderSize();
        totalSize = 0;

        // Create body
        var tmp = createBody(0, messageOffset);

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
     * @param chunkSize     Chunk size
     * @param messageOffset Offset to free space at the beginning
     * @throws Exception
     */
    private PacketBuffer createBody(int chunkSize, int messageOffset) throws Exception {
        // Estimate buffer size: header and data
        int bufferSize = messageOffset;
        if (chunkSize > 0) bufferSize += (MediaData.ActualSize() / chunkSize + 1) * 4;
        bufferSize += 10 + MediaData.ActualSize();
        // Create data packet
        var tmp = (bufferSize > RtmpGlobal.allocator().BufferSize() ? RtmpGlobal.mediaAllocator() : RtmpGlobal.allocator()).LockBuffer();
        tmp.ActualSize(tmp.Size());
        var writer = new EndianBinaryWriter(tmp);
        writer.Seek(messageOffset, Origin.FILE_BEGIN);

        if (ContentType == ContentType_t.Video) {
            // Add additional video headers
            var flags = (KeyFrame ? 1 : 2) << 4;
            flags |= VideoCodec & 0x0F;
            writer.Write((byte) flags);
            writer.Write((byte) PacketType);
            writer.Write(DecoderDelay, 3);
        } else if (ContentType == ContentType_t.Audio) {
            // Add additional audio headers
            var flags = AudioCodec << 4;
            int sampleRate = 0;
            switch (SampleRate) {
                case 8000:
                    sampleRate = 0;
                    break;
                case 11025:
                    sampleRate = 1;
                    break;
                case 22050:
                    sampleRate = 2;
                    break;
                case 44100:
                    sampleRate = 3;
                    break;
            }
            flags |= sampleRate << 2;
            flags |= (SampleSize == 8 ? 0 : 1) << 1;
            flags |= (Channels == 1 ? 0 : 1);
            writer.Write((byte) flags);
            writer.Write((byte) PacketType);
        }

        // Add media data packet
        MediaData.Position(MediaDataOffset);
        writer.Write(MediaData.Buffer());
        totalSize = tmp.Position();
        MediaData.Position(0);
        return tmp;
    }
}

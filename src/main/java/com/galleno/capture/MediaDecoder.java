/*
 * Wraps an Android MediaCodec decoder for H.264 video or AAC/MP3 audio: each decode() call feeds
 * at most one compressed PacketBuffer and returns at most one decoded PacketBuffer. When built
 * from a ContentType alone, the input format is inferred from incoming packets (SPS/PPS for video,
 * an ADTS header for audio), and createDecoder then configures and starts the codec. decode()
 * rebases packet timestamps to the first packet's DTS, queues input without blocking, polls one
 * output buffer and adds the base back onto it. Several watchdogs (clock drift, timestamp jumps,
 * no output, repeated empty polls) call releaseDecoder, which clears all timing state, and the
 * next decode() call creates the codec again.
 */
package com.galleno.capture;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import com.galleno.common.AacConfigurationParser;
import com.galleno.common.Codec_t;
import com.galleno.common.ContentType_t;
import com.galleno.common.FileLog;
import com.galleno.common.GlobalContext;
import com.galleno.common.H264ConfigurationParser;
import com.galleno.common.MediaType;
import com.galleno.common.PacketBuffer;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class MediaDecoder
{
    // Maximum allowed timestamp jitter in milliseconds
    private static final long MAX_TIMESTAMP_JITTER_MS = 60 * 1000;

    // Maximum decoding buffer size
    private static final long MAX_DECODING_BUFFER_MS = 1000;

    // Acceptable decoding buffer symmetric jitter
    private static final long ACCEPTABLE_TIMESTAMP_JITTER_MS = 1000;

    // Media format
    private ContentType_t contentType = ContentType_t.Unknown;
    /**
     * Stays null after the ContentType-only constructor until decode() has built it from packet
     * data; createDecoder needs it to be set.
     */
    private MediaType inputMediaType = null;

    // Actual picture format returned by selected decoder component
    private int pixelFormat = 842094169;

    // Decoder stuff
    private MediaCodec decoder = null;
    /**
     * The cached buffer arrays are only filled and used on API 20 and below; newer APIs fetch
     * buffers per index.
     */
    private ByteBuffer[] decoderInputBuffers = null;
    private ByteBuffer[] decoderOutputBuffers = null;
    private MediaCodec.BufferInfo decoderInfo = null;

    // Decoding performance stuff for hanged decoder detection
    private int failedDecodingActions = 0;
    /**
     * Start time for the hang check; it is reset each time a decoder is started.
     */
    private long decodingStarted = System.currentTimeMillis();

    // Retiming
    private long decoderTimestampBase = Long.MIN_VALUE;
    /**
     * Long.MIN_VALUE marks each of these as not yet set; releaseDecoder puts them all back to that
     * value.
     */
    private long playbackStartedLocalTime = Long.MIN_VALUE;
    private boolean waitingForKeyframe = false;
    private long firstDecodedTimestamp = Long.MIN_VALUE;
    private long lastDecodedTimestamp = Long.MIN_VALUE;
    private long lastRenderedTimestamp = Long.MIN_VALUE;

    // Construction
    public MediaDecoder(ContentType_t contentType)
    {
        this.contentType = contentType;
        // Video drops packets until the first one flagged KeyFrame, so decoding starts at a GOP
        // boundary.
        waitingForKeyframe = (contentType == ContentType_t.Video);
    }
    public MediaDecoder(final MediaType mediaType)
    {
        // Init media format
        contentType = mediaType.ContentType;
        waitingForKeyframe = (contentType == ContentType_t.Video);
        inputMediaType = mediaType;

        // Known format, so the codec is created at once instead of on the first decode() call.
        createDecoder();
    }

    // Reset state
    public void close()
    {
        releaseDecoder();
    }

    // Decode to picture
    public PacketBuffer decode(PacketBuffer packet)
    {
        // Current local time
        long localTimestamp = System.currentTimeMillis();
        // Without a known format, try to build one from this packet; if that fails, inputMediaType
        // stays null and the next packet is tried.
        if (inputMediaType == null)
        {
            // Un-initialized decoder
            if (packet == null) return null;

            // Try to build format
            switch (contentType)
            {
                case Video:
                {
                    // Try to find SPS and PPS
                    ArrayList<byte[]> spsPps = H264ConfigurationParser.FindSpsPps(packet.Buffer(), 0);

                    // Check format
                    if ((spsPps == null) || (spsPps.get(0) == null) || (spsPps.get(1) == null)) break;

                    // New format
                    inputMediaType = new MediaType();
                    inputMediaType.ContentType = ContentType_t.Video;
                    inputMediaType.CodecId = Codec_t.H264;

                    // In-band config
                    H264ConfigurationParser.GenerateCodecPrivateData(inputMediaType, spsPps.get(0), spsPps.get(1));

                    // Fill in stats
                    H264ConfigurationParser h264parser = new H264ConfigurationParser();
                    h264parser.Parse(packet.Buffer().array(), 0);
                    inputMediaType.Width = h264parser.GetWidth();
                    inputMediaType.Height = h264parser.GetHeight();
                    inputMediaType.Bitrate = h264parser.GetBitrate();

                    break;
                }

                case Audio:
                {
                    // First - check format
                    if (((packet.Buffer().get(0) & 0xFF) != 0xFF) || ((packet.Buffer().get(1) & 0xF0) != 0xF0)) break;

                    // Parse audio configuration
                    try
                    {
                        // New format
                        inputMediaType = new MediaType();
                        inputMediaType.ContentType = ContentType_t.Audio;
                        inputMediaType.CodecId = Codec_t.AAC;

                        // Parse format
                        AacConfigurationParser.ReadMediaType(packet, inputMediaType);
                        AacConfigurationParser.GenerateCodecPrivateData(inputMediaType);

                        // ADTS package
                        inputMediaType.Metadata.put("IsAdts", "1");
                    }
                    catch (Exception ex)
                    {
                        // Any parse failure drops the partial format, so a later packet can try
                        // again.
                        inputMediaType = null;
                    }

                    break;
                }
            }
        }

        // Check decoder
        if (decoder == null)
        {
            // Re-create decoders
            createDecoder();
            // While inputMediaType is still null, createDecoder ends in its catch block with no
            // decoder, so the packet is dropped here.
            if (decoder == null) return null;
        }

        // Too many decoding actions without success - perhaps decoder is hanged
        if ((failedDecodingActions >= 1000) && ((localTimestamp - decodingStarted) >= 5000))
        {
            FileLog.Logd("MediaDecoder", "Decoder has been hanged, restarting it...");
            releaseDecoder();
            return null;
        }

        // Check input packet
        if (packet != null)
        {
            // The first packet
            if (decoderTimestampBase == Long.MIN_VALUE)
            {
                // Setup base timestamp
                if (packet.Dts < 0) return null;
                decoderTimestampBase = packet.Dts;
                playbackStartedLocalTime = localTimestamp;
                FileLog.Logd("MediaDecoder", "Set base timestamp %d, track %d", decoderTimestampBase, packet.StreamIndex);
            }

            // Synchronize input packet and local time
            long localTimestampGap = (localTimestamp - playbackStartedLocalTime);
            long packetTimestampGap = (packet.Dts - decoderTimestampBase);
            // Compares elapsed wall time with elapsed stream time. For example, 10 000 ms local
            // against 75 000 ms of stream gives a gap of 65 000, which exceeds 60 000, so the
            // decoder is released and restarts on a later packet.
            if ((localTimestampGap < 0) || (packetTimestampGap < 0) || (Math.abs(localTimestampGap - packetTimestampGap) > MAX_TIMESTAMP_JITTER_MS))
            {
                FileLog.Logd("MediaDecoder", "Resetting synchronization: playback duration %d, timestamp duration %d, gap %d", localTimestampGap, packetTimestampGap, localTimestampGap - packetTimestampGap);
                releaseDecoder();
                return null;
            }

            // Waiting for keyframe
            if (waitingForKeyframe)
            {
                // Not a keyframe
                if (!packet.KeyFrame) return null;

                // GOP start reached
                waitingForKeyframe = false;
            }

            // Correct packet timings
            long outputDts = packet.Dts - decoderTimestampBase;
            long outputPts = packet.Pts - decoderTimestampBase;

            // Decoder input buffer index
            int decoderInputBufferIndex = -1;

            // Check error
            try
            {
                // A timeout of 0 makes this non-blocking; a negative index means no input buffer
                // is free right now.
                decoderInputBufferIndex = decoder.dequeueInputBuffer(0);
            }
            catch (Exception e)
            {
                // Re-create decoder
                FileLog.Logd("MediaDecoder", "Failed to deque input buffer: %s", e.toString());
                releaseDecoder();
                return null;
            }

            if (decoderInputBufferIndex >= 0)
            {
                failedDecodingActions = 0;

                // Select input buffer
                ByteBuffer decoderInputBuffer = (Build.VERSION.SDK_INT <= 20) ? decoderInputBuffers[decoderInputBufferIndex] : decoder.getInputBuffer(decoderInputBufferIndex);
                // Rewinds the packet so the whole payload is copied from its start.
                packet.Position(0);
                // An oversize packet is truncated to the buffer capacity rather than rejected, so
                // part of it is lost.
                if (packet.ActualSize() > decoderInputBuffer.capacity())
                {
                    FileLog.Logd("MediaDecoder", "Decoding buffer is too small %d for input packet %d", decoderInputBuffer.capacity(), packet.ActualSize());
                    packet.ActualSize(decoderInputBuffer.capacity());
                }
                decoderInputBuffer.put(packet.Buffer());
                decoderInputBuffer.position(0);

                // Try to send data for decoding
                lastDecodedTimestamp = outputDts;
                if (firstDecodedTimestamp == Long.MIN_VALUE)
                {
                    firstDecodedTimestamp = lastDecodedTimestamp;
                    FileLog.Logd("MediaDecoder",
                            "Decoding track %d first frame DTS %d (%d), PTS %d (%d), size %d, keyframe %d, parsed buffer %d, input buffer %d, current playback time %d, gap %d",
                            packet.StreamIndex, lastDecodedTimestamp, packet.Dts, outputPts, packet.Pts, packet.ActualSize(),
                            packet.KeyFrame ? 1 : 0, packet.Id(), decoderInputBufferIndex, localTimestampGap,
                            localTimestampGap - lastDecodedTimestamp);
                }

                try
                {
                    // PTS goes from ms to the µs that MediaCodec expects: a relative PTS of 1000
                    // ms is queued as 1 000 000 µs.
                    decoder.queueInputBuffer(decoderInputBufferIndex, 0, packet.ActualSize(), outputPts * 1000, 0);
                }
                catch (Exception e)
                {
                    // Problem with packet - skip only one
                    FileLog.Logd("MediaDecoder", "Decoding failed track %d, sample %d: %s", packet.StreamIndex, lastDecodedTimestamp, e.toString());
                }

                // Logs when wall time has run more than 1 s ahead of the last queued stream time,
                // meaning decoding lags playback.
                if ((localTimestampGap - lastDecodedTimestamp) > MAX_DECODING_BUFFER_MS)
                    FileLog.Logd("MediaDecoder",
                            "Decoding track %d, DTS %d (%d), PTS %d (%d), size %d, keyframe %d, parsed buffer %d, input buffer %d, current playback time %d, gap %d",
                            packet.StreamIndex, lastDecodedTimestamp, packet.Dts, outputPts, packet.Pts, packet.ActualSize(),
                            packet.KeyFrame ? 1 : 0, packet.Id(), decoderInputBufferIndex, localTimestampGap,
                            localTimestampGap - lastDecodedTimestamp);
            }
            else
            {
                // No input buffer was free, so this packet is dropped and counted toward the hang
                // check.
                failedDecodingActions++;

                // Check time jitter in decoder
                if ((lastDecodedTimestamp != Long.MIN_VALUE) && (Math.abs(outputDts - lastDecodedTimestamp) > MAX_TIMESTAMP_JITTER_MS))
                {
                    // Too big timestamp jump - restart decoders (to avoid unbounded buffer increasing)
                    FileLog.Logd("MediaDecoder", "Re-creating decoders (too big timestamp jump), last decoded timestamp %d current %d", lastDecodedTimestamp, outputDts);
                    releaseDecoder();
                    return null;
                }
            }
        }

        // Output status
        int decoderOutputBufferIndex = -1;
        // Polled on every call, even with a null packet, which lets callers drain pending frames.
        // An exception leaves the index at -1, the value of INFO_TRY_AGAIN_LATER, so it counts as
        // an empty poll.
        try { decoderOutputBufferIndex = decoder.dequeueOutputBuffer(decoderInfo, 0); } catch (Exception e) { }

        PacketBuffer outputPacket = null;
        switch (decoderOutputBufferIndex)
        {
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                FileLog.Logd("MediaDecoder", "Decoder INFO_OUTPUT_BUFFERS_CHANGED");
                // On API 20 and below, the cached output array must be refreshed or later indexes
                // would refer to stale buffers.
                if (Build.VERSION.SDK_INT <= 20) decoderOutputBuffers = decoder.getOutputBuffers();
                break;

            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                FileLog.Logd("MediaDecoder", "Decoder INFO_OUTPUT_FORMAT_CHANGED: %s", decoder.getOutputFormat());
                break;

            case MediaCodec.INFO_TRY_AGAIN_LATER:
                failedDecodingActions++;
                break;

            default:
                // Get output buffer
                if (decoderInfo.size > 0)
                {
                    failedDecodingActions = 0;
                    // Buffer access is selected by GlobalContext.BuildVersion, using the array
                    // below 21 and the per-index accessor otherwise.
                    ByteBuffer decoderOutputBuffer = (GlobalContext.BuildVersion < 21) ? decoderOutputBuffers[decoderOutputBufferIndex] : decoder.getOutputBuffer(decoderOutputBufferIndex);
                    outputPacket = GlobalContext.lockBuffer(decoderInfo.size);
                    // When the buffer's limit differs from the reported size, only the first
                    // decoderInfo.size bytes are copied.
                    if (decoderOutputBuffer.limit() != decoderInfo.size)
                    {
                        outputPacket.Append(decoderOutputBuffer, 0, decoderInfo.size);
                    }
                    else
                    {
                        outputPacket.Append(decoderOutputBuffer);
                    }
                    decoderOutputBuffer.clear();
                    // Turns the codec's µs back into absolute ms: 1 000 000 µs gives 1000, plus a
                    // base of 4000 gives 5000. Both DTS and PTS take the presentation time.
                    outputPacket.Dts = outputPacket.Pts = decoderInfo.presentationTimeUs / 1000 + decoderTimestampBase;
                    // Each decoded frame is complete on its own, so every output packet is flagged
                    // as a keyframe.
                    outputPacket.KeyFrame = true;
                    lastRenderedTimestamp = System.currentTimeMillis();
                }
                else
                {
                    FileLog.Logd("MediaDecoder", "Decoder output buffer size is 0");
                }
                // Release buffer
                decoder.releaseOutputBuffer(decoderOutputBufferIndex, true);
                break;
        }

        // Check that new frames are coming
        if (lastRenderedTimestamp == Long.MIN_VALUE)
        {
            if (lastDecodedTimestamp - firstDecodedTimestamp >= MAX_DECODING_BUFFER_MS)
            {
                // Re-create decoders (no outgoing frames)
                FileLog.Logd("MediaDecoder", "Re-creating decoders (no output), first decoded timestamp %d last %d", firstDecodedTimestamp, lastDecodedTimestamp);
                releaseDecoder();
            }
        }

        // Null when no frame was ready on this call; the frame usually belongs to an earlier input
        // packet.
        return outputPacket;
    }

    // Actual pixel format
    public int getActualPixelFormat() {
        return this.pixelFormat;
    }

    // Create decoder object
    private void createDecoder()
    {
        // Resets all timing state, so the stream base is re-established from the next packet.
        releaseDecoder();

        // Create
        try
        {
            String codecName = "unknown (SDK v20 or earlier)";
            switch (inputMediaType.ContentType)
            {
                case Video:
                {
                    // Input format
                    switch (inputMediaType.CodecId)
                    {
                        case H264:
                        {
                            // Split configuration
                            ArrayList<byte[]> configuration = H264ConfigurationParser.FindSpsPpsInInitString(inputMediaType.CodecPrivateData);
                            // Entry 0 is used as SPS and entry 1 as PPS, matching csd-0 and csd-1
                            // below.
                            ByteBuffer configurationSps = ByteBuffer.wrap(configuration.get(0));
                            ByteBuffer configurationPps = ByteBuffer.wrap(configuration.get(1));

                            // Video codec MIME type
                            String mime = "video/avc";

                            // Create media format
                            MediaFormat decoderFormat = new MediaFormat();
                            decoderFormat.setInteger(MediaFormat.KEY_WIDTH, inputMediaType.Width);
                            decoderFormat.setInteger(MediaFormat.KEY_HEIGHT, inputMediaType.Height);
                            decoderFormat.setString(MediaFormat.KEY_MIME, mime);
                            decoderFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
                            // SPS/PPS are set as csd buffers before configure.
                            if (Build.VERSION.SDK_INT >= 21)
                            {
                                MediaCodecList mlist = new MediaCodecList(MediaCodecList.ALL_CODECS);
                                // Selects a decoder from the full codec list that supports this
                                // format; any failure here or in creation is caught below.
                                codecName = mlist.findDecoderForFormat(decoderFormat);
                                decoder = MediaCodec.createByCodecName(codecName);
                            }
                            else
                            {
                                decoder = MediaCodec.createDecoderByType(mime);
                            }
                            // The codec-specific data must be in the format before configure(),
                            // since the codec reads it there.
                            decoderFormat.setByteBuffer("csd-0", configurationSps);
                            decoderFormat.setByteBuffer("csd-1", configurationPps);

                            // Init
                            decoder.configure(decoderFormat, null, null, 0);

                            // Set pixel format
                            if (GlobalContext.BuildVersion >= 21)
                            {
                                MediaFormat realDecoderFormat = decoder.getOutputFormat();
                                int realDecoderFormatPixelFormat = realDecoderFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                                // Maps the configured output colour format to the value returned
                                // by getActualPixelFormat; any other format leaves pixelFormat
                                // unchanged.
                                if (realDecoderFormatPixelFormat != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)
                                {
                                    if (realDecoderFormatPixelFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
                                        pixelFormat = 1314271538;
                                }
                                else
                                {
                                    pixelFormat = 842094169;
                                }
                                FileLog.Logd("MediaDecoder", "Video decoder has been created, codec: %s, actual pixel format %d (%d)", codecName, realDecoderFormatPixelFormat, pixelFormat);
                            }
                            else
                            {
                                FileLog.Logd("MediaDecoder", "Video decoder has been created, codec: %s", codecName);
                            }

                            break;
                        }
                        default:
                        {
                            FileLog.Logd("MediaDecoder", "Unsupported video codec %s", inputMediaType.CodecId);
                            return;
                        }
                    }

                    break;
                }

                case Audio:
                {
                    // Input format
                    String mime = null;
                    switch (inputMediaType.CodecId)
                    {
                        case AAC:
                        case AAC_LATM:
                            // Android's MIME type for AAC covers both AAC and AAC_LATM here.
                            mime = "audio/mp4a-latm";
                            break;
                        case MP3:
                            mime = "audio/mpeg";
                            break;
                    }
                    if (mime == null)
                    {
                        FileLog.Logd("MediaDecoder", "Unsupported audio codec %s", inputMediaType.CodecId);
                        return;
                    }

                    // Create media format
                    MediaFormat decoderFormat = new MediaFormat();
                    decoderFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, inputMediaType.Channels);
                    decoderFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, inputMediaType.SampleRate);
                    decoderFormat.setString(MediaFormat.KEY_MIME, mime);

                    // Adts packages, AAC specific codec private data
                    if (inputMediaType.Metadata.containsKey("IsAdts"))
                    {
                        decoderFormat.setInteger("is-adts", 1);
                    }
                    // AAC configuration from CodecPrivateData is passed as csd-0 when present.
                    if (inputMediaType.CodecPrivateData != null)
                    {
                        decoderFormat.setByteBuffer("csd-0", ByteBuffer.wrap(inputMediaType.CodecPrivateData));
                    }

                    if (Build.VERSION.SDK_INT >= 21)
                    {
                        MediaCodecList mlist = new MediaCodecList(MediaCodecList.ALL_CODECS);
                        codecName = mlist.findDecoderForFormat(decoderFormat);
                        decoder = MediaCodec.createByCodecName(codecName);
                    }
                    else
                    {
                        decoder = MediaCodec.createDecoderByType(mime);
                    }

                    decoder.configure(decoderFormat, null, null, 0);
                    FileLog.Logd("MediaDecoder", "Audio decoder has been created, codec: %s", codecName);

                    break;
                }

                default:
                    // Other content types return with no decoder, so decode() keeps returning
                    // null.
                    return;
            }

            // Buffers and BufferInfo are set up only after start(), which every path reaching here
            // has configured for.
            decoder.start();
            decoderInfo = new MediaCodec.BufferInfo();
            if (Build.VERSION.SDK_INT <= 20)
            {
                decoderInputBuffers = decoder.getInputBuffers();
                decoderOutputBuffers = decoder.getOutputBuffers();
            }

            // Decoding stats for hanged decoder
            decodingStarted = System.currentTimeMillis();

            FileLog.Logd("MediaDecoder", (inputMediaType.ContentType == ContentType_t.Audio) ?
                                             "Audio decoder has been started" : "Video decoder has been started");
        }
        catch (Exception e)
        {
            // Any failure leaves the instance with no decoder; the next decode() call tries again.
            FileLog.Logd("MediaDecoder", "Decoder creation exception: %s", e.toString());
            releaseDecoder();
        }
    }

    // Release decoder resources
    private void releaseDecoder()
    {
        // Reset state
        failedDecodingActions = 0;
        // Sets waitingForKeyframe true for every content type, so after a release audio also waits
        // for a packet flagged KeyFrame.
        decodingStarted = Long.MIN_VALUE;
        decoderTimestampBase = Long.MIN_VALUE;
        playbackStartedLocalTime = Long.MIN_VALUE;
        waitingForKeyframe = true;
        firstDecodedTimestamp = Long.MIN_VALUE;
        lastDecodedTimestamp = Long.MIN_VALUE;
        lastRenderedTimestamp = Long.MIN_VALUE;

        if (decoder != null)
        {
            // Stop actual decoding process
            try { decoder.stop(); } catch (Exception exc) {}

            // Release resources
            decoder.release();
            decoder = null;
            decoderInputBuffers = null;
            decoderOutputBuffers = null;
            decoderInfo = null;
        }
    }
}

/*
 * Connects RTMP media messages to the local media pipeline in both directions. On the receive
 * side, ProcessMetadata and ProcessMediaData read stream metadata and FLV-style audio/video
 * messages and build MediaType descriptions. They turn AAC frames into ADTS and length-prefixed
 * H.264 into Annex-B, restamp them against the wall clock, and hand them to the publisher session.
 * On the send side, RegisterMedia and PushMediaData wrap locally encoded frames into
 * RtmpMessageMedia objects, converting Annex-B H.264 to length-prefixed form, and queue them for
 * PopMediaData. RegisterMedia must come before PushMediaData for a track, and an FLV dump file
 * opens only once a metadata message is known.
 */
package com.galleno.rtmp;

import com.galleno.common.Codec_t;
import com.galleno.common.ContentType_t;
import com.galleno.common.Encrypter;
import com.galleno.common.EndianBinaryWriter;
import com.galleno.common.FileLog;
import com.galleno.common.GlobalContext;
import com.galleno.common.H264ConfigurationParser;
import com.galleno.common.MediaType;
import com.galleno.common.PacketBuffer;
import com.galleno.common.Rational;
import com.galleno.media.MediaState;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Only the queue, the disposal flag and GetBandwidth run under synchronized(this); media types,
 * timing and dump state are changed without a lock by the processing and push methods.
 */
public class RtmpMessageStream {
    /**
     * Copied onto every message built by PushMediaData and again when PopMediaData hands a message
     * out.
     */
    public int MessageStreamId;
    /**
     * Indexed by the 4-bit MPEG-4 sampling frequency index carried in the AAC AudioSpecificConfig
     * and the ADTS header, so 44100 sits at index 4. The trailing zeros mark the reserved indices
     * 13 to 15, which init leaves out of the reverse map.
     */
    private final int[] AacSamplingRate = new int[] {
        96000,
        88200,
        64000,
        48000,
        44100,
        32000,
        24000,
        22050,
        16000,
        12000,
        11025,
        8000,
        7350,
        0,
        0,
        0 };
    // ADTS channel configuration, indexed by channel count
    private final int[] AacChannelLayouts = new int[]{ 0, 1, 2, 3, 4, 5, 6, 0, 7 };

    /**
     * A null type means that track is absent. PushMediaData rejects a content type whose type is
     * null, and GetMetadata and the FLV header describe only the non-null tracks.
     */
    private MediaType videoMediaType = null;
    private MediaType audioMediaType = null;
    /**
     * Stays true until the first message of the track has been used to describe the stream. It
     * also decides whether the other track still holds back the Started notification.
     */
    private boolean firstVideoFrame = true;
    private boolean firstAudioFrame = true;
    /**
     * Taken from streamCounter in the order tracks are discovered, and -1 until then. The value is
     * written into each sample's StreamIndex and into the media type's "StreamIndex" metadata.
     */
    private int videoStreamIndex = -1;
    private int audioStreamIndex = -1;
    private UUID videoStreamId = null;
    private UUID audioStreamId = null;

    public String FullPublishName;
    public String FullPublishNameWithPars;
    private String publishName = null;

    /**
     * When false, PushMediaData drops data packets (type 1) but still accepts configuration
     * packets (type 0). Volatile makes a change visible to a thread that is already pushing.
     */
    private volatile boolean publishing = false;
    /**
     * Stamped on queued messages together with MessageStreamId.
     */
    public int ChunkStreamId;
    public boolean Registered;

    /**
     * FLV codec ids: 10 for AAC on audio, 7 for AVC on video. A value of -1 means RegisterMedia
     * has not accepted a codec for that track.
     */
    private int audioCodec = -1;
    private int videoCodec = -1;

    /**
     * flvDump only asks for a dump; flvDumpStream stays null until metadata exists and the file
     * can be opened.
     */
    private boolean flvDump = false;
    private String flvDumpPath = null;
    private FileOutputStream flvDumpStream = null;
    /**
     * A value of zero or less means no start point yet. Until a start point is found, only
     * configuration packets are written to the dump; once it is set, every later packet's
     * timestamp is made relative to it.
     */
    private long flvFirstTimestamp = -1;
    /**
     * The last metadata received or built. initializeFlvDump writes it as the first tag, so a dump
     * cannot start without it.
     */
    private RtmpMessageMetadata metadataMessage = null;

    /**
     * Compared with MIN_VALUE to decide whether the first data packet should reset
     * absoluteTimeOrigin.
     */
    private long timestampFirstSync = Long.MIN_VALUE;
    /**
     * Wall-clock milliseconds that RTMP timestamp 0 maps to. The first incoming data packet resets
     * it, and it is pulled back whenever a packet would land in the future.
     */
    private long absoluteTimeOrigin = System.currentTimeMillis();
    private long timestampSync = Long.MIN_VALUE;
    /**
     * Subtracted from incoming timestamps and from timestamps written to the dump.
     */
    private long timestampAdjust = 0;
    private boolean firstTimestamp = true;

    /**
     * Outgoing messages in push order. Whoever pops a message takes it over; close releases only
     * the buffers still queued.
     */
    LinkedBlockingQueue<RtmpMessageMedia> mediaQueue = new LinkedBlockingQueue<RtmpMessageMedia>();

    /**
     * Decided once, on the first pushed H.264 data packet, and then applied to every later frame.
     */
    private boolean isH264AnnexB = false;
    private boolean isH264BitstreamFormatDetected = false;

    /**
     * Size in bytes of the NAL length prefixes in received H.264 data, read from the avcC
     * configuration as 1 to 4.
     */
    private int nalUnitSize = 0;
    private int streamCounter = 0;
    /**
     * Annex-B start code plus SPS, then start code plus PPS, inserted before every received
     * keyframe so each keyframe carries its parameter sets.
     */
    private byte[] keyframePrefix = null;

    /**
     * Seven-byte ADTS template built once from the AAC configuration. Each frame gets a copy with
     * its own length filled in.
     */
    private byte[] adtsHeader = null;
    /**
     * Set once by close. After that, PushMediaData releases new messages instead of queueing them.
     */
    private boolean isDisposed = false;

    /**
     * Reverse lookups filled by init: sample rate to frequency index, and channel configuration to
     * channel count.
     */
    private HashMap<Integer, Integer> sampleRate2Code = new HashMap<Integer, Integer>();
    private HashMap<Integer, Integer> channelConfig2Channels = new HashMap<Integer, Integer>();

    /**
     * Private copies of the latest outgoing configuration packets, replayed at the start of an FLV
     * dump. They are released when replaced or in close.
     */
    private RtmpMessageMedia audioConfigurationMessage = null;
    private RtmpMessageMedia videoConfigurationMessage = null;

    /**
     * Received samples whose computed absolute time is not later than the previous one on the same
     * track are dropped.
     */
    private long lastAudioTimestamp = Long.MIN_VALUE;
    private long lastVideoTimestamp = Long.MIN_VALUE;
    private long firstVideoTimestamp = Long.MIN_VALUE;

    /**
     * When set, received samples are delivered to it and it is told about new streams and state
     * changes. When null, received data is parsed but not delivered.
     */
    private RtmpPublisherSource publisherSession = null;
    private RtmpClientSink clientSession = null;
    /**
     * When set, received payloads are decrypted while they are copied into output samples.
     */
    private Encrypter encrypter = null;

    /**
     * Shared by audio and video, so both tracks are rebased on the same origin. The first
     * delivered sample's Dts becomes MIN_VALUE's replacement and maps to the wall clock at that
     * moment.
     */
    private long outputBaseTimestamp = Long.MIN_VALUE;
    private long outputSystemBaseTimestamp = 0;

    /**
     * Leaves MessageStreamId at 0.
     */
    public RtmpMessageStream()
    {
        this.init();
    }

    public RtmpMessageStream(int messageStreamId)
    {
        this.MessageStreamId = messageStreamId;
        this.init();
    }

    /**
     * Builds the reverse maps. For example, 44100 maps to index 4 and 7350 to index 12. For
     * channels, configuration 7 maps to 8 channels, while configurations 1 to 6 map to themselves.
     */
    private void init() {
        for (int index = 0; index < AacSamplingRate.length; index++) {
            if (AacSamplingRate[index] != 0) {
                sampleRate2Code.put(AacSamplingRate[index], index);
            }
        }

        for (int index = 0; index < AacChannelLayouts.length; index++) {
            // Zero entries are skipped. As a result, channel configuration 0 has no mapping and
            // ProcessAudioData rejects AAC configurations that use it.
            if (AacChannelLayouts[index] != 0)
                channelConfig2Channels.put(AacChannelLayouts[index], index);
        }
    }

    /**
     * Runs close when the object is collected, in case it was never closed explicitly.
     */
    @Override
    protected void finalize() throws Throwable {
        this.close();
    }

    /**
     * Can be called more than once; the flag checked under the lock makes every call after the
     * first return at once. Only draining the queue runs under the lock, so a concurrent
     * PushMediaData either queues before the drain or sees the flag and releases its own buffer.
     * The later steps run outside the lock. An exception from flushing or closing the dump file
     * leaves the method before the sessions are told.
     */
    public void close() throws Exception {
        {
            synchronized (this) {
                if (this.isDisposed) {
                    return;
                }

                // Set before the queue is drained, so no new message can be added once draining
                // begins.
                this.isDisposed = true;
                // free queue
                while (this.mediaQueue.size() > 0) {
                    // Each queued message holds one buffer reference, which is returned here.
                    RtmpMessageMedia mediaMessage = this.mediaQueue.poll();
                    mediaMessage.MediaData.Release();
                }
            }
        }

        // The cached configuration copies own their buffers, so they are released here and not by
        // whoever popped the original messages.
        if (audioConfigurationMessage != null)
        {
            if (audioConfigurationMessage.MediaData != null) {
                audioConfigurationMessage.MediaData.Release();
                audioConfigurationMessage.MediaData = null;
            }
            audioConfigurationMessage = null;
        }

        if (videoConfigurationMessage != null)
        {
            if (videoConfigurationMessage.MediaData != null) {
                videoConfigurationMessage.MediaData.Release();
                videoConfigurationMessage.MediaData = null;
            }
            videoConfigurationMessage = null;
        }

        if (this.flvDumpStream != null) {
            this.flvDumpStream.flush();
            this.flvDumpStream.close();
            this.flvDumpStream = null;
        }

        // Both sessions are told Closed and then forgotten, so a later close call cannot notify
        // them again.
        if (this.publisherSession != null)
        {
            this.publisherSession.onStateChanged(MediaState.Closed);
            this.publisherSession = null;
        }

        if (this.clientSession != null)
        {
            this.clientSession.onStateChanged(MediaState.Closed);
            this.clientSession = null;
        }
    }

    public String PublishName()
    {
        return publishName;
    }

    public void PublishName(String name)
    {
        this.publishName = name;
    }

    /**
     * When false, PushMediaData silently drops data frames.
     */
    public boolean Publishing(){
        return this.publishing;
    }

    public void Publishing(boolean pub) {
        this.publishing = pub;
    }

    public RtmpPublisherSource publisherSession() {
        return this.publisherSession;
    }

    /**
     * Setting this before media arrives decides whether received streams are added to its stream
     * list and whether samples are delivered.
     */
    public void publisherSession(RtmpPublisherSource publisherSession) {
        this.publisherSession = publisherSession;
    }

    public RtmpClientSink clientSession() {
        return this.clientSession;
    }

    public void clientSession(RtmpClientSink clientSession) {
        this.clientSession = clientSession;
    }

    public Encrypter encrypter()
    {
        return this.encrypter;
    }

    /**
     * When a non-null encrypter is set, received AAC and MP3 payloads and H.264 conversion go
     * through it.
     */
    public void encrypter(Encrypter encrypter)
    {
        this.encrypter = encrypter;
    }


    /**
     * Closes any open dump and ignores errors while doing so. The new file is not opened here; it
     * is created lazily once metadata is known, either in ProcessStreamMetadata or on the next
     * PushMediaData.
     */
    public void setFlvDump(boolean enabled, String path) {
        if (this.flvDumpStream != null) {
            try {
                this.flvDumpStream.flush();
            }
            catch (Exception ex) {}

            try {
                this.flvDumpStream.close();
            }
            catch (Exception ex) {}

            this.flvDumpStream = null;
        }
        this.flvDump = enabled;
        this.flvDumpPath = path;
        // Resetting the start point makes the new dump wait again for its first keyframe, or for
        // the first audio frame when there is no video.
        this.flvFirstTimestamp = -1;
    }

    /**
     * Only metadata and timestamp data messages are acted on; every other type is ignored.
     */
    public void ProcessMetadata(RtmpMessageMetadata metadata) throws Exception {
        switch (metadata.MessageType)
        {
            case DataMetadata:
            ProcessStreamMetadata(metadata);
            break;
            case DataTimestamp:
            ProcessTimestamp(metadata);
            break;
            default:
            break;
        }
    }

    /**
     * Handles a received message and, if a dump is open, writes the raw RTMP message to it. Codec
     * errors surface as CriticalStreamException from the track handlers before anything is
     * written.
     */
    public void ProcessMediaData(RtmpMessageMedia mediaMessage) throws Exception
    {
        switch(mediaMessage.MessageType)
        {
            case Audio:
                ProcessAudioData(mediaMessage);
                break;
            case Video:
                ProcessVideoData(mediaMessage);
                break;
            default:
                FileLog.Logw(RtmpMessageStream.class.getSimpleName(), "Unexpected message type %s", mediaMessage.MessageType);
                break;
        }

        if (this.flvDump && this.flvDumpStream != null) {
            // The start point needs a timestamp above zero. For example, with video present, an
            // audio frame at 40 ms is skipped; a video keyframe at 80 ms sets the start, and every
            // later tag is stamped relative to 80.
            if (this.flvFirstTimestamp <= 0) {
                // wait for first video, or for the first audio if video absent
                if (this.videoMediaType == null){
                    if (mediaMessage.MessageType == RtmpIntMessageType.Audio && mediaMessage.Timestamp > 0)
                        flvFirstTimestamp = mediaMessage.Timestamp;
                } else {
                    if (mediaMessage.MessageType == RtmpIntMessageType.Video && mediaMessage.Timestamp > 0 && mediaMessage.KeyFrame)
                        this.flvFirstTimestamp = mediaMessage.Timestamp;
                }
            }

            // packet type 0 is the configuration packet
            if (this.flvFirstTimestamp > 0 || mediaMessage.PacketType == 0) {
                // Configuration packets are always written, even before the start point, so the
                // dump begins with decoder setup.
                writeFlvDump(mediaMessage);
            }
        }
    }

    /**
     * Registers a local track for sending and queues its configuration packet right away. It
     * returns 0 on success and 1 when the content type or codec is not supported. Only AAC audio
     * and H.264 video are accepted.
     */
    public int RegisterMedia(MediaType mediaType)
        {
            if (mediaType.ContentType == ContentType_t.Audio) {
                byte[] audioConfig = null;
                int audioConfigLength = 0;

                switch (mediaType.CodecId) {
                    case AAC:
                        audioCodec = 10;
                        if (mediaType.CodecPrivateData != null) {
                            audioConfig = mediaType.CodecPrivateData;
                            audioConfigLength = mediaType.CodecPrivateData.length;
                        }
                        break;
                    default:
                        break;
                }

                // audioCodec is a field and keeps its value after the first successful
                // registration.
                if (this.audioCodec == -1) {
                    return 1;
                }

                this.audioMediaType = mediaType;
                // A configuration packet (type 0) passes the publishing check, so it is queued
                // even before publishing starts. Its timestamps are zero and it is marked as a
                // keyframe.
                PushMediaData(ContentType_t.Audio, 0, 0, 0, true, audioConfigLength, audioConfig);
            }
            else if (mediaType.ContentType == ContentType_t.Video) {
                byte[] videoConfig = null;

                int videoConfigLength = 0;

                switch (mediaType.CodecId)
                {
                    case H264:
                        videoCodec = 7;
                        if (mediaType.CodecPrivateData != null) {
                            // convert to avc config from annex-B
                            if (mediaType.CodecPrivateData[0] != 1)
                                H264ConfigurationParser.GenerateCodecPrivateData(mediaType, mediaType.CodecPrivateData);

                            // Reads the field again after the conversion step, which may have
                            // replaced CodecPrivateData with avcC data. An avcC record starts with
                            // configurationVersion 1, so any other first byte is treated as
                            // Annex-B parameter sets.
                            videoConfig = mediaType.CodecPrivateData;
                            videoConfigLength = mediaType.CodecPrivateData.length;
                        }
                        break;
                    default:
                        break;
                }

                if (this.videoCodec == -1) {
                    return 1;
                }

                this.videoMediaType = mediaType;
                PushMediaData(ContentType_t.Video, 0, 0, 0, true, videoConfigLength, videoConfig);
            }
            else {
                return 1;
            }

            return 0;
        }

    public RtmpMessageMetadata GetMetadata() {
        if (videoMediaType == null && audioMediaType == null)
            return null;

        ArrayList<Object> parms = new ArrayList<Object>();
        parms.add("@setDataFrame");
        parms.add("onMetaData");

        RtmpAmfObject info = new RtmpAmfObject();
        info.EntryOrder = new ArrayList<String>();

        info.EntryOrder.add("duration");
        info.Numbers.put("duration", (double)0);

        info.EntryOrder.add("filesize");
        info.Numbers.put("filesize", (double)0);

        // If the package version cannot be read, the encoder name is written without the
        // "/version" suffix.
        String version = "";
        try {
            version = "/" + GlobalContext.context.getPackageManager().getPackageInfo(GlobalContext.context.getPackageName(), 0).versionName;
        } catch (Exception ex) {
        }

        info.EntryOrder.add("encoder");
        info.Strings.put("encoder", "VAST.RTMP" + version);

        if (videoMediaType != null) {
            info.EntryOrder.add("width");
            info.Numbers.put("width", (double)videoMediaType.Width);
            info.EntryOrder.add("height");
            info.Numbers.put("height", (double)videoMediaType.Height);
            info.EntryOrder.add("videodatarate");
            // Bitrate is stored in bits per second and published in kilobits. For example,
            // 2,500,000 becomes 2500.0.
            info.Numbers.put("videodatarate", (double)((double)videoMediaType.Bitrate / 1000.0f));
            info.EntryOrder.add("framerate");
            // A frame rate with a zero denominator is published as 30. Otherwise the rational is
            // divided out, so 30000/1001 gives about 29.97.
            if (videoMediaType.Framerate.Den == 0)
                info.Numbers.put("framerate", 30.0d);
            else
                info.Numbers.put("framerate", (double)videoMediaType.Framerate.Num / (double)videoMediaType.Framerate.Den);

            info.EntryOrder.add("videocodecid");
            info.Numbers.put("videocodecid", (double)videoCodec);
        }

        if (audioMediaType != null) {
            info.EntryOrder.add("audiosamplerate");
            info.Numbers.put("audiosamplerate", (double)audioMediaType.SampleRate);
            info.EntryOrder.add("audiosamplesize");
            info.Numbers.put("audiosamplesize", (double)audioMediaType.BitsPerSample);
            info.EntryOrder.add("audiochannels");
            info.Numbers.put("audiochannels", (double)audioMediaType.Channels);
            info.EntryOrder.add("audiodatarate");
            info.Numbers.put("audiodatarate", (double)((double)audioMediaType.Bitrate / 1000.0f));
            info.EntryOrder.add("audiocodecid");
            info.Numbers.put("audiocodecid", (double)audioCodec);
        }

        parms.add(info);

        // Replaces any earlier metadata. The dump code in PushMediaData waits for this to be
        // non-null.
        metadataMessage = new RtmpMessageMetadata(parms);
        return metadataMessage;
    }

    /**
     * Wraps one local frame into an outgoing message stamped with absoluteTimestamp. It returns 1
     * when the track is not registered or the content type is neither audio nor video, and 0
     * otherwise, including when the frame is dropped because publishing has stopped. Configuration
     * packets (type 0) are also cached for the dump.
     */
    public int PushMediaData(ContentType_t contentType, int packetType, long absoluteTimestamp, long timestamp, boolean keyFrame, int dataSize, byte[] data) {
        // Only data packets are dropped, so a configuration packet is still queued after
        // publishing stops.
        if (!this.publishing && packetType == 1) {
            // not publishing anymore (client disconnected), silently do nothing
            return 0;
        }

        RtmpMessageMedia mediaMessage;

        PacketBuffer allocatedBuffer = null;
        // Video frames that need conversion fill allocatedBuffer here. Every other frame is copied
        // unchanged further down.
        if (contentType == ContentType_t.Video) {
            if (videoMediaType == null) {
                return 1;
            }

            mediaMessage = new RtmpMessageMedia(videoCodec, packetType, 0, keyFrame);
            mediaMessage.Timestamp = absoluteTimestamp;

            // have avc
            if (videoCodec == 7) {
                // Once the format is known, only Annex-B input needs converting. Length-prefixed
                // input falls through to the plain copy.
                if (isH264BitstreamFormatDetected) {
                    if (isH264AnnexB) {
                        // Picks the pool with 100 bytes of headroom over the payload. For example,
                        // a 2,000-byte frame uses the default allocator when its buffers hold at
                        // least 2,100 bytes, and the larger media allocator otherwise.
                        allocatedBuffer = (RtmpGlobal.allocator().BufferSize() < dataSize + 100 ? RtmpGlobal.mediaAllocator()
                                : RtmpGlobal.allocator()).LockBuffer();

                        try {
                            H264ConfigurationParser.ConvertToAvcBitstream(data, 0, dataSize, allocatedBuffer, mediaMessage.MediaDataOffset);
                        }
                        catch (RuntimeException ex) {
                            // The frame is dropped; its buffer goes back to the pool before the error is passed on.
                            allocatedBuffer.Release();
                            throw ex;
                        }
                    }
                }
                else if (packetType == 1) {
                    // assume annex-B, search for starting sequence
                    int[] startPos = H264ConfigurationParser.FindNextStartCode(data, 0, dataSize);
                    // A start code found at the very beginning of the first data frame marks the
                    // stream as Annex-B. Any other result leaves the frame to be copied as-is.
                    if (startPos[0] == 0) {
                        isH264AnnexB = true;
                        allocatedBuffer = (RtmpGlobal.allocator().BufferSize() < dataSize + 100 ? RtmpGlobal.mediaAllocator()
                                : RtmpGlobal.allocator()).LockBuffer();

                        try {
                            H264ConfigurationParser.ConvertToAvcBitstream(data, 0, dataSize, allocatedBuffer, mediaMessage.MediaDataOffset);
                        }
                        catch (RuntimeException ex) {
                            // The frame is dropped; its buffer goes back to the pool before the error is passed on.
                            allocatedBuffer.Release();
                            throw ex;
                        }
                    }
                    // Detection is recorded even when no start code was found, so every later
                    // frame skips the search and is copied unchanged.
                    isH264BitstreamFormatDetected = true;
                }
            }
        }
        else if (contentType == ContentType_t.Audio) {
            if (audioMediaType == null) {
                return 1;
            }
            mediaMessage = new RtmpMessageMedia(audioCodec, packetType, audioMediaType.SampleRate, audioMediaType.BitsPerSample, audioMediaType.Channels, 2);
            mediaMessage.Timestamp = absoluteTimestamp;
        }
        else {
            return 1;
        }

        mediaMessage.MessageStreamId = this.MessageStreamId;
        mediaMessage.ChunkStreamId = this.ChunkStreamId;

        // A converted frame already sits in its own buffer. Otherwise the payload is copied behind
        // MediaDataOffset bytes left for the message header.
        if (allocatedBuffer != null) {
            mediaMessage.MediaData = allocatedBuffer;
        }
        else {
            int requiredSize = mediaMessage.MediaDataOffset + dataSize;
            mediaMessage.MediaData = (RtmpGlobal.allocator().BufferSize() < requiredSize ? RtmpGlobal.mediaAllocator()
                    : RtmpGlobal.allocator()).LockBuffer();
            // Setting the size to the offset reserves the header area, so Append places the
            // payload right after it.
            mediaMessage.MediaData.ActualSize(mediaMessage.MediaDataOffset);
            mediaMessage.MediaData.Append(data, 0, dataSize);
        }

        // keep a copy of the configuration packets
        if (packetType == 0) {
            // The cached copy gets a fresh buffer from the same allocator. Releasing the queued
            // original after it is popped therefore does not affect the cache, and the previous
            // cache is released before being replaced.
            if (contentType == ContentType_t.Video) {
                RtmpMessageMedia videoConfiguration = new RtmpMessageMedia(videoCodec, packetType, 0, keyFrame);
                videoConfiguration.Timestamp = mediaMessage.Timestamp;
                videoConfiguration.MessageStreamId = mediaMessage.MessageStreamId;
                videoConfiguration.ChunkStreamId = mediaMessage.ChunkStreamId;

                if (mediaMessage.MediaData != null) {
                    videoConfiguration.MediaData = mediaMessage.MediaData.Allocator().LockBuffer();
                    videoConfiguration.MediaData.Append(mediaMessage.MediaData.Buffer());
                }

                if (videoConfigurationMessage != null)
                {
                    if (videoConfigurationMessage.MediaData != null) {
                        videoConfigurationMessage.MediaData.Release();
                        videoConfigurationMessage.MediaData = null;
                    }
                    videoConfigurationMessage = null;
                }

                videoConfigurationMessage = videoConfiguration;
            }
            else if (contentType == ContentType_t.Audio) {
                RtmpMessageMedia audioConfiguration = new RtmpMessageMedia(audioCodec, packetType, audioMediaType.SampleRate, audioMediaType.BitsPerSample, audioMediaType.Channels, 2);
                audioConfiguration.Timestamp = mediaMessage.Timestamp;
                audioConfiguration.MessageStreamId = mediaMessage.MessageStreamId;
                audioConfiguration.ChunkStreamId = mediaMessage.ChunkStreamId;

                if (mediaMessage.MediaData != null) {
                    audioConfiguration.MediaData = mediaMessage.MediaData.Allocator().LockBuffer();
                    audioConfiguration.MediaData.Append(mediaMessage.MediaData.Buffer());
                }

                if (audioConfigurationMessage != null)
                {
                    if (audioConfigurationMessage.MediaData != null) {
                        audioConfigurationMessage.MediaData.Release();
                        audioConfigurationMessage.MediaData = null;
                    }
                    audioConfigurationMessage = null;
                }

                audioConfigurationMessage = audioConfiguration;
            }
        }

        // For outgoing media, the dump opens on the first push after GetMetadata has produced
        // metadata. The cached configuration packets are written first so the file can be decoded
        // from its first media tag.
        if (this.flvDump) {
            if (this.flvDumpStream == null && metadataMessage != null) {
                initializeFlvDump();

                if (this.videoConfigurationMessage != null) {
                    writeFlvDump(this.videoConfigurationMessage);
                }

                if (this.audioConfigurationMessage != null) {
                    writeFlvDump(this.audioConfigurationMessage);
                }
            }

            if (this.flvDumpStream != null) {
                // Unlike the receive path, any timestamp is accepted here. A start point of 0
                // still counts as unset, so the next message tries again.
                if (this.flvFirstTimestamp <= 0) {
                    // wait for first video, or for the first audio if video absent
                    if (this.videoMediaType == null) {
                        // Without video, the very first message sets the start point.
                        flvFirstTimestamp = mediaMessage.Timestamp;
                    }
                    else {
                        if (mediaMessage.MessageType == RtmpIntMessageType.Video && mediaMessage.KeyFrame)
                            this.flvFirstTimestamp = mediaMessage.Timestamp;
                    }
                }

                // The rule for writing is the same as on the receive path: configuration packets
                // always, everything else only after the start point.
                if (this.flvFirstTimestamp > 0 || mediaMessage.PacketType == 0)
                {
                    writeFlvDump(mediaMessage);
                }
            }
        }

        // The disposal check and the enqueue share the lock with close, so a message either
        // reaches the queue before it is drained or has its buffer released here.
        synchronized (this) {
            if (this.isDisposed) {
                mediaMessage.MediaData.Release();
                mediaMessage.MediaData = null;
            }
            else {
                this.mediaQueue.add(mediaMessage);
            }
        }

        return 0;
    }

    /**
     * Returns null when the queue is empty. Otherwise it removes the oldest message; from then on
     * close no longer releases its buffer.
     */
    public RtmpMessageMedia PopMediaData()
    {
        synchronized (this) {
            if (this.mediaQueue.size() == 0)
                return null;
            else {
                RtmpMessageMedia message = this.mediaQueue.poll();
                // The ids are stamped again because they may have been changed since the message
                // was pushed.
                message.MessageStreamId = this.MessageStreamId;
                message.ChunkStreamId = this.ChunkStreamId;
                return message;
            }
        }
    }

    /**
     * Adds up the known track bitrates, in the same units the media types hold (bits per second
     * when they come from metadata).
     */
    public int GetBandwidth()
    {
        synchronized (this) {
            int bw = 0;

            if (videoMediaType != null) {
                bw += videoMediaType.Bitrate;
            }

            if (audioMediaType != null) {
                bw += audioMediaType.Bitrate;
            }

            return bw;
        }
    }

    /**
     * Handles one received audio message. The first message sets up the stream: codec, format
     * fields, the AAC configuration and the ADTS template. Data packets become timestamped samples
     * for the publisher. Only AAC and MP3 are accepted; anything else throws.
     */
    private void ProcessAudioData(RtmpMessageMedia mediaMessage) throws Exception {
        // 10 = AAC, 2 = MP3
        if (mediaMessage.AudioCodec != 10 && mediaMessage.AudioCodec != 2) {
            throw new CriticalStreamException(String.format("Command %s, unsupported audio codec %d, dropping session...", mediaMessage.MessageType, mediaMessage.AudioCodec));
        }

        // For MP3 the first message may already be a data frame. It is used to set up the stream
        // and then still falls through to the data handling below.
        if (firstAudioFrame) {
            if (audioMediaType == null) {
                audioMediaType = new MediaType();
                audioMediaType.ContentType = ContentType_t.Audio;
                audioStreamIndex = streamCounter++;
                if (this.publisherSession != null)
                    this.publisherSession.streams.add(audioMediaType);
            }

            switch (mediaMessage.AudioCodec) {
                case 10:
                    this.audioMediaType.CodecId = Codec_t.AAC;
                    break;
                case 2:
                    this.audioMediaType.CodecId = Codec_t.MP3;
                    break;
                default:
                    break;
            }

            // Values already taken from metadata win; the message header fills only the fields
            // that are still zero.
            if (this.audioMediaType.SampleRate == 0)
                this.audioMediaType.SampleRate = mediaMessage.SampleRate;

            if (this.audioMediaType.Channels == 0)
                this.audioMediaType.Channels = mediaMessage.Channels;

            if (this.audioMediaType.BitsPerSample == 0)
                this.audioMediaType.BitsPerSample = mediaMessage.SampleSize;

            // The configuration is taken from the bytes that follow the message header, from
            // MediaDataOffset up to ActualSize.
            if (mediaMessage.PacketType == 0) {
                // retrieve per message stream audio config
                int configLength = mediaMessage.MediaData.ActualSize() - mediaMessage.MediaDataOffset;

                if (configLength <= 0) {
                    throw new CriticalStreamException(String.format("Command %s, no audio private data found", mediaMessage.MessageType));
                }

                // An AudioSpecificConfig needs at least two bytes for the object type, frequency
                // index and channel configuration parsed below.
                if (configLength < 2) {
                    throw new CriticalStreamException(String.format("Command %s, wrong audio private data format", mediaMessage.MessageType));
                }

                // Copied out because the message buffer belongs to the caller.
                this.audioMediaType.CodecPrivateData = new byte[configLength];
                System.arraycopy(mediaMessage.MediaData.Buffer().array(), mediaMessage.MediaData.ActualSize() - configLength, this.audioMediaType.CodecPrivateData, 0, configLength);
            }
            else {
                // AAC must begin with a configuration packet, because the ADTS header cannot be
                // built without it.
                switch (audioMediaType.CodecId) {
                    case AAC:
                        throw new CriticalStreamException(String.format("Command %s, not audio configuration packet %d", mediaMessage.MessageType, mediaMessage.PacketType));

                    default:
                        break;
                }
            }

            switch (this.audioMediaType.CodecId) {
                case AAC:
                    if (this.audioMediaType.CodecPrivateData != null && this.audioMediaType.CodecPrivateData.length >= 2) {
                        // The frequency index is the low 3 bits of byte 0 followed by the top bit
                        // of byte 1. For config bytes 0x12 0x10 this gives 010 then 0, which is
                        // index 4, or 44100 Hz.
                        int sampleRateCode = (byte)((int)(this.audioMediaType.CodecPrivateData[0] & 7) << 1) | (byte)(((int)this.audioMediaType.CodecPrivateData[1] & 0x80) >>> 7);
                        if (sampleRateCode < 0 || sampleRateCode >= AacSamplingRate.length || AacSamplingRate[sampleRateCode] == 0) {
                            throw new CriticalStreamException(String.format("Command %s, wrong audio private data format", mediaMessage.MessageType));
                        }
                        this.audioMediaType.SampleRate = AacSamplingRate[sampleRateCode];
                        // The channel configuration is bits 3 to 6 of byte 1. For 0x10 this gives
                        // (0x10 & 0x78) >>> 3 = 2, which is two channels.
                        int channelConfig = (int)(this.audioMediaType.CodecPrivateData[1] & 0x78) >>> 3;
                        // Configurations 0 and anything from 8 up have no entry and are rejected.
                        Integer channelCount = channelConfig2Channels.get(channelConfig);
                        if (channelCount == null) {
                            throw new CriticalStreamException(String.format("Command %s, wrong audio private data format", mediaMessage.MessageType));
                        }
                        this.audioMediaType.Channels = channelCount;
                    }

                    // The ADTS template fields add up to 16+2+4+1+3+4+13+11+2 = 56 bits, exactly
                    // the seven bytes allocated.
                    this.adtsHeader = new byte[7];

                    PacketBuffer adtsPacket = new PacketBuffer(this.adtsHeader);
                    adtsPacket.ActualSize(adtsPacket.Size());
                    EndianBinaryWriter ebw = new EndianBinaryWriter(adtsPacket);

                    // The first 16 bits are the 12-bit sync word followed by MPEG-4, layer 0 and
                    // the protection-absent flag, which means the header carries no CRC.
                    ebw.Write(0xfff1, 2); // UInt16, MSB bit first

                    // profile: audio object type - 1
                    ebw.WriteBits(this.audioMediaType.CodecPrivateData != null ? ((this.audioMediaType.CodecPrivateData[0] & 248) >>> 3) - 1 : 0, 2);

                    // Only the 13 table rates can be encoded. A rate read from a valid
                    // configuration always resolves, but a rate taken from metadata or the message
                    // header with no configuration may throw here.
                    Integer sampleRateIndex = sampleRate2Code.get(this.audioMediaType.SampleRate);
                    if (sampleRateIndex == null) {
                        throw new CriticalStreamException(String.format("Command %s, unsupported audio sample rate %d", mediaMessage.MessageType, this.audioMediaType.SampleRate));
                    }

                    ebw.WriteBits(
                            sampleRateIndex,
                        4
                    );

                    ebw.WriteBits(0, 1); // Private bit

                    // Maps a channel count to the ADTS channel configuration. For example, 2 gives
                    // 2, 8 gives 7, and 7 or out-of-range counts give 0.
                    int channels = (this.audioMediaType.Channels > 8 || this.audioMediaType.Channels < 0) ? 0 : AacChannelLayouts[this.audioMediaType.Channels];
                    ebw.WriteBits(channels, 3);

                    ebw.WriteBits(0, 4); // Original, Home, Copyright ID, Copyright ID start;
                    // The 13-bit frame length is patched into each frame's copy of the header.
                    // Because these bits start as zero, the patch can simply OR into them.
                    ebw.WriteBits(0, 13); // Aac frame length, will be filled later, AAC header is included in the length;
                    // The all-ones buffer fullness value, followed by 2 bits that encode one raw
                    // data block per frame.
                    ebw.WriteBits(0x7ff, 11);
                    ebw.WriteBits(0, 2);

                    // Marks the stream so consumers know each sample carries its own ADTS header.
                    audioMediaType.Metadata.put("IsAdts", "1");
                    break;
                default:
                    break;
            }

            audioMediaType.Metadata.put("StreamIndex", Integer.toString(this.audioStreamIndex));

            audioStreamId = UUID.randomUUID();
            firstAudioFrame = false;

            // Started is sent once the other track is absent or already set up. With both tracks
            // declared by metadata, the track that finishes setup second sends it.
            if (this.publisherSession != null) {
                publisherSession.onNewStream(audioStreamIndex, audioMediaType);

                if (videoMediaType == null || (videoMediaType != null && !firstVideoFrame))
                    publisherSession.onStateChanged(MediaState.Started);
            }
        }

        // Audio and video share firstTimestamp and absoluteTimeOrigin, so whichever data packet
        // arrives first anchors the clock for both tracks.
        if (mediaMessage.PacketType == 1) {
            if (this.firstTimestamp) {
                if (this.timestampFirstSync == Long.MIN_VALUE) {
                    // Anchors the clock so that this packet maps to now. For example, at wall
                    // clock 1,000,000 with timestamp 5,000 the origin becomes 995,000, and a later
                    // timestamp of 5,040 maps to 1,000,040.
                    this.absoluteTimeOrigin = System.currentTimeMillis() - mediaMessage.Timestamp;

                    FileLog.Logd(RtmpMessageStream.class.getSimpleName(), "Synchronization info: absolute time %d", this.absoluteTimeOrigin);
                }

                this.firstTimestamp = false;
            }

            long correctedTimestamp = mediaMessage.Timestamp - this.timestampAdjust;
            long calculatedAbsoluteTime = this.absoluteTimeOrigin + correctedTimestamp;

            // detect future time
            long systemTime = System.currentTimeMillis();
            // A sender running ahead of real time would produce future times. The origin is moved
            // back so this packet lands exactly at the current time.
            if (calculatedAbsoluteTime > systemTime) {
                FileLog.Logd(RtmpMessageStream.class.getSimpleName(), "Current timestamp %d is in the future %d, adjusting base time", calculatedAbsoluteTime, systemTime);

                // For example, a computed 1,000,300 at system time 1,000,100 lowers the origin by
                // 200.
                this.absoluteTimeOrigin = this.absoluteTimeOrigin + (systemTime - calculatedAbsoluteTime);
            }

            PacketBuffer sample = null;
            switch (audioMediaType.CodecId) {
                case AAC:

                    // Sized exactly for the header plus the payload. The payload is copied, or
                    // decrypted while being copied, right behind the header.
                    sample = GlobalContext.lockBuffer(this.adtsHeader.length + mediaMessage.MediaData.ActualSize() - mediaMessage.MediaDataOffset);
                    sample.Append(this.adtsHeader);
                    if (this.encrypter != null) {
                        this.encrypter.decrypt(mediaMessage.MediaData.Buffer().array(), mediaMessage.MediaDataOffset, mediaMessage.MediaData.ActualSize() - mediaMessage.MediaDataOffset, sample, true);
                    }
                    else {
                        sample.Append(mediaMessage.MediaData.Buffer(), mediaMessage.MediaDataOffset, mediaMessage.MediaData.ActualSize() - mediaMessage.MediaDataOffset);
                    }

                    // patch frame length into the ADTS header
                    byte tm = (byte)(sample.Buffer().get(3) & 255);
                    // The 13-bit frame length, header included, is split across three bytes. For
                    // 378 (0x17A): byte 3 gets 378 >>> 11 = 0 in its low two bits, byte 4 gets
                    // (378 >>> 3) & 255 = 47, and byte 5 gets (378 & 7) << 5 = 64 OR'd into its
                    // top three bits.
                    tm = (byte)(tm | (byte)((sample.ActualSize() >>> 11) & 3));
                    sample.Buffer().put(3, tm);

                    tm = (byte)((sample.ActualSize() >>> 3) & 255);
                    sample.Buffer().put(4, tm);

                    tm = (byte)(sample.Buffer().get(5) & 255);
                    tm = (byte)(tm | (byte)((sample.ActualSize() << 5) & 224));
                    sample.Buffer().put(5, tm);
                    // Rewinds so the consumer reads from the start of the ADTS header.
                    sample.Position(0);

                    break;
                case MP3:
                    if (this.encrypter != null) {
                        sample = GlobalContext.lockBuffer(mediaMessage.MediaData.ActualSize() - mediaMessage.MediaDataOffset);
                        this.encrypter.decrypt(mediaMessage.MediaData.Buffer().array(), mediaMessage.MediaDataOffset, mediaMessage.MediaData.ActualSize() - mediaMessage.MediaDataOffset, sample, true);
                    }
                    else {
                        // Without decryption, the MP3 sample shares the message buffer. AddRef
                        // balances the Release at the end, and the position skips the message
                        // header.
                        sample = mediaMessage.MediaData;
                        sample.AddRef();
                        sample.Position(mediaMessage.MediaDataOffset);
                    }
                    break;
            }

            // Empty samples and samples that do not move forward in time are dropped. This
            // method's reference is released below either way.
            if (sample.ActualSize() > 0 && calculatedAbsoluteTime > this.lastAudioTimestamp) {
                sample.StreamIndex = audioStreamIndex;
                sample.AbsoluteTime = calculatedAbsoluteTime;
                sample.Pts = calculatedAbsoluteTime;
                sample.Dts = calculatedAbsoluteTime;
                this.lastAudioTimestamp = calculatedAbsoluteTime;
                sample.CleanPoint = true;
                sample.KeyFrame = true;

                if (this.publisherSession != null) {
                    // local media time
                    if (outputBaseTimestamp == Long.MIN_VALUE) {
                        // The first delivered sample of either track fixes the mapping. For
                        // example, Dts 1,000,000 at wall clock 2,000,000 means a later Dts of
                        // 1,000,040 is delivered as 2,000,040.
                        outputBaseTimestamp = sample.Dts;
                        outputSystemBaseTimestamp = System.currentTimeMillis();
                    }
                    sample.Dts = sample.Dts - outputBaseTimestamp + outputSystemBaseTimestamp;
                    sample.Pts = sample.Dts;

                    this.publisherSession.onNewSample(sample);
                }
            }

            // Returns this method's reference whether or not the sample was delivered.
            sample.Release();
        }
        else if (mediaMessage.PacketType == 2) {
            FileLog.Logd(RtmpMessageStream.class.getSimpleName(), "Received audio EOS");
        }
        else {
            FileLog.Logd(RtmpMessageStream.class.getSimpleName(), "Received unexpected audio packet type %d", mediaMessage.PacketType);
        }
    }

    /**
     * Handles one received video message. Only H.264 is accepted. The first message must be the
     * avcC configuration: it sets the NAL length size and the SPS/PPS keyframe prefix and is not
     * delivered as a sample. Later data packets are converted to Annex-B and passed to the
     * publisher.
     */
    private void ProcessVideoData(RtmpMessageMedia mediaMessage) throws Exception {
        // 7 = H.264
        if (mediaMessage.VideoCodec != 7) {
            throw new CriticalStreamException(String.format("Command %s, unsupported video codec %d, dropping session...", mediaMessage.MessageType, mediaMessage.VideoCodec));
        }

        // The setup branch and the data branch are exclusive, so the first video message never
        // reaches the data handling.
        if (firstVideoFrame) {
            if (videoMediaType == null) {
                videoMediaType = new MediaType();
                videoMediaType.ContentType = ContentType_t.Video;
                videoStreamIndex = streamCounter++;
                if (this.publisherSession != null)
                    this.publisherSession.streams.add(videoMediaType);
            }

            switch (mediaMessage.VideoCodec)
            {
                case 7:
                    this.videoMediaType.CodecId = Codec_t.H264;
                    break;
                default:
                    break;
            }

            // The avcC record needs at least 7 bytes, and its first byte, configurationVersion,
            // must be 1.
            if (mediaMessage.PacketType == 0) {
                // retrieve per message stream video config
                int configLength = mediaMessage.MediaData.ActualSize() - mediaMessage.MediaDataOffset;

                if (configLength <= 0) {
                    throw new CriticalStreamException(String.format("Command %s, no video private data found", mediaMessage.MessageType));
                }

                if (configLength < 7 || mediaMessage.MediaData.Buffer().get(mediaMessage.MediaDataOffset) != 1) {
                    throw new CriticalStreamException(String.format("Command %s, wrong video private data format", mediaMessage.MessageType));
                }

                // The copy is made before the reserved bits are changed, so the caller's buffer is
                // left untouched.
                this.videoMediaType.CodecPrivateData = new byte[configLength];
                System.arraycopy(mediaMessage.MediaData.Buffer().array(), mediaMessage.MediaData.ActualSize() - configLength, this.videoMediaType.CodecPrivateData, 0, configLength);

                // set reserved bits to ones
                this.videoMediaType.CodecPrivateData[4] |= (byte)252;
                // The top six bits of byte 4 and the top three bits of byte 5 are reserved bits
                // that must be set to one.
                this.videoMediaType.CodecPrivateData[5] |= (byte)224;

                // The low two bits of byte 4 hold the length-prefix size minus one. For example,
                // 0xFF gives 4-byte NAL lengths.
                this.nalUnitSize = (int)(this.videoMediaType.CodecPrivateData[4] & 3) + 1;

                ArrayList<byte[]> initSequence = H264ConfigurationParser.FindSpsPpsInInitString(this.videoMediaType.CodecPrivateData);
                // start code + sps + start code + pps
                this.keyframePrefix = new byte[4 + initSequence.get(0).length + 4 + initSequence.get(1).length];
                // Only the first SPS and the first PPS found are used. For example, a 25-byte SPS
                // and a 4-byte PPS give a 37-byte prefix.
                this.keyframePrefix[0] = (byte)0;
                this.keyframePrefix[1] = (byte)0;
                this.keyframePrefix[2] = (byte)0;
                this.keyframePrefix[3] = (byte)1;

                int prefixPosition = 4;

                // sps
                System.arraycopy(initSequence.get(0), 0, this.keyframePrefix, prefixPosition, initSequence.get(0).length);
                prefixPosition += initSequence.get(0).length;

                this.keyframePrefix[prefixPosition++] = (byte)0;
                this.keyframePrefix[prefixPosition++] = (byte)0;
                this.keyframePrefix[prefixPosition++] = (byte)0;
                this.keyframePrefix[prefixPosition++] = (byte)1;

                // pps
                System.arraycopy(initSequence.get(1), 0, this.keyframePrefix, prefixPosition, initSequence.get(1).length);
            }
            else {
                // An H.264 stream that does not start with its configuration packet throws.
                switch (videoMediaType.CodecId) {
                    case H264:
                        throw new CriticalStreamException(String.format("Command %s, not video configuration packet %d", mediaMessage.MessageType, mediaMessage.PacketType));

                    default:
                        break;
                }
            }

            // Recorded before onNewStream so the session sees the index in the stream's metadata.
            videoMediaType.Metadata.put("StreamIndex", Integer.toString(videoStreamIndex));
            videoStreamId = UUID.randomUUID();
            firstVideoFrame = false;

            // Same rule as for audio: Started is sent only when the audio track is absent or
            // already set up.
            if (publisherSession != null) {
                publisherSession.onNewStream(videoStreamIndex, videoMediaType);

                // start once every known stream has been configured
                if (audioMediaType == null || (audioMediaType != null && !firstAudioFrame))
                    publisherSession.onStateChanged(MediaState.Started);
            }
        }
        else {
            // Shares the anchoring and future-time correction with the audio path, so both tracks
            // use one clock.
            if (this.firstTimestamp) {
                if (this.timestampFirstSync == Long.MIN_VALUE) {
                    this.absoluteTimeOrigin = System.currentTimeMillis() - mediaMessage.Timestamp;

                    FileLog.Logd(RtmpMessageStream.class.getSimpleName(), "Synchronization info: absolute time %d", this.absoluteTimeOrigin);
                }
                this.firstTimestamp = false;
            }

            long correctedTimestamp = mediaMessage.Timestamp - this.timestampAdjust;
            long calculatedAbsoluteTime = this.absoluteTimeOrigin + correctedTimestamp;

            // detect future time
            long systemTime = System.currentTimeMillis();
            if (calculatedAbsoluteTime > systemTime) {
                FileLog.Logd(RtmpMessageStream.class.getSimpleName(), "Current timestamp %d is in the future %d, adjusting base time", calculatedAbsoluteTime, systemTime);

                this.absoluteTimeOrigin = this.absoluteTimeOrigin + (systemTime - calculatedAbsoluteTime);
            }

            // Conversion and delivery happen only while a publisher session exists. Without one,
            // data packets still move the clock but are otherwise ignored.
            if (mediaMessage.PacketType == 1) {
                if (this.publisherSession != null) {
                    // convert to h264 annex B
                    mediaMessage.MediaData.Position(mediaMessage.MediaDataOffset);

                    // Leaves 100 bytes of headroom over the payload that remains after the message
                    // header.
                    int requiredSize = mediaMessage.MediaData.ActualSize() - mediaMessage.MediaData.Position() + 100;

                    PacketBuffer nalBuffer = (RtmpGlobal.allocator().BufferSize() < requiredSize ? RtmpGlobal.mediaAllocator()
                            : RtmpGlobal.allocator()).LockBuffer();
                    // The whole buffer is marked as in use before the keyframe prefix is inserted
                    // at offset 0.
                    nalBuffer.ActualSize(nalBuffer.Size());

                    // Every keyframe starts with the SPS and PPS, so a decoder can begin at any
                    // keyframe.
                    if (mediaMessage.KeyFrame) {
                        nalBuffer.Insert(0, this.keyframePrefix, 0, this.keyframePrefix.length);
                    }

                    // Rewrites the length-prefixed NAL units as Annex-B using nalUnitSize, passing
                    // the encrypter so the payload can be decrypted during conversion.
                    H264ConfigurationParser.ConvertToAnnexBBitstream(mediaMessage.MediaData, nalBuffer, this.nalUnitSize, this.encrypter);

                    // Empty results and frames that do not move forward in time are dropped. Only
                    // keyframes are marked as clean points.
                    if (nalBuffer.ActualSize() > 0 && calculatedAbsoluteTime > this.lastVideoTimestamp) {
                        nalBuffer.StreamIndex = this.videoStreamIndex;
                        nalBuffer.AbsoluteTime = calculatedAbsoluteTime;
                        nalBuffer.Pts = calculatedAbsoluteTime;
                        nalBuffer.Dts = calculatedAbsoluteTime;
                        this.lastVideoTimestamp = calculatedAbsoluteTime;
                        nalBuffer.KeyFrame = mediaMessage.KeyFrame;
                        nalBuffer.CleanPoint = nalBuffer.KeyFrame;

                        // local media time
                        if (outputBaseTimestamp == Long.MIN_VALUE) {
                            outputBaseTimestamp = nalBuffer.Dts;
                            outputSystemBaseTimestamp = System.currentTimeMillis();
                        }

                        // Uses the same shared base as audio, so the two tracks stay aligned in
                        // local time.
                        nalBuffer.Dts = nalBuffer.Dts - outputBaseTimestamp + outputSystemBaseTimestamp;
                        nalBuffer.Pts = nalBuffer.Dts;

                        this.publisherSession.onNewSample(nalBuffer);
                    }

                    // Returns this method's reference whether or not the frame was delivered.
                    nalBuffer.Release();
                }
            }
            else if (mediaMessage.PacketType == 2) {
                FileLog.Logd(RtmpMessageStream.class.getSimpleName(), "Received video EOS");
            }
            else {
                FileLog.Logd(RtmpMessageStream.class.getSimpleName(), "Received unexpected video packet type %d", mediaMessage.PacketType);
            }
        }
    }

    /**
     * Reads an onMetaData object into fresh audio and video media types. A track counts as present
     * if any of its keys appear. The types are then stored, given stream indices and handed to the
     * publisher in index order. An unsupported codec throws, and an open dump is restarted.
     */
    private void ProcessStreamMetadata(RtmpMessageMetadata metadataMessage) throws Exception {
        this.metadataMessage = metadataMessage;
        // The metadata is stored before the object is checked, so an unreadable object still
        // becomes the metadata used by the FLV dump.
        RtmpAmfObject info = (RtmpAmfObject)metadataMessage.Parameters.get(metadataMessage.FirstDataIndex);

        if (info == null) {
            FileLog.Logw(RtmpMessageStream.class.getSimpleName(), "Command %s, metadata format not recognized", metadataMessage.MessageType);
            return;
        }

        MediaType videoMedia = new MediaType();
        videoMedia.ContentType = ContentType_t.Video;

        MediaType audioMedia = new MediaType();
        audioMedia.ContentType = ContentType_t.Audio;

        boolean hasVideo = false;
        boolean hasAudio = false;

        // A numeric codec id must be 7. A string id, checked only when no number is present, must
        // be "avc1".
        if (info.Numbers.containsKey("videocodecid"))
        {
            int codecId = (int)info.Numbers.get("videocodecid").doubleValue();
            switch (codecId) {
                case 7:
                    videoMedia.CodecId = Codec_t.H264;
                    break;
                default:
                    // drop conn
                    throw new CriticalStreamException(String.format("Command %s, unsupported video codec %d, dropping session...", metadataMessage.MessageType, codecId));
            }
            hasVideo = true;

        }
        else if (info.Strings.containsKey("videocodecid"))
        {
            // Strings is assumed to hold a non-null value for a key it contains.
            String codecName = info.Strings.get("videocodecid");
            if (!codecName.equals("avc1")) {
                throw new CriticalStreamException(String.format("Command %s, unsupported video codec %s, dropping session...", metadataMessage.MessageType, codecName));
            }
            videoMedia.CodecId = Codec_t.H264;
            hasVideo = true;
        }

        if (info.Numbers.containsKey("width")) {
            videoMedia.Width = (int)info.Numbers.get("width").doubleValue();
            hasVideo = true;
        }

        if (info.Numbers.containsKey("height")) {
            videoMedia.Height = (int)info.Numbers.get("height").doubleValue();
            hasVideo = true;
        }

        if (info.Numbers.containsKey("videoframerate")) {
            // The rate is kept in thousandths. For example, 29.97 becomes 29970/1000.
            // "videoframerate" takes priority over "framerate".
            videoMedia.Framerate = new Rational((int)(1000 * info.Numbers.get("videoframerate").doubleValue()), 1000);
            hasVideo = true;
        }
        else if (info.Numbers.containsKey("framerate")) {
            videoMedia.Framerate = new Rational((int)(1000 * info.Numbers.get("framerate").doubleValue()), 1000);
            hasVideo = true;
        }
        else {
            // With no rate given, a default Rational is stored, so later code never finds
            // Framerate null.
            videoMedia.Framerate = new Rational();
        }

        if (info.Numbers.containsKey("videodatarate")) {
            // The kilobit value is truncated before it is scaled. For example, 2500.7 becomes
            // 2,500,000 bits per second.
            videoMedia.Bitrate = (int)info.Numbers.get("videodatarate").doubleValue() * 1000;
            hasVideo = true;
        }

        if (info.Numbers.containsKey("audiocodecid")) {
            int codecId = (int)info.Numbers.get("audiocodecid").doubleValue();
            switch (codecId) {
                case 10:
                    audioMedia.CodecId = Codec_t.AAC;
                    break;
                case 2:
                    audioMedia.CodecId = Codec_t.MP3;
                    break;
                default:
                    throw new CriticalStreamException(String.format("Command %s, unsupported audio codec %d, dropping session...", metadataMessage.MessageType, codecId));
            }
            hasAudio = true;
        }
        else if (info.Strings.containsKey("audiocodecid"))
        {
            String codecName = info.Strings.get("audiocodecid");
            // "mp3" is tested first. Names containing "aac" or "mp4a" map to AAC, and any other
            // name throws.
            if (codecName.contains("mp3")) {
                audioMedia.CodecId = Codec_t.MP3;
            }
            else if (codecName.contains("aac") || codecName.contains("mp4a")) {
                audioMedia.CodecId = Codec_t.AAC;
            }
            else {
                throw new CriticalStreamException(String.format("Command %s, unsupported audio codec %s, dropping session...", metadataMessage.MessageType, codecName));
            }
            hasAudio = true;
        }

        // Only the presence of this key matters: it marks audio as present without setting any
        // field.
        if (info.Numbers.containsKey("audioonly"))
        {
            hasAudio = true;
        }

        if (info.Numbers.containsKey("audiodatarate")) {
            audioMedia.Bitrate = (int)info.Numbers.get("audiodatarate").doubleValue() * 1000;
            hasAudio = true;
        }

        if (info.Numbers.containsKey("audiosamplerate")) {
            audioMedia.SampleRate = (int)info.Numbers.get("audiosamplerate").doubleValue();
            hasAudio = true;
        }

        if (info.Numbers.containsKey("audiosamplesize")) {
            audioMedia.BitsPerSample = (int)info.Numbers.get("audiosamplesize").doubleValue();
            hasAudio = true;
        }

        if (info.Numbers.containsKey("audiochannels"))
        {
            audioMedia.Channels = (int)info.Numbers.get("audiochannels").doubleValue();
            hasAudio = true;
        }
        else if (info.Booleans.containsKey("stereo"))
        {
            // Used only when no channel count is given: true means 2 channels, false means 1.
            audioMedia.Channels = (info.Booleans.get("stereo") ? 2 : 1);
            hasAudio = true;
        }

        // Audio is numbered before video, so on a fresh stream with both tracks audio gets index 0
        // and video index 1. First-frame setup later reuses these types instead of creating new
        // ones.
        if (hasAudio) {
            this.audioMediaType = audioMedia;
            audioStreamIndex = streamCounter++;
        }

        if (hasVideo) {
            this.videoMediaType = videoMedia;
            videoStreamIndex = streamCounter++;
        }

        // Streams are added in index order, but only indices 0 and 1 are checked, so a stream with
        // a higher index is not added here.
        if (this.publisherSession != null) {
            // add streams in stream index order
            if (videoMediaType != null && this.videoStreamIndex == 0) {
                this.publisherSession.streams.add(this.videoMediaType);
            }
            if (audioMediaType != null && this.audioStreamIndex == 0) {
                this.publisherSession.streams.add(this.audioMediaType);
            }
            if (videoMediaType != null && this.videoStreamIndex == 1) {
                this.publisherSession.streams.add(this.videoMediaType);
            }
            if (audioMediaType != null && this.audioStreamIndex == 1) {
                this.publisherSession.streams.add(this.audioMediaType);
            }
        }

        // Every metadata message restarts the dump. The file is reopened without append, so
        // earlier content is overwritten.
        if (this.flvDump) {
            if (this.flvDumpStream != null) {
                try {
                    this.flvDumpStream.close();
                }
                catch (Exception ex) {}

                this.flvDumpStream = null;
            }
            this.initializeFlvDump();
        }
    }

    /**
     * Writes the FLV file header, a zero previous-tag size, the metadata tag and that tag's size.
     * On any failure it closes the file and sets the stream to null, which turns dumping off until
     * the next restart. The two temporary buffers are always released.
     */
    private void initializeFlvDump() {
        PacketBuffer flvHeader = null;
        PacketBuffer metadataPacket = null;
        try {
            // Opened without append, so an existing file at the path is truncated.
            this.flvDumpStream = new FileOutputStream(this.flvDumpPath, false);

            // The header's audio and video flags follow which media types are known at this
            // moment.
            flvHeader = new FlvFileHeader(this.audioMediaType != null, this.videoMediaType != null).ToPacketBuffer();
            metadataPacket = metadataMessage.ToFlvTag();

            flvHeader.Position(0);
            this.flvDumpStream.write(flvHeader.Buffer().array(), 0, flvHeader.ActualSize());

            // previous tag size
            flvHeader.Position(0);
            // The header buffer is reused as scratch space: each size field is written over its
            // first four bytes, and only those four bytes go to the file.
            EndianBinaryWriter bw = new EndianBinaryWriter(flvHeader);
            // The FLV header is followed by a previous-tag size of zero, because no tag comes
            // before it.
            bw.Write(0);
            this.flvDumpStream.write(flvHeader.Buffer().array(), 0, 4);

            metadataPacket.Position(0);
            this.flvDumpStream.write(metadataPacket.Buffer().array(), 0, metadataPacket.ActualSize());

            flvHeader.Position(0);
            // The size written after a tag is the full length of that tag.
            bw.Write(metadataPacket.ActualSize());
            this.flvDumpStream.write(flvHeader.Buffer().array(), 0, 4);
            FileLog.Loge(RtmpMessageStream.class.getSimpleName(), "Created FLV dump file %s", this.flvDumpPath);
        }
        catch (Exception ex) {
            // Dump failures are logged but not rethrown, so media processing goes on without the
            // file.
            if (this.flvDumpStream != null) {
                try {
                    this.flvDumpStream.close();
                }
                catch (Exception e) {

                }
                this.flvDumpStream = null;
            }

            FileLog.Loge(RtmpMessageStream.class.getSimpleName(), "Can't open FLV dump file for writing: %s", ex.toString());
        }
        finally
        {
            if (flvHeader != null)
                flvHeader.Release();
            if (metadataPacket != null)
                metadataPacket.Release();
        }
    }

    /**
     * Appends one media message as an FLV tag followed by its four-byte tag size. Any error closes
     * the file and turns dumping off.
     */
    private void writeFlvDump(RtmpMessageMedia mediaMessage)
    {
        FileLog.Logd(RtmpMessageStream.class.getSimpleName(), "Writing to FLV: %s, timestamp %d, corrected %d, keyframe %b", mediaMessage.MessageType, mediaMessage.Timestamp, mediaMessage.Timestamp - this.flvFirstTimestamp, mediaMessage.KeyFrame);

        PacketBuffer payload = null;
        try{
            long timestampBackup = mediaMessage.Timestamp;
            // Configuration packets keep their own timestamp. Other packets are made relative to
            // the dump start; for example, 5,080 with a start of 5,000 is written as 80.
            if (mediaMessage.PacketType != 0)
                mediaMessage.Timestamp = mediaMessage.Timestamp - this.flvFirstTimestamp - this.timestampAdjust;
            payload = mediaMessage.ToFlvTag();

            // Restores the original timestamp so the message is unchanged for the rest of the
            // processing and queueing.
            mediaMessage.Timestamp = timestampBackup;

            payload.Position(0);
            this.flvDumpStream.write(payload.Buffer().array(), 0, payload.ActualSize());

            // previous tag size
            payload.Position(0);
            // The tag has already been written, so its buffer's first four bytes can be reused for
            // the size field that follows it.
            new EndianBinaryWriter(payload).Write(payload.ActualSize());
            this.flvDumpStream.write(payload.Buffer().array(), 0, 4);
        }
        catch (Exception ex) {
            // Setting the stream to null turns dumping off until setFlvDump or new metadata opens
            // a file again.
            if (this.flvDumpStream != null) {
                try {
                    this.flvDumpStream.close();
                }
                catch (Exception e) {
                }
                this.flvDumpStream = null;
            }

            FileLog.Loge(RtmpMessageStream.class.getSimpleName(), "FLV write failed: %s", ex.toString());
        }
        finally
        {
            if (payload != null)
                payload.Release();
        }
    }

    private void ProcessTimestamp(RtmpMessageMetadata metadataMessage) {
    }
}

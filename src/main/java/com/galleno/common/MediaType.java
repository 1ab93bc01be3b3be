/*
 * Describes the format of one media stream: its content type, codec, bitrate and timing, plus
 * video or audio parameters. It converts that description into an Android MediaFormat for a
 * decoder, and to and from an ampersand-separated key=value string. Profile/level and reordering
 * depth are parsed from CodecPrivateData on first request and cached in their fields; the
 * sentinels Long.MAX_VALUE and a negative depth mean "not computed yet". For H.264, SPS and PPS
 * arrays are pulled from the private data, either from an AVC configuration record or by scanning
 * a pooled buffer that is released right after. toParameterString may rewrite an H.264 object's
 * CodecPrivateData before encoding it.
 */
package com.galleno.common;

import android.media.MediaFormat;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MediaType {
    /**
     * New instances point Timescale at this shared object; clone() copies it, so a clone never
     * shares it.
     */
    public static final Rational InternalTimescale = new Rational(1, 10000000);
    /**
     * Searched in order by GetWellKnownFramerate. The x/1001 entries are the NTSC-style rates,
     * e.g. 30000/1001 ≈ 29.97.
     */
    public static final Rational[] WellKnownFramerates = {
            new Rational(24000, 1001), new Rational(24, 1), new Rational(25, 1),
            new Rational(30000, 1001), new Rational(30, 1), new Rational(48, 1),
            new Rational(50, 1), new Rational(60000, 1001), new Rational(60, 1),
            new Rational(100, 1), new Rational(120000, 1001), new Rational(120, 1)
    };

    public ContentType_t ContentType = ContentType_t.Unknown;
    public Codec_t CodecId = Codec_t.Unknown;
    public int Bitrate = 0;
    public int FrameSize = 0;
    public long FrameDuration = 0;
    public Rational Timescale = InternalTimescale;
    public boolean Compressed = true;
    public boolean FixedSizeSamples = false;
    /**
     * Long.MAX_VALUE marks "not parsed yet". GetProfileLevel replaces it on first call, so set it
     * back to Long.MAX_VALUE to force a re-parse after CodecPrivateData changes.
     */
    public long ProfileLevel = Long.MAX_VALUE;
    public int ExpectedFrameSize = 0;
    /**
     * For H.264 this holds either an AVC configuration record (first byte 1) or data that
     * FindSpsPps scans. toMediaFormat reads it without a null check for H.264 and AAC.
     */
    public byte[] CodecPrivateData = null;

    // Video properties
    public int Width = 0;
    public int Height = 0;
    public PixelFormat_t PixelFormat = PixelFormat_t.None;
    /**
     * Same no-argument Rational that GetWellKnownFramerate returns when nothing matches.
     */
    public Rational Framerate = new Rational();
    public Rational PixelAspectRatio = new Rational(1);
    /**
     * Any negative value means "not computed"; GetReorderingQueueDepth derives and caches the real
     * depth.
     */
    public int ReorderingQueueDepth = -1;

    // Audio properties
    public SampleFormat_t SampleFormat = SampleFormat_t.None;
    public int SampleRate = 0;
    public int Channels = 0;
    public long ChannelLayout = 0;
    public int BitsPerSample = 0;

    /**
     * Copied entry by entry in clone() but not compared by equals().
     */
    public HashMap<String, String> Metadata = new HashMap<>();

    @Override
    public MediaType clone() {
        // Builds a deep copy field by field instead of calling super.clone(). The Rationals are
        // cloned and the byte array and map are copied, so changing the copy never affects this
        // instance.
        MediaType mt = new MediaType();
        mt.ContentType = this.ContentType;
        mt.CodecId = this.CodecId;
        mt.Bitrate = this.Bitrate;
        mt.FrameSize = this.FrameSize;
        mt.FrameDuration = this.FrameDuration;
        mt.Timescale = this.Timescale.clone();
        mt.Compressed = this.Compressed;
        mt.FixedSizeSamples = this.FixedSizeSamples;
        mt.ProfileLevel = this.ProfileLevel;
        mt.ExpectedFrameSize = this.ExpectedFrameSize;
        if (this.CodecPrivateData != null) {
            mt.CodecPrivateData = new byte[this.CodecPrivateData.length];
            System.arraycopy(this.CodecPrivateData, 0, mt.CodecPrivateData, 0, this.CodecPrivateData.length);
        }
        mt.Width = this.Width;
        mt.Height = this.Height;
        mt.PixelFormat = this.PixelFormat;
        mt.Framerate = this.Framerate.clone();
        mt.PixelAspectRatio = this.PixelAspectRatio.clone();
        mt.ReorderingQueueDepth = this.ReorderingQueueDepth;
        mt.SampleFormat = this.SampleFormat;
        mt.SampleRate = this.SampleRate;
        mt.Channels = this.Channels;
        mt.ChannelLayout = this.ChannelLayout;
        mt.BitsPerSample = this.BitsPerSample;
        for (Map.Entry<String, String> entry : this.Metadata.entrySet()) {
            mt.Metadata.put(entry.getKey(), entry.getValue());
        }
        return mt;
    }

    /**
     * This overloads equals rather than overriding equals(Object), so hash-based collections and
     * Object-typed callers never use it. FrameSize, FrameDuration, Compressed, ProfileLevel,
     * ExpectedFrameSize, ReorderingQueueDepth and Metadata are ignored. Only this object's
     * ContentType decides whether the video or audio block is compared.
     */
    public boolean equals(MediaType media) {
        if (this.ContentType != media.ContentType) return false;
        if (!this.CodecId.equals(media.CodecId)) return false;
        if (this.Bitrate != media.Bitrate) return false;
        if (!this.Timescale.equals(media.Timescale)) return false;
        // First rejects the case where exactly one side has private data; after that, both are
        // null or both are non-null.
        if ((this.CodecPrivateData != null && media.CodecPrivateData == null) ||
            (this.CodecPrivateData == null && media.CodecPrivateData != null))
            return false;
        if (this.CodecPrivateData != null && !Arrays.equals(this.CodecPrivateData, media.CodecPrivateData))
            return false;

        if (this.ContentType == ContentType_t.Video) {
            if (this.Width != media.Width) return false;
            if (this.Height != media.Height) return false;
            if (this.PixelFormat != media.PixelFormat) return false;
            if (!this.Framerate.equals(media.Framerate)) return false;
            if (!this.PixelAspectRatio.equals(media.PixelAspectRatio)) return false;
        } else if (this.ContentType == ContentType_t.Audio) {
            if (this.SampleFormat != media.SampleFormat) return false;
            if (this.SampleRate != media.SampleRate) return false;
            if (this.Channels != media.Channels) return false;
            if (this.ChannelLayout != media.ChannelLayout) return false;
            if (this.BitsPerSample != media.BitsPerSample) return false;
        }
        return true;
    }

    /**
     * The cached value is reset to 0 before parsing, so a failed or unsupported parse also caches
     * 0 and is never retried.
     */
    public long GetProfileLevel() {
        if (this.ProfileLevel != Long.MAX_VALUE) return this.ProfileLevel;
        this.ProfileLevel = 0;
        if (this.CodecPrivateData != null) {
            switch (this.CodecId) {
                case H264: {
                    H264ConfigurationParser parser = new H264ConfigurationParser();
                    if (parser.Parse(this.CodecPrivateData, 0) >= 0)
                        this.ProfileLevel = parser.GetProfileLevel();
                    break;
                }
                case AAC:
                case AAC_LATM:
                    // The top five bits of an AAC AudioSpecificConfig hold the audio object type.
                    // Minus one gives the profile: first byte 0x12 → 0x10 >>> 3 = 2 → 1.
                    this.ProfileLevel = (((this.CodecPrivateData[0] & 0xF8) >>> 3) - 1);
                    break;
            }
        }
        return this.ProfileLevel;
    }

    public void SetProfileLevel(long level) {
        this.ProfileLevel = level;
    }

    /**
     * Works like GetProfileLevel, but only H.264 gives a non-zero depth. Calling
     * SetReorderingQueueDepth(-1) forces a new parse.
     */
    public int GetReorderingQueueDepth() {
        if (this.ReorderingQueueDepth >= 0) return this.ReorderingQueueDepth;
        this.ReorderingQueueDepth = 0;
        if (this.CodecPrivateData != null) {
            switch (this.CodecId) {
                case H264: {
                    H264ConfigurationParser parser = new H264ConfigurationParser();
                    if (parser.Parse(this.CodecPrivateData, 0) >= 0)
                        this.ReorderingQueueDepth = parser.GetReorderingQueueDepth();
                    break;
                }
            }
        }
        return this.ReorderingQueueDepth;
    }

    public void SetReorderingQueueDepth(int depth) {
        this.ReorderingQueueDepth = depth;
    }

    /**
     * Returns null for any content type or codec besides H.264 video and AAC audio, and for H.264
     * when SPS and PPS are not both found. The caller must handle a null format.
     */
    public MediaFormat toMediaFormat() {
        MediaFormat format = null;
        switch (this.ContentType) {
            case Video: {
                switch (this.CodecId) {
                    case H264: {
                        ArrayList<byte[]> spspps;
                        // A first byte of 1 is the configurationVersion of an AVC decoder
                        // configuration record. Anything else is copied into a pooled buffer for
                        // FindSpsPps, and the buffer must be released.
                        if (this.CodecPrivateData[0] == 1) {
                            spspps = H264ConfigurationParser.FindSpsPpsInInitString(this.CodecPrivateData);
                        } else {
                            PacketBuffer atomBuffer = GlobalContext.lockBuffer(this.CodecPrivateData.length);
                            atomBuffer.Append(this.CodecPrivateData);
                            spspps = H264ConfigurationParser.FindSpsPps(atomBuffer.Buffer(), 0);
                            atomBuffer.Release();
                        }

                        ByteBuffer extra1 = null;
                        ByteBuffer extra2 = null;
                        if (spspps != null && spspps.size() == 2) {
                            byte[] sps = spspps.get(0);
                            byte[] pps = spspps.get(1);
                            if (sps != null && pps != null) {
                                // Prepend 00 00 00 01
                                extra1 = ByteBuffer.allocate(sps.length + 4);
                                extra1.put((byte) 0x00);
                                extra1.put((byte) 0x00);
                                extra1.put((byte) 0x00);
                                extra1.put((byte) 0x01);
                                extra1.put(sps);
                                // Rewinds after the puts so MediaFormat reads the buffer from its
                                // first byte.
                                extra1.position(0);

                                extra2 = ByteBuffer.allocate(pps.length + 4);
                                extra2.put((byte) 0x00);
                                extra2.put((byte) 0x00);
                                extra2.put((byte) 0x00);
                                extra2.put((byte) 0x01);
                                extra2.put(pps);
                                extra2.position(0);

                                format = MediaFormat.createVideoFormat("video/avc", this.Width, this.Height);
                                if (extra1 != null) {
                                    format.setByteBuffer("csd-0", extra1);
                                }
                                if (extra2 != null) {
                                    format.setByteBuffer("csd-1", extra2);
                                }
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case Audio: {
                switch (this.CodecId) {
                    case AAC: {
                        // AAC passes the raw AudioSpecificConfig unchanged as csd-0. AAC_LATM
                        // falls through and yields null.
                        ByteBuffer extra1 = ByteBuffer.allocate(this.CodecPrivateData.length);
                        extra1.put(this.CodecPrivateData);
                        extra1.position(0);

                        format = MediaFormat.createAudioFormat("audio/mp4a-latm", this.SampleRate, this.Channels);
                        format.setInteger(MediaFormat.KEY_BIT_RATE, this.Bitrate);
                        if (extra1 != null) {
                            format.setByteBuffer("csd-0", extra1);
                        }
                        break;
                    }
                }
                break;
            }
            default:
                break;
        }

        return format;
    }

    @Override
    public String toString() {
        switch (this.ContentType) {
            case Video: {
                // Bitrate / 1000 is integer division: 1500000 shows as 1500 kbps, and anything
                // under 1000 shows as 0.
                return String.format("%s %s %d kbps %dx%d %5.2f fps",
                        this.ContentType.toString(),
                        this.CodecId.toString(),
                        this.Bitrate / 1000,
                        this.Width,
                        this.Height,
                        this.Framerate.ToDouble());
            }
            case Audio: {
                return String.format("%s %s %d kbps %d Hz %d ch",
                        this.ContentType.toString(),
                        this.CodecId.toString(),
                        this.Bitrate / 1000,
                        this.SampleRate,
                        this.Channels);
            }
        }
        // Types other than video and audio show only the content type name.
        return String.format("%s", this.ContentType);
    }

    /**
     * Builds e.g.
     * "contentType=Video&codecId=H264&bitrate=2000000&privateData=01...&privateDataSdp=<sps>,<pps>&profileLevel=42001f&width=1280&height=720&framerate=29.97".
     * Keys appear only when their source data is present.
     */
    public String toParameterString() {
        StringBuilder sb = new StringBuilder();

        sb.append("contentType=").append(this.ContentType.toString());
        sb.append("&codecId=").append(this.CodecId.toString());
        sb.append("&bitrate=").append(this.Bitrate);

        if (this.CodecPrivateData != null) {
            int i;
            sb.append("&privateData=");
            if (this.CodecId == Codec_t.H264) {
                // Runs before the hex dump, so privateData shows the converted bytes, and this
                // object's CodecPrivateData may be changed as a side effect.
                H264ConfigurationParser.ConvertCodecPrivateDataToAvc(this);
            }
            for (i = 0; i < this.CodecPrivateData.length; ++i) {
                // Formatter treats a negative byte as unsigned for %x, so (byte)-1 prints as "ff",
                // not a sign-extended value.
                sb.append(String.format("%02x", this.CodecPrivateData[i]));
            }

            if (this.CodecId == Codec_t.H264) {
                ArrayList<byte[]> spspps;
                if (this.CodecPrivateData[0] == 1) {
                    spspps = H264ConfigurationParser.FindSpsPpsInInitString(this.CodecPrivateData);
                } else {
                    PacketBuffer atomBuffer = GlobalContext.lockBuffer(this.CodecPrivateData.length);
                    atomBuffer.Append(this.CodecPrivateData);
                    spspps = H264ConfigurationParser.FindSpsPps(atomBuffer.Buffer(), 0);
                    atomBuffer.Release();
                }

                if (spspps != null && spspps.size() == 2) {
                    byte[] sps = spspps.get(0);
                    byte[] pps = spspps.get(1);
                    if (sps != null && pps != null) {
                        sb.append("&privateDataSdp=");
                        sb.append(Base64.encodeToString(sps, Base64.NO_WRAP));
                        sb.append(",");
                        sb.append(Base64.encodeToString(pps, Base64.NO_WRAP));

                        sb.append("&profileLevel=");
                        // Also fills the ProfileLevel cache if it was unset; %06x zero-pads, so
                        // 0x42001f gives "42001f".
                        sb.append(String.format("%06x", this.GetProfileLevel()));
                    }
                }
            }
        }

        switch (this.ContentType) {
            case Video: {
                sb.append("&width=").append(this.Width);
                sb.append("&height=").append(this.Height);
                // Locale.US makes the decimal separator a dot, which Double.parseDouble in
                // fromParameterString needs.
                sb.append("&framerate=").append(String.format(java.util.Locale.US, "%.2f", this.Framerate.ToDouble()));
                break;
            }
            case Audio: {
                sb.append("&sampleRate=").append(this.SampleRate);
                sb.append("&channels=").append(this.Channels);
                sb.append("&bitsPerSample=").append(this.BitsPerSample);
                break;
            }
        }

        return sb.toString();
    }

    /**
     * Only the keys listed below are read; privateData, privateDataSdp and profileLevel are
     * ignored, so a round trip loses CodecPrivateData. A pair that does not split into exactly two
     * parts on "=" is skipped, such as Base64 text padded with '='. Unknown enum names make
     * valueOf throw IllegalArgumentException, and bad numbers make parseInt throw
     * NumberFormatException.
     */
    public static MediaType fromParameterString(String parameters) {
        MediaType t = new MediaType();
        String[] params = parameters.split("&");
        for (String param : params) {
            String[] kv = param.split("=");
            if (kv.length == 2) {
                switch (kv[0]) {
                    case "contentType":
                        t.ContentType = ContentType_t.valueOf(kv[1]);
                        break;
                    case "codecId":
                        t.CodecId = Codec_t.valueOf(kv[1]);
                        break;
                    case "bitrate":
                        t.Bitrate = Integer.parseInt(kv[1]);
                        break;
                    case "width":
                        t.Width = Integer.parseInt(kv[1]);
                        break;
                    case "height":
                        t.Height = Integer.parseInt(kv[1]);
                        break;
                    case "framerate":
                        // The value is a decimal that has been rounded, e.g. "29.97", so the
                        // Rational is only as exact as Rational(double) makes it.
                        // GetWellKnownFramerate can map it back to 30000/1001.
                        t.Framerate = new Rational(Double.parseDouble(kv[1]));
                        break;
                    case "sampleRate":
                        t.SampleRate = Integer.parseInt(kv[1]);
                        break;
                    case "channels":
                        t.Channels = Integer.parseInt(kv[1]);
                        break;
                    case "sampleFormat":
                        t.SampleFormat = SampleFormat_t.valueOf(kv[1]);
                        break;
                    case "bitsPerSample":
                        t.BitsPerSample = Integer.parseInt(kv[1]);
                        break;
                }
            }
        }
        return t;
    }

    /**
     * Snaps a measured rate to a standard one. 29.97 is within 0.01 of 30000/1001 and returns that
     * table entry, the shared object and not a copy. The closest table entries differ by at least
     * 0.024, so at most one can match. With no match, 15.02 is within 0.1 of 15 and in (0.9,
     * 120.1), so it returns 15/1; 23.5 returns the empty Rational().
     */
    public static Rational GetWellKnownFramerate(Rational framerate) {
        double d = framerate.ToDouble();
        for (int i = 0; i < WellKnownFramerates.length; ++i) {
            if (Math.abs(d - WellKnownFramerates[i].ToDouble()) <= 0.01) {
                return WellKnownFramerates[i];
            }
        }
        if (d > 0.9 && d < 120.1 && Math.abs(d - Math.round(d)) < 0.1) {
            return new Rational((int)Math.round(d), 1);
        }
        return new Rational();
    }
}

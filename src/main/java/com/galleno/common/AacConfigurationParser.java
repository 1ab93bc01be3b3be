/*
 * Converts between an ADTS frame header and an AAC media description. ReadMediaType decodes
 * profile, sample rate and channels from header bits at the start of a buffer.
 * GenerateCodecPrivateData packs profile, sample-rate index and channel layout into a two-byte
 * configuration. Both index the static tables, and init lazily builds the reverse sample-rate map
 * before the first generation.
 */
package com.galleno.common;

import java.util.HashMap;

public class AacConfigurationParser {
	public static final int[] AdtsSyncWord = {0xff, 0xf0};
	/**
	 * Indexed by the 4-bit header sample-rate code, e.g. code 4 gives 44100; zero entries are
	 * unused codes and are skipped by init.
	 */
	private static final int[] AacSamplingRate = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350, 0, 0, 0 };
	private static final int[] AacChannels = {0, 1, 2, 3, 4, 5, 6, 8, 0, 0, 0, 0, 0, 0, 0, 0};
	private static final int[] AacChannelLayouts = {0, 1, 2, 3, 4, 5, 6, 0, 7};
	public static final int[] AacFrameDurations = {480, 512, 960, 1024};

	private static HashMap<Integer, Integer> sampleRate2Code = new HashMap<>();
	private static HashMap<Integer, Integer> channelConfig2Channels = new HashMap<>();

	private static void init() {
		synchronized (sampleRate2Code) {
			if (sampleRate2Code.size() == 0) {
				for (int i = 0; i < AacSamplingRate.length; i++) {
					if (AacSamplingRate[i] != 0) {
						sampleRate2Code.put(AacSamplingRate[i], i);
					}
				}
				for (int i = 0; i < AacChannelLayouts.length; i++) {
					if (AacChannelLayouts[i] != 0) {
						channelConfig2Channels.put(AacChannelLayouts[i], i);
					}
				}
			}
		}
	}

	/**
	 * A sample rate missing from the table makes the map lookup return null, and unboxing it
	 * throws NullPointerException. For stereo 44100 with profile 0, the bits written are 00010,
	 * 0100, 0010.
	 */
	public static void GenerateCodecPrivateData(MediaType mt) throws Exception
	{
		AacConfigurationParser.init();
		if (mt.ProfileLevel == 0) {
			mt.ProfileLevel = 2; // AAC LC
		}
		if (mt.ChannelLayout == 0 && mt.Channels < AacChannelLayouts.length) {
			mt.ChannelLayout = AacChannelLayouts[mt.Channels];
		}
		mt.CodecPrivateData = new byte[2];
		PacketBuffer buffer = new PacketBuffer(mt.CodecPrivateData);
		buffer.ActualSize(mt.CodecPrivateData.length);
		EndianBinaryWriter bw = new EndianBinaryWriter(buffer);
		bw.WriteBits(mt.ProfileLevel, 5);
		bw.WriteBits(sampleRate2Code.get(mt.SampleRate), 4);
		bw.WriteBits(mt.ChannelLayout, 4);
	}

	public static void ReadMediaType(PacketBuffer buffer, MediaType mt) throws Exception {
		EndianBinaryReader reader = new EndianBinaryReader(buffer);
		// 15 bits are the 12-bit sync word, the 1-bit id and the 2-bit layer.
		reader.SeekBits(15, Origin.FILE_BEGIN); // skip sync word, id and layer
		reader.ReadBits(1);
		// The header stores profile minus one, so bits 01 give 2.
		mt.ProfileLevel = (int)reader.ReadBits(2) + 1;
		int sampleRate = (int)reader.ReadBits(4);
		mt.SampleRate = AacSamplingRate[sampleRate];
		reader.SeekBits(1, Origin.FILE_CURRENT); // skip private bit
		mt.ChannelLayout = reader.ReadBits(3);
		mt.Channels=AacChannels[(int)mt.ChannelLayout];
	}
}

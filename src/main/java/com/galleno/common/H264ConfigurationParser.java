/*
 * Decodes H.264 sequence and picture parameter sets from codec configuration bytes into nested
 * field structs, and from them derives picture size, frame rate, aspect ratio, profile and level,
 * bitrate and reordering depth. Parse picks one of three input layouts (a configuration record
 * whose first byte is 1, a start-code stream, or NAL units read in sequence), strips
 * emulation-prevention bytes and hands each payload to ParseSps or ParsePps. Those two read
 * through a shared ByteBitPosition cursor using the fixed-width and Exp-Golomb bit readers. The
 * getters read the structs and bitrate lists left by the last Parse call, so Parse must run before
 * any of them. The static helpers convert codec private data and individual packets between
 * length-prefixed and start-code forms, building configuration data from the first SPS and PPS
 * found.
 */
package com.galleno.common;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * An instance keeps the decoded state of its latest Parse call; each new Parse call discards the
 * previous state through cleanup.
 */
public class H264ConfigurationParser
{
	/**
	 * Unescaped bytes of the NAL being decoded; ParseSps and ParsePps read from it, and each newly
	 * found SPS or PPS replaces it.
	 */
	private byte[] m_pData;	
	/**
	 * Raw input of the last Parse call; the sequential branch reads prefix bytes and NAL types
	 * from it while field values come from m_pData.
	 */
	private byte[] m_pSourceData;
	/**
	 * Fields of the first PPS decoded by Parse; stays at default values when no PPS was found.
	 */
	private PPS264struct m_sPPS264;	
	/**
	 * Fields of the first SPS decoded by Parse; every getter except GetBitrate's list walk reads
	 * from this struct.
	 */
	private SPS264struct m_sSPS264;
	/**
	 * One computed bitrate per NAL HRD CPB entry, appended by ParseSps in entry order; GetBitrate
	 * compares these against each other.
	 */
	private ArrayList< Integer > m_NalBitRateComputed = new ArrayList< Integer >();
	/**
	 * One computed bitrate per VCL HRD CPB entry, filled and used the same way as the NAL list.
	 */
	private ArrayList< Integer > m_VclBitRateComputed = new ArrayList< Integer >();
	
	
	/// <summary>
	/// Parse the H.264 configuration from a CodecPrivateData in AVC, AnnexB or length-prefixed form
	/// </summary>
	public int Parse( byte[] pData, int sizeOfLength ) 
	{
		// Fresh structs and lists are needed because ParseSps appends to the bitrate lists and
		// only writes fields that are present in the stream, so leftovers from an earlier call
		// would otherwise survive.
		cleanup();

		m_pSourceData = pData;

		int curPos = 0;

		// A first byte of 1 selects the configuration record layout: bytes 1 to 3 copy profile,
		// constraint byte and level, byte 4 holds the length size, byte 5 the SPS count.
		if( pData[ 0 ] == ( byte ) 0x1 ) 
		{
			int numOfSPS, numOfPPS, length; 

			// Skips the five fixed header bytes to land on the SPS count byte.
			curPos = 5;
			// Only the low five bits hold the count; for example a byte of 0xE1 gives one SPS.
			numOfSPS = pData[ curPos++ ] & 0x1F;

			for( int i = 0; i < numOfSPS; ++i )
			{
				// Each set is preceded by a two-byte big-endian length; bytes 0x00 0x1A give 26.
				length = ( pData[ curPos ] & 0xFF ) * 256 + ( pData[ curPos + 1 ] & 0xFF );
				curPos += 2;

				// Only the first SPS is decoded; any further ones are stepped over by the length
				// advance below.
				if( i == 0 )
				{
					m_pData = RemoveForbiddenSequenceEmulation( pData, curPos, length );
					// Starting at position 1 skips the NAL header byte so the first field read is
					// profile_idc.
					ParseSps( m_sSPS264, m_pData, 1 );
				}					
				curPos += length;
			}

			// Unlike the SPS count, the PPS count uses the whole byte with no mask.
			numOfPPS = pData[ curPos++ ];

			for( int i = 0; i < numOfPPS; ++i )
			{
				length = ( pData[ curPos ] & 0xFF ) * 256 + ( pData[ curPos + 1 ] & 0xFF );
				curPos += 2;

				if( i == 0 )
				{
					m_pData = RemoveForbiddenSequenceEmulation( pData, curPos, length );
					// Decodes the first PPS the same way as the first SPS, into m_sPPS264.
					ParsePps( m_sPPS264, m_pData, 1 );
				}					
				curPos += length;
			}			
		}
		else if( pData[ 0 ] == ( byte ) 0x0 && ( sizeOfLength <= 0 || FindNextStartCode( pData, 0, pData.length )[ 0 ] == 0 ) )
		{
			// Slot 0 holds the SPS and slot 1 the PPS, each starting at its NAL header byte with
			// the start code excluded, or null when absent.
			ArrayList< byte[] > spsPps = findSpsPps( pData );
			byte[] sps = spsPps.get( 0 );
			byte[] pps = spsPps.get( 1 );

			// A missing or empty set is skipped and its struct keeps the defaults set by cleanup.
			if( sps != null && sps.length > 0 ) 
			{
				m_pData = RemoveForbiddenSequenceEmulation( sps, 0, sps.length );
				ParseSps( m_sSPS264, m_pData, 1 );
			}

			if( pps != null && pps.length > 0 )
			{
				m_pData = RemoveForbiddenSequenceEmulation( pps, 0, pps.length );
				ParsePps( m_sPPS264, m_pData, 1 );
			}
		}
		else
		{
			// Remaining layout: NAL units read one after another, with the whole buffer unescaped
			// once before the loop.
			m_pData = RemoveForbiddenSequenceEmulation( pData, 0, pData.length );

			int length, nalType;

			do
			{
				// Reset per NAL; it stays 0 when no prefix is read, which makes the default case
				// consume the rest of the buffer.
				length = 0;
				if( sizeOfLength > 0 ) 
				{
					// The length is taken from the third byte of the prefix
					curPos += 2;
					length = m_pSourceData[ curPos ];
					// Together the two increments step over a four-byte prefix, leaving curPos on
					// the NAL header byte.
					curPos += 2;
				}

				// The low five bits of the header byte give the NAL type, with 7 handled as SPS
				// and 8 as PPS.
				nalType = m_pSourceData[ curPos++ ] & 0x1F;
				switch( nalType )
				{
					case 7 :
					{
						int returnCode;
						// The return value is the byte count consumed from curPos, or -1 when a
						// check fails, and adding it lets a following NAL in the same buffer be
						// reached.
						returnCode = ParseSps( m_sSPS264, m_pData, curPos );
						if( returnCode == -1 ) return -1;
						curPos += returnCode;
					} break;

					case 8 :
					{
						int returnCode;
						returnCode = ParsePps( m_sPPS264, m_pData, curPos );
						if( returnCode == -1 ) return -1;
						curPos += returnCode;
					} break;

					default:
					{
						// For any other NAL type without a known length, the remaining bytes are
						// skipped and the loop ends.
						if( length == 0 ) length = m_pData.length - curPos;
						curPos += length;
					} break;
				}
			}
			while( curPos < m_pData.length );
		}	
		
		// Only the sequential branch can return -1; parse failures in the other two branches are
		// not passed on.
		return 1;
	}
		
	/// <summary>
	/// Parse a H.264 SPS
	/// </summary>
	public int ParseSps( SPS264struct sSPS264, byte[] pData, int curPos ) 
	{
		// The cursor starts at the given byte at bit 0; each reader advances it and sets haveError
		// once it reaches the array end, after which every read returns 0.
		ByteBitPosition ptr = new ByteBitPosition( curPos, 0 );
		
		// Fields are read in bitstream order and each read starts where the previous one stopped,
		// so dropping or reordering a read shifts every later field.
		sSPS264.Profile_idc = convertBits2Int( pData, ptr, 8 );
		sSPS264.Constraint_set0_flag = convertBits2Int( pData, ptr, 1 );
		sSPS264.Constraint_set1_flag = convertBits2Int( pData, ptr, 1 );
		sSPS264.Constraint_set2_flag = convertBits2Int( pData, ptr, 1 );

		// Stores the five bits after the three constraint flags as one value; GetProfileLevel
		// places it back at bits 8 to 12.
		sSPS264.Reserved_zero_5bit = convertBits2Int( pData, ptr, 5 );
		sSPS264.Level_idc = convertBits2Int( pData, ptr, 8 );
		sSPS264.Seq_parameter_set_id = ConvertExpGolomb2Int( pData, ptr );

		// high profile parsing
		if( sSPS264.Profile_idc == 44 ||
			sSPS264.Profile_idc == 83 ||
			sSPS264.Profile_idc == 86 ||
			sSPS264.Profile_idc == 100 ||
			sSPS264.Profile_idc == 110 ||
			sSPS264.Profile_idc == 118 ||
			sSPS264.Profile_idc == 122 ||
			sSPS264.Profile_idc == 128 ||
			sSPS264.Profile_idc == 138 ||
			sSPS264.Profile_idc == 244 )
		{
			 // Only the profile values listed above carry chroma format, bit depths and scaling
			 // matrices in the stream.
			 sSPS264.Chroma_format_idc = ConvertExpGolomb2Int( pData, ptr );

			 // The separate colour plane flag is present only when chroma_format_idc is 3.
			 if( sSPS264.Chroma_format_idc == 3 ) 
				 sSPS264.Separate_colour_plane_flag = convertBits2Int( pData, ptr, 1 );

			 sSPS264.Bit_depth_luma_minus8 = ConvertExpGolomb2Int( pData, ptr );
			 sSPS264.Bit_depth_chroma_minus8 = ConvertExpGolomb2Int( pData, ptr );
			 sSPS264.Qpprime_y_zero_transform_bypass_flag = convertBits2Int( pData, ptr, 1 );
			 sSPS264.Seq_scaling_matrix_present_flag = convertBits2Int( pData, ptr, 1 );

			 if( sSPS264.Seq_scaling_matrix_present_flag != 0 )
			 {
				 // Eight scaling lists are read when chroma_format_idc is not 3 (six 4x4 and two
				 // 8x8) and twelve when it is (six of each).
				 for( int i = 0; i < ( ( sSPS264.Chroma_format_idc != 3 ) ? 8 : 12 ); ++i )
				 {
					 boolean flag = false;
					 if( convertBits2Int( pData, ptr, 1 ) != 0 )
						 flag = true;

					 // Indices 0 to 5 fill the 4x4 lists; from 6 on, index i fills 8x8 slot i - 6.
					 if ( i < 6 )
					 {						 
						 sSPS264.ScalingList4x4PresentFlag[ i ] = flag;

						 if ( flag )
						 {
							 int nextScale = 8, lastScale = 8;

							 for( int j = 0; j < 16; ++j )
							 {
								 // Once nextScale reaches 0 no more deltas are read, and every
								 // remaining entry repeats lastScale.
								 if( nextScale != 0 )
								 {
									 int deltaScale = convertSignedExpGolomb2Int( pData, ptr );
									 // Deltas wrap modulo 256: lastScale 8 with delta 5 gives 13,
									 // and with delta -8 gives (8 - 8 + 256) % 256 = 0.
									 nextScale = ( lastScale + deltaScale + 256 ) % 256;
									 // A zero on the very first entry marks the list as using the
									 // default matrix.
									 sSPS264.UseDefaultScalingMatrix4x4Flag[ i ] = ( j == 0 ) && ( nextScale == 0 );
								 }

								 // With lastScale 8 and deltas 2 then 0, the first two entries
								 // become 10 and 10.
								 sSPS264.ScalingList4x4[ i ][ j ] = ( nextScale == 0 ) ? lastScale : nextScale;
								 lastScale = sSPS264.ScalingList4x4[ i ][ j ];
							 }
						 }
					 }
					 else 
					 {
						 sSPS264.ScalingList8x8PresentFlag[ i - 6 ] = flag;

						 if ( flag )
						 {
							 // The 8x8 lists follow the same delta and repeat rules over 64
							 // entries instead of 16.
							 int nextScale = 8, lastScale = 8;

							 for ( int j = 0; j < 64; ++j )
							 {
								 if ( nextScale != 0 )
								 {
									 int deltaScale = convertSignedExpGolomb2Int( pData, ptr );
									 nextScale = ( lastScale + deltaScale + 256 ) % 256;
									 sSPS264.UseDefaultScalingMatrix8x8Flag[ i - 6 ] = ( j == 0 ) && ( nextScale == 0 );
								 }

								 sSPS264.ScalingList8x8[ i - 6 ][ j ] = ( nextScale == 0 ) ? lastScale : nextScale;
								 lastScale = sSPS264.ScalingList8x8[ i - 6 ][ j ];
							 }
						 }
					 }
				 }
			 }			 
		}
		else
		{
			// Profiles without the chroma fields take chroma_format_idc 1, which GetWidth and
			// GetHeight use to pick the crop unit.
			sSPS264.Chroma_format_idc = 1;			
		}

		sSPS264.Log_max_frame_num_minus4 = ConvertExpGolomb2Int( pData, ptr );
		// The order count type selects which fields follow: type 0 one log value, type 1 the
		// offsets, and any other type none.
		sSPS264.Pic_order_cnt_type = ConvertExpGolomb2Int( pData, ptr );

		if ( sSPS264.Pic_order_cnt_type == 0 )
		{
			sSPS264.Log2_max_pic_order_cnt_lab_minus4 = ConvertExpGolomb2Int( pData, ptr );			
		}
		else if ( sSPS264.Pic_order_cnt_type == 1 )
		{
			sSPS264.Delta_pic_order_always_zero_flag = convertBits2Int( pData, ptr, 1 );
			sSPS264.Offset_for_non_ref_pic = convertSignedExpGolomb2Int( pData, ptr );
			sSPS264.Offset_for_top_to_bottom_field = convertSignedExpGolomb2Int( pData, ptr );
			sSPS264.Num_ref_frame_in_pic_order_cnt_cycle = ConvertExpGolomb2Int( pData, ptr );
			// A cycle count above 255 aborts with -1 before the offset array is sized from it.
			if ( sSPS264.Num_ref_frame_in_pic_order_cnt_cycle > 255 ) return -1;

			if ( sSPS264.Num_ref_frame_in_pic_order_cnt_cycle > 0 )
			{
				// The offset array is allocated only for a positive count and stays null
				// otherwise.
				sSPS264.Offset_for_ref_frame = new int[ sSPS264.Num_ref_frame_in_pic_order_cnt_cycle ];

				for ( int i = 0; i < sSPS264.Num_ref_frame_in_pic_order_cnt_cycle; ++i )
				{
					sSPS264.Offset_for_ref_frame[ i ] = convertSignedExpGolomb2Int( pData, ptr );
				}
			}
		}

		sSPS264.Num_ref_frames = ConvertExpGolomb2Int( pData, ptr );
		sSPS264.Gaps_in_frame_num_value_allowed_flag = convertBits2Int( pData, ptr, 1 );
		// Width and height are in 16-pixel macroblocks minus one; GetWidth and GetHeight scale
		// them and subtract cropping.
		sSPS264.Pic_width_in_mbs_minus1 = ConvertExpGolomb2Int( pData, ptr );
		sSPS264.Pic_height_in_mbs_minus1 = ConvertExpGolomb2Int( pData, ptr );
		sSPS264.Frame_mbs_only_flag = convertBits2Int( pData, ptr, 1 );

		// The adaptive frame/field flag is present only when frame_mbs_only_flag is 0.
		if( sSPS264.Frame_mbs_only_flag == 0 ) sSPS264.Mb_adaptive_frame_field_flag = convertBits2Int( pData, ptr, 1 );

		sSPS264.Direct_8x8_inference_flag = convertBits2Int( pData, ptr, 1 );
		// Crop offsets stay 0 when the flag is clear because cleanup provided a fresh struct.
		sSPS264.Frame_cropping_flag = convertBits2Int( pData, ptr, 1 );

		if( sSPS264.Frame_cropping_flag != 0 )
		{
			sSPS264.Frame_crop_left_offset = ConvertExpGolomb2Int( pData, ptr );
			sSPS264.Frame_crop_right_offset = ConvertExpGolomb2Int( pData, ptr );
			sSPS264.Frame_crop_top_offset = ConvertExpGolomb2Int( pData, ptr );
			sSPS264.Frame_crop_bottom_offset = ConvertExpGolomb2Int( pData, ptr );
		}

		sSPS264.Vui_parameters_present_flag = convertBits2Int( pData, ptr, 1 );

		// Every field from aspect ratio through the bitstream restriction values is read only when
		// the VUI flag is set.
		if( sSPS264.Vui_parameters_present_flag != 0 )
		{
			sSPS264.Aspect_ratio_info_present_flag = convertBits2Int( pData, ptr, 1 );
			if( sSPS264.Aspect_ratio_info_present_flag != 0 )
			{
				sSPS264.Aspect_ratio_idc = convertBits2Int( pData, ptr, 8 );

				// Values 1 to 16 map to the fixed ratios written out below, 255 reads an explicit
				// 16-bit width and height, and any other value leaves both at 0, so GetAspectRatio
				// falls back to its default.
				switch( sSPS264.Aspect_ratio_idc )
				{
					case 255 :
					{
						sSPS264.Sar_width = convertBits2Int( pData, ptr, 16 );
						sSPS264.Sar_height = convertBits2Int( pData, ptr, 16 );
					} break;

					case 1 : { sSPS264.Sar_width = 1; sSPS264.Sar_height = 1; } break;
					case 2 : { sSPS264.Sar_width = 12; sSPS264.Sar_height = 11; } break;
					case 3 : { sSPS264.Sar_width = 10; sSPS264.Sar_height = 11; } break;
					case 4 : { sSPS264.Sar_width = 16; sSPS264.Sar_height = 11; } break;
					case 5 : { sSPS264.Sar_width = 40; sSPS264.Sar_height = 33; } break;
					case 6 : { sSPS264.Sar_width = 24; sSPS264.Sar_height = 11; } break;
					case 7 : { sSPS264.Sar_width = 20; sSPS264.Sar_height = 11; } break;
					case 8 : { sSPS264.Sar_width = 32; sSPS264.Sar_height = 11; } break;
					case 9 : { sSPS264.Sar_width = 80; sSPS264.Sar_height = 33; } break;
					case 10 : { sSPS264.Sar_width = 18; sSPS264.Sar_height = 11; } break;
					case 11 : { sSPS264.Sar_width = 15; sSPS264.Sar_height = 11; } break;
					case 12 : { sSPS264.Sar_width = 64; sSPS264.Sar_height = 33; } break;
					case 13 : { sSPS264.Sar_width = 160; sSPS264.Sar_height = 99; } break;
					case 14 : { sSPS264.Sar_width = 4; sSPS264.Sar_height = 3; } break;
					case 15 : { sSPS264.Sar_width = 3; sSPS264.Sar_height = 2; } break;
					case 16 : { sSPS264.Sar_width = 2; sSPS264.Sar_height = 1; } break;
					default: break;
				}

			}

			sSPS264.Overscan_info_present_flag = convertBits2Int( pData, ptr, 1 );
			if( sSPS264.Overscan_info_present_flag != 0 ) 
				sSPS264.Overscan_appropriate_flag = convertBits2Int( pData, ptr, 1 );

			sSPS264.Video_signal_type_present_flag = convertBits2Int( pData, ptr, 1 );
			if( sSPS264.Video_signal_type_present_flag != 0 )
			{
				sSPS264.Video_format = convertBits2Int( pData, ptr, 3 );
				sSPS264.Video_full_range_flag = convertBits2Int( pData, ptr, 1 );
				sSPS264.Colour_description_present_flag = convertBits2Int( pData, ptr, 1 );
				if( sSPS264.Colour_description_present_flag != 0 )
				{
					sSPS264.Colour_primaries = convertBits2Int( pData, ptr, 8 );
					sSPS264.Transfer_characteristics = convertBits2Int( pData, ptr, 8 );
					sSPS264.Matrix_coefficients = convertBits2Int( pData, ptr, 8 );
				}
			}

			sSPS264.Chroma_loc_info_present_flag = convertBits2Int( pData, ptr, 1 );
			if( sSPS264.Chroma_loc_info_present_flag != 0 )
			{
				sSPS264.Chroma_sample_loc_type_top_field = ConvertExpGolomb2Int( pData, ptr );
				sSPS264.Chroma_sample_loc_type_bottom_field= ConvertExpGolomb2Int( pData, ptr );
			}

			sSPS264.Timing_info_present_flag = convertBits2Int( pData, ptr, 1 );
			if( sSPS264.Timing_info_present_flag != 0 )
			{
				// The 32-bit values are read as two 16-bit halves because convertBits2Int reads
				// from a 32-bit window starting at the current byte, and a full 32-bit read at a
				// nonzero bit offset would not fit in it.
				sSPS264.Num_units_in_tick = ( convertBits2Int( pData, ptr, 16 ) << 16 ) | convertBits2Int( pData, ptr, 16 );
				sSPS264.Time_scale = ( convertBits2Int( pData, ptr, 16 ) << 16 ) | convertBits2Int( pData, ptr, 16 );
				sSPS264.Fixed_frame_rate_flag = convertBits2Int( pData, ptr, 1 );
			}

			sSPS264.Nal_hrd_parameters_present_flag = convertBits2Int( pData, ptr, 1 );
			if( sSPS264.Nal_hrd_parameters_present_flag != 0 )
			{
				sSPS264.Nal_hrd_parameters.Cpb_cnt_minus1 = ConvertExpGolomb2Int( pData, ptr );
				// Counts above 31 return -1, which keeps the loop below within the 32-entry arrays
				// of HrdParameters.
				if ( sSPS264.Nal_hrd_parameters.Cpb_cnt_minus1 > 31 ) return -1;

				sSPS264.Nal_hrd_parameters.Bit_rate_scale = convertBits2Int( pData, ptr, 4 );
				sSPS264.Nal_hrd_parameters.Cpb_size_scale = convertBits2Int( pData, ptr, 4 );

				for( int i = 0; i <= sSPS264.Nal_hrd_parameters.Cpb_cnt_minus1; ++i )
				{
					sSPS264.Nal_hrd_parameters.Bit_rate_value_minus1[ i ] = ConvertExpGolomb2Int( pData, ptr );
					sSPS264.Nal_hrd_parameters.Cpb_size_value_minus1[ i ] = ConvertExpGolomb2Int( pData, ptr );
					sSPS264.Nal_hrd_parameters.Cbr_flag[ i ] = convertBits2Int( pData, ptr, 1 );

					// The bitrate is (value + 1) * 2^(scale + 6); for value_minus1 1999 and scale
					// 0 that is 2000 * 64 = 128000.
					int bitrate = ( int ) ( ( sSPS264.Nal_hrd_parameters.Bit_rate_value_minus1[ i ] + 1 ) * Math.pow( 2, sSPS264.Nal_hrd_parameters.Bit_rate_scale + 6 ) );
					m_NalBitRateComputed.add( bitrate );
				}

				sSPS264.Nal_hrd_parameters.Initial_cpb_removal_delay_length_minus1 = convertBits2Int( pData, ptr, 5 );
				sSPS264.Nal_hrd_parameters.Cpb_removal_delay_length_minus1 = convertBits2Int( pData, ptr, 5 );
				sSPS264.Nal_hrd_parameters.Dpb_output_delay_length_minus1 = convertBits2Int( pData, ptr, 5 );
				sSPS264.Nal_hrd_parameters.Time_offset_length = convertBits2Int( pData, ptr, 5 );
			}

			sSPS264.Vcl_hrd_parameters_present_flag = convertBits2Int( pData, ptr, 1 );
			if( sSPS264.Vcl_hrd_parameters_present_flag != 0 )
			{
				// The VCL block has the same layout and the same 31 limit as the NAL block above.
				sSPS264.Vcl_hrd_parameters.Cpb_cnt_minus1 = ConvertExpGolomb2Int( pData, ptr );
				if ( sSPS264.Vcl_hrd_parameters.Cpb_cnt_minus1 > 31 ) return -1;

				sSPS264.Vcl_hrd_parameters.Bit_rate_scale = convertBits2Int( pData, ptr, 4 );
				sSPS264.Vcl_hrd_parameters.Cpb_size_scale = convertBits2Int( pData, ptr, 4 );

				for( int i = 0; i <= sSPS264.Vcl_hrd_parameters.Cpb_cnt_minus1; ++i )
				{
					sSPS264.Vcl_hrd_parameters.Bit_rate_value_minus1[ i ] = ConvertExpGolomb2Int( pData, ptr );
					sSPS264.Vcl_hrd_parameters.Cpb_size_value_minus1[ i ] = ConvertExpGolomb2Int( pData, ptr );
					sSPS264.Vcl_hrd_parameters.Cbr_flag[ i ] = convertBits2Int( pData, ptr, 1 );

					int bitrate = ( int ) ( ( sSPS264.Vcl_hrd_parameters.Bit_rate_value_minus1[ i ] + 1 ) * Math.pow( 2, sSPS264.Vcl_hrd_parameters.Bit_rate_scale + 6 ) );
					m_VclBitRateComputed.add( bitrate );
				}

				sSPS264.Vcl_hrd_parameters.Initial_cpb_removal_delay_length_minus1 = convertBits2Int( pData, ptr, 5 );
				sSPS264.Vcl_hrd_parameters.Cpb_removal_delay_length_minus1 = convertBits2Int( pData, ptr, 5 );
				sSPS264.Vcl_hrd_parameters.Dpb_output_delay_length_minus1 = convertBits2Int( pData, ptr, 5 );
				sSPS264.Vcl_hrd_parameters.Time_offset_length = convertBits2Int( pData, ptr, 5 );
			}

			// The low delay flag is present only when at least one of the two HRD blocks was read.
			if( sSPS264.Nal_hrd_parameters_present_flag != 0 || sSPS264.Vcl_hrd_parameters_present_flag != 0 )
				sSPS264.Low_delay_hrd_flag = convertBits2Int( pData, ptr, 1 );

			sSPS264.Pic_struct_present_flag = convertBits2Int( pData, ptr, 1 );					
			sSPS264.Bitstream_restriction_flag = convertBits2Int( pData, ptr, 1 );

			if( sSPS264.Bitstream_restriction_flag != 0 )
			{
				sSPS264.Motion_vectors_over_pic_boundaries_flag = convertBits2Int( pData, ptr, 1 );
				sSPS264.Max_bytes_per_pic_denom = ConvertExpGolomb2Int( pData, ptr );
				sSPS264.Max_bits_per_mb_denom = ConvertExpGolomb2Int( pData, ptr );
				sSPS264.Log2_max_mv_length_horizontal = ConvertExpGolomb2Int( pData, ptr );
				sSPS264.Log2_max_mv_length_vertical = ConvertExpGolomb2Int( pData, ptr );
				sSPS264.Max_num_reorder_frames = ConvertExpGolomb2Int( pData, ptr );
				sSPS264.Max_dec_frame_buffering = ConvertExpGolomb2Int( pData, ptr );					
			}
		}

		// The fields must be followed by a 1 bit and zero bits to the byte end; otherwise -1 is
		// returned, and on success the check moves the cursor to the next byte.
		if( checkRbspTrailingBits( pData, ptr ) == false )
			return -1;

		// Folds whole bytes held in bitPosition into bytePosition; bytePosition 10 with
		// bitPosition 9 becomes 11 with 1.
		if( ptr.bitPosition >= 8 ) 
		{
			ptr.bytePosition += ptr.bitPosition / 8;
			ptr.bitPosition %= 8;
		}
		
		// The byte count consumed since curPos, which Parse adds to its own position.
		return ptr.bytePosition - curPos;
	}

	
	/// <summary>
	/// Parse a H.264 PPS
	/// </summary>
	public int ParsePps( PPS264struct sPPS264, byte[] pData, int curPos )
	{
		// A new cursor from the given byte at bit 0, driven by the same readers as in ParseSps.
		ByteBitPosition ptr = new ByteBitPosition( curPos, 0 );
		
		sPPS264.Pic_parameter_set_id = ConvertExpGolomb2Int( pData, ptr );
		sPPS264.Seq_parameter_set_id = ConvertExpGolomb2Int( pData, ptr );
		sPPS264.Entropy_coding_mode_flag = convertBits2Int( pData, ptr, 1 );
		sPPS264.Pic_order_present_flag = convertBits2Int( pData, ptr, 1 );
		sPPS264.Num_slice_groups_minus1 = ConvertExpGolomb2Int( pData, ptr );

		// More than 7 extra slice groups returns -1 before any array is sized from the count.
		if( sPPS264.Num_slice_groups_minus1 > 7 ) return -1;

		if( sPPS264.Num_slice_groups_minus1 > 0 )
		{
			sPPS264.Slice_group_map_type = ConvertExpGolomb2Int( pData, ptr );

			// The map type selects which fields follow; types not handled below read nothing more
			// here.
			if ( sPPS264.Slice_group_map_type == 0 )
			{
				sPPS264.Run_length_minus1 = new int[ sPPS264.Num_slice_groups_minus1 + 1 ];

				for ( int i = 0; i <= sPPS264.Num_slice_groups_minus1; ++i )
				{
					sPPS264.Run_length_minus1[ i ] = ConvertExpGolomb2Int( pData, ptr );
				}
			}
			else if ( sPPS264.Slice_group_map_type == 2 )
			{
				sPPS264.Top_left = new int[ sPPS264.Num_slice_groups_minus1 + 1 ];
				sPPS264.Bottom_right = new int[ sPPS264.Num_slice_groups_minus1 + 1 ];

				for ( int i = 0; i <= sPPS264.Num_slice_groups_minus1; ++i )
				{
					sPPS264.Top_left[ i ] = ConvertExpGolomb2Int( pData, ptr );
					sPPS264.Bottom_right[ i ] = ConvertExpGolomb2Int( pData, ptr );
				}
			}
			else if ( sPPS264.Slice_group_map_type == 3 || sPPS264.Slice_group_map_type == 4 || sPPS264.Slice_group_map_type == 5 )
			{
				sPPS264.Slice_group_change_direction_flag = convertBits2Int( pData, ptr, 1 );
				sPPS264.Slice_group_change_rate_minus1 = ConvertExpGolomb2Int( pData, ptr );
			}
			else if ( sPPS264.Slice_group_map_type == 6 )
			{
				sPPS264.Pic_size_in_map_units_minus1 = ConvertExpGolomb2Int( pData, ptr );
				// Each ue value takes at least one bit, so a count larger than the bits left
				// cannot be satisfied; the long arithmetic keeps the +1 and the *8 from
				// overflowing int.
				if( sPPS264.Pic_size_in_map_units_minus1 < 0 || 
					( long ) sPPS264.Pic_size_in_map_units_minus1 + 1 > ( long ) ( pData.length - ptr.bytePosition ) * 8 ) return -1;
				sPPS264.Slice_group_id = new int[ sPPS264.Pic_size_in_map_units_minus1 + 1 ];

				for ( int i = 0; i <= sPPS264.Pic_size_in_map_units_minus1; ++i )
				{
					sPPS264.Slice_group_id[ i ] = ConvertExpGolomb2Int( pData, ptr );
				}
			}
		}

		sPPS264.Num_ref_idx_I0_active_minus1 = ConvertExpGolomb2Int( pData, ptr );
		sPPS264.Num_ref_idx_I1_active_minus1 = ConvertExpGolomb2Int( pData, ptr );
		sPPS264.Weighted_pred_flag = convertBits2Int( pData, ptr, 1 );
		sPPS264.Weighted_bipred_idc = convertBits2Int( pData, ptr, 2 );
		sPPS264.Pic_init_qp_minus26 = convertSignedExpGolomb2Int( pData, ptr );
		sPPS264.Pic_init_qs_minus26 = convertSignedExpGolomb2Int( pData, ptr );
		sPPS264.Chroma_qp_index_offset = convertSignedExpGolomb2Int( pData, ptr );
		sPPS264.Deblocking_filter_control_present_flag = convertBits2Int( pData, ptr, 1 );
		sPPS264.Constrained_intra_pred_flag = convertBits2Int( pData, ptr, 1 );
		sPPS264.Redundant_pic_cnt_present_flag = convertBits2Int( pData, ptr, 1 );

		// The stop-bit check only repositions the cursor here; its result does not affect the
		// return value.
		checkRbspTrailingBits( pData, ptr );

		if ( ptr.bitPosition >= 8 )
		{
			ptr.bytePosition += ptr.bitPosition / 8;
			ptr.bitPosition %= 8;
		}
		
		return ptr.bytePosition - curPos;
	}
	
	/**
	 * The width in pixels is the macroblock width times 16 minus left and right cropping in crop
	 * units.
	 */
	public int GetWidth()
	{
		// ChromaArrayType is 0 when colour planes are coded separately, otherwise
		// chroma_format_idc, which must lie in 0 to 3 to index the tables below.
		int ChromaArrayType = 0;

		if ( m_sSPS264.Separate_colour_plane_flag == 0 )
			ChromaArrayType = m_sSPS264.Chroma_format_idc;

		int[] SubWidthC = new int[] { 1, 2, 2, 1 };

		int CropUnitWidth  = SubWidthC[ ChromaArrayType ];
		// With pic_width_in_mbs_minus1 79, chroma 1 (crop unit 2) and right offset 4: 80 * 16 - 4
		// * 2 = 1272.
		return ( m_sSPS264.Pic_width_in_mbs_minus1 + 1 ) * 16 - m_sSPS264.Frame_crop_left_offset * CropUnitWidth - m_sSPS264.Frame_crop_right_offset * CropUnitWidth;
	}

	public int GetHeight()
	{
		int ChromaArrayType = 0;

		if ( m_sSPS264.Separate_colour_plane_flag == 0 )
			ChromaArrayType = m_sSPS264.Chroma_format_idc;

		int[] SubHeightC = new int[] { 1, 2, 1, 1 };

		// The vertical crop unit doubles when frame_mbs_only_flag is 0, since heights then count
		// field pairs.
		int CropUnitHeight  = SubHeightC[ ChromaArrayType ] * ( 2 - m_sSPS264.Frame_mbs_only_flag );
		// With pic_height_in_mbs_minus1 67, frame_mbs_only_flag 1, chroma 1 and bottom offset 4:
		// 68 * 16 - 4 * 2 = 1080.
		return ( 2 - m_sSPS264.Frame_mbs_only_flag ) * ( m_sSPS264.Pic_height_in_mbs_minus1 + 1 ) * 16 - m_sSPS264.Frame_crop_top_offset * CropUnitHeight - m_sSPS264.Frame_crop_bottom_offset * CropUnitHeight;
	}

	public Rational GetFrameRate()
	{
		// Without timing info both values stay 0, so a default-constructed Rational is returned.
		if ( m_sSPS264.Num_units_in_tick <= 0 || m_sSPS264.Time_scale <= 0 )
			return new Rational();

		// The rate is time_scale / 2 over num_units_in_tick using integer division; 60000 and 1001
		// give 30000/1001.
		return new Rational( ( int ) ( m_sSPS264.Time_scale / 2 ), ( int ) m_sSPS264.Num_units_in_tick );
	}

	public int GetProfileLevel()
	{
		// Packs profile into bits 16 to 23, the three constraint flags into bits 15, 14 and 13,
		// the five-bit value into bits 8 to 12 and level into bits 0 to 7; profile 100, no flags,
		// zero bits and level 40 give 0x640028.
		return m_sSPS264.Profile_idc << 16 | ( m_sSPS264.Constraint_set0_flag != 0 ? 0x8000 : 0 ) | 
				( m_sSPS264.Constraint_set1_flag != 0 ? 0x4000 : 0 ) | ( m_sSPS264.Constraint_set2_flag != 0 ? 0x2000 : 0 ) | 
				m_sSPS264.Reserved_zero_5bit << 8 | m_sSPS264.Level_idc;
	}

	public int GetProfile() { return m_sSPS264.Profile_idc; }

	public int GetLevel() { return m_sSPS264.Level_idc; }

	public Rational GetAspectRatio()
	{
		// Missing or unrecognised aspect ratio info leaves the SAR fields at 0, and a Rational
		// built from 1 is returned.
		if ( m_sSPS264.Sar_height <= 0 || m_sSPS264.Sar_width <= 0 )
		{
			return new Rational( 1 );
		}

		return new Rational( m_sSPS264.Sar_width, m_sSPS264.Sar_height );
	}

	/**
	 * Returns a bitrate only when every NAL and VCL entry has the same computed bitrate and the
	 * same CBR flag; NAL [128000] and VCL [128000], both with CBR 0, give 128000, while VCL
	 * [100000] gives 0.
	 */
	public int GetBitrate()
	{
		int wantedBitRate = -1;
		boolean match = true;
		int cbr = 0;
		boolean initCbr = false;

		HrdParameters hrdParameters;
		ArrayList< Integer > bitRates;

		// Pass 0 walks the NAL entries and pass 1 the VCL entries; a mismatch in either stops both
		// passes.
		for ( int i = 0; i < 2 && match; ++i )
		{
			if ( i == 0 )
			{
				hrdParameters = m_sSPS264.Nal_hrd_parameters;
				bitRates = m_NalBitRateComputed;
			}
			else
			{
				hrdParameters = m_sSPS264.Vcl_hrd_parameters;
				bitRates = m_VclBitRateComputed;
			}

			for ( int j = 0; j < bitRates.size(); ++j )
			{
				// The first entry across both lists becomes the reference value.
				if ( wantedBitRate == -1 )
				{
					wantedBitRate = bitRates.get( j );
				}
				else
				{
					if ( wantedBitRate != bitRates.get( j ) )
					{
						match = false;
						break;
					}
				}

				// The CBR reference is also shared across both lists, so NAL and VCL flags must
				// agree with each other as well.
				if ( initCbr == false )
				{
					cbr = hrdParameters.Cbr_flag[ j ];
					initCbr = true;
				}
				else
				{
					if ( cbr != hrdParameters.Cbr_flag[ j ] )
					{
						match = false;
						break;
					}
				}
			}
		}

		// With no HRD entries wantedBitRate stays -1 and 0 is returned.
		if ( match && wantedBitRate > 0 )
			return wantedBitRate;

		return 0;
	}

	/**
	 * Gives max_num_reorder_frames when positive, otherwise max_dec_frame_buffering minus one, and
	 * 0 when neither indicates reordering; reorder 0 with buffering 4 gives 3.
	 */
	public int GetReorderingQueueDepth()
	{
		if ( m_sSPS264.Max_num_reorder_frames <= 0 && m_sSPS264.Max_dec_frame_buffering <= 1 )
			return 0;

		if ( m_sSPS264.Max_num_reorder_frames == 0 )
			return m_sSPS264.Max_dec_frame_buffering - 1;
		else
			return m_sSPS264.Max_num_reorder_frames;
	}

	/// <summary>
	/// Find the next nal sequence start (0x00, 0x00, 0x00, 0x01 or 0x00, 0x00, 0x01)
	/// </summary>
	/// <returns>The start index (-1 if not found) and the start code length</returns>
	static public int[] FindNextStartCode( byte[] pData, int dataStart, int length )
	{
		// The four-byte code is tested before the three-byte one, so 00 00 00 01 is reported once,
		// starting at its first zero.
		int index = dataStart;

		// Only positions with at least five bytes left in the range are tested, so a start code
		// beginning in the last four bytes is not reported.
		while( index + 4 < dataStart + length )
		{
			if ( pData[ index ] == 0 && pData[ index + 1 ] == 0 && pData[ index + 2 ] == 0 && pData[ index + 3 ] == 1 )
			{
				return new int[] { index, 4 };
			}
			else if ( pData[ index ] == 0 && pData[ index + 1 ] == 0 && pData[ index + 2 ] == 1 )
			{
				return new int[] { index, 3 };
			}
			else
				++index;
		}

		// Index -1 and length 0 signal no match; callers test the index for a negative value.
		return new int[] { -1, 0 };
	}

	/// <summary>
	/// Find the next nal sequence start (0x00, 0x00, 0x00, 0x01 or 0x00, 0x00, 0x01)
	/// </summary>
	/// <returns>The start index (-1 if not found) and the start code length</returns>
	static public int[] FindNextStartCode( ByteBuffer pData, int dataStart, int length )
	{
		// Uses absolute gets, so the buffer's position is left unchanged.
		int index = dataStart;

		while( index + 4 < dataStart + length )
		{
			if ( pData.get( index ) == 0 && pData.get( index + 1 ) == 0 && pData.get( index + 2 ) == 0 && pData.get( index + 3 ) == 1 )
			{
				return new int[] { index, 4 };
			}
			else if ( pData.get( index ) == 0 && pData.get( index + 1 ) == 0 && pData.get( index + 2 ) == 1 )
			{
				return new int[] { index, 3 };
			}
			else
				++index;
		}

		return new int[] { -1, 0 };
	}
	
	/// <summary>
	/// Generate the CodecPrivateData in AVC form
	/// </summary>
	public static void GenerateCodecPrivateData( MediaType mediatype, byte[] data )
	{
		// Cleared first so the field ends up null when no SPS is found.
		mediatype.CodecPrivateData = null;

		// The split keeps each set's NAL header byte and drops its start code.
		ArrayList< byte[] > spsPps = findSpsPps( data );
		GenerateCodecPrivateData( mediatype, spsPps.get( 0 ), spsPps.get( 1 ) );
	}
	
	/// <summary>
	/// Generate the CodecPrivateData in AVC form
	/// </summary>
	public static void GenerateCodecPrivateData( MediaType mediatype, byte[] sps, byte[] pps )
	{
		mediatype.CodecPrivateData = null;

		// No record is built without an SPS; a missing PPS only changes the PPS count.
		if( sps == null )
			return;

		// The seven fixed bytes are the six header bytes plus the PPS count byte, and each set
		// adds a two-byte length; a 25-byte SPS and 4-byte PPS give 7 + 27 + 6 = 40.
		int size =  7 + ( ( sps != null ) ? ( sps.length + 2 ) : 0 ) + ( ( pps != null ) ? ( pps.length + 2 ) : 0 );

		int curPos = 0;
		mediatype.CodecPrivateData = new byte[ size ];
		mediatype.CodecPrivateData[ curPos++ ] = 0x1;					//AVC type	 (byte 0 of CPD)
		// sps[0] is the NAL header, so bytes 1 to 3 are profile, constraint byte and level.
		mediatype.CodecPrivateData[ curPos++ ] = sps[ 1 ];			//profile_idc (byte 1 of CPD)
		mediatype.CodecPrivateData[ curPos++ ] = sps[ 2 ];			//profile_comp(byte 2 of CPD)
		mediatype.CodecPrivateData[ curPos++ ] = sps[ 3 ];			//level_idc	 (byte 3 of CPD)
		// 0xFF sets the length-size-minus-one bits to 3, declaring four-byte NAL length prefixes.
		mediatype.CodecPrivateData[ curPos++ ] = ( byte ) 0xFF;					//reserved bits 111111b + NAL length size minus one 11b (byte 4 of CPD)
		mediatype.CodecPrivateData[ curPos++ ] = ( byte ) ( 0xE0 | ( ( sps != null ) ? 1 : 0 ) );					//reserved bits 11100000b + number of SPS (byte 5 of CPD)

		if( sps != null )
		{
			// The length is written big-endian; 300 becomes 0x01 0x2C.
			mediatype.CodecPrivateData[ curPos++ ] = ( byte ) ( sps.length / 256 );
			mediatype.CodecPrivateData[ curPos++ ] = ( byte ) ( sps.length % 256 );
			System.arraycopy( sps, 0, mediatype.CodecPrivateData, curPos, sps.length );
			curPos += sps.length;
		}

		mediatype.CodecPrivateData[ curPos++ ] = ( byte ) ( ( pps != null ) ? 1 : 0 );

		if( pps != null )
		{
			mediatype.CodecPrivateData[ curPos++ ] = ( byte ) ( pps.length / 256 );
			mediatype.CodecPrivateData[ curPos++ ] = ( byte ) ( pps.length % 256 );
			System.arraycopy( pps, 0, mediatype.CodecPrivateData, curPos, pps.length );
			curPos += pps.length;	
		}
	}
	
	/// <summary>
	/// Generate the AnnexB CodecPrivateData
	/// </summary>
	public static void GenerateAnnexBCodecPrivateData( MediaType mediatype, byte[] data )
	{
		mediatype.CodecPrivateData = null;
		
		ArrayList< byte[] > spsPps = findSpsPps( data );
		GenerateAnnexBCodecPrivateData( mediatype, spsPps.get( 0 ), spsPps.get( 1 ) );
	}
	
	/// <summary>
	/// Generate the AnnexB CodecPrivateData
	/// </summary>
	public static void GenerateAnnexBCodecPrivateData( MediaType mediatype, byte[] sps, byte[] pps )
	{
		// The start-code form is built only when both sets exist; otherwise the field stays null.
		mediatype.CodecPrivateData = null;

		if( sps == null || pps == null )
			return;
		
		// Each set is preceded by a four-byte 00 00 00 01 start code.
		int size =  4 + sps.length + 4 + pps.length;

		int curPos = 0;
		mediatype.CodecPrivateData = new byte[ size ];
		mediatype.CodecPrivateData[ curPos++ ] = 0x00;
		mediatype.CodecPrivateData[ curPos++ ] = 0x00;
		mediatype.CodecPrivateData[ curPos++ ] = 0x00;
		mediatype.CodecPrivateData[ curPos++ ] = 0x01;

		System.arraycopy( sps, 0, mediatype.CodecPrivateData, curPos, sps.length );
		curPos += sps.length;	

		mediatype.CodecPrivateData[ curPos++ ] = 0x00;
		mediatype.CodecPrivateData[ curPos++ ] = 0x00;
		mediatype.CodecPrivateData[ curPos++ ] = 0x00;
		mediatype.CodecPrivateData[ curPos++ ] = 0x01;

		System.arraycopy( pps, 0, mediatype.CodecPrivateData, curPos, pps.length );
	}	
	
	/// <summary>
	/// Convert a CodecPrivateData to AVC form if needed.
	/// </summary>
	public static void ConvertCodecPrivateDataToAvc( MediaType mediatype )
	{
		byte[] data = mediatype.CodecPrivateData;

		if( data == null ) return;
		if( data.length < 1 ) return;

		// A first byte of 1 is taken as already in record form; anything else is read as a
		// start-code stream.
		if( data[ 0 ] == ( byte ) 0x1 ) return;

		GenerateCodecPrivateData( mediatype, data );
	}

	/// <summary>
	/// Convert a CodecPrivateData to AnnexB if needed.
	/// </summary>
	public static void ConvertCodecPrivateDataToAnnexB( MediaType mtype )
	{
		byte[] data = mtype.CodecPrivateData;

		if( data == null ) return;
		if( data.length < 1 ) return;

		// A first byte of 0 is taken as already in start-code form; anything else is read as a
		// record.
		if( data[ 0 ] == ( byte ) 0x0 ) return;
		
		// Only the first SPS and first PPS of the record are carried over.
		ArrayList< byte[] > spsPps = FindSpsPpsInInitString( data );
		GenerateAnnexBCodecPrivateData( mtype, spsPps.get( 0 ), spsPps.get( 1 ) );
	}

	/// <summary>
	/// Convert a packet to AVC form
	/// </summary>
	public static void ConvertToAvcBitstream( byte[] data, int dataOffset, int bytesToUse, PacketBuffer targetBuffer, int targetIndex )
	{
		// ActualSize is raised to the full capacity so the writer can write anywhere, then trimmed
		// to the written length at the end.
		targetBuffer.ActualSize( targetBuffer.Size() );
		targetBuffer.Position( targetIndex );

		EndianBinaryWriter writer = new EndianBinaryWriter( targetBuffer );
		int maxIndex = dataOffset + bytesToUse;

		// prevIndex is where the current start code begins and offset its length, so the current
		// NAL starts at prevIndex + offset.
		int prevIndex = dataOffset, offset = 0;
		while( prevIndex >= dataOffset && prevIndex < maxIndex )
		{
			// The search starts after the current start code so the same code is not found again.
			int[] length = H264ConfigurationParser.FindNextStartCode( data, prevIndex + offset, maxIndex - prevIndex - offset );
			if( length[ 0 ] < 0 )
			{
				// Without a further start code the current NAL runs to the end of the range.
				length[ 0 ] = maxIndex;
			}

			// Nothing is written when the found code sits at prevIndex, which happens when the
			// data begins with a start code; any bytes before the first code are written as a NAL
			// of their own.
			if( length[ 0 ] > prevIndex )
			{
				// The size excludes the start code: codes at 0 and 20, both four bytes long, give
				// NAL bytes 4 to 19 and size 16.
				int size = length[ 0 ] - prevIndex - offset;
				try
				{
					writer.Write( size );
					writer.Write( data, prevIndex + offset, size );
				}
				catch( Exception e )
				{
					throw new RuntimeException( e );

				}
			}

			// When the end is reached prevIndex becomes maxIndex and the loop stops.
			prevIndex = length[ 0 ];
			offset = length[ 1 ];
		}

		targetBuffer.ActualSize( targetBuffer.Position() );
		targetBuffer.Position( 0 );		
	}
	
	/// <summary>
	/// Convert a packet to AnnexB
	/// </summary>
	public static void ConvertToAnnexBBitstream( PacketBuffer inPacket, PacketBuffer outPacket, int lengthSize )
	{
		// Passing no decrypter makes every NAL a plain copy.
		ConvertToAnnexBBitstream( inPacket, outPacket, lengthSize, null );
	}
	
	/// <summary>
	/// Convert a packet to AnnexB, decrypting the slice NALs if a decrypter is given
	/// </summary>
	public static void ConvertToAnnexBBitstream( PacketBuffer inPacket, PacketBuffer outPacket, int lengthSize, Encrypter decrypter )
	{
		// ActualSize is raised to capacity so writes are accepted, then trimmed after the loop.
		outPacket.ActualSize( outPacket.Size() );

		EndianBinaryReader reader = new EndianBinaryReader( inPacket );
		EndianBinaryWriter writer = new EndianBinaryWriter( outPacket );

		try
		{
			while( inPacket.Position() < inPacket.ActualSize() )
			{
				// Reads the length prefix of lengthSize bytes, which moves the input position onto
				// the NAL header.
				int length = reader.ReadInt32( lengthSize );

				// The int value 1 written here is the start code placed before each NAL.
				writer.Write( ( int ) 1 );

				// Peeks the header byte by absolute index, so the input position is not moved.
				byte naltype = inPacket.Buffer().get( inPacket.Position() );
				naltype &= 0x1f;

				// With a decrypter, NAL types 1 to 5 are decrypted while the header byte is copied
				// as is.
				if( ( decrypter != null ) && ( naltype >= 1 && naltype <= 5 ) ) 
				{
					writer.Write( inPacket.Buffer().get( inPacket.Position() ) );
					// ActualSize is set to the write position before the decrypt call and the
					// position is restored from ActualSize after it, so where the decrypted bytes
					// end is taken from ActualSize around that call.
					outPacket.ActualSize( outPacket.Position() );

					decrypter.decrypt(
						inPacket.Buffer().array(), 
						inPacket.Position() + 1,
						length - 1, 
						outPacket,
						true );

					outPacket.Position( outPacket.ActualSize() );
					outPacket.ActualSize( outPacket.Size() );
				}
				else 
				{
					// Other NALs, or all of them without a decrypter, are copied unchanged.
					outPacket.Insert( inPacket.Buffer(), inPacket.Position(), length );
				}

				// Moves the input position past the NAL body for the next prefix.
				reader.Seek( length, Origin.FILE_CURRENT );
			}
		}
		catch( Exception e )
		{

		}

		// An exception inside the loop ends the conversion with the NALs written so far; the
		// output is then trimmed to the write position and rewound.
		outPacket.ActualSize( outPacket.Position() );
		outPacket.Position( 0 );
	}
	
/********************************************************
*					Static Methods						*
********************************************************/	
	/// <summary>
	/// Decode an exp-golomb value
	/// </summary>
	static public int ConvertExpGolomb2Int( byte[] data, ByteBitPosition ptr )
	{
		// An Exp-Golomb value is n leading zero bits, a 1 bit, then n suffix bits, decoded as 2^n
		// - 1 plus the suffix; bits 00101 give n 2 and suffix 1, so 3 + 1 = 4.
		if( ptr.haveError == true || ptr.bytePosition >= data.length ) { ptr.haveError = true; return 0; }

		int offset = ptr.bytePosition;
		int iOffset = ptr.bitPosition;
		int length = 0;

		int moves = 0;

		// The mask tracks the current bit and wraps to the next byte's top bit when it runs out,
		// resetting iOffset to 0.
		int mask = 0x80 >>> iOffset;
		while( ( data[ offset ] & mask ) == 0 )
		{
			++length;
			mask >>>= 1;

			++iOffset;

			if( mask == 0 )	{ ++offset;	mask = 0x80; iOffset = 0; }
		}

		// 2^n - 1, which is also the whole result when n is 0.
		int returnValue = ( int ) ( Math.pow( 2.0, length ) - 1 );
		// Steps over the 1 bit that ends the zero run.
		++iOffset;

		if( length != 0 )
		{
			long tmp = 0;
			int index = 0;

			// The mask drops bits before the suffix from the 32-bit window loaded from offset.
			long lMask = 0xffffffffL >>> iOffset;

			// Four bytes are loaded big-endian when more than four remain after offset; otherwise
			// the bytes left are loaded from the top and the rest stay 0.
			if( data.length - offset - 1 > 4 )
			{					
				tmp += ( ( long ) ( 0xFF & data[ offset + index++ ] ) << 24 );
				tmp += ( 0xFF & data[ offset + index++ ] ) << 16;
				tmp += ( 0xFF & data[ offset + index++ ] ) << 8;
				tmp += ( 0xFF & data[ offset + index++ ] );
			}
			else
			{
				int mustMove = 24;

				while( index < data.length - offset && mustMove >= 0 )
				{
					tmp += ( ( long ) ( 0xFF & data[ offset + index++ ] ) ) << mustMove;
					mustMove -= 8;
				}
			}

			tmp &= lMask;

			// Shifts so the n suffix bits end at bit 0, which requires iOffset + n to be at most
			// 32.
			returnValue += ( tmp >>> ( 32 - ( length + iOffset ) ) );
		}

		// The new position is counted in bits from the start of byte offset.
		moves = iOffset + length;

		ptr.bytePosition = offset + ( moves / 8 );
		ptr.bitPosition = moves % 8;

		// Reaching the array end sets haveError even when the value ends exactly there, so every
		// later read returns 0.
		if( ptr.bytePosition >= data.length ) ptr.haveError = true;

		return returnValue;
	}
	
	/// <summary>
	/// Find the sps and pps in an annexB packet
	/// </summary>
	/// <returns>List containing the SPS in index 0, and PPS in index 1 (null if not present)</returns>
	static public ArrayList< byte[] > FindSpsPps( ByteBuffer packet, int offset )
	{
		// Both slots start null and stay so when that NAL type is not found.
		ArrayList< byte[] > result = new ArrayList< byte[] >();
		result.add( null );
		result.add( null );
				
		int bytesToUse = packet.limit();

		// The search runs from offset to the limit, so bytes before offset are ignored.
		int[] length = H264ConfigurationParser.FindNextStartCode( packet, offset, packet.limit() - offset );
		// If not found, stop the processing
		if( length[ 0 ] < 0 ) { return result; }

		int naltype = 0;

		// Get the type of the first NAL
		naltype = packet.get( length[ 0 ] + length[ 1 ] ) & 0x1f;

		// prevIndex is the header byte of the current NAL, just after its start code.
		int deltaLength = 0, prevIndex = length[ 0 ] + length[ 1 ];
		int i = packet.limit() - ( prevIndex );
		while( i > 0 )
		{
			// Compute length of current NAL
			deltaLength = i;

			int newNalType = 0; 
			byte[] tmpPt = null;

			// Compute length of next NAL
			length = H264ConfigurationParser.FindNextStartCode( packet, prevIndex, packet.limit() - prevIndex );

			// If found, adjust buffer pt and length
			if( length[ 0 ] >= 0 ) 
			{ 
				// The NAL ends where the next start code begins; a NAL at 4 with the next code at
				// 30 is 26 bytes.
				deltaLength = length[ 0 ] - prevIndex; 
				i = packet.limit() - ( length[ 0 ] + length[ 1 ] );
				newNalType = packet.get( length[ 0 ] + length[ 1 ] ) & 0x1f;
			}
			else i = 0;

			// The switch uses the type of the current NAL, taken from the previous iteration or
			// the first lookup.
			switch( naltype )
			{										
				case 7 : 
				{
					// Parse SPS
					if( result.get( 0 ) == null ) 
					{
						tmpPt = new byte[ deltaLength ];
						( ( Buffer ) packet ).position( prevIndex ); 
						// The relative get copies deltaLength bytes from prevIndex and moves the
						// packet's position past the NAL, so callers see a changed position.
						packet.get( tmpPt );
						result.set( 0, tmpPt );
					}
				} break;

				case 8 : 
				{
					// Parse PPS
					if( result.get( 1 ) == null )
					{
						tmpPt = new byte[ deltaLength ];
						( ( Buffer ) packet ).position( prevIndex ); 
						packet.get( tmpPt );
						result.set( 1, tmpPt );
					}
				} break;

				default: break;
			}

			// When no further code was found i is 0, so the loop ends before this value is used.
			prevIndex = length[ 0 ] + length[ 1 ];
			naltype = newNalType;
		}

		return result;
	}

	/// <summary>
	/// Find the sps and pps in a CodecPrivateData
	/// </summary>
	/// <returns>List containing the SPS in index 0, and PPS in index 1 (null if not present)</returns>
	static public ArrayList< byte[] > FindSpsPpsInInitString( byte[] cpData )
	{
		ArrayList< byte[] > result = new ArrayList< byte[] >();
		result.add( null );
		result.add( null );
		
		// Inputs under 11 bytes return both slots null.
		if ( cpData.length < 11 )
			return result;

		int curPos = 5;
		int numOfSPS = cpData[ curPos++ ] & 0x1F;
		int length;

		for( int i = 0; i < numOfSPS; ++i )
		{
			// Each set length is two big-endian bytes, as in Parse.
			length = ( cpData[ curPos ] & 0xFF ) * 256 + ( cpData[ curPos + 1 ] & 0xFF );
			curPos += 2;

			if( i == 0 )
			{
				byte[] buf = new byte[ length ];
				System.arraycopy( cpData, curPos, buf, 0, length );
				result.set( 0, buf );
			}

			curPos += length;
			// Returns early once an entry reaches the end, leaving later slots null.
			if( curPos >= cpData.length ) return result;
		}

		// At least the PPS count and a two-byte length must remain before PPS reading starts.
		if( curPos + 3 >= cpData.length ) return result;

		int numOfPPS = cpData[ curPos++ ];

		for( int i = 0; i < numOfPPS; ++i )
		{
			length = ( cpData[ curPos ] & 0xFF ) * 256 + ( cpData[ curPos + 1 ] & 0xFF );
			curPos += 2;

			if( i == 0 )
			{
				byte[] buf = new byte[ length ];
				System.arraycopy( cpData, curPos, buf, 0, length );
				result.set( 1, buf );
			}

			curPos += length;
			if( curPos >= cpData.length ) return result;
		}	

		return result;
	}	
		
	/// <summary>
	/// Unescape a nal
	/// </summary>
	/// <returns>The unescaped array</returns>
	static public byte[] RemoveForbiddenSequenceEmulation( byte[] b, int offset, int length )
	{
		// Copies b[offset, offset + length) while dropping each 03 that follows 00 00 and precedes
		// 00 to 03; 00 00 03 01 becomes 00 00 01.
		byte[] buf = new byte[ length ];
		int end = offset + length;
		int nextOffset = offset, nextLength = length;
		int totalOffset = 0;

		while( true )
		{
			// Returns the index of the 03 byte or -1, searching only the part not yet copied.
			nextOffset = findForbiddenSequenceEmulation( b, nextOffset, nextLength );

			if( nextOffset < 0 ) break;

			int realOffset = 0;
			// The byte count between the last copy point and the 03, which is copied next.
			realOffset = nextOffset - offset - realOffset;

			System.arraycopy( b, offset, buf, totalOffset, realOffset );
			totalOffset += realOffset;

			// Copying and searching both resume just after the 03, so the following byte is kept.
			offset = nextOffset + 1;
			nextOffset = nextOffset + 1;
			nextLength = end - nextOffset;
		}

		// Copies the tail after the last dropped byte, or the whole range when none was found.
		if( nextLength > 0 ) 
		{
			System.arraycopy( b, offset, buf, totalOffset, nextLength );
			totalOffset += nextLength;
		}

		// Trims the buffer when bytes were dropped, so the result length equals the unescaped
		// size.
		if( totalOffset < length )
		{
			byte[] temp = new byte[ totalOffset ];
			System.arraycopy( buf, 0, temp, 0, totalOffset );

			buf = temp;
		}

		return buf;
	}
	
	
/********************************************************
*					Private Methods						*
********************************************************/	
	/// <summary>
	/// Cleanup the structs and set buffers to null
	/// </summary>
	private void cleanup()
	{
		m_sPPS264 = new PPS264struct();
		m_sSPS264 = new SPS264struct();
		m_pSourceData = null;
		m_pData = null;

		m_NalBitRateComputed = new ArrayList< Integer >();
		m_VclBitRateComputed = new ArrayList< Integer >();
	}
	

	/// <summary>
	/// Find the next forbidden sequence emulation
	/// </summary>
	/// <returns>The index of the emulation prevention byte, -1 if not found</returns>
	static private int  findForbiddenSequenceEmulation( byte[] pData, int dataStart, int length )
	{
		int index = dataStart;

		// A match needs four bytes, so only positions with four bytes left in the range are
		// tested.
		while( index + 3 < dataStart + length )
		{
			// The match is 00 00 03 followed by a byte from 00 to 03.
			if( pData[ index + 0 ] == 0 && pData[ index + 1 ] == 0 && pData[ index + 2 ] == 3 && 
				( pData[ index + 3 ] == 0 || pData[ index + 3 ] == 1 || pData[ index + 3 ] == 2 || pData[ index + 3 ] == 3 ) )
			{
				return index + 2;

			}

			++index;
		}

		return -1;
	}


	/// <summary>
	/// Extract a bit value using mask on a byte array
	/// </summary>
	private int convertBits2Int( byte[] data, ByteBitPosition ptr, int length   )
	{
		// Reads length bits from the cursor out of a 32-bit window starting at the current byte,
		// so bitPosition + length must stay at or below 32.
		if( ptr.haveError == true || ptr.bytePosition >= data.length ) { ptr.haveError = true; return 0; }

		int offset = ptr.bytePosition;
		int iOffset = ptr.bitPosition;
		long tmp = 0;
		int index = 0;

		// The same window load as in the Exp-Golomb readers.
		if( data.length - offset - 1 > 4 )
		{			
			tmp += ( ( long ) ( 0xFF & data[ offset + index++ ] ) << 24 );
			tmp += ( 0xFF & data[ offset + index++ ] ) << 16;
			tmp += ( 0xFF & data[ offset + index++ ] ) << 8;
			tmp += ( 0xFF & data[ offset + index++ ] );
		}
		else
		{
			int mustMove = 24;

			while( index < data.length - offset && mustMove >= 0 )
			{
				tmp += ( ( long ) ( 0xFF & data[ offset + index++ ] ) ) << mustMove;
				mustMove -= 8;
			}
		}

		long lMask = 0xffffffffL >>> iOffset;
		tmp &= lMask;

		// Shifts the requested bits to the low end: bitPosition 3 and length 5 shift by 24,
		// returning bits 3 to 7 of the first byte.
		int ret = ( int ) ( tmp >>> ( 32 - iOffset - length ) );

		// The cursor moves by exactly length bits, carrying whole bytes into bytePosition.
		iOffset += length;

		ptr.bytePosition = offset + ( iOffset / 8 );
		ptr.bitPosition = iOffset % 8;

		if( ptr.bytePosition >= data.length ) ptr.haveError = true;

		return ret;
	}


	/// <summary>
	/// Decode an exp-golomb signed value
	/// </summary>
	private int convertSignedExpGolomb2Int( byte[] data, ByteBitPosition ptr )
	{
		// Decodes the code number like ConvertExpGolomb2Int, then maps it to a signed value, with
		// odd suffixes giving negative results.
		if( ptr.haveError == true || ptr.bytePosition >= data.length ) { ptr.haveError = true; return 0; }

		int offset = ptr.bytePosition;
		int iOffset = ptr.bitPosition;
		int length = 0;

		int moves = 0;

		int mask = 0x80 >>> iOffset;
		while( ( data[ offset ] & mask ) == 0 )
		{
			++length;
			mask >>>= 1;

			++iOffset;

			if( mask == 0 )	{ ++offset;	mask = 0x80; iOffset = 0; }
		}

		// For n 0, 2^-1 truncates to 0, so a lone 1 bit decodes to 0.
		int returnValue = ( int ) ( Math.pow( 2.0, length - 1 ) );
		++iOffset;

		int sign = 1;

		if( length != 0 )
		{
			long tmp = 0;
			int index = 0;

			long lMask = 0xffffffffL >>> iOffset;

			if( data.length - offset - 1 > 4 )
			{					
				tmp += ( ( long ) ( 0xFF & data[ offset + index++ ] ) << 24 );
				tmp += ( 0xFF & data[ offset + index++ ] ) << 16;
				tmp += ( 0xFF & data[ offset + index++ ] ) << 8;
				tmp += ( 0xFF & data[ offset + index++ ] );
			}
			else
			{
				int mustMove = 24;

				while( index < data.length - offset && mustMove >= 0 )
				{
					tmp += ( ( long ) ( 0xFF & data[ offset + index++ ] ) ) << mustMove;
					mustMove -= 8;
				}
			}

			tmp &= lMask;

			// With n 1, bits 011 give suffix 1, so 1 + 0 = 1 made negative, -1; bits 010 give +1
			// and 00100 give +2.
			long returnValue2 = ( tmp >>> ( 32 - length - iOffset ) );

			// If it is an odd number, sign is negative
			if( ( returnValue2 & 1 ) == 1 ) sign = -1;

			returnValue += returnValue2 >>> 1;
		}

		moves = iOffset + length;

		ptr.bytePosition = offset + ( moves / 8 );
		ptr.bitPosition = moves % 8;

		if( ptr.bytePosition >= data.length ) ptr.haveError = true;

		return returnValue * sign;
	}
	
	
	/// <summary>
	/// Check the SPS/PPS trailing bits (a 1 followed by 0s until byte alignment)
	/// </summary>
	private boolean checkRbspTrailingBits( byte[] data, ByteBitPosition curPos )
	{
		// Succeeds only when the current bit is 1 and all later bits of that byte are 0; on
		// success the cursor moves to the next byte start, on failure it stays put.
		if( curPos.haveError == true || curPos.bytePosition >= data.length ) { curPos.haveError = true; return false; }

		int offset = curPos.bytePosition;
		int iOffset = curPos.bitPosition;

		int mask = 0x80 >>> iOffset;
		boolean result = false;

		if( ( mask & data[ offset ] ) != 0 )
		{
			// The shift amount is iOffset + 1, so the mask covers only the bits after the stop
			// bit; iOffset 3 gives 0x0F.
			mask = 0xFF >>> iOffset + 1;
			if( ( data[ offset ] & mask ) == 0 )
			{
				result = true;

				++offset;
				iOffset = 0;
			}
		}

		curPos.bytePosition = offset;
		curPos.bitPosition = iOffset;

		return result;
	}	
	
	/// <summary>
	/// Find the sps and pps in a nal packet
	/// </summary>
	/// <returns>Pair containing the SPS in index 0, and PPS in index 1 (null if not present)</returns>
	static private ArrayList< byte[] > findSpsPps( byte[] data )
	{
		// Works like FindSpsPps but on an array, copying with arraycopy so no buffer position is
		// involved.
		ArrayList< byte[] > result = new ArrayList< byte[] >();
		result.add( null );
		result.add( null );

		// Cache the parameter
		int length = data.length;

		// A stream without any start code returns both slots null.
		int[] pair = H264ConfigurationParser.FindNextStartCode( data, 0, data.length );
		// If not found, stop the processing
		if( pair[ 0 ] < 0 ) { return result; }

		int naltype = 0;

		// Get the type of the first NAL
		naltype = data[ pair[ 0 ] + pair[ 1 ] ] & 0x1f;

		int deltaLength = 0;
		int prevIndex = pair[ 0 ] + pair[ 1 ];
		int i = data.length - ( prevIndex );
		while( i > 0 )
		{
			// Compute length of current NAL
			deltaLength = i;

			int newNalType = 0; 
			byte[] tmpPt = null;

			// Compute length of next NAL
			pair = H264ConfigurationParser.FindNextStartCode( data, prevIndex, data.length - prevIndex );

			// If found, adjust buffer pt and length
			if( pair[ 0 ] >= 0 ) 
			{ 
				// NAL length runs up to the next start code; when none follows, deltaLength keeps
				// the remaining byte count.
				deltaLength = pair[ 0 ] - prevIndex ; 
				i = data.length - ( pair[ 0 ] + pair[ 1 ] );

				newNalType = data[ pair[ 0 ] + pair[ 1 ] ] & 0x1f;
			}
			else i = 0;

			switch( naltype )
			{										
				case 7 : 
				{
					// Parse SPS
					if( result.get( 0 ) == null ) 
					{
						tmpPt = new byte[ deltaLength ];
						System.arraycopy( data, prevIndex, tmpPt, 0, deltaLength );
						result.set( 0, tmpPt );
					}
				} break;

				case 8 : 
				{
					// Parse PPS
					if( result.get( 1 ) == null )
					{
						tmpPt = new byte[ deltaLength ];
						System.arraycopy( data, prevIndex, tmpPt, 0, deltaLength );
						result.set( 1, tmpPt );
					}
				} break;

				default: break;
			}

			// When no further code was found i is already 0, so the loop ends before this value is
			// used.
			prevIndex = pair[ 0 ] + pair[ 1 ];
			naltype = newNalType;
		}

		return result;
	}	
	
/********************************************************
*							Inner Structs					*
********************************************************/
	/// <summary>
	/// Struct that simulate a Pointer<byte * , byte >
	/// </summary>
	static public class ByteBitPosition
	{
		/**
		 * Index of the byte holding the next bit to read.
		 */
		public int bytePosition;
		/**
		 * Bit within that byte, counted from the most significant bit as 0.
		 */
		public int bitPosition;

		/**
		 * Once set it stays set, and every reader then returns 0 without moving the cursor.
		 */
		public boolean haveError = false;

		public ByteBitPosition( int bytePosition, int bitPosition )
		{
			this.bytePosition = bytePosition;
			this.bitPosition = bitPosition;
		}
	}
	
	/**
	 * Field values are written by ParseSps in bitstream order; fields that are absent from the
	 * stream keep their default values.
	 */
	public class SPS264struct
	{		
		public int Profile_idc;
		public int Constraint_set0_flag;
		public int Constraint_set1_flag;
		public int Constraint_set2_flag;
		public int Reserved_zero_5bit;
		public int Level_idc;
		public int Seq_parameter_set_id;		
		public int Chroma_format_idc;
		public int Separate_colour_plane_flag;
		public int Bit_depth_luma_minus8;
		public int Bit_depth_chroma_minus8;
		public int Qpprime_y_zero_transform_bypass_flag;
		public int Seq_scaling_matrix_present_flag;

		/**
		 * Six slots each; 8x8 list i from the loop is stored at slot i - 6.
		 */
		public boolean[] ScalingList4x4PresentFlag = new boolean[ 6 ];
		public int[][] ScalingList4x4 = new int[ 6 ][ 16 ];
		public boolean[] UseDefaultScalingMatrix4x4Flag = new boolean[ 6 ];
		public boolean[] ScalingList8x8PresentFlag = new boolean[ 6 ];
		public int[][] ScalingList8x8 = new int[ 6 ][ 64 ];
		public boolean[] UseDefaultScalingMatrix8x8Flag = new boolean[ 6 ];

		public int Log_max_frame_num_minus4;
		public int Pic_order_cnt_type;		
		public int Log2_max_pic_order_cnt_lab_minus4;
		public int Delta_pic_order_always_zero_flag;
		public int Offset_for_non_ref_pic;
		public int Offset_for_top_to_bottom_field;
		public int Num_ref_frame_in_pic_order_cnt_cycle;
		/**
		 * Null unless order count type 1 had a positive cycle count.
		 */
		public int[] Offset_for_ref_frame;
		public int Num_ref_frames;
		public int Gaps_in_frame_num_value_allowed_flag;
		public int Pic_width_in_mbs_minus1;
		public int Pic_height_in_mbs_minus1;
		public int Frame_mbs_only_flag;		
		public int Mb_adaptive_frame_field_flag;
		public int Direct_8x8_inference_flag;		
		public int Frame_cropping_flag;
		public int Frame_crop_left_offset;
		public int Frame_crop_right_offset;		
		public int Frame_crop_top_offset;
		public int Frame_crop_bottom_offset;		
		public int Vui_parameters_present_flag;		
		public int Aspect_ratio_info_present_flag;
		public int Aspect_ratio_idc;
		public int Sar_width, Sar_height;
		public int Overscan_info_present_flag;
		public int Overscan_appropriate_flag;
		public int Video_signal_type_present_flag;
		public int Video_format;
		public int Video_full_range_flag;		
		public int Colour_description_present_flag;		
		public int Colour_primaries;
		public int Transfer_characteristics;
		public int Matrix_coefficients;
		public int Chroma_loc_info_present_flag;		
		public int Chroma_sample_loc_type_top_field;
		public int Chroma_sample_loc_type_bottom_field;		
		public int Timing_info_present_flag;		
		/**
		 * Held as long so 32-bit values can be stored.
		 */
		public long Num_units_in_tick;		
		public long Time_scale;		
		public int Fixed_frame_rate_flag;		
		public int Nal_hrd_parameters_present_flag;		
		/**
		 * Created in the constructor so ParseSps can write into it without a null check.
		 */
		public HrdParameters Nal_hrd_parameters;		
		public int Vcl_hrd_parameters_present_flag;		
		public HrdParameters Vcl_hrd_parameters;		
		public int Low_delay_hrd_flag;
		public int Pic_struct_present_flag;
		public int Bitstream_restriction_flag;
		public int Motion_vectors_over_pic_boundaries_flag;
		public int Max_bytes_per_pic_denom;
		public int Max_bits_per_mb_denom;
		public int Log2_max_mv_length_horizontal;
		public int Log2_max_mv_length_vertical;
		public int Max_num_reorder_frames;
		public int Max_dec_frame_buffering;

		public SPS264struct()
		{
			Nal_hrd_parameters = new HrdParameters();
			Vcl_hrd_parameters = new HrdParameters();
		}
	}
	
	public class PPS264struct
	{
		public int Pic_parameter_set_id;
		public int Seq_parameter_set_id;
		public int Entropy_coding_mode_flag;
		public int Pic_order_present_flag;
		public int Num_slice_groups_minus1;
		public int Slice_group_map_type;
		/**
		 * Run_length_minus1, Top_left, Bottom_right and Slice_group_id are allocated only for the
		 * map type that uses them and stay null otherwise.
		 */
		public int[] Run_length_minus1;
		public int[] Top_left;
		public int[] Bottom_right;
		public int Slice_group_change_direction_flag;
		public int Slice_group_change_rate_minus1;
		public int Pic_size_in_map_units_minus1;
		public int[] Slice_group_id;
		public int Num_ref_idx_I0_active_minus1;
		public int Num_ref_idx_I1_active_minus1;
		public int Weighted_pred_flag;
		public int Weighted_bipred_idc;
		public int Pic_init_qp_minus26;
		public int Pic_init_qs_minus26;
		public int Chroma_qp_index_offset;
		public int Deblocking_filter_control_present_flag;
		public int Constrained_intra_pred_flag;
		public int Redundant_pic_cnt_present_flag;
	}	
	
	/**
	 * HRD values for one block; the entry arrays are indexed 0 to Cpb_cnt_minus1.
	 */
	public class HrdParameters
	{
		public int Cpb_cnt_minus1;
		public int Bit_rate_scale;
		public int Cpb_size_scale;

		public int[] Bit_rate_value_minus1;
		public int[] Cpb_size_value_minus1;
		public int[] Cbr_flag;

		public int Initial_cpb_removal_delay_length_minus1;
		public int Cpb_removal_delay_length_minus1;
		public int Dpb_output_delay_length_minus1;
		public int Time_offset_length;

		public HrdParameters()
		{
			// 32 entries, matching the limit of 31 for Cpb_cnt_minus1 that ParseSps enforces.
			Bit_rate_value_minus1 = new int[ 32 ];
			Cpb_size_value_minus1 = new int[ 32 ];
			Cbr_flag = new int[ 32 ];
		}		
	}
};

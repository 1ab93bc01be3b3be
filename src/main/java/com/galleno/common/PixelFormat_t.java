package com.galleno.common;

public enum PixelFormat_t
{
    /**
     * None holds ordinal 0, so a zero ordinal, or an int left at its default and read as this
     * enum, maps to None rather than to a real layout.
     */
    None
    , YUV420P 			// < planar YUV 4:2:0, 12bpp, (1 Cr & Cb sample per 2x2 Y samples)
    , YUYV422 				// < packed YUV 4:2:2, 16bpp, Y0 Cb Y1 Cr
    , RGB24 				// < packed RGB 8:8:8, 24bpp, RGBRGB...
    , BGR24					// < packed RGB 8:8:8, 24bpp, BGRBGR...
    , YUV422P 			// < planar YUV 4:2:2, 16bpp, (1 Cr & Cb sample per 2x1 Y samples)
    , YUV444P 			// < planar YUV 4:4:4, 24bpp, (1 Cr & Cb sample per 1x1 Y samples)
    , YUV410P 			// < planar YUV 4:1:0,  9bpp, (1 Cr & Cb sample per 4x4 Y samples)
    , YUV411P 			// < planar YUV 4:1:1, 12bpp, (1 Cr & Cb sample per 4x1 Y samples)
    , GRAY8 				// < Y        ,  8bpp
    , MONOWHITE 			// < Y        ,  1bpp, 0 is white, 1 is black, in each byte pixels are ordered from the msb to the lsb
    , MONOBLACK 			// < Y        ,  1bpp, 0 is black, 1 is white, in each byte pixels are ordered from the msb to the lsb
    , PAL8 				// < 8 bits with AV_PIX_FMT_RGB32 palette
    , YUVJ420P 			// < planar YUV 4:2:0, 12bpp, full scale (JPEG), deprecated in favor of YUV420P and setting color_range
    , YUVJ422P 			// < planar YUV 4:2:2, 16bpp, full scale (JPEG), deprecated in favor of YUV422P and setting color_range
    , YUVJ444P 			// < planar YUV 4:4:4, 24bpp, full scale (JPEG), deprecated in favor of YUV444P and setting color_range

    , XVMC_MPEG2_MC		// < XVideo Motion Acceleration via common packet passing
    , XVMC_MPEG2_IDCT
    , UYVY422 			// < packed YUV 4:2:2, 16bpp, Cb Y0 Cr Y1
    , UYYVYY411 			// < packed YUV 4:1:1, 12bpp, Cb Y0 Y1 Cr Y2 Y3
    , BGR8 				// < packed RGB 3:3:2,  8bpp, (msb)2B 3G 3R(lsb)
    , BGR4 				// < packed RGB 1:2:1 bitstream,  4bpp, (msb)1B 2G 1R(lsb), a byte contains two pixels, the first pixel in the byte is the one composed by the 4 msb bits
    , BGR4_BYTE 			// < packed RGB 1:2:1,  8bpp, (msb)1B 2G 1R(lsb)
    , RGB8 				// < packed RGB 3:3:2,  8bpp, (msb)2R 3G 3B(lsb)
    , RGB4 				// < packed RGB 1:2:1 bitstream,  4bpp, (msb)1R 2G 1B(lsb), a byte contains two pixels, the first pixel in the byte is the one composed by the 4 msb bits
    , RGB4_BYTE 			// < packed RGB 1:2:1,  8bpp, (msb)1R 2G 1B(lsb)
    , NV12 				// < planar YUV 4:2:0, 12bpp, 1 plane for Y and 1 plane for the UV components, which are interleaved (first byte U and the following byte V)
    , NV21					// < as above, but U and V bytes are swapped

    , ARGB 				// < packed ARGB 8:8:8:8, 32bpp, ARGBARGB...
    , RGBA 				// < packed RGBA 8:8:8:8, 32bpp, RGBARGBA...
    , ABGR 				// < packed ABGR 8:8:8:8, 32bpp, ABGRABGR...
    , BGRA 				// < packed BGRA 8:8:8:8, 32bpp, BGRABGRA...

    , GRAY16BE 			// < Y        , 16bpp, big-endian
    , GRAY16LE 			// < Y        , 16bpp, little-endian
    , YUV440P 			// < planar YUV 4:4:0 (1Cr & Cb sample per 1x2Y samples)
    , YUVJ440P 			// < planar YUV 4:4:0 full scale (JPEG), deprecated in favor of YUV440P and setting color_range
    , YUVA420P 			// < planar YUV 4:2:0, 20bpp, (1 Cr & Cb sample per 2x2 Y & A samples)
    , VDPAU_H264 			// < H.264 HW decoding with VDPAU, data[0] contains a vdpau_render_state struct which contains the bitstream of the slices as well as various fields extracted from headers
    , VDPAU_MPEG1 		// < MPEG-1 HW decoding with VDPAU, data[0] contains a vdpau_render_state struct which contains the bitstream of the slices as well as various fields extracted from headers
    , VDPAU_MPEG2 		// < MPEG-2 HW decoding with VDPAU, data[0] contains a vdpau_render_state struct which contains the bitstream of the slices as well as various fields extracted from headers
    , VDPAU_WMV3 			// < WMV3 (VC-1) HW decoding with VDPAU, data[0] contains a vdpau_render_state struct which contains the bitstream of the slices as well as various fields extracted from headers
    , VDPAU_VC1 			// < VC-1 HW decoding with VDPAU, data[0] contains a vdpau_render_state struct which contains the bitstream of the slices as well as various fields extracted from headers

    , RGB48BE 			// < packed RGB 16:16:16, 48bpp, 16R, 16G, 16B, the 2-byte value for each R/G/B component is stored as big-endian
    , RGB48LE				// < packed RGB 16:16:16, 48bpp, 16R, 16G, 16B, the 2-byte value for each R/G/B component is stored as little-endian

    , RGB565BE 			// < packed RGB 5:6:5, 16bpp, (msb)5R 6G 5B(lsb), big-endian
    , RGB565LE 			// < packed RGB 5:6:5, 16bpp, (msb)5R 6G 5B(lsb), little-endian
    , RGB555BE 			// < packed RGB 5:5:5, 16bpp, (msb)1A 5R 5G 5B(lsb), big-endian, most significant bit to 0
    , RGB555LE 			// < packed RGB 5:5:5, 16bpp, (msb)1A 5R 5G 5B(lsb), little-endian, most significant bit to 0

    , BGR565BE 			// < packed BGR 5:6:5, 16bpp, (msb)5B 6G 5R(lsb), big-endian
    , BGR565LE 			// < packed BGR 5:6:5, 16bpp, (msb)5B 6G 5R(lsb), little-endian
    , BGR555BE 			// < packed BGR 5:5:5, 16bpp, (msb)1A 5B 5G 5R(lsb), big-endian, most significant bit to 1
    , BGR555LE 			// < packed BGR 5:5:5, 16bpp, (msb)1A 5B 5G 5R(lsb), little-endian, most significant bit to 1

    , VAAPI_MOCO 			// < HW acceleration through VA API at motion compensation entry-point, Picture.data[3] contains a vaapi_render_state struct which contains macroblocks as well as various fields extracted from headers
    , VAAPI_IDCT 			// < HW acceleration through VA API at IDCT entry-point, Picture.data[3] contains a vaapi_render_state struct which contains fields extracted from headers
    , VAAPI_VLD 			// < HW decoding through VA API, Picture.data[3] contains a vaapi_render_state struct which contains the bitstream of the slices as well as various fields extracted from headers

    , YUV420P16LE 		// < planar YUV 4:2:0, 24bpp, (1 Cr & Cb sample per 2x2 Y samples), little-endian
    , YUV420P16BE 		// < planar YUV 4:2:0, 24bpp, (1 Cr & Cb sample per 2x2 Y samples), big-endian
    , YUV422P16LE 		// < planar YUV 4:2:2, 32bpp, (1 Cr & Cb sample per 2x1 Y samples), little-endian
    , YUV422P16BE 		// < planar YUV 4:2:2, 32bpp, (1 Cr & Cb sample per 2x1 Y samples), big-endian
    , YUV444P16LE 		// < planar YUV 4:4:4, 48bpp, (1 Cr & Cb sample per 1x1 Y samples), little-endian
    , YUV444P16BE 		// < planar YUV 4:4:4, 48bpp, (1 Cr & Cb sample per 1x1 Y samples), big-endian

    , VDPAU_MPEG4 		// < MPEG4 HW decoding with VDPAU, data[0] contains a vdpau_render_state struct which contains the bitstream of the slices as well as various fields extracted from headers

    , DXVA2_VLD 			// < HW decoding through DXVA2, Picture.data[3] contains a LPDIRECT3DSURFACE9 pointer

    , RGB444LE 			// < packed RGB 4:4:4, 18bpp, (msb)4A 4R 4G 4B(lsb), little-endian, most significant bits to 0
    , RGB444BE 			// < packed RGB 4:4:4, 18bpp, (msb)4A 4R 4G 4B(lsb), big-endian, most significant bits to 0
    , BGR444LE 			// < packed BGR 4:4:4, 18bpp, (msb)4A 4B 4G 4R(lsb), little-endian, most significant bits to 1
    , BGR444BE 			// < packed BGR 4:4:4, 18bpp, (msb)4A 4B 4G 4R(lsb), big-endian, most significant bits to 1
    , GRAY8A 				// < 8bit gray, 8bit alpha
    , BGR48BE 			// < packed RGB 16:16:16, 48bpp, 16B, 16G, 16R, the 2-byte value for each R/G/B component is stored as big-endian
    , BGR48LE 			// < packed RGB 16:16:16, 48bpp, 16B, 16G, 16R, the 2-byte value for each R/G/B component is stored as little-endian

    /**
	 * The following 12 formats have the disadvantage of needing 1 format for each bit depth.
	 * Notice that each 9/10 bits sample is stored in 16 bits with extra padding.
	 * If you want to support multiple bit depths, then using AV_PIX_FMT_YUV420P16* with the bpp stored separately is better.
	 */
    , YUV420P9BE  		// < planar YUV 4:2:0, 13.5bpp, (1 Cr & Cb sample per 2x2 Y samples), big-endian
    , YUV420P9LE  		// < planar YUV 4:2:0, 13.5bpp, (1 Cr & Cb sample per 2x2 Y samples), little-endian
    , YUV420P10BE 		// < planar YUV 4:2:0, 15bpp, (1 Cr & Cb sample per 2x2 Y samples), big-endian
    , YUV420P10LE 		// < planar YUV 4:2:0, 15bpp, (1 Cr & Cb sample per 2x2 Y samples), little-endian
    , YUV422P10BE 		// < planar YUV 4:2:2, 20bpp, (1 Cr & Cb sample per 2x1 Y samples), big-endian
    , YUV422P10LE 		// < planar YUV 4:2:2, 20bpp, (1 Cr & Cb sample per 2x1 Y samples), little-endian
    , YUV444P9BE  		// < planar YUV 4:4:4, 27bpp, (1 Cr & Cb sample per 1x1 Y samples), big-endian
    , YUV444P9LE  		// < planar YUV 4:4:4, 27bpp, (1 Cr & Cb sample per 1x1 Y samples), little-endian
    , YUV444P10BE 		// < planar YUV 4:4:4, 30bpp, (1 Cr & Cb sample per 1x1 Y samples), big-endian
    , YUV444P10LE 		// < planar YUV 4:4:4, 30bpp, (1 Cr & Cb sample per 1x1 Y samples), little-endian
    , YUV422P9BE  		// < planar YUV 4:2:2, 18bpp, (1 Cr & Cb sample per 2x1 Y samples), big-endian
    , YUV422P9LE  		// < planar YUV 4:2:2, 18bpp, (1 Cr & Cb sample per 2x1 Y samples), little-endian
    , VDA_VLD				// < hardware decoding through VDA
    , RGBA64BE 		// < packed RGBA 16:16:16:16, 64bpp, 16R, 16G, 16B, 16A, the 2-byte value for each R/G/B/A component is stored as big-endian
    , RGBA64LE 		// < packed RGBA 16:16:16:16, 64bpp, 16R, 16G, 16B, 16A, the 2-byte value for each R/G/B/A component is stored as little-endian
    , BGRA64BE  		// < packed BGRA 16:16:16:16, 64bpp, 16B, 16G, 16R, 16A, the 2-byte value for each R/G/B/A component is stored as big-endian
    , BGRA64LE  		// < packed BGRA 16:16:16:16, 64bpp, 16B, 16G, 16R, 16A, the 2-byte value for each R/G/B/A component is stored as little-endian
    , GBRP 				// < planar GBR 4:4:4 24bpp
    , GBRP9BE           	// < planar GBR 4:4:4 27bpp, big-endian
    , GBRP9LE           	// < planar GBR 4:4:4 27bpp, little-endian
    , GBRP10BE         		// < planar GBR 4:4:4 30bpp, big-endian
    , GBRP10LE          // < planar GBR 4:4:4 30bpp, little-endian
    , GBRP16BE          // < planar GBR 4:4:4 48bpp, big-endian
    , GBRP16LE          // < planar GBR 4:4:4 48bpp, little-endian

    , YUVA422P_LIBAV    // < planar YUV 4:2:2, 24bpp, (1 Cr & Cb sample per 2x1 Y & A samples)
    , YUVA444P_LIBAV    // < planar YUV 4:4:4, 32bpp, (1 Cr & Cb sample per 1x1 Y & A samples)

    , YUVA420P9BE       // < planar YUV 4:2:0 22.5bpp, (1 Cr & Cb sample per 2x2 Y & A samples), big-endian
    , YUVA420P9LE       // < planar YUV 4:2:0 22.5bpp, (1 Cr & Cb sample per 2x2 Y & A samples), little-endian
    , YUVA422P9BE       // < planar YUV 4:2:2 27bpp, (1 Cr & Cb sample per 2x1 Y & A samples), big-endian
    , YUVA422P9LE       // < planar YUV 4:2:2 27bpp, (1 Cr & Cb sample per 2x1 Y & A samples), little-endian
    , YUVA444P9BE       // < planar YUV 4:4:4 36bpp, (1 Cr & Cb sample per 1x1 Y & A samples), big-endian
    , YUVA444P9LE       // < planar YUV 4:4:4 36bpp, (1 Cr & Cb sample per 1x1 Y & A samples), little-endian

    , YUVA420P10BE      // < planar YUV 4:2:0 25bpp, (1 Cr & Cb sample per 2x2 Y & A samples, big-endian)
    , YUVA420P10LE      // < planar YUV 4:2:0 25bpp, (1 Cr & Cb sample per 2x2 Y & A samples, little-endian)
    , YUVA422P10BE      // < planar YUV 4:2:2 30bpp, (1 Cr & Cb sample per 2x1 Y & A samples, big-endian)
    , YUVA422P10LE      // < planar YUV 4:2:2 30bpp, (1 Cr & Cb sample per 2x1 Y & A samples, little-endian)
    , YUVA444P10BE      // < planar YUV 4:4:4 40bpp, (1 Cr & Cb sample per 1x1 Y & A samples, big-endian)
    , YUVA444P10LE      // < planar YUV 4:4:4 40bpp, (1 Cr & Cb sample per 1x1 Y & A samples, little-endian)

    , YUVA420P16BE      // < planar YUV 4:2:0 40bpp, (1 Cr & Cb sample per 2x2 Y & A samples, big-endian)
    , YUVA420P16LE      // < planar YUV 4:2:0 40bpp, (1 Cr & Cb sample per 2x2 Y & A samples, little-endian)
    , YUVA422P16BE      // < planar YUV 4:2:2 48bpp, (1 Cr & Cb sample per 2x1 Y & A samples, big-endian)
    , YUVA422P16LE      // < planar YUV 4:2:2 48bpp, (1 Cr & Cb sample per 2x1 Y & A samples, little-endian)
    , YUVA444P16BE      // < planar YUV 4:4:4 64bpp, (1 Cr & Cb sample per 1x1 Y & A samples, big-endian)
    , YUVA444P16LE      // < planar YUV 4:4:4 64bpp, (1 Cr & Cb sample per 1x1 Y & A samples, little-endian)

    , VDPAU              // < HW acceleration through VDPAU, Picture.data[3] contains a VdpVideoSurface

    , XYZ12LE      //< packed XYZ 4:4:4, 36 bpp, (msb) 12X, 12Y, 12Z (lsb), the 2-byte value for each X/Y/Z is stored as little-endian, the 4 lower bits are set to 0
    , XYZ12BE      //< packed XYZ 4:4:4, 36 bpp, (msb) 12X, 12Y, 12Z (lsb), the 2-byte value for each X/Y/Z is stored as big-endian, the 4 lower bits are set to 0
    , NV16         //< interleaved chroma YUV 4:2:2, 16bpp, (1 Cr & Cb sample per 2x1 Y samples)

    , NV20LE       //< interleaved chroma YUV 4:2:2, 20bpp, (1 Cr & Cb sample per 2x1 Y samples), little-endian
    , NV20BE       //< interleaved chroma YUV 4:2:2, 20bpp, (1 Cr & Cb sample per 2x1 Y samples), big-endian

    , ZeroRGB     //< packed RGB 8:8:8, 32bpp, 0RGB0RGB...
    , RGBZero     //< packed RGB 8:8:8, 32bpp, RGB0RGB0...
    , ZeroBGR     //< packed BGR 8:8:8, 32bpp, 0BGR0BGR...
    , BGRZero     //< packed BGR 8:8:8, 32bpp, BGR0BGR0...
    , YUVA444P    //< planar YUV 4:4:4 32bpp, (1 Cr & Cb sample per 1x1 Y and A samples)
    , YUVA422P    //< planar YUV 4:2:2 24bpp, (1 Cr & Cb sample per 2x1 Y & A samples)

    , YUV420P12BE //< planar YUV 4:2:0,18bpp, (1 Cr & Cb sample per 2x2 Y samples), big-endian
    , YUV420P12LE //< planar YUV 4:2:0,18bpp, (1 Cr & Cb sample per 2x2 Y samples), little-endian
    , YUV420P14BE //< planar YUV 4:2:0,21bpp, (1 Cr & Cb sample per 2x2 Y samples), big-endian
    , YUV420P14LE //< planar YUV 4:2:0,21bpp, (1 Cr & Cb sample per 2x2 Y samples), little-endian
    , YUV422P12BE //< planar YUV 4:2:2,24bpp, (1 Cr & Cb sample per 2x1 Y samples), big-endian
    , YUV422P12LE //< planar YUV 4:2:2,24bpp, (1 Cr & Cb sample per 2x1 Y samples), little-endian
    , YUV422P14BE //< planar YUV 4:2:2,28bpp, (1 Cr & Cb sample per 2x1 Y samples), big-endian
    , YUV422P14LE //< planar YUV 4:2:2,28bpp, (1 Cr & Cb sample per 2x1 Y samples), little-endian
    , YUV444P12BE //< planar YUV 4:4:4,36bpp, (1 Cr & Cb sample per 1x1 Y samples), big-endian
    , YUV444P12LE //< planar YUV 4:4:4,36bpp, (1 Cr & Cb sample per 1x1 Y samples), little-endian
    , YUV444P14BE //< planar YUV 4:4:4,42bpp, (1 Cr & Cb sample per 1x1 Y samples), big-endian
    , YUV444P14LE //< planar YUV 4:4:4,42bpp, (1 Cr & Cb sample per 1x1 Y samples), little-endian
    , GBRP12BE    //< planar GBR 4:4:4 36bpp, big-endian
    , GBRP12LE    //< planar GBR 4:4:4 36bpp, little-endian
    , GBRP14BE    //< planar GBR 4:4:4 42bpp, big-endian
    , GBRP14LE    //< planar GBR 4:4:4 42bpp, little-endian
    , GBRAP		 //< planar GBRA 4:4:4:4 32bpp
    , GBRAP16BE	 //< planar GBRA 4:4:4:4 64bpp, big-endian
    , GBRAP16LE   //< planar GBRA 4:4:4:4 64bpp, little-endian
    , YUVJ411P		//< planar YUV 4:1:1, 12bpp, (1 Cr & Cb sample per 4x1 Y samples) full scale (JPEG), deprecated in favor of YUV411P and setting color_range


/// < Bayer format, BGBG..(odd line), GRGR..(even line), bayer filter on top of RGB pattern
, BAYER_BGGR8

/// < Bayer format, RGRG..(odd line), GBGB..(even line), bayer filter on top of RGB pattern
, BAYER_RGGB8
/// < Bayer format, GBGB..(odd line), RGRG..(even line), bayer filter on top of RGB pattern
, BAYER_GBRG8
/// < Bayer format, GRGR..(odd line), BGBG..(even line), bayer filter on top of RGB pattern
, BAYER_GRBG8
/// < Bayer format,  BGBG..(odd line), GRGR..(even line), bayer filter on top of RGB pattern little-endian
, BAYER_BGGR16LE
/// < Bayer format,  BGBG..(odd line), GRGR..(even line), bayer filter on top of RGB pattern big-endian
, BAYER_BGGR16BE
/// < Bayer format,  RGRG..(odd line), GBGB..(even line), bayer filter on top of RGB pattern little-endian
, BAYER_RGGB16LE
/// < Bayer format,  RGRG..(odd line), GBGB..(even line), bayer filter on top of RGB pattern big-endian
, BAYER_RGGB16BE
/// < Bayer format,  GBGB..(odd line), RGRG..(even line), bayer filter on top of RGB pattern little-endian
, BAYER_GBRG16LE
/// < Bayer format,  GBGB..(odd line), RGRG..(even line), bayer filter on top of RGB pattern big-endian
, BAYER_GBRG16BE
/// < Bayer format,  GRGR..(odd line), BGBG..(even line), bayer filter on top of RGB pattern little-endian
, BAYER_GRBG16LE
/// < Bayer format,  GRGR..(odd line), BGBG..(even line), bayer filter on top of RGB pattern big-endian
, BAYER_GRBG16BE

}

/*
 * Composites several video sources into one encoder-ready YUV frame with RenderScript, and can
 * also send the composite to a preview surface. setSource builds or updates a per-source state
 * that holds the allocations and scripts for its chain of YUV-to-RGB conversion, crop, resize,
 * rotation and blur. It keeps the sources sorted by z order, with a map from source id to list
 * index. setInputFrame fills a source's input allocation; renderFrame runs each chain, mixes the
 * results into an output-sized RGBA allocation and converts that into the byte layout of the
 * encoder format. Output size and format must be set before start; setSource and removeSource push
 * placement and adjustment values to the mixer only after start.
 */
package com.galleno.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicColorMatrix;
import android.renderscript.ScriptIntrinsicResize;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.view.Surface;

import com.galleno.common.PacketBuffer;
import com.galleno.common.ScriptC_convertToYUV;
import com.galleno.common.ScriptC_crop;
import com.galleno.common.ScriptC_mixBitmapsEx;
import com.galleno.common.ScriptC_rotate;
import com.galleno.common.ScriptC_swapUVSemiPlanes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RsImageProcessor2 implements IImageProcessor2 {

	/**
	 * Below API 21 no RenderScript context is created, and start, setSource, removeSource,
	 * renderFrame and updateMixer return early on the same version check.
	 */
	public RsImageProcessor2(Context context) {

		if(Build.VERSION.SDK_INT < 21)
			return;

		rs = RenderScript.create(context);
	}

	/**
	 * close nulls what it releases, so running it again here after an explicit close does no
	 * double release.
	 */
	@Override
	protected void finalize() {
		close();
	}

	@Override
	public int outputWidth() {
		return width;
	}

	@Override
	public void outputWidth(int value) {
		width = value;
	}

	@Override
	public int outputHeight() {
		return height;
	}

	@Override
	public void outputHeight(int value) {
		height = value;
	}

	@Override
	public int outputPixelFormat() {
		return actualEncoderPixelFormat;
	}

	@Override
	public void outputPixelFormat(int value) {
		actualEncoderPixelFormat = value;
	}

	@Override
	public void start() {

		if(Build.VERSION.SDK_INT < 21)
			return;

		// Worked layout for 1280x720: the Y plane is 921600 bytes and U starts there; semi-planar
		// gives uvStride 1280, uvSize 460800 and vStart 1382400; planar gives uvStride 640, uvSize
		// 230400 and vStart 1152000.
		int ySize = width * height;
		int uvStride;
		int uvSize;
		int uStart;
		int vStart;

		// In the semi-planar format U and V are interleaved, so a chroma row spans the full width
		// in bytes; in planar formats each chroma plane is half as wide.
		if (actualEncoderPixelFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
			uvStride = width;
		else
			uvStride = width / 2;

		uvSize = uvStride * height / 2;
		uStart = ySize;
		vStart = uStart + uvSize;

		Type.Builder tb = new Type.Builder(rs, Element.RGBA_8888(rs))
				.setX(width)
				.setY(height);

		// USAGE_IO_OUTPUT lets this allocation be attached to a Surface, and renderFrame pushes
		// each composite to it with ioSend.
		allocMixedBitmaps = Allocation.createTyped(rs, tb.create(), Allocation.USAGE_SCRIPT | Allocation.USAGE_IO_OUTPUT);
		scriptMixer = new ScriptC_mixBitmapsEx(rs);
		scriptMixer.set_mixedOut(allocMixedBitmaps);

		// The IO allocation needs a surface even without a preview, so an internal texture is
		// created and marked as owned; close releases it, and renderFrame does not send to it.
		if (surfaceTexture != null)
			setMixedSurface();
		else {
			surfaceTexture = new SurfaceTexture(0);
			releaseSurfaceTexture = true;
			setMixedSurface();
		}

		// Per-source parameter arrays are bound to the mixer once, here; updateMixer later only
		// refreshes their contents.
		allocXFrom = Allocation.createSized(rs, Element.I32(rs), MAX_MIXING_BITMAPS);
		scriptMixer.bind_xFrom(allocXFrom);

		allocXTo = Allocation.createSized(rs, Element.I32(rs), MAX_MIXING_BITMAPS);
		scriptMixer.bind_xTo(allocXTo);

		allocYFrom = Allocation.createSized(rs, Element.I32(rs), MAX_MIXING_BITMAPS);
		scriptMixer.bind_yFrom(allocYFrom);

		allocYTo = Allocation.createSized(rs, Element.I32(rs), MAX_MIXING_BITMAPS);
		scriptMixer.bind_yTo(allocYTo);

		allocAdjustImage = Allocation.createSized(rs, Element.I32(rs), MAX_MIXING_BITMAPS);
		scriptMixer.bind_adjustImage(allocAdjustImage);

		allocBrightness = Allocation.createSized(rs, Element.F32(rs), MAX_MIXING_BITMAPS);
		scriptMixer.bind_brightness(allocBrightness);

		allocContrast = Allocation.createSized(rs, Element.F32(rs), MAX_MIXING_BITMAPS);
		scriptMixer.bind_contrast(allocContrast);

		// Loads placement for sources that were added with setSource before start.
		updateMixer();

		tb = new Type.Builder(rs, Element.RGBA_8888(rs))
				.setX(width)
				.setY(height);

		// RGBA-typed, but after the colour matrix each pixel holds Y, U and V in its first three
		// channels at full resolution; convertToYUV then writes them into the strided byte layout
		// computed above.
		allocOutputYuv = Allocation.createTyped(rs, tb.create(), Allocation.USAGE_SCRIPT);
		scriptRgbToYuv = ScriptIntrinsicColorMatrix.create(rs);
		scriptRgbToYuv.setRGBtoYUV();
		// RGBtoYUV yields chroma centred on zero; adding 0.5 in normalised units moves U and V to
		// mid-range so they fit unsigned bytes.
		scriptRgbToYuv.setAdd(0f, .5f, .5f, 0f);

		// width*height*3/2 is exactly the Y plane plus both chroma planes for either layout:
		// 1382400 bytes at 1280x720.
		tb = new Type.Builder(rs, Element.U8(rs))
				.setX(width * height * 3 / 2);

		allocRealOutputYuv = Allocation.createTyped(rs, tb.create(), Allocation.USAGE_SCRIPT);

		// copy1DRangeToUnchecked with a byte array exists only from API 23, so older devices, and
		// frames written at a non-zero position, copy the whole allocation through this array.
		if(Build.VERSION.SDK_INT < 23)
			intermediateOutputBuffer = new byte[width * height * 3 / 2];

		scriptOutputBufferConverter = new ScriptC_convertToYUV(rs);
		scriptOutputBufferConverter.set_width(width);
		scriptOutputBufferConverter.set_height(height);
		scriptOutputBufferConverter.set_yStride(width);
		scriptOutputBufferConverter.set_uvStride(uvStride);
		scriptOutputBufferConverter.set_uStart(uStart);
		scriptOutputBufferConverter.set_vStart(vStart);
		scriptOutputBufferConverter.set_pixelFormat(actualEncoderPixelFormat);
		scriptOutputBufferConverter.set_yuvOut(allocRealOutputYuv);

		// Until this flag is set, setSource and removeSource skip updateMixer because the mixer
		// allocations do not exist yet.
		isStarted = true;
	}

	@Override
	public void close() {

		sources.clear();
		sourceId2Index.clear();

		// The mixed allocation is destroyed only while a surface texture is still held; the other
		// allocations and scripts are just dropped.
		if (allocMixedBitmaps != null && surfaceTexture != null)
			allocMixedBitmaps.destroy();

		if (mixedSurface != null) {
			mixedSurface.release();
			mixedSurface = null;
		}

		// A texture supplied through setPreviewTexture belongs to the caller and is left alive.
		if (surfaceTexture != null && releaseSurfaceTexture) {
			surfaceTexture.release();
			surfaceTexture = null;
		}

		allocMixedBitmaps = null;
		allocOutputYuv = null;
		allocRealOutputYuv = null;
		scriptMixer = null;
		scriptRgbToYuv = null;
		scriptOutputBufferConverter = null;
		intermediateOutputBuffer = null;

		if (rs != null) {
			rs.destroy();
			rs = null;
		}
	}

	@Override
	public void setSource(VideoSourceKind sourceKind, String identifier, VideoCaptureMode mode, VideoSourceAdditionalParameters parameters) throws Exception {

		if(Build.VERSION.SDK_INT < 21)
			return;

		// The key is the kind's toString in brackets followed by the identifier; setInputFrame and
		// removeSource must be given this same string.
		String sourceId = String.format("[%s]%s", sourceKind.toString(), identifier);

		SourceState state = null;

		if (sourceId2Index.containsKey(sourceId)) {

			int sourceIndex = sourceId2Index.get(sourceId);
			state = sources.get(sourceIndex);

			// A changed z order pulls the existing state out of the list and clears the map; state
			// stays non-null, so its allocations are kept and it is reinserted at its new position
			// below.
			if (state.zOrder != parameters.zOrder()) {

				sources.remove(state);
				sourceId2Index.clear();
			}
		}

		if (state == null) {

			// Indexes are rebuilt in full when the state is inserted below, so the map is cleared
			// first.
			sourceId2Index.clear();

			state = new SourceState();
			state.sourceKind = sourceKind;
			state.sourceId = sourceId;
			// Starting at -1 makes the insertion step below run for any requested z order other
			// than -1.
			state.zOrder = -1;
			state.width = mode.width;
			state.height = mode.height;
			state.pixelFormat = mode.pixelFormat;

			// A zero pixel format means RGBA frames are written straight into allocInputRgb; any
			// other format goes through a YUV-typed allocation and YuvToRGB.
			if (state.pixelFormat != 0) {

				int actualPixelFormat = state.pixelFormat;

				// NV12 input gets its UV planes swapped into NV21 before conversion
				if (actualPixelFormat == 1314271538)
					actualPixelFormat = ImageFormat.NV21;

				Type.Builder tb = new Type.Builder(rs, Element.U8(rs))
						.setX(state.width)
						.setY(state.height)
						.setYuvFormat(actualPixelFormat);

				state.allocInputYuvSwapped = Allocation.createTyped(rs, tb.create(), Allocation.USAGE_SCRIPT);

				// Only for this format do raw frames land in a plain byte allocation of width by
				// height*3/2 that the swap script rewrites into allocInputYuvSwapped; for other
				// YUV formats frames are copied into allocInputYuvSwapped directly.
				if (state.pixelFormat == 1314271538) {

					tb = new Type.Builder(rs, Element.U8(rs))
							.setX(state.width)
							.setY(state.height * 3 / 2);
					state.allocInputYuv = Allocation.createTyped(rs, tb.create(), Allocation.USAGE_SCRIPT);
					state.scriptYuvSwap = new ScriptC_swapUVSemiPlanes(rs);
					state.scriptYuvSwap.set_swappedOut(state.allocInputYuvSwapped);
					state.scriptYuvSwap.set_actualWidth(state.width);
					state.scriptYuvSwap.set_actualHeight(state.height);
				}

				state.scriptYuvToRgb = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));
			}

			Type.Builder tb = new Type.Builder(rs, Element.RGBA_8888(rs))
					.setX(state.width)
					.setY(state.height);

			state.allocInputRgb = Allocation.createTyped(rs, tb.create(), Allocation.USAGE_SCRIPT);
		}

		state.rotation = parameters.rotation();
		state.brightnessAdjustment = parameters.brightness();
		state.contrastAdjustment = parameters.contrast();
		state.blurSize = parameters.blurSize();
		state.crop = parameters.crop();

		// A null crop becomes zero margins, so the cropped size equals the source size and the
		// crop step is dropped.
		if (state.crop == null)
			state.crop = new Rect(0, 0, 0, 0);

		state.location = parameters.location();

		// A null location covers the whole output frame, which needs outputWidth and outputHeight
		// set before this call.
		if (state.location == null)
			state.location = new Rect(0, 0, width, height);

		switch (sourceKind) {
		case Screen:
		case IMediaSource:
		case CaptureDevice:
		case Manual: {

			// Earlier sizes are kept so allocations are recreated only when a dimension really
			// changes.
			int croppedWidth = state.croppedWidth;
			int croppedHeight = state.croppedHeight;
			// Crop fields act as margins, not coordinates: a 1920x1080 source with left 100 and
			// right 100 crops to 1720x1080.
			state.croppedWidth = state.width - state.crop.left - state.crop.right;
			state.croppedHeight = state.height - state.crop.top - state.crop.bottom;

			// Runs after the cropped size is computed, and swapping left and right margins keeps
			// that size unchanged.
			if(state.rotation < 0) {
				int tmp = state.crop.right;
				state.crop.right = state.crop.left;
				state.crop.left = tmp;
			}

			if (state.croppedWidth == state.width && state.croppedHeight == state.height) {

				state.allocCropped = null;
				state.scriptCrop = null;
			}
			else if (state.allocCropped == null || croppedWidth != state.croppedWidth || croppedHeight != state.croppedHeight) {

				Type.Builder tb = new Type.Builder(rs, Element.RGBA_8888(rs))
						.setX(state.croppedWidth)
						.setY(state.croppedHeight);

				state.allocCropped = Allocation.createTyped(rs, tb.create(), Allocation.USAGE_SCRIPT);
				state.scriptCrop = new ScriptC_crop(rs);
			}

			if (state.scriptCrop != null) {
				state.scriptCrop.set_xFrom(state.crop.left);
				state.scriptCrop.set_xTo(state.width - state.crop.right);
				state.scriptCrop.set_yFrom(state.crop.top);
				state.scriptCrop.set_yTo(state.height - state.crop.bottom);
				state.scriptCrop.set_croppedOut(state.allocCropped);
			}

			int resizedWidth = state.resizedWidth;
			int resizedHeight = state.resizedHeight;

			// Resize targets the pre-rotation size: location 640x360 with rotation 90 resizes to
			// 360x640, which rotation then turns into 640x360.
			if (Math.abs(state.rotation) % 180 == 0) {
				state.resizedWidth = state.location.width();
				state.resizedHeight = state.location.height();
			}
			else {
				state.resizedWidth = state.location.height();
				state.resizedHeight = state.location.width();
			}

			// Resize is skipped when the cropped image already has the target size.
			if (state.resizedWidth == state.croppedWidth && state.resizedHeight == state.croppedHeight) {

				state.allocResized = null;
				state.scriptResize = null;
			}
			else if (state.allocResized == null || resizedWidth != state.resizedWidth || resizedHeight != state.resizedHeight) {

				Type.Builder tb = new Type.Builder(rs, Element.RGBA_8888(rs))
						.setX(state.resizedWidth)
						.setY(state.resizedHeight);

				state.allocResized = Allocation.createTyped(rs, tb.create(), Allocation.USAGE_SCRIPT);
				state.scriptResize = ScriptIntrinsicResize.create(rs);
			}

			int rotatedWidth = state.rotatedWidth;
			int rotatedHeight = state.rotatedHeight;

			// The rotated size always equals the location, whatever the angle, because rotation is
			// the last step that changes geometry.
			state.rotatedWidth = state.location.width();
			state.rotatedHeight = state.location.height();

			if (state.rotation != 0) {

				if (state.allocRotated == null || rotatedWidth != state.rotatedWidth || rotatedHeight != state.rotatedHeight) {

					Type.Builder tb = new Type.Builder(rs, Element.RGBA_8888(rs))
							.setX(state.rotatedWidth)
							.setY(state.rotatedHeight);

					state.allocRotated = Allocation.createTyped(rs, tb.create(), Allocation.USAGE_SCRIPT);
					state.scriptRotate = new ScriptC_rotate(rs);
					state.scriptRotate.set_width(state.rotatedWidth);
					state.scriptRotate.set_height(state.rotatedHeight);
					state.scriptRotate.set_rotatedOut(state.allocRotated);
				}

				// The angle is set on every call because a reused script may hold an older
				// rotation.
				state.scriptRotate.set_rotation(state.rotation);
			}
			else {
				state.allocRotated = null;
				state.scriptRotate = null;
			}
			if (state.blurSize > 0) {

				// The blur buffer is sized from the rotated dimensions when the blur script is
				// first created or those dimensions change. Later radius changes only update the radius.
				if (state.scriptBlur == null || rotatedWidth != state.rotatedWidth || rotatedHeight != state.rotatedHeight) {

					Type.Builder tb = new Type.Builder(rs, Element.RGBA_8888(rs))
							.setX(state.rotatedWidth)
							.setY(state.rotatedHeight);

					state.allocBlur = Allocation.createTyped(rs, tb.create(), Allocation.USAGE_SCRIPT);
					state.scriptBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
				}

				// ScriptIntrinsicBlur accepts radii above 0 and up to 25, so a larger blurSize
				// makes setRadius throw.
				state.scriptBlur.setRadius(state.blurSize);
			}
			else {

				state.allocBlur = null;
				state.scriptBlur = null;
			}

			break;
		}
		// Overlay sources get no processing chain; renderFrame hands their allocInputRgb to the
		// mixer unchanged.
		case Overlay: {
			break;
		}
		}

		// The state goes before the first source with a strictly greater z order, so equal z
		// orders keep arrival order: with [0, 2, 5], a new 2 lands at index 2.
		if (state.zOrder != parameters.zOrder()) {

			state.zOrder = parameters.zOrder();

			boolean added = false;

			for (int i = 0; i < sources.size(); i++) {

				if (sources.get(i).zOrder > state.zOrder) {

					sources.add(i, state);
					sourceId2Index.put(sourceId, i);
					added = true;
					break;
				}
			}

			if (!added) {

				sources.add(state);
				sourceId2Index.put(sourceId, sources.size() - 1);
			}

			// Insertion shifts every later index, so the whole map is rewritten.
			for (int i = 0; i < sources.size(); i++) {

				SourceState s = sources.get(i);
				sourceId2Index.put(s.sourceId, i);
			}
		}

		if (isStarted)
			updateMixer();
	}

	@Override
	public void removeSource(String sourceId) throws Exception {

		if(Build.VERSION.SDK_INT < 21)
			return;

		// An unknown id removes nothing, but the map is still rebuilt from the list.
		if (sourceId2Index.containsKey(sourceId)) {

			int index = sourceId2Index.get(sourceId);
			sources.remove(index);
			sourceId2Index.remove(sourceId);
		}

		sourceId2Index.clear();

		for (int i = 0; i < sources.size(); i++) {

			SourceState s = sources.get(i);
			sourceId2Index.put(s.sourceId, i);
		}

		if (isStarted)
			updateMixer();
	}

	@Override
	public void setPreviewTexture(SurfaceTexture value) {

		// Only a texture this object created is released here.
		if (surfaceTexture != null && releaseSurfaceTexture)
			surfaceTexture.release();

		surfaceTexture = value;
		releaseSurfaceTexture = false;

		if (isStarted) {

			// While started, the mixed allocation must keep a surface, so a null texture is
			// replaced by an internal, owned one.
			if (surfaceTexture == null) {

				surfaceTexture = new SurfaceTexture(0);
				releaseSurfaceTexture = true;
			}

			setMixedSurface();
		}
	}

	@Override
	public void setInputFrame(String sourceId, PacketBuffer frame) {

		// Frames for ids not yet registered through setSource are dropped silently.
		if (sourceId2Index.containsKey(sourceId)) {

			int sourceIndex = sourceId2Index.get(sourceId);
			SourceState state = sources.get(sourceIndex);

			if (state.scriptYuvToRgb != null) {

				// Marks that the YUV input holds data, so renderFrame may run the conversion.
				state.yuvInitialized = true;

				// allocInputYuv exists only for sources that need the UV swap; the buffer's whole
				// backing array is copied without type checks, so its layout must match the
				// allocation.
				if (state.allocInputYuv != null)
					state.allocInputYuv.copyFromUnchecked(frame.Buffer().array());
				else
					state.allocInputYuvSwapped.copyFromUnchecked(frame.Buffer().array());

			} else
				state.allocInputRgb.copyFromUnchecked(frame.Buffer().array());
		}
	}

	@Override
	public void setInputFrame(String sourceId, Bitmap frame) {

		if (sourceId2Index.containsKey(sourceId)) {

			int sourceIndex = sourceId2Index.get(sourceId);
			SourceState state = sources.get(sourceIndex);

			// allocInputRgb was sized from the mode's width and height in setSource, and the
			// bitmap must match that size.
			state.allocInputRgb.copyFrom(frame);
		}
	}

	@Override
	public void renderFrame(byte[] buffer, int pos, int len) {

		if(Build.VERSION.SDK_INT < 21)
			return;

		// Sources run in z order, and the list index is also the mixer input slot.
		for(int sourceIndex = 0; sourceIndex < sources.size(); sourceIndex++) {

			Allocation a = null;
			SourceState state = sources.get(sourceIndex);

			switch(state.sourceKind) {
				case Screen:
				case IMediaSource:
				case CaptureDevice:
				case Manual: {

					// YUV sources are converted only after their first frame; before that, and for
					// RGBA sources, allocInputRgb goes on as it is.
					if (state.scriptYuvToRgb == null || state.yuvInitialized) {

						Allocation yuvIn;

						if (state.scriptYuvSwap != null) {

							state.scriptYuvSwap.forEach_swapUVSemiPlanes(state.allocInputYuv);
							yuvIn = state.allocInputYuvSwapped;
						} else
							yuvIn = state.allocInputYuvSwapped;

						if (state.scriptYuvToRgb != null) {

							state.scriptYuvToRgb.setInput(yuvIn);
							state.scriptYuvToRgb.forEach(state.allocInputRgb);

							a = state.allocInputRgb;
						} else
							a = state.allocInputRgb;
					} else
						a = state.allocInputRgb;

					// Each step's output is the next step's input, and the order crop, resize,
					// rotate, blur matches the sizes chosen in setSource.
					if (state.scriptCrop != null) {

						state.scriptCrop.forEach_crop(a);
						a = state.allocCropped;
					}
					if (state.scriptResize != null) {

						state.scriptResize.setInput(a);
						state.scriptResize.forEach_bicubic(state.allocResized);
						a = state.allocResized;
					}
					if (state.scriptRotate != null) {

						state.scriptRotate.forEach_rotate(a);
						a = state.allocRotated;
					}
					if (state.blurSize > 0 && state.scriptBlur != null) {

						state.scriptBlur.setInput(a);
						state.scriptBlur.forEach(state.allocBlur);
						a = state.allocBlur;
					}
					break;
				}
				case Overlay: {

					a = state.allocInputRgb;
					break;
				}
			}

			// Positions 0 to 7 each bind to the matching mixer input.
			switch (sourceIndex) {
			case 0:
				scriptMixer.set_bitmapIn0(a);
				break;
			case 1:
				scriptMixer.set_bitmapIn1(a);
				break;
			case 2:
				scriptMixer.set_bitmapIn2(a);
				break;
			case 3:
				scriptMixer.set_bitmapIn3(a);
				break;
			case 4:
				scriptMixer.set_bitmapIn4(a);
				break;
			case 5:
				scriptMixer.set_bitmapIn5(a);
				break;
			case 6:
				scriptMixer.set_bitmapIn6(a);
				break;
			case 7:
				scriptMixer.set_bitmapIn7(a);
				break;
			}
		}

		// The mixer uses the count and per-slot location and adjustment arrays that updateMixer
		// last uploaded.
		scriptMixer.forEach_mixBitmapsEx(allocMixedBitmaps);

		Allocation a = allocMixedBitmaps;

		// Only a caller-supplied preview texture receives the composite.
		if (surfaceTexture != null && !releaseSurfaceTexture)
			a.ioSend();

		scriptRgbToYuv.forEach(a, allocOutputYuv);
		scriptOutputBufferConverter.forEach_convertToYUV(allocOutputYuv);

		// Either way, len bytes are taken from the start of the converted frame.
		if(Build.VERSION.SDK_INT < 23 || pos != 0) {

			if (intermediateOutputBuffer == null)
				intermediateOutputBuffer = new byte[width * height * 3 / 2];

			allocRealOutputYuv.copyTo(intermediateOutputBuffer);
			System.arraycopy(intermediateOutputBuffer, 0, buffer, pos, len);
		}
		else
			allocRealOutputYuv.copy1DRangeToUnchecked(0, len, buffer);
	}

	private void setMixedSurface() {

		// The new surface is attached before the old one is released, so the allocation never
		// points at a released surface.
		Surface previous = mixedSurface;
		mixedSurface = new Surface(surfaceTexture);
		allocMixedBitmaps.setSurface(mixedSurface);

		if (previous != null)
			previous.release();
	}

	private void updateMixer() {

		if(Build.VERSION.SDK_INT < 21)
			return;

		scriptMixer.set_bitmapCount(sources.size());

		for (int i = 0; i < sources.size(); i++) {

			SourceState state = sources.get(i);

			mixerXFrom[i] = state.location.left;
			mixerXTo[i] = state.location.right;
			mixerYFrom[i] = state.location.top;
			mixerYTo[i] = state.location.bottom;

			// With both adjustments zero the flag is 0, and this slot's brightness and contrast
			// entries keep whatever values they held before.
			if (state.brightnessAdjustment == 0f && state.contrastAdjustment == 0f)
				mixerAdjustImage[i] = 0;
			else {

				mixerAdjustImage[i] = 1;

				// Adjustments are scaled by 12.7, so a brightness of 10 becomes an offset of 127.
				float br = state.brightnessAdjustment * 12.7f;
				mixerBrightness[i] = br;

				// With C = contrast*12.7 the factor is (255+C)*259/(255*(259-C)): contrast 0 gives
				// 1, and contrast 10 gives 382*259/(255*132) ≈ 2.94; the factor grows without
				// bound as contrast nears about 20.4.
				float c = (255f + state.contrastAdjustment * 12.7f) * (259f) / ((255f) * (259f - state.contrastAdjustment * 12.7f));
				mixerContrast[i] = c;
			}
		}

		// The whole arrays are uploaded each time; entries past the current source count keep
		// older values, and bitmapCount tells the mixer how many to read.
		allocXFrom.copyFrom(mixerXFrom);
		allocXTo.copyFrom(mixerXTo);
		allocYFrom.copyFrom(mixerYFrom);
		allocYTo.copyFrom(mixerYTo);
		allocAdjustImage.copyFrom(mixerAdjustImage);
		allocBrightness.copyFrom(mixerBrightness);
		allocContrast.copyFrom(mixerContrast);
	}

	/**
	 * Per-source settings, sizes from the last setSource, and the allocations and scripts of its
	 * chain; a null script means that step is skipped.
	 */
	private class SourceState {

		public VideoSourceKind sourceKind;
		public String sourceId;
		/**
		 * Position in the z-ordered list; -1 marks a new state that has not been inserted yet.
		 */
		public int zOrder = 0;

		public int width = 0;
		public int height = 0;

		public int croppedWidth = 0;
		public int croppedHeight = 0;

		public int resizedWidth = 0;
		public int resizedHeight = 0;

		public int rotatedWidth = 0;
		public int rotatedHeight = 0;

		/**
		 * Placement rectangle in output coordinates; its size is the final size of the processed
		 * image.
		 */
		public Rect location = null;
		/**
		 * Margins cut from each side, not a rectangle.
		 */
		public Rect crop = null;

		public int pixelFormat = 0;

		public int rotation = 0;
		public float brightnessAdjustment = 0f;
		public float contrastAdjustment = 0f;
		public int blurSize = 0;

		public boolean yuvInitialized = false;

		public Allocation allocInputYuv;
		public Allocation allocInputYuvSwapped;
		public Allocation allocInputRgb;
		public Allocation allocResized;
		public Allocation allocRotated;
		public Allocation allocCropped;
		public Allocation allocBlur;

		public ScriptIntrinsicYuvToRGB scriptYuvToRgb;
		public ScriptIntrinsicResize scriptResize;
		public ScriptC_swapUVSemiPlanes scriptYuvSwap;
		public ScriptC_rotate scriptRotate;
		public ScriptC_crop scriptCrop;
		public ScriptIntrinsicBlur scriptBlur;
	}

	/**
	 * Sizes the mixer parameter arrays and their allocations.
	 */
	private static final int MAX_MIXING_BITMAPS = 30;

	private RenderScript rs;

	private int width = 0;
	private int height = 0;
	private int actualEncoderPixelFormat = 0;

	private Allocation allocXFrom;
	private Allocation allocXTo;
	private Allocation allocYFrom;
	private Allocation allocYTo;
	private Allocation allocAdjustImage;
	private Allocation allocBrightness;
	private Allocation allocContrast;

	/**
	 * Java-side staging copies that updateMixer fills and then uploads.
	 */
	private int[] mixerXFrom = new int[MAX_MIXING_BITMAPS];
	private int[] mixerXTo = new int[MAX_MIXING_BITMAPS];
	private int[] mixerYFrom = new int[MAX_MIXING_BITMAPS];
	private int[] mixerYTo = new int[MAX_MIXING_BITMAPS];
	private int[] mixerAdjustImage = new int[MAX_MIXING_BITMAPS];
	private float[] mixerBrightness = new float[MAX_MIXING_BITMAPS];
	private float[] mixerContrast = new float[MAX_MIXING_BITMAPS];

	private Allocation allocMixedBitmaps;
	private Allocation allocOutputYuv;
	private Allocation allocRealOutputYuv;

	private ScriptC_mixBitmapsEx scriptMixer;
	private ScriptIntrinsicColorMatrix scriptRgbToYuv;
	private ScriptC_convertToYUV scriptOutputBufferConverter;

	private byte[] intermediateOutputBuffer;

	private SurfaceTexture surfaceTexture = null;
	/**
	 * True only when surfaceTexture was created internally; it decides both who releases the
	 * texture and whether renderFrame calls ioSend.
	 */
	private boolean releaseSurfaceTexture = false;
	private Surface mixedSurface = null;

	/**
	 * Maps a source id to its index in sources, which is sorted by ascending z order; it is
	 * rebuilt whenever that order changes.
	 */
	private HashMap<String, Integer> sourceId2Index = new HashMap<String, Integer>();
	private List<SourceState> sources = new ArrayList<SourceState>();

	private boolean isStarted = false;
}

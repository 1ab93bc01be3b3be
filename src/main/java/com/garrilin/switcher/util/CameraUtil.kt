/*
 * Looks up camera ids, capture sizes and encoding settings through the Android camera2
 * CameraManager, all as static helpers in the companion object. getCameraId picks the first camera
 * whose lens faces the requested way. getCameraSize and getCameraResolutions both start from that
 * id and read the MediaRecorder output sizes of its stream configuration map, and getWidth and
 * getHeight call getCameraSize again on each call. The bitrate and output-dimension helpers need
 * no camera: they map a video size name or a "WxH" string to fixed numbers and fall back to
 * defaults. No state is kept between calls apart from the log tag.
 */
package com.garrilin.switcher.util

import android.app.Activity
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaRecorder
import android.util.Size
import com.garrilin.switcher.util.constants.AppConfig
import com.garrilin.switcher.util.constants.CameraOption
import com.garrilin.switcher.util.constants.VideoSize

class CameraUtil {

    companion object {
        private val TAG = CameraUtil::class.java.name

        /**
         * Scans cameras in CameraManager order and returns the first whose LENS_FACING matches;
         * any option other than FRONT is treated as a back lens. Cameras that report no facing are
         * skipped, and an empty string comes back when nothing matches.
         */
        fun getCameraId(activity: Activity, cameraOption: CameraOption): String {
            val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            for (cameraId in manager.cameraIdList) {
                val cameraCharacteristics = manager.getCameraCharacteristics(cameraId)
                val integer = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING)
                if (cameraOption == CameraOption.FRONT) {
                    if (integer != null && integer == CameraCharacteristics.LENS_FACING_FRONT) {
                        return cameraId
                    }
                } else {
                    if (integer != null && integer == CameraCharacteristics.LENS_FACING_BACK) {
                        return cameraId
                    }
                }
            }
            return ""
        }

        fun getCameraSize(activity: Activity, cameraOption: CameraOption): Size {
            val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val cameraId = getCameraId(activity, cameraOption)
            val characteristics = manager.getCameraCharacteristics(cameraId)
            val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?: throw RuntimeException("Cannot get available preview/video sizes")

            // These are the sizes the camera can deliver to a MediaRecorder surface, so they are
            // the candidates for recording.
            val sizes: Array<Size> = map.getOutputSizes(MediaRecorder::class.java)

            var returnedSize: Size? = null

            // Keeps only sizes inside the configured maximum in both dimensions and sorts them
            // widest first, so index 0 is the largest allowed width.
            val sizesSupport = sizes.filter {
                it.width <= AppConfig.CAMERA_MAX_WIDTH && it.height <= AppConfig.CAMERA_MAX_HEIGHT
            }.sortedByDescending { it.width }

            // Pick the widest size whose aspect ratio is close to 16:9
            for (size in sizesSupport) {
                // The ratio is taken as long side over short side so that portrait-ordered sizes
                // compare the same way. 1920x1080 gives 1.778 with a diff of 0 and is taken, while
                // 1440x1080 gives 1.333 with a diff of 0.44 and is skipped.
                var aspectRatio = (1f * size.width) / size.height
                if (size.width < size.height) {
                    aspectRatio = (1f * size.height) / size.width
                }
                var aspectRatioDiff = aspectRatio - (16f / 9f)
                if (aspectRatioDiff < 0) aspectRatioDiff *= -1

                if (aspectRatioDiff < 0.1) {
                    returnedSize = size
                    break
                }
            }

            // Falls back to the widest allowed size when no near-16:9 size exists or the match is
            // more than 300 px narrower than the cap. With a cap of 1920, a 1280 match gives 1580
            // < 1920 and is replaced.
            if (returnedSize == null || returnedSize.width + 300 < AppConfig.CAMERA_MAX_WIDTH) {
                if (sizesSupport.isNotEmpty()) {
                    returnedSize = sizesSupport[0]
                }
            }

            // If no size fit within the cap, returnedSize is still null here and this throws.
            returnedSize = returnedSize!!

            // The result is always landscape: a 1080x1920 size is returned as 1920x1080.
            if (returnedSize.width < returnedSize.height) {
                returnedSize = Size(returnedSize.height, returnedSize.width)
            }
            Logger.log(TAG, "getCameraSize size:: $returnedSize")

            return returnedSize
        }

        /**
         * supported resolutions
         */
        fun getCameraResolutions(activity: Activity, cameraOption: CameraOption): List<String> {
            val manager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val cameraId = getCameraId(activity, cameraOption)
            val characteristics = manager.getCameraCharacteristics(cameraId)
            val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?: throw RuntimeException("Cannot get available preview/video sizes")

            val sizes: Array<Size> = map.getOutputSizes(MediaRecorder::class.java)

            // Lists every MediaRecorder output size, unfiltered, as "WxH" strings in the order the
            // map reports them.
            val list = ArrayList<String>(sizes.size)
            for (size in sizes) {
                list.add("${size.width}x${size.height}")
            }
            return list
        }

        /**
         * Queries the camera again through getCameraSize on each call; both rotation branches
         * return the landscape width.
         */
        fun getWidth(activity: Activity, cameraOption: CameraOption): Int {
            val size = getCameraSize(activity, cameraOption)
            return when (DisplayUtil.getRotation(activity)) {
                90, 270 -> size.width
                else -> size.width
            }
        }

        /**
         * Like getWidth, this repeats the full size lookup, and both rotation branches return the
         * landscape height.
         */
        fun getHeight(activity: Activity, cameraOption: CameraOption): Int {
            val size = getCameraSize(activity, cameraOption)
            return when (DisplayUtil.getRotation(activity)) {
                90, 270 -> size.height
                else -> size.height
            }
        }

        /**
         * Maps a VideoSize constant name to bits per second; for example, "FULL_HD" gives 4000000.
         * Unknown names keep the 2000000 default, and a null argument throws at the !!.
         */
        fun getBitrate(videoSize: String?): Int {
            var bitrate = 2000000
            when (videoSize!!) {
                VideoSize.MOBILE.name -> bitrate = 500000
                VideoSize.SD.name -> bitrate = 1000000
                VideoSize.HD.name -> bitrate = 2000000
                VideoSize.FULL_HD.name -> bitrate = 4000000
            }
            return bitrate
        }

        /**
         * Unrecognised or null strings fall back to 960, which pairs with the 540 default height
         * in getOutputHeight.
         */
        fun getOutputWidth(videoSize: String?): Int {
            var outputWidth = 960

            when (videoSize) {
                "480x270" -> outputWidth = 480
                "640x360" -> outputWidth = 640
                "1280x720" -> outputWidth = 1280
                "960x540" -> outputWidth = 960
            }
            return outputWidth
        }

        /**
         * Uses the same keys as getOutputWidth, so both tables must stay in step for a size string
         * to yield a matching width and height.
         */
        fun getOutputHeight(videoSize: String?): Int {
            var outputHeight = 540

            when (videoSize) {
                "480x270" -> outputHeight = 270
                "640x360" -> outputHeight = 360
                "1280x720" -> outputHeight = 720
                "960x540" -> outputHeight = 540
            }
            return outputHeight
        }
    }
}

/*
 * Shows a bitmap as a static overlay image on the live output. When it is added, the bitmap's
 * pixels are copied into a locked buffer and wrapped in an OverlayImage placed at the source's
 * location. That image is appended to the overlay parameters taken from the main activity, and the
 * overlay video source is registered if it is not there yet. Removal takes the image back out, and
 * it drops the overlay source once no images remain. Removal depends on overlayImage, which only a
 * prior add with a non-null bitmap sets.
 */
package com.garrilin.switcher.model.source

import android.graphics.Bitmap
import android.graphics.Rect
import android.view.View

import com.garrilin.switcher.model.Source
import com.garrilin.switcher.ui.activity.MainSwitcherActivity
import com.garrilin.switcher.util.Logger
import com.galleno.capture.VideoSourceAdditionalParameters
import com.galleno.capture.VideoSourceKind
import com.galleno.common.GlobalContext
import com.galleno.media.OverlayImage

import java.io.Serializable
import java.util.ArrayList

class CommentSource(
        id: String?,
        sourceFullscreenValue: Boolean,
        position: Int?,
        activatedValue: Boolean,
        locationValue: Rect?
): Source(id, sourceFullscreenValue, position, activatedValue, locationValue), Serializable {

    private val TAG = CommentSource::class.java.name

    /**
     * Filled lazily by getOverlayParam and reset to null on removal, so each add after a removal
     * fetches it from the activity again.
     */
    var overlayParameters: VideoSourceAdditionalParameters? = null
    /**
     * The image created by the last add; removal finds it in the overlay list with indexOf.
     */
    var overlayImage: OverlayImage? = null
    /**
     * Consumed by addToLiveStream, which recycles it after copying its pixels.
     */
    var bitmap: Bitmap? = null

    /**
     * Always returns 0; zOrder is only passed on to the superclass.
     */
    override fun addToLiveStream(from: String, zOrder: Int): Int {
        super.addToLiveStream(from, zOrder)
        Logger.log(TAG, "addToLiveStream, adding comment from $from", true)
        Logger.log(TAG, "addToLiveStream location1: $location")
        // With a null bitmap nothing is drawn and overlayImage keeps its old value; with a bitmap,
        // location must be non-null or the !! throws.
        bitmap?.let { bitmap ->
            overlayImage = addOverlayStaticBitmap(bitmap, location!!)
        }

        // Only fullscreen sources without a combination mark go into the listener's fullscreen
        // list, which removeFromLiveStream undoes under the same test.
        if (isSourceFullscreen() && combinationMark.isNullOrBlank()) {
            adapterSourceUiChangesListener?.addToFullscreenSourceList(this)
        }

        activated = true
        adapterSourceUiChangesListener?.setActivated(this)

        return 0
    }

    /**
     * Returns null when bm is null or no buffer could be locked, and nothing is registered in
     * either case.
     */
    private fun addOverlayStaticBitmap(bm: Bitmap?, rect: Rect): OverlayImage? {
        var result: OverlayImage? = null

        if (bm != null) {
            Logger.log(TAG, "addOverlayStaticBitmap bm: $bm")

            val overlayParam = getOverlayParam()

            var newList: MutableList<OverlayImage?>? = overlayParam?.overlayImages()
            // A null or empty list is replaced by a new list, which is written back to the
            // parameters further down.
            if (newList.isNullOrEmpty()) {
                newList = ArrayList<OverlayImage?>()
            }

            // RGBA, 4 bytes per pixel
            val size = bm.width * bm.height * 4
            // For example, a 640x360 bitmap asks for 640 * 360 * 4 = 921600 bytes.
            val buffer = GlobalContext.lockBuffer(size)
            if (buffer != null) {
                // Marks the whole requested size as used, since copyPixelsToBuffer fills it
                // completely.
                buffer.ActualSize(size)
                bm.copyPixelsToBuffer(buffer.Buffer())
                val overlay: OverlayImage = OverlayImage()
                overlay.location(rect)
                overlay.pixelData(buffer, bm.width, bm.height)
                result = overlay

                newList?.add(overlay)

                buffer.Release()
                // After recycle the bitmap's pixels are freed, so the same bitmap cannot be drawn
                // again.
                bm.recycle()

                // Writing the list back is what makes a newly created list visible to the
                // parameters.
                getOverlayParam()?.overlayImages(newList)

                // The overlay source is keyed by an id derived from the parameters and registered
                // only once; later adds just extend the image list.
                if (!(GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.sourceExist(
                        VideoSourceKind.Overlay,
                        (GlobalContext.mainActivity as MainSwitcherActivity).getSourceIdFromOverlayParams(getOverlayParam())
                )) {
                    (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.setSource(
                            VideoSourceKind.Overlay,
                            (GlobalContext.mainActivity as MainSwitcherActivity).getSourceIdFromOverlayParams(getOverlayParam()),
                            getOverlayParam()
                    )
                }
            }


        }
        return result
    }

    /**
     * Both this cast and the !! throw if the main activity is not a MainSwitcherActivity or has no
     * overlayParameters2.
     */
    private fun getOverlayParam(): VideoSourceAdditionalParameters? {
        if (null == overlayParameters) {
            overlayParameters = (GlobalContext.mainActivity as MainSwitcherActivity).overlayParameters2!!
            Logger.log(TAG, "$id getOverlayParam new: ${overlayParameters?.zOrder()}")
        }
        Logger.log(TAG, "$id getOverlayParam zOrder: ${overlayParameters?.zOrder()}")
        return overlayParameters
    }

    override fun addAudioToLiveStream() {

    }

    override fun removeAudioFromLiveStream() {

    }

    override fun previewSource(previewView: View) {

    }

    override fun setVideoOnOrOff() {

    }

    override fun setAudioOnOrOff() {

    }

    override fun removeFromLiveStream() {
        super.removeFromLiveStream()
        Logger.log(TAG, "removeFromLiveStream overlayImage: $overlayImage")
        // Skipped when nothing was added, because overlayImage is then null.
        if (getOverlayParam() != null && overlayImage != null ) {
            val overlayParam = getOverlayParam()
            val overlays = overlayParam?.overlayImages()!!
            val index = overlays.indexOf(overlayImage)
            if (index >= 0) {
                val overlayImageElement = overlays[index]
                // Clears the image's pixel data before dropping it from the list.
                overlayImageElement?.pixelData(null, 0, 0)
                overlays.removeAt(index)
            }
            val sourceExist = (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.sourceExist(
                    VideoSourceKind.Overlay,
                    (GlobalContext.mainActivity as MainSwitcherActivity).getSourceIdFromOverlayParams(
                            getOverlayParam()
                    )
            )!!

            // With no images left and the source present, the source is removed. In every other
            // case, including an absent source, the shortened list is written back.
            if (sourceExist && overlays.isEmpty()) {
                Logger.log(TAG, "removeFromLiveStream command remove source")
                (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.removeSource(
                        VideoSourceKind.Overlay,
                        (GlobalContext.mainActivity as MainSwitcherActivity).getSourceIdFromOverlayParams(
                                getOverlayParam()
                        )
                )
            } else {
                Logger.log(TAG, "removeFromLiveStream command update source")
                getOverlayParam()?.overlayImages(overlays)
            }
        }

        if (isSourceFullscreen() && combinationMark.isNullOrBlank()) {
            adapterSourceUiChangesListener?.removeFromFullscreenSourceList(this)
        }
        // Resetting these makes the next add fetch fresh parameters and need a new location.
        overlayParameters = null
        location = null
        activated = false
        adapterSourceUiChangesListener?.setActivated(this)
    }

    override fun removeFromAdapter() {

    }

    /**
     * Reports neither audio nor video, so the stream is treated as an image only.
     */
    override fun streamHasAudio(): Boolean {
        return false
    }

    override fun streamHasVideo(): Boolean {
        return false
    }

    override fun toString(): String {
        return super.toString()
    }
}

/*
 * Keeps a stream-backed source's settings (audio use, stream ids, name, size) and can draw the
 * source's name into the mix as an overlay image. addNameToCombination renders the name to a
 * bitmap on the main thread, copies its pixels into a locked packet buffer, places it with
 * calculateTextLocation and appends it to the overlay list held by the main activity's
 * overlayParametersNames. It then registers an Overlay video source if none exists yet.
 * removeNameFromCombination takes the same image out of that shared list, which other sources may
 * also use. It then either removes the Overlay source once the list is empty or pushes the shorter
 * list back. nameOverlayImage links the two calls.
 */
package com.garrilin.switcher.model.source

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import com.garrilin.switcher.model.Source
import com.garrilin.switcher.ui.activity.MainSwitcherActivity
import com.garrilin.switcher.util.ImageUtil
import com.garrilin.switcher.util.Logger
import com.garrilin.switcher.util.PreferencesManager
import com.galleno.capture.VideoSourceKind
import com.galleno.common.GlobalContext
import com.galleno.common.PacketBuffer
import com.galleno.media.OverlayImage

/**
 * Abstract, so only subclasses are created; it adds stream ids and name-overlay handling to
 * Source's id, fullscreen flag, order, activation and location.
 */
abstract class StreamSource : Source {

    private val TAG = StreamSource::class.java.name

    /**
     * Gates addNameToCombination and is checked again when the delayed task runs, so clearing it
     * within the 300 ms delay cancels a pending add.
     */
    var addNameInTheMix: Boolean = false

    /**
     * Left out of serialization. It holds the exact instance put into the shared overlay list, so
     * removeNameFromCombination can find it again with indexOf.
     */
    @Transient
    var nameOverlayImage: OverlayImage? = null

    //stream source
    var useAudio: Boolean = false
    var videoStreamUniqueId: String? = null
    var audioStreamUniqueId: String? = null

    var name: String? = null

    var width: Int? = null
    var height: Int? = null

    /**
     * combinationMark is not declared here, so it is a property inherited from Source.
     */
    constructor(
        id: String?,
        fullscreen: Boolean,
        order: Int?,
        activated: Boolean,
        location: Rect?,
        useAudio: Boolean,
        videoStreamUniqueId: String?,
        audioStreamUniqueId: String?,
        name: String?,
        combinationMark: String?
    ) : super(id, fullscreen, order, activated, location) {
        this.useAudio = useAudio
        this.videoStreamUniqueId = videoStreamUniqueId
        this.audioStreamUniqueId = audioStreamUniqueId
        this.name = name
        this.combinationMark = combinationMark
    }

    /**
     * Builds a copy with a new id and location, carrying over the display flags and stream fields
     * of the given source; other fields keep their defaults.
     */
    constructor(streamSource: StreamSource, id: String?, location: Rect?) : super(id, streamSource.fullscreen, streamSource.order, streamSource.activated, location) {
        this.useAudio = streamSource.useAudio
        this.videoStreamUniqueId = streamSource.videoStreamUniqueId
        this.audioStreamUniqueId = streamSource.audioStreamUniqueId
        this.name = streamSource.name
    }

    /**
     * Does nothing unless addNameInTheMix is set and name is not null or blank.
     */
    fun addNameToCombination() {
        Logger.log(TAG, "addNameToCombination " + addNameInTheMix + " name:" + name + " location:" + location, true)
        if (addNameInTheMix) {
            if (!name.isNullOrBlank()) {
                // The work runs on the main thread 300 ms later.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (!addNameInTheMix) return@postDelayed
                    val bm = ImageUtil.createImageForName((GlobalContext.mainActivity), this)
                    var om: MutableList<OverlayImage>? = (GlobalContext.mainActivity as MainSwitcherActivity).overlayParametersNames!!.overlayImages()
                    // An empty list is replaced as well as a null one, which is why the list is
                    // always written back to the overlay parameters further down.
                    if (om == null || om.isEmpty()) {
                        om = ArrayList()
                    }
                    // Four bytes per pixel: a 200x40 bitmap needs 32,000 bytes. If no buffer is
                    // returned, nothing is added.
                    val b: PacketBuffer? = GlobalContext.lockBuffer(bm.getWidth() * bm.getHeight() * 4)
                    if (b != null) {
                        b.ActualSize(bm.getWidth() * bm.getHeight() * 4)
                        bm.copyPixelsToBuffer(b.Buffer())
                        val image: OverlayImage? = OverlayImage()
                        image!!.location(calculateTextLocation(bm))
                        image.pixelData(b, bm.getWidth(), bm.getHeight())
                        om.add(image)
                        b.Release()
                        bm.recycle()
                        // Any earlier name image is removed first. That call clears
                        // nameOverlayImage, so the new image has to be stored after it.
                        if (nameOverlayImage != null) {
                            removeNameFromCombination();
                        }

                        nameOverlayImage = image;

                        (GlobalContext.mainActivity as MainSwitcherActivity).overlayParametersNames!!.overlayImages(om)
                        Logger.log(TAG, "addNameFromCombination imagePositionInTheList om.size " + om.size, true)

                        // The Overlay source is keyed by the id derived from
                        // overlayParametersNames and is only registered once.
                        if (!(GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.sourceExist(VideoSourceKind.Overlay, (GlobalContext.mainActivity as MainSwitcherActivity).getSourceIdFromOverlayParams((GlobalContext.mainActivity as MainSwitcherActivity).overlayParametersNames))) {
                            (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.setSource(VideoSourceKind.Overlay, (GlobalContext.mainActivity as MainSwitcherActivity).getSourceIdFromOverlayParams((GlobalContext.mainActivity as MainSwitcherActivity).overlayParametersNames), (GlobalContext.mainActivity as MainSwitcherActivity).overlayParametersNames)
                        }
                    }
                }, 300)
            }
        }
    }

    /**
     * Scales by output width over 1280, for both width and height. At 1920 wide the scale is 1.5.
     * With a 1920x1080 frame, a 200x40 bitmap and bottom_right, the size becomes 300x60,
     * top=1080-60-10=1010 and left=1920-300-10=1610, giving (1610,1010,1910,1070). The 10-pixel
     * margin is not scaled. An unknown position leaves the text at the area's top-left corner.
     */
    private fun calculateTextLocation(bm: Bitmap): Rect {
        val widthScale: Float = (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.width().toFloat() / 1280
        Logger.log(TAG, "calculateTextLocation location: " + location)
        var textRect: Rect? = Rect(0, 0, (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.width(), (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.height())
        // A new Rect is made, so the source's own location is never modified.
        location?.let {
            textRect = Rect(it.left, it.top, it.right, it.bottom)
        }
        when (PreferencesManager.getTheme().position) {
            "top_left" -> {
                textRect?.top = textRect?.top!! + 10
                textRect?.left = textRect?.left!! + 10
            }
            "top_center" -> {
                textRect?.top = textRect?.top!! + 10
                // Centres the scaled width in the area: with left 0, right 1920 and width 300,
                // left becomes (1920-300)/2=810.
                textRect?.left = (textRect?.left!! + (textRect?.right!! - textRect?.left!! - bm.width * (widthScale)) / 2).toInt()
            }
            "top_right" -> {
                textRect?.top = textRect?.top!! + 10
                textRect?.left = (textRect?.right!! - bm.width * (widthScale) - 10).toInt()
            }
            "bottom_left" -> {
                textRect?.top = (textRect?.bottom!! - bm.height * (widthScale) - 10).toInt()
                textRect?.left = textRect?.left!! + 10
            }
            "bottom_center" -> {
                textRect?.top = (textRect?.bottom!! - bm.height * (widthScale) - 10).toInt()
                textRect?.left = (textRect?.left!! + (textRect?.right!! - textRect?.left!! - bm.width * (widthScale)) / 2).toInt()
            }
            "bottom_right" -> {
                textRect?.top = (textRect?.bottom!! - bm.height * (widthScale) - 10).toInt()
                textRect?.left = (textRect?.right!! - bm.width * (widthScale) - 10).toInt()
            }
        }
        // Right and bottom always follow from the final top-left corner plus the scaled bitmap
        // size.
        textRect?.right = (textRect?.left!! + bm.width * (widthScale)).toInt()
        textRect?.bottom = (textRect?.top!! + bm.height * (widthScale)).toInt()
        Logger.log(TAG, "calculateTextLocation calculated $textRect", true)
        return textRect!!
    }

    fun removeNameFromCombination() {
        Logger.log(TAG, "removeNameFromCombination $nameOverlayImage", true)
        // Returns without clearing nameOverlayImage when the activity or its video source is
        // missing.
        if (nameOverlayImage == null || GlobalContext.mainActivity == null || (GlobalContext.mainActivity as MainSwitcherActivity).videoSource == null) return
        val om: MutableList<OverlayImage>? = (GlobalContext.mainActivity as MainSwitcherActivity).overlayParametersNames!!.overlayImages()
        if (om != null && !om.isEmpty()) {
            val imagePositionInTheList = om.indexOf(nameOverlayImage)
            Logger.log(TAG, "removeNameFromCombination imagePositionInTheList$imagePositionInTheList", true)
            Logger.log(TAG, "removeNameFromCombination imagePositionInTheList om.size " + (if (om == null) 0 else om.size), true)
            if ((GlobalContext.mainActivity as MainSwitcherActivity).overlayParametersNames != null && imagePositionInTheList >= 0) {
                // The pixel data is cleared before the entry is dropped from the list.
                om[imagePositionInTheList]?.pixelData(null, 0, 0)
                om?.removeAt(imagePositionInTheList)
            }
            Logger.log(TAG, "removeNameFromCombination imagePositionInTheList om.size " + (if (om == null) 0 else om.size), true)
            val sourceExistInMix = (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.sourceExist(VideoSourceKind.Overlay, (GlobalContext.mainActivity as MainSwitcherActivity).getSourceIdFromOverlayParams((GlobalContext.mainActivity as MainSwitcherActivity).overlayParametersNames))
            // When the list is empty the Overlay source is removed. Otherwise, including when the
            // source is not registered, the list is pushed back to the overlay parameters.
            if (sourceExistInMix && (om == null || om.isEmpty())) {
                Logger.log(TAG, "removeNameFromCombination command remove source")
                (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.removeSource(VideoSourceKind.Overlay, (GlobalContext.mainActivity as MainSwitcherActivity).getSourceIdFromOverlayParams((GlobalContext.mainActivity as MainSwitcherActivity).overlayParametersNames))
            } else {
                Logger.log(TAG, "removeNameFromCombination command update source")
                (GlobalContext.mainActivity as MainSwitcherActivity).overlayParametersNames!!.overlayImages(om)
            }
        }
        // Cleared even when the list was null or empty, so a later add won't try to remove a stale
        // image.
        nameOverlayImage = null
    }
}

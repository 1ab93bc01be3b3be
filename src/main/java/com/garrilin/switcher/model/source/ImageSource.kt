/*
 * Represents an image stored with Room that can be drawn as a static overlay on the live video
 * frame. addToLiveStream works out a pixel rectangle, decodes the image file and appends its
 * pixels as an OverlayImage to one of the main activity's three overlay parameter sets,
 * registering that overlay with the video source if it is not there yet. removeFromLiveStream
 * takes out the same OverlayImage, drops the overlay source once its list is empty or else pushes
 * the shorter list, and clears the cached parameters and location. removeFromAdapter either hides
 * a user upload by updating its row, or deletes the file and the row.
 */
package com.garrilin.switcher.model.source

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.garrilin.switcher.R
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.model.Source
import com.garrilin.switcher.model.Template
import com.garrilin.switcher.ui.activity.MainSwitcherActivity
import com.garrilin.switcher.util.Logger
import com.garrilin.switcher.util.constants.AppConstants
import com.galleno.capture.VideoSourceAdditionalParameters
import com.galleno.capture.VideoSourceKind
import com.galleno.common.GlobalContext
import com.galleno.media.OverlayImage
import java.io.File
import java.io.Serializable
import java.util.Date

@Entity
open class ImageSource : Source, Serializable {
    @Transient
    private val TAG = ImageSource::class.java.name
    /**
     * Set set by getOverlayParam and reset to null by removeFromLiveStream, so each new add picks
     * a set again from the zOrder at that moment; excluded from Java serialization.
     */
    @Transient
    var overlayParameters: VideoSourceAdditionalParameters? = null
    /**
     * The entry this source appended to the overlay list; removeFromLiveStream finds it by indexOf
     * in that list, and it stays null if decoding or buffer locking failed.
     */
    @Transient
    var overlayImage: OverlayImage? = null
    /**
     * Stored under the column name isBackground, not the property name; when true and location is
     * unset, the rectangle covers the whole video source frame.
     */
    @ColumnInfo(name = "isBackground")
    var useAsFullscreen: Boolean = false//true - image covers the whole video frame
    /**
     * Decides what removeFromAdapter does: uploads are only hidden, other images lose their file
     * and row.
     */
    @ColumnInfo(name = "isUserUpload")
    var userUpload: Boolean = false
    var overlay = true
    var showOnDashboard = true//for user uploads
    @PrimaryKey(autoGenerate = true)
    var uid: Long? = null
    /**
     * width, height, x and y are in a 1280 px wide layout and must be non-null for a
     * non-fullscreen add with no location, because addToLiveStream reads them with !!.
     */
    var width: Int? = null
    var height: Int? = null
    var x: Int? = null
    var y: Int? = null
    var lastFrame: String? = null
    var filePath720p: String? = null
    var animationDuration: Int? = null

    /**
     * Alias of filePath720p; addToLiveStream stops early while it is null.
     */
    val filePath: String?
        get() = filePath720p

    var type: String? = null

    constructor(
        id: String?,
        fullscreen: Boolean,
        order: Int?,
        uid: Long?,
        width: Int?,
        height: Int?,
        x: Int?,
        y: Int?,
        lastFrame: String?,
        filePath720p: String?,
        animationDuration: Int?,
        type: String?,
        overlay: Boolean
    ) : super(id, fullscreen, order) {
        this.uid = uid
        this.width = width
        this.height = height
        this.x = x
        this.y = y
        this.lastFrame = lastFrame
        this.filePath720p = filePath720p
        this.animationDuration = animationDuration
        this.type = type
        createdTimestamp = Date().time
        this.overlay = overlay
    }

    /**
     * Builds an image from a template with order 0, no uid so Room generates one, and no file path
     * or animation duration yet.
     */
    @Ignore
    constructor(template: Template) : this(
        template.id, template.fullscreen, 0, null, template.imageWidth, template.imageHeight,
        template.x, template.y, template.lastFrame, null, null, template.type,template.overlay
    ) {

    }

    /**
     * Copies a combination source, keeping its uid and zOrder but always with overlay set to
     * false.
     */
    @Ignore
    constructor(combinationSource: CombinationSource) : this(
        combinationSource.id, combinationSource.fullscreen,
        combinationSource.zOrder, combinationSource.uid, combinationSource.width, combinationSource.height,
        combinationSource.x, combinationSource.y, combinationSource.lastFrame, null, null, combinationSource.type, false
    ) {

    }

    /**
     * Shows lastFrame as a URI only when it is non-blank; otherwise the ImageView keeps whatever
     * it showed before.
     */
    override fun previewSource(previewView: View) {
        val imageView = previewView as ImageView
        lastFrame?.let {
            if (it.isNotBlank()) {
                val uri: Uri = Uri.parse(it)
                imageView.setImageURI(uri)
            }
        }
        adapterSourceUiChangesListener?.apply {
            setSourceTypeIcon(R.drawable.ic_image_24dp)
        }
    }

    /**
     * Scaling example: a 1920 px wide video source gives scale 1.5, so x=100, y=50, width=200,
     * height=100 becomes Rect(150, 75, 450, 225).
     */
    override fun addToLiveStream(from: String, zOrder: Int): Int {
        super.addToLiveStream(from, zOrder)
        Logger.log(TAG, "addToLiveStream, adding the image to stream type: $type from: $from", true)
        Logger.log(
            TAG,
            "addToLiveStream, adding the image to stream filePath: " + filePath,
            true
        )
        Logger.log(
            TAG,
            "addToLiveStream, adding the image to stream location: $location",
            true
        )
        // With no file the zOrder is returned unchanged and the source is not marked activated.
        filePath ?: return zOrder

        Logger.log(TAG, "addToLiveStream location1: $location")
        Logger.log(TAG, "addToLiveStream location1: $location")

        // A location that is already set is used as it is; removeFromLiveStream clears it so the
        // next add computes it again.
        if (location == null) {
            if (useAsFullscreen) {
                location = Rect(
                    0, 0,
                    (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.width(),
                    (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.height()
                )
            } else {
                Logger.log(
                    TAG,
                    "addToLiveStream original location1: " + Rect(
                        x!!,
                        y!!, x!! + this.width!!,
                        y!! + this.height!!
                    )
                )
                // positions are defined for a 1280 px wide frame
                val scale =
                    ((GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.width() / 1280f)
                location = Rect(
                    (x!! * scale).toInt(), (y!! * scale).toInt(),
                    ((x!! + width!!) * scale).toInt(), ((y!! + height!!) * scale).toInt(),
                )

            }
        }
        Logger.log(TAG, "addToLiveStream location2: $location")
        // decodeFile yields null for a missing or unreadable file; then no overlay is added, yet
        // the source is still marked activated below.
        val bm: Bitmap? = BitmapFactory.decodeFile(filePath!!)
        if (bm != null) {
            Logger.log(TAG, "addToLiveStream image url: $filePath")
            Logger.log(TAG, "addToLiveStream image bm.width: " + bm.width)
            Logger.log(TAG, "addToLiveStream image bm.height: " + bm.height)
            overlayImage = addOverlayStaticBitmap(bm, location!!)
        }

        // A fullscreen image joins the fullscreen list only when it is neither in a combination
        // nor being prepared for one.
        if (isSourceFullscreen()) {
            if (combinationMark.isNullOrBlank() && combinationMarkPreparing.isNullOrBlank()) {
                Logger.log(
                    TAG,
                    "addToLiveStream addToFullscreenSourceList: combinationMark $combinationMark combinationMarkPreparing $combinationMarkPreparing"
                )
                adapterSourceUiChangesListener?.addToFullscreenSourceList(this)
            }
        }

        activated = true
        adapterSourceUiChangesListener?.setActivated(this)
        return zOrder
    }

    /**
     * Needs 4 bytes per pixel, so a 200x100 bitmap locks 80000 bytes. When lockBuffer returns null
     * nothing is added and null is returned. The bitmap is recycled after copying, so the caller
     * must not reuse it. When the existing list is null or empty, a new list is made, so writing
     * it back with overlayImages(om) is what attaches the image.
     */
    private fun addOverlayStaticBitmap(bm: Bitmap?, location: Rect): OverlayImage? {
        var overlayImage: OverlayImage? = null
        bm?.let { image ->
            Logger.log(TAG, "addOverlayStaticBitmap bm: $image")
            val overlayImages: MutableList<OverlayImage?>? = getOverlayParam()?.overlayImages()
            val om: MutableList<OverlayImage?> =
                if (overlayImages.isNullOrEmpty()) mutableListOf() else overlayImages
            val dataSize: Int = image.width * image.height * 4
            GlobalContext.lockBuffer(dataSize)?.let { commonBuffer ->
                commonBuffer.ActualSize(dataSize)
                image.copyPixelsToBuffer(commonBuffer.Buffer())
                val newOverlayImage = OverlayImage()
                overlayImage = newOverlayImage
                newOverlayImage.location(location)
                newOverlayImage.pixelData(commonBuffer, image.width, image.height)
                om.add(newOverlayImage)
                commonBuffer.Release()
                image.recycle()
                getOverlayParam()?.overlayImages(om)
                // The overlay source is registered only when no overlay with this parameter set's
                // id exists yet, so images that share a set share a single source.
                if (!(GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.sourceExist(
                        VideoSourceKind.Overlay, (GlobalContext.mainActivity as MainSwitcherActivity).getSourceIdFromOverlayParams(
                            getOverlayParam()))) {
                    (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.setSource(
                        VideoSourceKind.Overlay,
                        (GlobalContext.mainActivity as MainSwitcherActivity).getSourceIdFromOverlayParams(
                            getOverlayParam()),
                        getOverlayParam())
                }
            }
        }
        return overlayImage
    }

    /**
     * Fullscreen images and Z_ORDER_0 map to set 0, Z_ORDER_1 maps to set 1, and any other zOrder
     * maps to set 2. The result is cached until removeFromLiveStream clears it.
     */
    private fun getOverlayParam(): VideoSourceAdditionalParameters? {
        if (overlayParameters == null) {
            overlayParameters = if (isSourceFullscreen() || zOrder == AppConstants.Z_ORDER_0) {
                (GlobalContext.mainActivity as MainSwitcherActivity).overlayParameters0!!
            } else if (zOrder == AppConstants.Z_ORDER_1) {
                (GlobalContext.mainActivity as MainSwitcherActivity).overlayParameters1!!
            } else {
                (GlobalContext.mainActivity as MainSwitcherActivity).overlayParameters2!!
            }
            Logger.log(
                TAG,
                "$id getOverlayParam new: " + overlayParameters?.zOrder()
            )
        }
        Logger.log(
            TAG,
            "$id getOverlayParam zOrder: " + overlayParameters?.zOrder()
        )
        return overlayParameters
    }

    override fun removeFromLiveStream() {
        super.removeFromLiveStream()
        Logger.log(TAG, "removeFromLiveStream overlayImage: $overlayImage")
        getOverlayParam()?.let {
            overlayImage?.let {
                val overlayImagesList = getOverlayParam()?.overlayImages()
                val imagePositionInTheList = overlayImagesList?.indexOf(overlayImage)
                Logger.log(TAG, "removeFromLiveStream overlayImagesList: $overlayImagesList")
                Logger.log(TAG, "removeFromLiveStream imagePositionInTheList: $imagePositionInTheList")
                if (overlayImagesList != null && imagePositionInTheList != null && imagePositionInTheList >= 0) {
                    // Clears the entry's pixel data before taking it out of the list.
                    overlayImagesList[imagePositionInTheList]?.pixelData(null, 0, 0)
                    overlayImagesList.removeAt(imagePositionInTheList)
                }
                Logger.log(TAG, "removeFromLiveStream command overlayImage om?.size: " + overlayImagesList?.size)

                // The overlay source is removed only when it exists and no images are left; in
                // every other case, including when the source is absent, the current list is
                // written back.
                if ((GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.sourceExist(VideoSourceKind.Overlay, (GlobalContext.mainActivity as MainSwitcherActivity).getSourceIdFromOverlayParams(getOverlayParam())) && (overlayImagesList == null || overlayImagesList.isEmpty())
                ) {
                    Logger.log(TAG, "removeFromLiveStream command remove source")
                    (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.removeSource(VideoSourceKind.Overlay, (GlobalContext.mainActivity as MainSwitcherActivity).getSourceIdFromOverlayParams(getOverlayParam()))
                } else {
                    Logger.log(TAG, "removeFromLiveStream command update source")
                    getOverlayParam()?.overlayImages(overlayImagesList)
                }

                if (isSourceFullscreen()) {
                    // Unlike addToLiveStream, this checks only combinationMark and not
                    // combinationMarkPreparing.
                    if (combinationMark.isNullOrBlank()) {
                        adapterSourceUiChangesListener?.removeFromFullscreenSourceList(this)
                    }
                }
                overlayImage = null
            }
        }
        // These run even when no overlay image was added, so a failed add still leaves the source
        // inactive with its cached state cleared.
        overlayParameters = null
        location = null
        activated = false
        adapterSourceUiChangesListener?.setActivated(this)
    }

    override fun removeFromAdapter() {
        if (userUpload) {
            // The row is kept and only hidden, so the uploaded image can still be found in the
            // database.
            showOnDashboard = false//for user uploads
            Logger.log(TAG, "removeFromAdapter $this")
            AppController.databaseInstance.imageSourceDao().update(this)
        } else {
            try {
                // A failed delete that returns false passes silently; only thrown exceptions are
                // logged, and the row is deleted either way.
                filePath720p?.also { File(it).delete() }
            } catch (e: Exception) {
                Logger.logError(TAG, "cannot delete ", true)
            }
            AppController.databaseInstance.imageSourceDao().delete(this)
        }
        super.removeFromAdapter()
    }

    /**
     * Images carry no audio or video stream, so these toggles do nothing and both stream checks
     * report false.
     */
    override fun setVideoOnOrOff() {
    }

    override fun setAudioOnOrOff() {
    }

    override fun addAudioToLiveStream() {
    }

    override fun removeAudioFromLiveStream() {
    }

    override fun streamHasAudio(): Boolean {
        return false
    }

    override fun streamHasVideo(): Boolean {
        return false
    }

    /**
     * Adds nothing to the superclass text.
     */
    override fun toString(): String {
        val result: StringBuilder = StringBuilder(super.toString())
        return result.toString()
    }

}

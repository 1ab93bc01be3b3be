/*
 * Lets several other sources (stream or image) appear together as one live layout, and stores that
 * layout's data with Room. addToLiveStream loads an optional background image and walks the
 * transient combinations list. It sends each stream source to the live stream one layer above its
 * entry. It groups image sources into layer 0 or layer 1 and hands them to the main activity's
 * overlayParameters0/1, then registers the "main_overlay_behind_0/1" overlay sources when they are
 * missing. removeFromLiveStream reverses this: it pulls the bitmaps from both layers, removes the
 * stream sources, clears marks and activation, and detaches each source from its entry.
 * removeFromAdapter deletes the stored files and the database rows keyed by uid.
 */
package com.garrilin.switcher.model.source

import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Handler
import android.view.View
import android.widget.ImageView
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.garrilin.switcher.R
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.model.Source
import com.garrilin.switcher.model.Template
import com.garrilin.switcher.model.TemplateCombination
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
class CombinationSource : Source, Serializable {
    @Transient
    private val TAG = CombinationSource::class.java.name
    /**
     * Null until Room generates it on insert. removeFromAdapter uses it as the key for deleting
     * the option rows and the record, so it must be set by then.
     */
    @PrimaryKey(autoGenerate = true)
    var uid: Long? = null
    /**
     * width, height, x and y come from the Template in the template constructor; the
     * CombinationOption constructor leaves them null.
     */
    var width: Int? = null
    var height: Int? = null
    var x: Int? = null
    var y: Int? = null
    /**
     * Holds a URI string that previewSource shows only when it is not blank.
     */
    var lastFrame: String? = null
    /**
     * filePath and filePathOpposite name files that removeFromAdapter deletes from disk.
     */
    var filePath: String? = null
    var filePathOpposite: String? = null
    var animationDuration: Int? = null
    var type: String? = null
    var combinationPreparing: Boolean = false
    var combinationAddAutomatically: Boolean = false
    /**
     * Decides whether addToLiveStream draws frame overlays and whether removeCombination removes
     * them again.
     */
    var addFrame = false
    /**
     * Null or -1 means there is no background; any other value is looked up in the image source
     * table in addToLiveStream.
     */
    var backgroundSourceId: Long? = -1L
    /**
     * Not stored by Room, so it only has a value when the secondary constructor is given one.
     */
    @Ignore
    var commentBitmap: Bitmap? = null


    @Transient
    var overlayImage: OverlayImage? = null

    /**
     * Not persisted, so it must be assigned before addToLiveStream. When it is null or empty,
     * addToLiveStream returns after the background step without activating this source.
     */
    @Transient
    var combinations: List<TemplateCombination.Combination>? = null

    /**
     * Set by addToLiveStream from the database. removeCombination adds it to the layer 0 removal
     * list so the background bitmap goes away with the layout.
     */
    @Transient
    var backgroundSource: ImageSource? = null

    @Transient
    private var delayedHandler: Handler? = null

    @Transient
    private var animationHandler: Handler? = null

    /**
     * This is the constructor Room can use. It stamps createdTimestamp with the current time
     * whenever it runs.
     */
    constructor(id: String?, fullscreen: Boolean, order: Int?, uid: Long?, width: Int?, height: Int?, x: Int?, y: Int?, lastFrame: String?, filePath: String?, filePathOpposite: String?, animationDuration: Int?, type: String?, backgroundSourceId: Long) : super(id, fullscreen, order) {
        this.uid = uid
        this.width = width
        this.height = height
        this.x = x
        this.y = y
        this.lastFrame = lastFrame
        this.filePath = filePath
        this.filePathOpposite = filePathOpposite
        this.animationDuration = animationDuration
        this.type = type
        this.backgroundSourceId = backgroundSourceId
        createdTimestamp = Date().time
    }

    /**
     * Hidden from Room. It also takes an activation flag and a location, and it never sets
     * backgroundSourceId, so that field keeps its default of -1.
     */
    @Ignore
    constructor(id: String?, fullscreen: Boolean, order: Int?, activated: Boolean, location: Rect?, uid: Long?, width: Int?, height: Int?, x: Int?, y: Int?, lastFrame: String?, filePath: String?, filePathOpposite: String?, animationDuration: Int?, type: String?, commentBitmap: Bitmap? = null) : super(id, fullscreen, order, activated, location) {
        this.uid = uid
        this.width = width
        this.height = height
        this.x = x
        this.y = y
        this.lastFrame = lastFrame
        this.filePath = filePath
        this.filePathOpposite = filePathOpposite
        this.animationDuration = animationDuration
        this.type = type
        this.commentBitmap = commentBitmap
        createdTimestamp = Date().time
    }


    /**
     * Builds an inactive source at order 0 with no location and no uid, so Room assigns one on
     * insert. Size, position, last frame and type come from the template.
     */
    @Ignore
    constructor(template: Template) : this(template.id, template.fullscreen, 0, false, null, null, template.imageWidth, template.imageHeight, template.x, template.y, template.lastFrame, null, null, null, template.type)

    /**
     * The option argument is not read. The result is a fullscreen source of type "combination"
     * with every other field left null.
     */
    @Ignore
    constructor(template: TemplateCombination.CombinationOption) : this(null, true, 0, false, null, null, null, null, null, null, null, null, null, null, "combination")

    /**
     * The view must be an ImageView, or the cast throws. The type icon is set even when no last
     * frame is shown.
     */
    override fun previewSource(previewView: View) {
        val imageView = previewView as ImageView
        if (!lastFrame.isNullOrBlank()) {
            imageView.setImageURI(Uri.parse(lastFrame!!))
        }
        adapterSourceUiChangesListener?.setSourceTypeIcon(R.drawable.ic_view_compact_24dp)
    }

    override fun setVideoOnOrOff() {
    }

    override fun setAudioOnOrOff() {
    }

    /**
     * Works in three stages: background, then each combination entry, then overlay registration.
     * It returns the zOrder it was given, unchanged.
     */
    override fun addToLiveStream(from: String, zOrder: Int): Int {
        super.addToLiveStream(from, zOrder)
        Logger.log(TAG, "addToLiveStream adding the image to stream type: $type from: $from", true)
        Logger.log(TAG, "addToLiveStream zOrder: $zOrder", true)
        Logger.log(TAG, "addToLiveStream filePath: $filePath", true)
        Logger.log(TAG, "addToLiveStream location: $location", true)
        Logger.log(TAG, "addToLiveStream backgroundSourceId $backgroundSourceId")
        Logger.log(TAG, "addToLiveStream backgroundSourceId $uid")
        val allImagesSources0 = ArrayList<ImageSource>()
        val allImagesSources1 = ArrayList<ImageSource>()
        val allImagesSources2 = ArrayList<ImageSource>()
        // Both null and the default -1 skip the background lookup.
        if (backgroundSourceId != null && backgroundSourceId != -1L) {
            val imagesSourcesDao = AppController.databaseInstance.imageSourceDao()
            backgroundSource = imagesSourcesDao.getByUid(backgroundSourceId!!)
            backgroundSource?.apply {
                this.zOrder = AppConstants.Z_ORDER_0
                // The background covers the whole video source. For example, a 1280×720 source
                // gives Rect(0, 0, 1280, 720).
                location = Rect(0, 0, (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.width(), (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.height())
                overlayParameters = (GlobalContext.mainActivity as MainSwitcherActivity).overlayParameters0
                allImagesSources0.add(this)

                // Registers layer 0 here so the background has an overlay source even when no
                // image entry lands on layer 0.
                if (!(GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.sourceExist(VideoSourceKind.Overlay, "main_overlay_behind_0")) {
                    (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.setSource(VideoSourceKind.Overlay,
                            "main_overlay_behind_0", (GlobalContext.mainActivity as MainSwitcherActivity).overlayParameters0)
                }
            }
        }

        Logger.log(TAG, "addToLiveStream allImagesSources0.size " + allImagesSources0.size)

        // Iterate all combinations and add each one at a time
        // to the specific layer accordingly
        if(combinations.isNullOrEmpty()) {
            return zOrder
        }

        combinations?.forEach {
            Logger.log(TAG, "addToLiveStream activated  " + it.source?.activated)
            // Promotes the pending mark to the shown mark and clears the pending one, so the
            // adapter displays the committed state.
            it.source?.combinationMark = it.source?.combinationMarkPreparing
            it.source?.combinationMarkPreparing = null
            it.source?.adapterSourceUiChangesListener?.setCombinationMark(it.source!!)

            Logger.log(TAG, "adding comb it.zOrder:" + it.zOrder)
            Logger.log(TAG, "adding comb it.name:" + it.name)
            // Stream sources go one layer above their entry's zOrder. For example, an entry at
            // zOrder 1 streams at 2, and its audio is added as well.
            if (it.source is StreamSource) {
                val source = it.source as StreamSource
                source.addToLiveStream("combination-addToLiveStream", it.zOrder + 1)
                source.addAudioToLiveStream()
            } else if (it.source is ImageSource) {
                val source = it.source as ImageSource
                // Image entries at layer 0 or 1 get that layer's shared parameters. An entry with
                // any other zOrder is put in neither list, though it is still marked activated
                // below.
                if (it.zOrder == AppConstants.Z_ORDER_0) {
                    Logger.log(TAG, source.id.toString() + " getOverlayParam set1 = overlayParameters0:")
                    source.zOrder = AppConstants.Z_ORDER_0
                    source.overlayParameters = (GlobalContext.mainActivity as MainSwitcherActivity).overlayParameters0
                    allImagesSources0.add(source)
                } else if(it.zOrder == AppConstants.Z_ORDER_1){
                    Logger.log(TAG, source.id.toString() + " getOverlayParam set1 = overlayParameters1:")
                    source.zOrder = AppConstants.Z_ORDER_1
                    allImagesSources1.add(source)
                    source.overlayParameters = (GlobalContext.mainActivity as MainSwitcherActivity).overlayParameters1
                }
            }

            // Every entry must hold a non-null source here, because of the non-null assertion.
            it.source!!.activated = true
            it.source!!.adapterSourceUiChangesListener?.setActivated(it.source!!)
        }

        // Frames are added before the static bitmaps, and only when addFrame is set.
        if (addFrame) {
            addFrames()
        }

        (GlobalContext.mainActivity as MainSwitcherActivity).addOverlayStaticBitmaps(allImagesSources0, (GlobalContext.mainActivity as MainSwitcherActivity).overlayParameters0)
        (GlobalContext.mainActivity as MainSwitcherActivity).addOverlayStaticBitmaps(allImagesSources1, (GlobalContext.mainActivity as MainSwitcherActivity).overlayParameters1)

        // register the overlay sources of layer 0 and 1 if they are missing and have images
        if (!(GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.sourceExist(VideoSourceKind.Overlay, "main_overlay_behind_0")) {
            // overlayParameters0 must be non-null. The layer 0 source is only registered when it
            // actually holds images.
            val listStatic0Back = (GlobalContext.mainActivity as MainSwitcherActivity).overlayParameters0!!.overlayImages()
            if (listStatic0Back != null && listStatic0Back.isNotEmpty()) {
                (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.setSource(VideoSourceKind.Overlay, "main_overlay_behind_0", (GlobalContext.mainActivity as MainSwitcherActivity).overlayParameters0)
            }
        }
        // Does the same for layer 1, with overlayParameters1.
        if (!(GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.sourceExist(VideoSourceKind.Overlay, "main_overlay_behind_1")) {
            val listStatic1Back = (GlobalContext.mainActivity as MainSwitcherActivity).overlayParameters1!!.overlayImages()
            if (listStatic1Back != null && listStatic1Back.isNotEmpty()) {
                (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.setSource(VideoSourceKind.Overlay, "main_overlay_behind_1", (GlobalContext.mainActivity as MainSwitcherActivity).overlayParameters1)
            }
        }

        Logger.log(TAG, "addFrame $addFrame size:${allImagesSources2.size}")
        // Lists this source as fullscreen at the zOrder the caller passed in, then marks it
        // active.
        adapterSourceUiChangesListener?.addToFullscreenSourceList(this, zOrder)

        activated = true
        adapterSourceUiChangesListener?.setActivated(this)

        return zOrder
    }

    /**
     * Returns the shared layer 0 parameters and throws if the main activity has none.
     */
    private fun getOverlayParam(): VideoSourceAdditionalParameters {
        return (GlobalContext.mainActivity as MainSwitcherActivity).overlayParameters0!!
    }


    /**
     * Creates parameters at the overlay zOrder and registers an overlay source named after uid, so
     * uid must be non-null.
     */
    @Throws(Exception::class)
    private fun newOverlayparamsAnim(): VideoSourceAdditionalParameters {
        Logger.log(TAG, "newOverlayparams: " + uid, false)
        val vsap = VideoSourceAdditionalParameters()
        vsap.zOrder(AppConstants.Z_ORDER_OVERLAY)

        (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.setSource(VideoSourceKind.Overlay, uid!!.toString(), vsap)
        return vsap
    }

    override fun addAudioToLiveStream() {
    }

    /**
     * This source reports no video or audio of its own; the audio and video calls above are
     * no-ops.
     */
    override fun streamHasVideo(): Boolean {
        return false
    }

    override fun streamHasAudio(): Boolean {
        return false
    }

    override fun removeAudioFromLiveStream() {
    }

    /**
     * Runs the parent removal first, then tears down the combination, then clears the location and
     * activation.
     */
    override fun removeFromLiveStream() {
        super.removeFromLiveStream()
        Logger.log(TAG, "removeFromLiveStream overlayImage: $overlayImage")
        removeCombination()
        location = null
        activated = false
        adapterSourceUiChangesListener?.setActivated(this)
    }

    /**
     * Works in two passes. It first removes the image bitmaps from each layer, then resets every
     * entry's source.
     */
    private fun removeCombination() {
        val allImagesSourcesToRemove0 = ArrayList<Source?>()
        val allImagesSourcesToRemove1 = ArrayList<Source?>()

        if (!combinations.isNullOrEmpty()) {
            // Sorts image sources by the zOrder that addToLiveStream gave them, so they leave the
            // same layer they joined.
            allImagesSourcesToRemove0.addAll(combinations!!.filter {
                it.source is ImageSource && it.source!!.zOrder == AppConstants.Z_ORDER_0
            }.map { it.source })
            allImagesSourcesToRemove1.addAll(combinations!!.filter {
                it.source is ImageSource && it.source!!.zOrder == AppConstants.Z_ORDER_1
            }.map { it.source })

            // The background always belongs to layer 0.
            backgroundSource?.let {
                allImagesSourcesToRemove0.add(it)
            }

            if (addFrame) {
                removeFramesFromCombination()
            }

            (GlobalContext.mainActivity as MainSwitcherActivity).removeOverlayStaticBitmaps(allImagesSourcesToRemove0, (GlobalContext.mainActivity as MainSwitcherActivity).overlayParameters0, "id=0")
            (GlobalContext.mainActivity as MainSwitcherActivity).removeOverlayStaticBitmaps(allImagesSourcesToRemove1, (GlobalContext.mainActivity as MainSwitcherActivity).overlayParameters1, "id=1")

            // Stream sources are taken off the stream and their audio removed. Image sources lose
            // their overlay parameters.
            combinations!!.forEach {
                if (it.source != null) {
                    if (it.source is StreamSource) {
                        val source = it.source as StreamSource
                        source.removeFromLiveStream()
                        source.removeAudioFromLiveStream()
                    } else if (it.source is ImageSource) {
                        val source = it.source as ImageSource
                        source.overlayParameters = null
                    }

                    it.source?.combinationMark = null
                    it.source?.adapterSourceUiChangesListener?.setCombinationMark(it.source!!)
                    it.source?.activated = false
                    it.source?.adapterSourceUiChangesListener?.setActivated(it.source!!)
                    // Detaches the source from its entry, so combinations must be filled again
                    // before the next addToLiveStream.
                    it.source = null
                }
            }
        }

        // Runs even when there are no combinations, so this source always leaves the fullscreen
        // list.
        adapterSourceUiChangesListener?.removeFromFullscreenSourceList(this)
    }

    /**
     * Errors while deleting a file are logged and do not stop the database cleanup. File.delete
     * returns false for a missing file instead of throwing.
     */
    override fun removeFromAdapter() {
        try {
            filePath?.let {
                val fdelete = File(filePath!!)
                fdelete.delete()
            }
        } catch (e: Exception) {
            Logger.logError(TAG, "cannot delete $filePath", true)
        }

        try {
            filePathOpposite?.let {
                val fdelete = File(filePathOpposite!!)
                fdelete.delete()
            }
        } catch (e: Exception) {
            Logger.logError(TAG, "cannot delete $filePathOpposite", true)
        }

        Logger.log(TAG, "removeFromAdapter delete CombinationSource $uid")
        val combinationOptionsDao = AppController.databaseInstance.combinationOptionsDao()
        // Deletes the option rows before the combination record. Both steps need a non-null uid.
        combinationOptionsDao.deleteAll(uid!!)
        val combinationDao = AppController.databaseInstance.combinationDao()
        combinationDao.deleteById(uid!!)

        // The parent's adapter removal runs last, after the files and rows are gone.
        super.removeFromAdapter()
    }

    /**
     * Draws one frame image around each combination entry and installs them all as the
     * "main_overlay_frames" source. combinations must be non-null.
     */
    @Throws(Exception::class)
    fun addFrames() {
        // A single raw resource stream is opened once and given to every frame overlay image.
        val frameStream = GlobalContext.context.resources.openRawResource(R.raw.frame)
        val listStatic2 = ArrayList<OverlayImage>()
        combinations!!.forEach {
            // combination coordinates are relative to a 960 px wide canvas
            val scale = (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.width() / 960f
            Logger.log(TAG, "setSourceToCombination scale $scale")

            // Scales the canvas coordinates to the video. For example, a 1920 px wide video gives
            // a scale of 2, so x=100, y=50, w=480, h=270 becomes Rect(200, 100, 1160, 640).
            val rect = Rect(
                    (it.x * scale).toInt(),
                    (it.y * scale).toInt(),
                    ((it.x + it.width) * scale).toInt(),
                    ((it.y + it.height) * scale).toInt()
            )

            Logger.log(TAG, "addFrame location $rect")
            val overlayImage = OverlayImage()
            overlayImage.location(rect)
            overlayImage.stream(frameStream)

            listStatic2.add(overlayImage)
        }

        (GlobalContext.mainActivity as MainSwitcherActivity).overlayParametersFrames!!.overlayImages(listStatic2)
        if (!(GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.sourceExist(VideoSourceKind.Overlay, "main_overlay_frames")) {
            (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.setSource(VideoSourceKind.Overlay, "main_overlay_frames", (GlobalContext.mainActivity as MainSwitcherActivity).overlayParametersFrames)
        }
    }

    /**
     * Removes the whole frames overlay source if it exists, rather than removing single images.
     */
    private fun removeFramesFromCombination() {
        Logger.log(TAG, "removeFrameFromCombination ${frameOverlayImage}", true)
        if ((GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.sourceExist(VideoSourceKind.Overlay, "main_overlay_frames")) {
            (GlobalContext.mainActivity as MainSwitcherActivity).videoSource!!.removeSource(VideoSourceKind.Overlay, "main_overlay_frames")
        }
    }
}

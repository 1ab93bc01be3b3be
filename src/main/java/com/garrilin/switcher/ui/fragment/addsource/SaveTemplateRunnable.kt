/*
 * Turns a downloaded template into a stored animation source. It fetches the image at gifUrl to
 * build and save a last-frame picture, downloads the same URL again into a new GIF file, fills in
 * the source and writes it to the database. It then hands the source to MainSwitcherActivity on
 * the UI thread. The blocking downloads and the final runOnUiThread hop mean it is meant for a
 * worker thread. animationSource.element must hold an AnimationSource throughout.
 */
package com.garrilin.switcher.ui.fragment.addsource

import com.garrilin.switcher.fcm.FirebaseAnalyticsTracker
import com.garrilin.switcher.application.AppController
import com.garrilin.switcher.model.source.AnimationSource
import com.garrilin.switcher.ui.activity.MainSwitcherActivity
import com.garrilin.switcher.util.FileUtil
import com.garrilin.switcher.util.Helper
import com.garrilin.switcher.util.ImageUtil
import com.garrilin.switcher.util.Logger
import java.io.FileOutputStream
import java.io.InputStream
import kotlin.jvm.internal.Ref

internal class SaveTemplateRunnable(
    private val fragment: TemplateDetailsFragment,
    private val animationSource: Ref.ObjectRef<*>
) : Runnable {

    override fun run() {
        // Taken before the downloads: the user may close the screen meanwhile.
        val activity = fragment.requireActivity()
        // The last-frame file is named from the template id plus 8 random characters, so repeated
        // saves of one template get distinct names.
        val bitmap = ImageUtil.getBitmapFromURL(fragment.gifUrl)
        (animationSource.element as AnimationSource).setLastFrame(
            ImageUtil.createDirectoryAndSaveFileLastFrame(
                activity, ImageUtil.createLastFrameImageForGif(
                    bitmap,
                    animationSource.element as AnimationSource
                ), fragment.template!!.id + Helper.generateRandomString(8)
            ))

        val input: InputStream? = ImageUtil.downloadFileFromURL(fragment.gifUrl!!)
        val gifFile = FileUtil.getGifFile(
            activity,
            Helper.generateRandomString(12)
        )

        // use closes both streams even if copying fails. The GIF file gets its own 12-character
        // random name.
        input.use { inputStream ->
            FileOutputStream(gifFile!!).use {
                inputStream!!.copyTo(it)
            }
        }

        (animationSource.element as AnimationSource).setFilePath(gifFile!!.absolutePath)
        (animationSource.element as AnimationSource).setUserUpload(false)
        (animationSource.element as AnimationSource).setShowOnDashboard(true)
        (animationSource.element as AnimationSource).order = fragment.template!!.position
        // The value that insert returns becomes the uid, so the update below writes to the same
        // record.
        val insert = AppController.databaseInstance.animationsSourceDao()
            .insert(animationSource.element as AnimationSource)
        (animationSource.element as AnimationSource).setUid(insert)

        Logger.log(
            fragment.TAG,
            "saveTemplate, template is animation, generate gif"
        )

        (animationSource.element as AnimationSource).setFilePath(gifFile.absolutePath)

        AppController.databaseInstance
            .animationsSourceDao().update((animationSource.element as AnimationSource))

        Logger.log(
            fragment.TAG,
            "saveTemplate, source saved: " + (animationSource.element as AnimationSource)
        )

        FirebaseAnalyticsTracker.trackAddGif(
            fragment.activity
        )

        // A host other than MainSwitcherActivity ends the run here; the record stays saved but is
        // not added to the screen.
        val host = activity as? MainSwitcherActivity ?: return
        host.runOnUiThread {
            // A destroyed activity's fragment manager refuses the close in addNewSource.
            if (!host.isDestroyed) host.addNewSource(
                animationSource.element as AnimationSource,
                true
            )
        }
    }
}

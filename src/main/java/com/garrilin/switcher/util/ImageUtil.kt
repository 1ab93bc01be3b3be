/*
 * Loads, downloads, scales, composes and encodes bitmaps, then saves them as PNG files or returns
 * them as bitmaps or base64 strings. Overlay and combination images are drawn onto a new canvas
 * and passed to createDirectoryAndSaveFileLastFrame, which halves them until they fit 320x180 and
 * writes them to the file from FileUtil.getPngFile. Comment cards follow a different path:
 * createBitmapFromComment downloads the avatar on a new thread, and commenterImageDownloaded then
 * lays out and draws the card and hands it to the callback on that same thread. The mutable layout
 * fields at the end of the companion are shared by every comment render, so changing them affects
 * all later cards.
 */
package com.garrilin.switcher.util

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Base64
import android.util.Log

import com.garrilin.switcher.R
import com.garrilin.switcher.model.SocialMediaComment
import com.garrilin.switcher.model.source.AnimationSource
import com.garrilin.switcher.model.source.StreamSource
import com.garrilin.switcher.ui.fragment.OnCommentBitmapReady
import com.garrilin.switcher.util.constants.AppConfig

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class ImageUtil {
    companion object {
        private val TAG = "ImageUtil"

        /**
         * Returns the raw bytes of the whole file, or null when nothing exists at the path.
         * Exceptions from opening or reading the file are not caught and reach the caller.
         */
        fun imageToDecodedByteArray(path: String): ByteArray? {
            return if (File(path).exists()) {
                FileInputStream(File(path)).readAllBytes()
            } else {
                null
            }
        }

        /**
         * Reads the stream in 4096-byte chunks into an in-memory buffer and closes the stream when
         * done. An empty stream yields an empty array, and the whole content is held in memory at
         * once.
         */
        fun InputStream.readAllBytes(): ByteArray {
            val buffer = ByteArray(4096)

            return ByteArrayOutputStream().use { byteArrayOutputStream ->
                use { inputStream ->
                    var bytesRead = inputStream.read(buffer)
                    // read returns -1 only at end of stream. Any other count, including a short
                    // final chunk, is written with exactly that length, so bytes left over in the
                    // buffer from an earlier read are never copied.
                    while (bytesRead != -1) {
                        byteArrayOutputStream.write(buffer, 0, bytesRead)
                        bytesRead = inputStream.read(buffer)
                    }
                }
                // The input stream is already closed here, but the output buffer still holds
                // everything written, so its bytes are returned as the value of the outer use
                // block.
                byteArrayOutputStream.toByteArray()
            }
        }

        /**
         * Returns the absolute path of the written PNG, or null when FileUtil.getPngFile gives no
         * file or when any step throws; the exception is logged.
         */
        fun createDirectoryAndSaveFileLastFrame(activity: Activity, imageToSave: Bitmap, fileName: String): String? {
            var file = FileUtil.getPngFile(activity, fileName)
            if (file != null) {
                return try {
                    FileOutputStream(file).use { out ->
                        var bitmap = imageToSave
                        // Halve the image until it fits into 320x180
                        while (bitmap.width > 320 || bitmap.height > 180) {
                            // Both sides are halved together, so the aspect ratio is kept up to
                            // integer rounding. A 1920x1080 input becomes 960x540, then 480x270,
                            // then 240x135 and stops after three passes. Height is passed first to
                            // match the parameter order of getResizedBitmap.
                            bitmap =
                                getResizedBitmap(bitmap, (bitmap.height / 2).toFloat(), (bitmap.width / 2).toFloat())
                        }
                        // PNG is lossless, so the quality value of 100 has no effect on the
                        // output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                        out.flush()
                        // The path is produced inside the use block, only after compress and flush
                        // have succeeded, and the stream is closed before the method returns.
                        file.absolutePath
                    }
                } catch (e: Exception) {
                    Logger.logError(TAG, "createDirectoryAndSaveFile $fileName error:", e, true)
                    null
                }
            }
            // Reached only when FileUtil.getPngFile returned null.
            return null
        }

        /**
         * Saves the bitmap at its full size with no downscaling. It first copies the bitmap onto a
         * new canvas, so the written image is always ARGB_8888 whatever config the source had.
         * Returns the path, or null on failure.
         */
        fun createDirectoryAndSaveFileForMix( activity: Activity,
                                              imageToSave: Bitmap,
                                              fileName: String): String? {
            var file = FileUtil.getPngFile( activity, fileName)
            if (file != null) {
                return try {
                    FileOutputStream(file).use { out ->
                        var bitmap = Bitmap.createBitmap(
                            imageToSave.width,
                            imageToSave.height,
                            Bitmap.Config.ARGB_8888
                        )
                        Logger.log(
                            TAG,
                            "createDirectoryAndSaveFileDifferentResolutions width=${bitmap.width}, height=${bitmap.height}"
                        )
                        val canvas = Canvas(bitmap)
                        val paint = Paint()
                        paint.setAntiAlias(true)
                        canvas.drawBitmap(imageToSave, 0f, 0f, paint)

                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                        out.flush()
                        file.absolutePath
                    }
                } catch (e: Exception) {
                    Logger.logError(TAG, "createDirectoryAndSaveFile $fileName error:", e, true)
                    null
                }
            }
            return null
        }

        /**
         * Makes a blocking network request, so it must not run on the main thread. A null or
         * malformed src, any connection error, or data that decodes to no bitmap all end in the
         * catch block, which logs and returns null. Undecodable data fails when byteCount is read
         * on the null result.
         */
        fun getBitmapFromURL(src: String?): Bitmap? {
            return try {
                Logger.log(TAG, "image downloading started: $src")
                val url = URL(src)

                val connection = url.openConnection() as HttpURLConnection
                // The finally block disconnects whether decoding succeeds or throws, and use has
                // already closed the input stream by then.
                val bitmap = try {
                    connection.doInput = true
                    connection.connect()
                    val inputStream: InputStream = connection.inputStream
                    inputStream.use { BitmapFactory.decodeStream(it) }
                } finally {
                    connection.disconnect()
                }
                Logger.log(TAG, "image downloading finished: $src, bitmap byteCount is ${bitmap.byteCount}")
                bitmap
            } catch (e: Exception) {
                Logger.logError(TAG, "image download ($src) error: ", e, true)
                Log.e(TAG, src, e)
                null
            }
        }

        /**
         * Returns the live response stream without disconnecting. The caller owns the stream and
         * must close it. Returns null when the URL is invalid or the connection fails.
         */
        fun downloadFileFromURL(src: String?): InputStream? {
            return try {
                Logger.log(TAG, "image downloading started: $src")
                val url = URL(src)

                val connection = url.openConnection() as HttpURLConnection
                connection.doInput = true
                connection.connect()
                connection.inputStream

            } catch (e: Exception) {
                Logger.logError(TAG, "image download ($src) error: ", e, true)
                Log.e(TAG, src, e)
                null
            }
        }

        /**
         * Scales by newWidth/width and newHeight/height. For example, 1920x1080 resized to 960x540
         * uses 0.5 on both axes. Filtering is off, so pixels are sampled rather than smoothed.
         * Note that height comes before width in the parameters.
         */
        private fun getResizedBitmap(bm: Bitmap, newHeight: Float, newWidth: Float): Bitmap {
            Logger.log(TAG, "Resizing bitmap...")
            val width = bm.width
            val height = bm.height
            Logger.log(TAG, "Resizing bitmap... width=$width, height=$height ")
            val matrix = Matrix()
            matrix.postScale(newWidth / width, newHeight / height)
            return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false)
        }

        /**
         * Decodes with the standard Base64 alphabet. Returns null when the input cannot be
         * decoded, which is caught, or when the decoded bytes are not a recognised image, because
         * decodeByteArray then returns null.
         */
        fun getBitmapFromBase64(imageBase64: String?): Bitmap? {
            try {
                return Base64.decode(imageBase64, Base64.DEFAULT).let {
                    BitmapFactory.decodeByteArray(it, 0, it.size)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        /**
         * Returns at once and starts a new thread for each call. The finished card is delivered
         * through the callback on that worker thread, not on the caller's thread.
         */
        fun createBitmapFromComment(context: Context,
                                    comment: SocialMediaComment,
                                    onCommentBitmapReady: OnCommentBitmapReady?,
                                    outputWidth: Int,
                                    outputHeight: Int) {
            Thread {
                // A null URL or a failed download gives a null avatar, and the card is then drawn
                // without one.
                val commenterBitmap: Bitmap? = getBitmapFromURL(comment.commenterPictureUrl)
                commenterImageDownloaded(context, comment, commenterBitmap, onCommentBitmapReady, outputWidth, outputHeight)
            }.start()
        }

        /**
         * With the default fields, the header band is 60 + 20*2 = 100 px tall. The card is 66% of
         * the output width, so a 1920 px output gives a 1267 px card. Rows of comment text are
         * added below the header.
         */
        private fun commenterImageDownloaded(context: Context,
                                             comment: SocialMediaComment,
                                             commenterBitmap: Bitmap?,
                                             onCommentBitmapReady: OnCommentBitmapReady?,
                                             outputWidth: Int,
                                             outputHeight: Int) {
            var height = commenterImageSize + paddingSize * 2
            var width = (outputWidth * 0.66).toInt()
            val bitmap = if (!comment.comment.isNullOrBlank()) {
                // A comment under maxCharsPerLine characters takes one row. That adds 20 + 28 + 20
                // = 68 px, giving a total height of 168.
                if (comment.comment!!.length < maxCharsPerLine) {
                    height += (paddingSize + textSize + paddingSize).toInt()
                    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                } else {
                    // Count the extra lines needed when wrapping at word boundaries
                    var lines = 0
                    var remaining = 0
                    // Each word counts its length plus one for the following space. When the
                    // running total passes maxCharsPerLine, a new row begins holding that word.
                    // With three 30-character words the totals are 31, then 62 (row 1, reset to
                    // 31), then 62 (row 2), so lines is 2. This must match the drawing loop
                    // further down, which applies the same rule.
                    comment.comment!!.split(" ").forEach {
                        remaining += it.length + 1
                        if (remaining > maxCharsPerLine) {
                            lines += 1
                            remaining = it.length + 1
                        }
                    }
                    // The last, partly filled row is the extra one, so three rows add 20 + 28*3 +
                    // 20 = 124 px, for a total height of 224.
                    height += (paddingSize + textSize * (lines + 1) + paddingSize).toInt()
                    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                }
            } else {
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            }

            Logger.log(TAG, "create bitmap ${bitmap.width} x ${bitmap.height}")
            val paint = Paint()
            // This one paint is reused for every shape and string on the card. Its colour and
            // typeface carry over from one draw to the next.
            paint.color = context.getColor(R.color.buttonBlueColorDark)
            paint.isAntiAlias = true
            paint.textSize = textSize

            val canvas = Canvas(bitmap)

            if (!comment.commenterName.isNullOrEmpty()) {
                // The name's background width is 30 px per character, not the measured text width,
                // and its height equals the header band.
                canvas.drawRect(Rect(0, 0, comment.commenterName!!.length * 30, commenterImageSize + paddingSize * 2), paint)

                commenterBitmap?.let {
                    canvas.drawBitmap(
                        Bitmap.createScaledBitmap(commenterBitmap, commenterImageSize, commenterImageSize, false),
                        paddingSize.toFloat(),
                        paddingSize.toFloat(),
                        paint
                    )
                }

                // Bold and white stay set on the shared paint. When a name is drawn, the comment
                // background below is therefore white and the comment text bold. Without a name,
                // that background keeps the dark blue colour.
                paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                paint.color = context.getColor(R.color.white)
                canvas.drawText(
                    comment.commenterName!!,
                    (paddingSize + commenterImageSize + paddingSize).toFloat(),
                    (paddingSize + textSize + (commenterImageSize - textSize) / 2),
                    paint
                )

            }

            if (!comment.comment.isNullOrBlank()) {
                // Fills from the bottom of the header band, at 100 with the defaults, down to the
                // bottom of the bitmap.
                canvas.drawRect(Rect(0, commenterImageSize + paddingSize * 2, width, height), paint)

                paint.color = context.getColor(R.color.black)

                // Uses the same threshold as the height calculation above, so the drawn rows match
                // the space allocated for them.
                if (comment.comment!!.length < maxCharsPerLine) {
                    canvas.drawText(
                        comment.comment!!,
                        paddingSize.toFloat(),
                        (commenterImageSize + paddingSize * 2 + paddingSize + textSize),
                        paint
                    )
                } else {
                    // If the first word alone overflows, an empty chunk is drawn on row 1. The
                    // sizing loop counts that row too, so the height still matches. Words longer
                    // than a row are never split and may run past the right edge.
                    var lines = 0
                    var remaining = 0
                    var chunk = ""

                    comment.comment!!.split(" ").forEach {
                        remaining += it.length + 1
                        if (remaining > maxCharsPerLine) {
                            lines += 1
                            // Row n has its baseline at 100 + 20 + 28*n with the defaults. Each
                            // chunk keeps its trailing space.
                            canvas.drawText(
                                chunk,
                                paddingSize.toFloat(),
                                (commenterImageSize + paddingSize * 2 + paddingSize + textSize * lines),
                                paint
                            )
                            remaining = it.length + 1
                            chunk = "$it "
                        } else {
                            chunk += "$it "
                        }
                    }

                    // Draws the words left over after the last overflow on row lines+1, the final
                    // row counted in the height.
                    canvas.drawText(
                        chunk,
                        paddingSize.toFloat(),
                        (commenterImageSize + paddingSize * 2 + paddingSize + textSize * (lines + 1)),
                        paint
                    )
                }
            }

            // The callback is asserted non-null, so passing null throws on the worker thread after
            // the card has been rendered.
            onCommentBitmapReady!!.onCommentBitmapReady(bitmap)
        }

        /**
         * Decodes the image at the content URI with ImageDecoder on API 29 and above, and with
         * MediaStore on older versions. It halves the image until it fits
         * AppConfig.CAMERA_MAX_WIDTH by CAMERA_MAX_HEIGHT and returns a PNG data URI. A null uri
         * or a failed decode throws inside the try, so the method returns null.
         */
        fun encodeImage(context: Context, uri: Uri?): String? {
            var imageString: String? = null
            try {
                var bitmap: Bitmap? = null
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val source = ImageDecoder.createSource(context.contentResolver, uri!!)
                    try {
                        bitmap = ImageDecoder.decodeBitmap(source)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                } else {
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, uri!!)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
                if (bitmap != null) {
                    // Uses the same halving loop as the 320x180 save, but against the configured
                    // camera limits.
                    while (bitmap!!.width > AppConfig.CAMERA_MAX_WIDTH || bitmap.height > AppConfig.CAMERA_MAX_HEIGHT) {
                        Logger.log(
                            TAG,
                            "bitmap is too big: ${bitmap.width} x ${bitmap.height}. Rezising..."
                        )
                        bitmap = getResizedBitmap(
                            bitmap,
                            (bitmap.height / 2).toFloat(),
                            (bitmap.width / 2).toFloat()
                        )
                    }
                }
                val stream = ByteArrayOutputStream()
                // PNG ignores the quality value, so 20 does not reduce the size of the output.
                bitmap!!.compress(Bitmap.CompressFormat.PNG, 20, stream)
                val byteArray = stream.toByteArray()
                imageString = Base64.encodeToString(byteArray, Base64.DEFAULT)
                // Base64.DEFAULT inserts line breaks every 76 characters. They are removed so the
                // data URI stays on one line.
                imageString = "data:image/png;base64," + imageString.replace("\n", "")
            } catch (e: Exception) {
                Log.e(TAG, "Error decoding bitmap", e)
            }
            return imageString
        }

        /**
         * Draws both bitmaps unscaled at the origin on a canvas the size of the background, with
         * the second drawn on top. It saves the result under a random eight-character name. The
         * save step downsizes the image to fit 320x180.
         */
        fun createImageForCombination(activity: Activity,
                                      backgroundBitmap: Bitmap,
                                      combinationBitmap: Bitmap): String? {
            val bitmap = Bitmap.createBitmap(
                backgroundBitmap.width,
                backgroundBitmap.height,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            val paint = Paint()
            paint.setAntiAlias(true)
            canvas.drawBitmap(backgroundBitmap, 0f, 0f, paint)
            canvas.drawBitmap(combinationBitmap, 0f, 0f, paint)
            val fileName = Helper.generateRandomString(8)
            return createDirectoryAndSaveFileLastFrame(
                activity,
                bitmap,
                fileName
            )
        }

        /**
         * The overlay is placed at (x, y) on a transparent canvas of the output size. Any part
         * outside that canvas is clipped before the image is halved and saved.
         */
        fun createOverlayImageLastFrame(activity: Activity,
                                        bitmap: Bitmap,
                                        x: Int,
                                        y: Int,
                                        outputWidth: Int,
                                        outputHeight: Int): String? {
            val bg = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bg)
            val paint = Paint()
            paint.setAntiAlias(true)
            canvas.drawBitmap(bitmap, x * 1.0f, y * 1.0f, paint)
            Logger.log(TAG, "createOverlayImageLastFrame x $x")
            Logger.log(TAG, "createOverlayImageLastFrame  y $y")
            val fileName = Helper.generateRandomString(8)
            return createDirectoryAndSaveFileLastFrame(activity, bg, fileName)
        }

        /**
         * Sizes the label from the theme, using padding equal to the text size. For a 40 px text
         * size and text 200 px wide, the bitmap is 240x80. An unparseable colour, a null textSize
         * or a null name throws to the caller.
         */
        fun createImageForName(context: Context, streamSource: StreamSource): Bitmap {
            val theme = PreferencesManager.getTheme()
            val textPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
            textPaint.color = Color.parseColor(theme.textColor)
            textPaint.textAlign = Paint.Align.LEFT
            textPaint.textSize = theme.textSize!!.toFloat()

            Logger.log(TAG, "createImageForName: textPaint.textSize=" + textPaint.textSize)

            val bounds = Rect()
            textPaint.getTextBounds(
                streamSource.name!!, 0, streamSource.name!!.length,
                bounds
            )

            Logger.log(TAG, "createImageForName: bounds=$bounds")

            val padding = textPaint.textSize.toInt()
            val bitmap = Bitmap.createBitmap(
                (bounds.right - bounds.left) + padding,
                (textPaint.textSize).toInt() + padding,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            Logger.log(TAG, "createImageForName: textSize=" + theme.textSize)
            Logger.log(
                TAG, "createImageForName: " + streamSource.name + " w=" +
                        ((bounds.right - bounds.left) + padding) + " and h=" + ((textPaint.textSize).toInt() + padding)
            )

            /* Background */
            Logger.log(TAG, "theme.backgroundShape=" + theme.backgroundShape)
            // Only "rectangle", "rounded" and "rounder_border" draw a background. Any other value
            // besides "no_background" leaves the bitmap transparent.
            if (theme.backgroundShape != "no_background") {

                val paint1 = Paint()
                Logger.log(TAG, "theme.backgroundColor=" + theme.backgroundColor)
                paint1.color = Color.parseColor(theme.backgroundColor)
                paint1.setAntiAlias(true)
                if (theme.backgroundShape == "rectangle") {
                    Logger.log(TAG, "theme. BACK_SHAPE_RECT")
                    canvas.drawRect(
                        Rect(0, 0, bitmap.width, bitmap.height),
                        paint1
                    )
                } else if (theme.backgroundShape == "rounded") {
                    Logger.log(TAG, "theme. BACK_SHAPE_ROUNDED")
                    val rectF = RectF(Rect(0, 0, bitmap.width, bitmap.height))
                    // Clears the canvas to fully transparent before the rounded shape is drawn.
                    // The corner radius equals the padding, which is the text size.
                    canvas.drawARGB(0, 0, 0, 0);
                    canvas.drawRoundRect(rectF, (padding * 1.0f), (padding * 1.0f), paint1);
                } else if (theme.backgroundShape == "rounder_border") {
                    Logger.log(TAG, "theme. BACK_SHAPE_OVAL")
                    paint1.setStyle(Paint.Style.STROKE)
                    paint1.setStrokeWidth(3f)
                    // The 3 px inset keeps the 3 px stroke, which is centred on the path, inside
                    // the bitmap.
                    val rectF = RectF(Rect(3, 3, bitmap.width - 3, bitmap.height - 3))
                    canvas.drawRoundRect(rectF, (padding * 1.0f), (padding * 1.0f), paint1);
                }
            }

            Logger.log(TAG, "theme.textColor=" + theme.textColor)
            Logger.log(TAG, "theme.textSize=" + theme.textSize)
            if (theme.bold) {
                textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD))
            }
            // Text is measured with LEFT alignment and drawn with CENTER, so xPos is the midpoint
            // of the text rather than its start.
            textPaint.textAlign = Paint.Align.CENTER

            // Center the text horizontally and vertically
            val xPos = canvas.width / 2
            // Places the baseline so that the midpoint between ascent (negative) and descent falls
            // at the canvas centre. For example, a height of 80 with ascent -37 and descent 10
            // gives 40 + 13.5, truncated to 53.
            val yPos =
                (canvas.height / 2 - (textPaint.descent() + textPaint.ascent()) / 2).toInt()
            canvas.drawText(streamSource.name!!, xPos.toFloat(), yPos.toFloat(), textPaint)

            Logger.log(TAG, "createImageForName.padding=$padding")
            Logger.log(
                TAG,
                "createImageForName.drawText x=" + (padding / 2).toFloat() + " ,y=" + (bitmap.height - padding / 2).toFloat()
            )
            return bitmap
        }

        /**
         * Draws the frame at a quarter of its size and at a quarter of the source position on a
         * 320x180 canvas. A 1920x1080 frame at (400, 200) becomes 480x270 at (100, 50), and
         * whatever falls past the edges is clipped. A null frame gives a blank transparent bitmap,
         * and a null coordinate throws.
         */
        fun createLastFrameImageForGif(originalBitmap: Bitmap?, animationSource: AnimationSource): Bitmap {
            Logger.log(TAG, "createLastFrameImageForGif:  x=${animationSource.getX()} and y=${animationSource.getY()}")
            val textPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
            val bitmap = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            if (originalBitmap != null) {
                val resized = getResizedBitmap(originalBitmap, originalBitmap.height / 4f, originalBitmap.width / 4f)
                canvas.drawBitmap(resized, animationSource.getX()!! / 4f, animationSource.getY()!! / 4f, textPaint)
            }
            return bitmap
        }

        /**
         * Side of the square avatar in pixels. Together with paddingSize, it sets the header band
         * height of every comment card.
         */
        var commenterImageSize = 60

        var platformImageSize = 12

        /**
         * Spacing in pixels around the avatar, the name and the comment text.
         */
        var paddingSize = 20

        /**
         * Text size in pixels. It is also used as the line height when wrapped comment rows are
         * stacked.
         */
        var textSize = 28f

        /**
         * Comments shorter than this take a single row. Longer ones wrap at spaces by the same
         * count used in both the sizing and the drawing loops.
         */
        var maxCharsPerLine = 55
    }
}

/*
 * Builds paths for recorded media and images, either inside the app's external files directory or
 * in public Movies and Music subfolders named Inside Switcher, and reads video metadata back. On
 * API 29 and above, the public variants first insert a MediaStore row and then use the path the
 * provider reports. Below that, they create the file on disk themselves. Names come from
 * generateFileName, which joins a fixed prefix with the current time formatted by DateTimeParser.
 * The retriever helpers each open and release their own MediaMetadataRetriever, so no call depends
 * on another.
 */
package com.garrilin.switcher.util

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import com.garrilin.switcher.model.source.SoundSource

import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.Date

class FileUtil {
    companion object {
        private val TAG = FileUtil::class.java.name

        /**
         * Only builds the path string and creates nothing on disk. The extra "/" before
         * File.separator gives a double slash, which java.io.File collapses, so the name "clip"
         * becomes <externalFilesDir>/clip.mp4.
         */
        fun createMp4File(activity: Activity, fileName: String): String {
            return File(activity.getExternalFilesDir(null).toString() + "/" + File.separator + fileName + ".mp4").absolutePath
        }

        /**
         * Returns an absolute path under Movies/Inside Switcher where the caller can write a .mp4
         * file. On API 29 and above, a MediaStore video row with this display name, type and
         * relative path has also been inserted by the time it returns.
         */
        fun createPublicMp4File(activity: Activity, fileName: String): String {
            /* Android Q (API 29) and above insert the file through MediaStore */
            val targetFolder = Environment.DIRECTORY_MOVIES + "/Inside Switcher"
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val contentValues = ContentValues()
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, "$fileName.mp4")
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, targetFolder)
                var filePath = ""
                val resolver = activity.contentResolver
                // insert returns null when the provider refuses the row. In that case the query is
                // skipped and the fallback path below is used.
                val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues)
                val cursor: Cursor? = if (uri != null) {
                    activity.contentResolver.query(uri, null, null, null, null)
                } else {
                    null
                }
                // Without a cursor, the path is only assembled from the public Movies folder, and
                // no file or folder is created.
                if (cursor != null) {
                    // Moves to the one row of the item just inserted and reads its DATA column,
                    // the absolute path the provider assigned. Callers use this path rather than
                    // rebuilding it from fileName.
                    cursor.moveToNext()
                    var path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA))
                    filePath = path
                    cursor.close()
                } else
                    filePath = Environment.getExternalStoragePublicDirectory(targetFolder).toString() + File.separator + fileName + ".mp4"
                return filePath
            } else {
                // Before API 29, the file is made directly in public storage: missing parent
                // folders first, then an empty file unless one already exists. An existing file
                // with the same name is kept, not truncated.
                val filePath = Environment.getExternalStoragePublicDirectory(targetFolder).toString() + File.separator + fileName + ".mp4"
                val f = File(filePath)
                if (!f.parentFile.exists())
                    f.parentFile.mkdirs()
                if (!f.exists()) {
                    f.createNewFile()
                }
                return f.absolutePath
            }
        }

        /**
         * Same path scheme as createMp4File with a .aac suffix, but returns the File itself;
         * nothing is created.
         */
        fun getAACFile(activity: Activity, fileName: String): File {
            return File(activity.getExternalFilesDir(null).toString() + "/" + File.separator + fileName + ".aac")
        }

        /**
         * Mirrors createPublicMp4File for audio, using Music/Inside Switcher, MIME type audio/aac
         * and the Audio collection. It has the same fallback when insert or query yields nothing.
         */
        fun createAACFile(activity: Activity, fileName: String): String {
            /* Android Q (API 29) and above insert the file through MediaStore */
            val targetFolder = Environment.DIRECTORY_MUSIC + "/Inside Switcher"
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val contentValues = ContentValues()
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, "$fileName.aac")
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/aac")
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, targetFolder)
                var filePath = ""
                val resolver = activity.contentResolver
                val uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues)
                val cursor: Cursor? = if (uri != null) {
                    activity.contentResolver.query(uri, null, null, null, null)
                } else {
                    null
                }
                if (cursor != null) {
                    cursor.moveToNext()
                    var path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA))
                    filePath = path
                    cursor.close()
                } else
                    filePath = Environment.getExternalStoragePublicDirectory(targetFolder).toString() + File.separator + fileName + ".aac"
                return filePath
            } else {
                val filePath = Environment.getExternalStoragePublicDirectory(targetFolder).toString() + File.separator + fileName + ".aac"
                val f = File(filePath)
                if (!f.parentFile.exists())
                    f.parentFile.mkdirs()
                if (!f.exists()) {
                    f.createNewFile()
                }
                return f.absolutePath
            }
        }

        /**
         * getPngFile and getGifFile only build paths in the app's external files directory; the
         * caller creates the file.
         */
        fun getPngFile(activity: Activity, fileName: String): File {
            return File(activity.getExternalFilesDir(null).toString() + "/" + File.separator + fileName + ".png")
        }

        fun getGifFile(activity: Activity, fileName: String): File {
            return File(activity.getExternalFilesDir(null).toString() + "/" + File.separator + fileName + ".gif")
        }

        /**
         * Unlike the other getters, the name is generated here, so two calls give different files
         * only if generateFileName produces different time stamps.
         */
        fun getWavFile(context: Context): File {
            return File(context.getExternalFilesDir(null).toString() + "/" + File.separator + generateFileName() + ".wav")
        }


        /* Generates a unique file name */
        fun generateFileName(): String {
            val time = Date(System.currentTimeMillis())
            val fileTitle = StringBuilder()
            /* Add app prefix */
            fileTitle.append("Inside-Switcher_")
            /* Add time stamp to make it unique */
            fileTitle.append(DateTimeParser.parseStartTimeddMMYYYYhhmmss(time).replace(" ", "-"))
            return fileTitle.toString()
        }

        /**
         * Returns only the current date as formatted by DateTimeParser, with no prefix and no
         * spaces replaced.
         */
        fun generateFolderName(): String {
            val time = Date(System.currentTimeMillis())
            return DateTimeParser.parseStartTimeyyyyMMMdd(time)
        }

        /**
         * Publishes a finished file to the shared media store. On API 29 and above, the row goes
         * under Movies and the bytes are copied into the provider's own file, while the source
         * file stays where it was. Below that, the row just points at the existing path through
         * DATA.
         */
        fun addToGallery(activity: Activity, file: File, mimeType: String) {
            Logger.log(TAG, "stopVideoWriterSession addToGallery: $file")

            val values = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, file.name)
                put(MediaStore.Video.Media.MIME_TYPE, mimeType)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES)
                else
                    put(MediaStore.Video.Media.DATA, file.absolutePath)
            }
            // The row always goes into the video collection; mimeType only fills the MIME_TYPE
            // column and the scan request.
            val uri = activity.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri != null)
                // The copy runs only when insert returned a URI. If openOutputStream returns null,
                // the copy is skipped without error, and use closes both streams.
                activity.contentResolver.openOutputStream(uri)?.use { out -> FileInputStream(file).use { it.copyTo(out) } }
            // Scans the original path on every API level, whatever the insert did. The scan runs
            // asynchronously, with no completion callback here.
            MediaScannerConnection.scanFile(activity, arrayOf(file.path), arrayOf(mimeType), null);
        }


        /**
         * Returns null on any failure, including a null or missing path, since every exception is
         * caught and printed.
         */
        fun retrieveVideoFrameFromVideo(videoPath: String?): Bitmap? {
            var bitmap: Bitmap? = null
            var mediaMetadataRetriever: MediaMetadataRetriever? = null
            try {
                Logger.log(TAG, "videoPath" + videoPath)
                mediaMetadataRetriever = MediaMetadataRetriever()
                // The descriptor is handed to the retriever while the stream is open, and use
                // closes the stream as soon as setDataSource returns.
                FileInputStream(videoPath).use { input -> mediaMetadataRetriever?.setDataSource(input.fd) }
                // With no time argument, the retriever picks the frame itself; if it returns null,
                // the result stays null.
                bitmap = mediaMetadataRetriever.getFrameAtTime()
            } catch (e: Exception) {
                e.printStackTrace()

            } finally {
                // Runs on success and on failure, so any retriever that was created is released.
                if (mediaMetadataRetriever != null) {
                    mediaMetadataRetriever.release()
                }
            }
            return bitmap
        }

        /**
         * Reports the duration in milliseconds, as METADATA_KEY_DURATION gives it.
         */
        fun retrieveVideoDurationFromVideo(videoPath: String?): Long? {
            var mediaMetadataRetriever: MediaMetadataRetriever? = null
            // There are three outcomes. The result is -1 if opening, reading or parsing throws,
            // null if the file has no duration entry, and otherwise the parsed value; a 5.2 s clip
            // gives 5200.
            var duration: Long? = -1
            try {
                Logger.log(TAG, "videoPath" + videoPath)
                mediaMetadataRetriever = MediaMetadataRetriever()
                FileInputStream(videoPath).use { input -> mediaMetadataRetriever?.setDataSource(input.fd) }

                var x = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                duration = if (x != null) java.lang.Long.parseLong(x) else null

            } catch (e: Exception) {
                e.printStackTrace()

            } finally {
                if (mediaMetadataRetriever != null) {
                    mediaMetadataRetriever.release()
                }
            }
            return duration
        }

        /**
         * Hands back an open stream that the caller must close. A null path makes the File
         * constructor throw NullPointerException, and a missing file throws FileNotFoundException;
         * neither is caught here.
         */
        fun readFile(filePath: String?): InputStream {
            Logger.log(TAG, "filePath: $filePath")
            val f = File(filePath)
            return FileInputStream(f)
        }

        /**
         * Computes the PCM data rate in bytes per millisecond from sample rate, channels and bit
         * depth. For 44100 Hz stereo 16-bit, 44100/1000 = 44.1 and (2*16)/8 = 4, so the rate is
         * 176.4 bytes per ms.
         */
        fun calculateAudioFileChunksDutarion(soundSource: SoundSource): Float {
            val b = 8 // 8 bits = 1 byte
            var sizePerMilisecond =
                ((soundSource.sampleRate?.toFloat()!! / 1000) * ((soundSource.channels * soundSource.bitsPerSample) / b))
            // totalSizeInBytes is only logged; dividing it by the same duration gives back the
            // rate above, apart from float rounding. A null sampleRate or duration throws
            // NullPointerException, and a zero duration makes the result NaN.
            var totalSizeInBytes = (sizePerMilisecond * soundSource.duration!!) // this is total data size in bytes
            Logger.log(TAG, "calculateAudioFileChunksDutarion totalSizeInBytes: $totalSizeInBytes b")
            sizePerMilisecond = (totalSizeInBytes / soundSource.duration!!)
            Logger.log(TAG, "calculateAudioFileChunksDutarion sizePerMilisecond: $sizePerMilisecond b")

            return sizePerMilisecond
        }

    }
}

/*
 * Moves 16-bit mono 44.1 kHz PCM between the Android audio hardware, the video-call SDK's audio
 * bus and the mixer's audio source, 441 samples at a time. initDevice rebuilds the AudioRecord
 * and, only when no audioSource is set, an AudioTrack. The start methods then spawn one capture
 * thread and one render thread, each looping while its volatile flag stays true. The capture
 * thread writes microphone chunks to the bus and to audioSource; the render thread reads the bus
 * on a 10 ms clock and sends each chunk to audioSource, else to the track. Stop clears a flag so a
 * thread ends after its current chunk; destroy then releases the hardware object.
 */
package com.garrilin.switcher.vonage

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import com.opentok.android.BaseAudioDevice
import com.garrilin.switcher.util.Logger
import com.garrilin.switcher.util.constants.AppConstants
import com.galleno.capture.AudioSourceKind
import com.galleno.capture.VersatileAudioSource
import java.nio.ByteBuffer

/**
 * The video-call audio device, 44.1 kHz mono 16-bit (the mixer's format), in 10 ms chunks. The
 * microphone feeds the published stream and, while the mix has that source, the publisher's
 * audio (AppConstants.VONAGE_PUBLISHER_AUDIO_ID). What the session renders, the guests' audio,
 * goes to audioSource as the guests' audio (AppConstants.VONAGE_SUBSCRIBERS_AUDIO_ID) when one is
 * set, as on the director; without one it is played, as on a remote camera.
 */
class AdvancedAudioDevice(context: Context, var audioSource: VersatileAudioSource?) : BaseAudioDevice() {

    private val TAG = AdvancedAudioDevice::class.java.name

    /**
     * These values decide every byte size below: 44100 / 100 = 441 samples per 10 ms chunk, or 882
     * bytes at two bytes per sample.
     */
    private val SAMPLING_RATE = 44100
    private val NUM_CHANNELS = 1
    private val CHUNK_SAMPLES = SAMPLING_RATE / 100

    /**
     * Returned by getCaptureSettings and getRenderSettings, so the SDK exchanges audio at the same
     * rate and channel count the Android objects are opened with.
     */
    private val captureSettings = BaseAudioDevice.AudioSettings(SAMPLING_RATE, NUM_CHANNELS)
    private val renderSettings = BaseAudioDevice.AudioSettings(SAMPLING_RATE, NUM_CHANNELS)

    private var audioRecord: AudioRecord? = null
    private var audioTrack: AudioTrack? = null

    /**
     * Volatile because these flags are set on the caller's thread and polled by the capture and
     * render threads; clearing one is how a loop is told to end.
     */
    @Volatile
    private var capturerStarted = false
    @Volatile
    private var rendererStarted = false
    /**
     * While paused, capture stops feeding the bus and render reads nothing from it, but both
     * threads keep running.
     */
    @Volatile
    private var paused = false

    /**
     * Starts again from scratch for a new session, so the renderer follows the current
     * audioSource.
     */
    fun initDevice() {
        // Stopping before destroying lets the loops see their flags cleared first; initRenderer
        // then builds a track only if audioSource is null at this moment, so audioSource must be
        // set before this call for the guests' audio to reach the mixer.
        stopCapturer()
        stopRenderer()
        destroyCapturer()
        destroyRenderer()
        initCapturer()
        initRenderer()
    }

    /**
     * Starts capturing and rendering now, once the session is connected.
     */
    fun startImmediatelly() {
        startCapturer()
        startRenderer()
    }

    override fun initCapturer(): Boolean {
        if (audioRecord == null) {
            try {
                // The buffer is the larger of the platform minimum and 441 * 2 * 4 = 3528 bytes,
                // room for four chunks.
                val minSize = AudioRecord.getMinBufferSize(SAMPLING_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                audioRecord = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLING_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, maxOf(minSize, CHUNK_SAMPLES * 2 * 4))
            } catch (e: Exception) {
                Logger.logError(TAG, "initCapturer error", e, true)
                return false
            }
        }
        return true
    }

    override fun startCapturer(): Boolean {
        // A second start while running returns here, so only one capture thread reads the record.
        if (capturerStarted) return true
        if (!initCapturer()) return false
        try {
            audioRecord!!.startRecording()
        } catch (e: Exception) {
            Logger.logError(TAG, "startCapturer error", e, true)
            return false
        }
        // The flag is set before the thread starts; otherwise the loop condition could be false on
        // its first check and the thread would exit at once.
        capturerStarted = true
        Thread({ capture() }, "AdvancedAudioDevice capturer").start()
        return true
    }

    override fun stopCapturer(): Boolean {
        // Only the flag is cleared here; the thread leaves once its current read returns.
        capturerStarted = false
        try {
            audioRecord?.stop()
        } catch (e: Exception) {
            Logger.logError(TAG, "stopCapturer error", e, true)
        }
        return true
    }

    override fun destroyCapturer(): Boolean {
        capturerStarted = false
        // After release, a capture thread that is still looping sees a null record, counts 0 bytes
        // and sleeps.
        audioRecord?.release()
        audioRecord = null
        return true
    }

    override fun initRenderer(): Boolean {
        // With an audioSource the rendered audio goes to the mixer, so no track is made and
        // audioTrack stays null.
        if (audioTrack == null && audioSource == null) {
            try {
                val minSize = AudioTrack.getMinBufferSize(SAMPLING_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
                audioTrack = AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLING_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, maxOf(minSize, CHUNK_SAMPLES * 2 * 4), AudioTrack.MODE_STREAM)
            } catch (e: Exception) {
                Logger.logError(TAG, "initRenderer error", e, true)
                return false
            }
        }
        return true
    }

    override fun startRenderer(): Boolean {
        if (rendererStarted) return true
        // Without a track the ?. call skips play, and the render thread still runs, feeding
        // audioSource.
        initRenderer()
        try {
            audioTrack?.play()
        } catch (e: Exception) {
            Logger.logError(TAG, "startRenderer error", e, true)
        }
        rendererStarted = true
        Thread({ render() }, "AdvancedAudioDevice renderer").start()
        return true
    }

    override fun stopRenderer(): Boolean {
        rendererStarted = false
        try {
            audioTrack?.stop()
        } catch (e: Exception) {
            Logger.logError(TAG, "stopRenderer error", e, true)
        }
        return true
    }

    override fun destroyRenderer(): Boolean {
        rendererStarted = false
        audioTrack?.release()
        audioTrack = null
        return true
    }

    /**
     * One chunk, 10 ms, the unit both threads work in.
     */
    override fun getEstimatedCaptureDelay(): Int {
        return 10
    }

    override fun getEstimatedRenderDelay(): Int {
        return 10
    }

    override fun getCaptureSettings(): BaseAudioDevice.AudioSettings {
        return captureSettings
    }

    override fun getRenderSettings(): BaseAudioDevice.AudioSettings {
        return renderSettings
    }

    override fun onPause() {
        paused = true
    }

    override fun onResume() {
        paused = false
    }

    private fun capture() {
        val bytes = ByteArray(CHUNK_SAMPLES * 2)
        val buffer = ByteBuffer.allocateDirect(bytes.size)
        try {
            while (capturerStarted) {
                // A null record counts as 0, and negative error codes from read also land in the
                // sleep branch, so the loop polls every 10 ms instead of spinning.
                val read = audioRecord?.read(bytes, 0, bytes.size) ?: 0
                if (read <= 0) {
                    Thread.sleep(10)
                    continue
                }
                if (!paused) {
                    buffer.clear()
                    buffer.put(bytes, 0, read)
                    buffer.flip()
                    // read / 2 turns bytes into 16-bit samples, e.g. 882 bytes give 441 samples.
                    audioBus.writeCaptureData(buffer, read / 2)
                }
                // Dropped by the mixer unless the publisher's audio is in the mix.
                audioSource?.pushFrame(AudioSourceKind.Manual, AppConstants.VONAGE_PUBLISHER_AUDIO_ID, bytes, 0, read, System.currentTimeMillis())
            }
        } catch (e: Exception) {
            // Any exception ends the thread after it is logged.
            Logger.logError(TAG, "capture error", e, true)
        }
    }

    /**
     * Paced by the clock, one chunk every 10 ms, since nothing else sets the rate when the audio
     * goes to the mixer.
     */
    private fun render() {
        val bytes = ByteArray(CHUNK_SAMPLES * 2)
        val buffer = ByteBuffer.allocateDirect(bytes.size)
        var nextChunkTime = System.currentTimeMillis()
        try {
            while (rendererStarted) {
                buffer.clear()
                // Paused counts as zero samples, so nothing is sent while the clock below keeps
                // ticking.
                val samples = if (paused) 0 else audioBus.readRenderData(buffer, CHUNK_SAMPLES)
                // Samples become bytes and are capped at the chunk array, so a count above 441
                // cannot overrun bytes.
                val size = minOf(samples * 2, bytes.size)
                // rewind reads from the start of the buffer whatever position the bus left it at,
                // copying into the array that pushFrame and write take.
                buffer.rewind()
                buffer.get(bytes, 0, size)
                // Read once so that the null check and the push use the same value even if
                // audioSource is reassigned from another thread.
                val source = audioSource
                if (size > 0) {
                    if (source != null) {
                        source.pushFrame(AudioSourceKind.Manual, AppConstants.VONAGE_SUBSCRIBERS_AUDIO_ID, bytes, 0, size, System.currentTimeMillis())
                    } else {
                        audioTrack?.write(bytes, 0, size)
                    }
                }
                // The target moves by a fixed 10 ms rather than from now, so time spent reading
                // and pushing does not add up as drift.
                nextChunkTime += 10
                // If the thread falls more than 100 ms behind, e.g. wait = -140, the target resets
                // to now instead of looping without sleep to catch up.
                val wait = nextChunkTime - System.currentTimeMillis()
                if (wait > 0) {
                    Thread.sleep(wait)
                } else if (wait < -100) {
                    nextChunkTime = System.currentTimeMillis()
                }
            }
        } catch (e: Exception) {
            Logger.logError(TAG, "render error", e, true)
        }
    }
}

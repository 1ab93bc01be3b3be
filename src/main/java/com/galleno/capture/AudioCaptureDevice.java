package com.galleno.capture;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.galleno.common.FileLog;
import com.galleno.common.PacketBuffer;
import com.galleno.common.PacketBufferAllocator;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

//Use this class to capture audio using the default recording device
//This class also manages the access between separate classes when there are multiple streams from the device
public class AudioCaptureDevice extends Thread {
    //INNER TYPES
    //Interface for data event listeners
    public interface EventListener {
        void onNewSample(PacketBuffer sample);
    }

    //PRIVATE FIELDS
    //Global list of active capture devices
    private static Hashtable<Integer, AudioCaptureDevice> activeDevices = new Hashtable<Integer, AudioCaptureDevice>();

    //Current reference count to the capture device
    private int refCount = 1;

    //Current capture device index
    private int deviceIndex = 0;

    //Underlying audio capture device
    private AudioRecord audioRecorder = null;

    //Buffers allocator to push data
    private PacketBufferAllocator captureAllocator = null;

    //Capture state
    private volatile boolean running = false, finished = false;

    //Current capture sample rate & number of channels
    private int sampleRate = 0, channels = 0;

    //Event listeners notified when new data is available
    private Vector listeners = new Vector();

    //PRIVATE METHODS
    private AudioCaptureDevice(int deviceIndex, int sampleRate, int channels) {
        this.deviceIndex = deviceIndex;
        this.sampleRate = sampleRate;

        // Any channel count other than 1 is treated as stereo.
        if (channels == 1)
            this.channels = AudioFormat.CHANNEL_IN_MONO;
        else
            this.channels = AudioFormat.CHANNEL_IN_STEREO;

        //Start the capture
        startCapture();
    }

    //PUBLIC METHODS
    public static AudioCaptureDevice create(int deviceIndex, int sampleRate, int channels) {
        AudioCaptureDevice device = null;

        // Lookup and insert share one lock, so concurrent callers for the same index get one
        // shared device.
        synchronized (activeDevices) {
            device = activeDevices.get(deviceIndex);

            if (device != null) {
                //Increment reference count of the existing device
                device.addRef();
            } else {
                //Create and start new audio capture device
                device = new AudioCaptureDevice(deviceIndex, sampleRate, channels);

                // The thread is already running when the device is registered. A Thread can only
                // start once, so a released device is never reused.
                activeDevices.put(deviceIndex, device);
            }
        }

        return device;
    }

    public void close() {
        releaseCapture();
    }

    public void release() {
        synchronized (activeDevices) {
            // The count changes only under the same lock as create and addRef, so a device cannot
            // be looked up while it is being removed.
            if (--refCount <= 0) {
                if (refCount < 0)
                    FileLog.Logw("AudioCaptureDevice", "Device %d negative ref count", deviceIndex);

                //Remove the device
                activeDevices.remove(Integer.valueOf(deviceIndex));

                //Stop and dispose the capture
                close();
            }
        }
    }

    public void addEventListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removeEventListener(EventListener listener) {
        listeners.remove(listener);
    }

    //Increase reference count
    private void addRef() {
        synchronized (activeDevices) {
            refCount++;
        }
    }

    //Start capturing from a device
    private void startCapture() {
        running = true;

        //Start new thread to run the capture
        start();
    }

    //Capture terminating logic
    private void releaseCapture() {
        // The flag is cleared before join so the loop ends. The recorder is released only after
        // join because the capture thread still reads from it.
        running = false;

        //Wait until the capture thread stops
        try {
            join();
        } catch (Exception e) {
        }

        if (audioRecorder != null) {
            try {
                audioRecorder.stop();
            } catch (Exception e) {
            }

            audioRecorder.release();
            audioRecorder = null;
        }
    }

    @Override
    public void run() {
        FileLog.Logd("AudioCaptureDevice", "Audio capture thread started");

        try {
            //Calculate recommended buffer size
            int bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT);
            // 16-bit PCM: 2 bytes per channel, giving 2 bytes per frame for mono and 4 for stereo.
            int bytesPerFrame = (channels == AudioFormat.CHANNEL_IN_MONO ? 1 : 2) * 2;
            // Example: 44100 Hz stereo needs 4410 frames for 100 ms, which is 17640 bytes. That
            // rounds up to 32768 bytes, or 8192 frames.
            int framesPerBuffer = bufferSizeInBytes / bytesPerFrame;

            //Make sure a single buffer holds at least 100 ms of audio
            if (framesPerBuffer < sampleRate / 10) {
                //Calculate new buffer size as the nearest power of two
                bufferSizeInBytes = (int) Math.pow(2, Math.ceil(Math.log(sampleRate / 10 * bytesPerFrame) / Math.log(2)));
                framesPerBuffer = bufferSizeInBytes / bytesPerFrame;
            }

            //Enough buffers to hold one second of audio
            int recommendedCaptureCount = (sampleRate + framesPerBuffer - 1) / framesPerBuffer;

            // The count is ceil(sampleRate / framesPerBuffer), for example (44100 + 8191) / 8192 =
            // 6, and never less than 3.
            if (recommendedCaptureCount < 3)
                recommendedCaptureCount = 3;

            FileLog.Logd("AudioCaptureDevice", "Audio capture buffer size %d count %d", bufferSizeInBytes, recommendedCaptureCount);

            //Create the buffer allocator for data pushing
            captureAllocator = new PacketBufferAllocator(bufferSizeInBytes, recommendedCaptureCount, true);

            //Create and start the capture device
            audioRecorder = new AudioRecord(deviceIndex, sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);
            // The recorder's internal buffer is the same size as one packet buffer.
            audioRecorder.startRecording();

            //Current PTS sync values
            long ptsSyncValue = 0, lastPtsSyncTime = 0, totalBytes = 0, processedFrames = 0;

            while (running) {
                // A null result means every buffer is still held; poll every 10 ms until one is
                // free.
                PacketBuffer captureBuffer = captureAllocator.LockBuffer();

                if (captureBuffer == null) {
                    try {
                        //Wait for an available capture buffer to appear
                        sleep(10);
                    } catch (Exception e) {
                    }

                    continue;
                }

                captureBuffer.ActualSize(captureBuffer.Size());

                //Read the current buffer
                int bytesRead = 0;

                do {
                    // Zero-byte reads are retried until data arrives or the capture is stopped.
                    bytesRead = audioRecorder.read(captureBuffer.Buffer(), captureBuffer.Size());

                    if (bytesRead != 0)
                        break;
                } while (running);

                // A negative value is an error code. The buffer is released on every exit path so
                // the allocator does not lose it.
                if (bytesRead < 0 || !running) {
                    if (running) {
                        //Data read error occured
                        FileLog.Loge("AudioCaptureDevice", "Read error %d, stopping the capture", bytesRead);
                    }

                    captureBuffer.Release();
                    break;
                }

                captureBuffer.ActualSize(bytesRead);

                // Duration of this chunk in ms, for example 17640 bytes stereo at 44100 Hz gives
                // 17640 / 4 = 4410 frames, or 100 ms.
                long pts = System.currentTimeMillis(), dur = (1000 * (long) bytesRead / (long) (channels == AudioFormat.CHANNEL_IN_MONO ? 1 : 2) / (long) 2) / (long) sampleRate;

                // The first chunk anchors the timeline. Its start is taken as now minus its
                // duration, since the read returns after it was captured.
                if (ptsSyncValue == 0) {
                    //Sync PTS audio capture PTS to match the system time
                    ptsSyncValue = pts - dur;
                    lastPtsSyncTime = pts;
                }

                //Forward the captured data to all event listeners
                long samplePts = ptsSyncValue + 1000 * totalBytes / (long) bytesPerFrame / (long) sampleRate;
                // Timestamps are derived from the bytes counted since the last sync, not the
                // clock, so consecutive samples are spaced exactly by audio length.
                captureBuffer.Pts = captureBuffer.Dts = samplePts;
                captureBuffer.Position(0);
                captureBuffer.ActualSize(bytesRead);

                // Listeners run synchronously on the capture thread, and the buffer is released as
                // soon as they all return.
                if (!listeners.isEmpty()) {
                    for (Object item : listeners.toArray()) {
                        EventListener listener = (EventListener) item;

                        listener.onNewSample(captureBuffer);
                    }
                }

                captureBuffer.Release();

                totalBytes += bytesRead;
                processedFrames++;

                // The check runs at most once a second. Drift under 100 ms is left alone; a larger
                // gap restarts the timeline at the current time.
                if (pts - lastPtsSyncTime > 1000) {
                    //Resync PTS and the system time
                    //Prevent capture timeline from drifting
                    long syncGap = samplePts + dur - pts;

                    if (Math.abs(syncGap) >= 100) {
                        //Truely resync the PTS the system time

                        FileLog.Logd("AudioCaptureDevice", "Resynchronized from %d to %d, gap %d, processed frames %d", samplePts + dur, pts, syncGap, processedFrames);

                        // After the reset, the next chunk starts at pts, the wall-clock end of
                        // this chunk.
                        totalBytes = 0;
                        ptsSyncValue = pts;
                    }

                    lastPtsSyncTime = pts;
                }
            }
        } catch (Exception e) {
            StringWriter buf = new StringWriter();

            //Write the call stack traces
            e.printStackTrace(new PrintWriter(buf));
            FileLog.Loge("AudioCaptureDevice", "Unexpected capture thread exception: %s\n%s", e.toString(), buf.toString());
        }

        finished = true;

        FileLog.Logd("AudioCaptureDevice", "Audio capture thread finished");
    }
}

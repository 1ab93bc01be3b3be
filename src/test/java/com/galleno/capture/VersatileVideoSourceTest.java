/*
 * Runs the real VersatileVideoSource under Robolectric, configured for 320x240 H.264 at 25 fps,
 * with a listener that counts announced stream types and encoded samples. LiveStream is a fake
 * network source that records how many listeners and references the mixer holds on it, which is
 * how the tests see a source being taken in and let go. waitFor polls a condition while idling the
 * main looper, since the mixer's work arrives asynchronously. One test adds, updates and removes
 * sources while the mix runs; the other checks that stop leaves the mix running until the last
 * reference is released.
 */
package com.galleno.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;

import com.galleno.common.Codec_t;
import com.galleno.common.ContentType_t;
import com.galleno.common.GlobalContext;
import com.galleno.common.MediaType;
import com.galleno.common.PacketBuffer;
import com.galleno.common.Rational;
import com.galleno.media.IMediaSource;
import com.galleno.media.MediaEventListener;
import com.galleno.media.MediaState;
import com.galleno.media.MediaStateListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The video mixer as the director's screen drives it: configured, referenced, started, sources tapped in and out. */
@org.robolectric.annotation.Config(application = android.app.Application.class)
@RunWith(RobolectricTestRunner.class)
public class VersatileVideoSourceTest {

    /** A live stream with one H.264 video stream, as an RTMP publisher presents itself to the mixer. */
    static class LiveStream implements IMediaSource {
        /**
         * One H.264 stream at 160x120 with a millisecond timescale, returned for any stream index.
         */
        final MediaType video = new MediaType();
        final Vector<MediaEventListener> listeners = new Vector<>();
        /**
         * Raised by addRef and lowered by release, so it shows whether the mixer currently holds
         * the stream.
         */
        final AtomicInteger refs = new AtomicInteger();

        LiveStream() {
            video.ContentType = ContentType_t.Video;
            video.CodecId = Codec_t.H264;
            video.Width = 160;
            video.Height = 120;
            video.Timescale = new Rational(1, 1000);
        }

        public int streamCount() { return 1; }
        public UUID uniqueId() { return null; }
        public void uniqueId(UUID value) { }
        public MediaState state() { return MediaState.Started; }
        public boolean isNetworkSource() { return true; }
        public MediaType getMediaType(int streamIndex) { return video; }
        public void addMediaEventListener(MediaEventListener value) { listeners.add(value); }
        public void removeMediaEventListener(MediaEventListener value) { listeners.remove(value); }
        public void addMediaStateListener(MediaStateListener value) { }
        public void removeMediaStateListener(MediaStateListener value) { }
        public void addRef() { refs.incrementAndGet(); }
        public void release() { refs.decrementAndGet(); }
        public void close() { }
        public void open() { }
        public void start() { }
        public void stop() { }
    }

    final AtomicInteger encoded = new AtomicInteger();
    final Vector<MediaType> announced = new Vector<>();

    /**
     * Gives up after 10 s; idling the main looper lets callbacks posted there run, and the 10 ms
     * sleep leaves time for the mixer's own threads.
     */
    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("Timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Before
    public void setUp() {
        // The mixer reads the application context from GlobalContext, so it is set before any
        // mixer is built.
        GlobalContext.context = RuntimeEnvironment.getApplication();
        GlobalContext.initialize(0.5f);
    }

    /** Configured as MainSwitcherActivity.prepareVideoAndAudioOutput does, with the app's reference taken. */
    VersatileVideoSource mixer() {
        VersatileVideoSource mixer = new VersatileVideoSource();
        // The app's own reference; each test balances it with a release.
        mixer.addRef();
        mixer.width(320);
        mixer.height(240);
        mixer.framerate(new Rational(25, 1));
        mixer.codec(Codec_t.H264);
        mixer.bitrate(500000);
        mixer.keyframeInterval(1);
        mixer.profile(1);
        mixer.level(1024);
        // Both test fields are Vectors and AtomicInteger because the listener is called from the
        // mixer's threads.
        mixer.addMediaEventListener(new MediaEventListener() {
            public void onNewStream(Object sender, int streamIndex, int streamCount, MediaType mediaType) { announced.add(mediaType); }
            public void onNewSample(Object sender, PacketBuffer sample) { encoded.incrementAndGet(); }
        });
        return mixer;
    }

    @Test
    public void sourcesComeAndGoWhileTheMixRuns() throws Exception {
        VersatileVideoSource mixer = mixer();
        VideoSourceAdditionalParameters background = new VideoSourceAdditionalParameters();
        background.zOrder(0);
        // An overlay at z-order 0 is the mix's only source at first.
        mixer.setSource(VideoSourceKind.Overlay, "main_overlay", background);
        mixer.start();

        // Frames are mixed and encoded at the output rate, with no live source at all.
        waitFor("the encoded mix", () -> encoded.get() >= 5);
        assertEquals(MediaState.Started, mixer.state());
        MediaType type = mixer.getMediaType(0);
        assertEquals(Codec_t.H264, type.CodecId);
        assertEquals(320, type.Width);
        assertEquals(240, type.Height);
        // The output stream is announced once, not per sample.
        assertEquals(1, announced.size());

        // A live stream tapped in: the mixer holds it and listens to its video.
        LiveStream camera = new LiveStream();
        VideoCaptureMode mode = new VideoCaptureMode();
        mode.mediaSource = camera;
        VideoSourceAdditionalParameters placement = new VideoSourceAdditionalParameters();
        placement.location(new Rect(0, 0, 160, 120));
        placement.zOrder(2);
        // The capture mode carries the IMediaSource, and it is registered under the same kind and
        // id before setSource places it.
        mixer.setCaptureMode(VideoSourceKind.IMediaSource, "cam1", mode);
        mixer.setSource(VideoSourceKind.IMediaSource, "cam1", placement);
        // Taking in the stream is waited for rather than asserted at once, as it happens
        // asynchronously.
        waitFor("the stream taken into the mix", () -> camera.listeners.size() == 1 && camera.refs.get() == 1);
        assertTrue(mixer.sourceExist(VideoSourceKind.IMediaSource, "cam1"));
        // Sources are keyed by kind and id together, so the same id under Overlay is absent.
        assertFalse(mixer.sourceExist(VideoSourceKind.Overlay, "cam1"));

        // Set again under the same kind and id, the source keeps its place and takes the new order;
        // its stream is not taken a second time.
        VersatileVideoSource.SourceState state = mixer.getSource(VideoSourceKind.IMediaSource, "cam1");
        VideoSourceAdditionalParameters front = new VideoSourceAdditionalParameters();
        front.zOrder(9);
        mixer.setSource(VideoSourceKind.IMediaSource, "cam1", front);
        // The same SourceState object stays in place, and its parameters take the new z-order 9.
        assertSame(state, mixer.getSource(VideoSourceKind.IMediaSource, "cam1"));
        assertEquals(9, state.parameters.zOrder());
        // Changing the earlier placement object afterward leaves the stored z-order at 9.
        placement.zOrder(1);
        assertEquals(9, mixer.getSource(VideoSourceKind.IMediaSource, "cam1").parameters.zOrder());
        // The 200 ms gives the mixer time to take the stream a second time if it did, which the
        // count of 1 rules out.
        Thread.sleep(200);
        assertEquals(1, camera.refs.get());

        // Tapped out: the stream is let go, and the mix goes on without it.
        mixer.removeSource(VideoSourceKind.IMediaSource, "cam1");
        // Removal takes effect before it returns: listeners and references are dropped at once,
        // not waited for.
        assertEquals(0, camera.listeners.size());
        assertEquals(0, camera.refs.get());
        assertNull(mixer.getSource(VideoSourceKind.IMediaSource, "cam1"));
        // Counting from here shows encoding continues after the removal.
        int before = encoded.get();
        waitFor("the mix going on", () -> encoded.get() >= before + 5);

        // A source that is not in the mix cannot be removed.
        for (VideoSourceKind kind : new VideoSourceKind[] {VideoSourceKind.IMediaSource, VideoSourceKind.Overlay}) {
            try {
                mixer.removeSource(kind, "cam1");
                fail("removed absent source " + kind);
            } catch (Exception expected) {
                assertEquals("Source not found", expected.getMessage());
            }
        }
        assertTrue(mixer.sourceExist(VideoSourceKind.Overlay, "main_overlay"));
        // stop, then release of the reference taken in mixer().
        mixer.stop();
        mixer.release();
    }

    @Test
    public void stopWaitsForTheLastReference() throws Exception {
        VersatileVideoSource mixer = mixer();
        LiveStream camera = new LiveStream();
        VideoCaptureMode mode = new VideoCaptureMode();
        mode.mediaSource = camera;
        mixer.setCaptureMode(VideoSourceKind.IMediaSource, "cam1", mode);
        // Null parameters are accepted for the placement.
        mixer.setSource(VideoSourceKind.IMediaSource, "cam1", null);
        mixer.start();
        // Two references are now held: the app's and the session's.
        mixer.addRef();   // a streaming session holds the mix too
        waitFor("the encoded mix", () -> encoded.get() >= 3 && camera.refs.get() == 1);

        // The app stops it while the session still holds it: nothing stops.
        mixer.stop();
        int before = encoded.get();
        waitFor("the mix going on", () -> encoded.get() >= before + 3);
        assertEquals(MediaState.Started, mixer.state());

        // Dropping to one reference still leaves the mix running.
        mixer.release();
        int after = encoded.get();
        waitFor("the mix going on", () -> encoded.get() >= after + 3);

        // The last reference let go: the mix stops and its sources are let go.
        mixer.release();
        waitFor("stopped", () -> mixer.state() == MediaState.Stopped);
        assertEquals(0, camera.refs.get());
        assertEquals(0, camera.listeners.size());
        assertNull(mixer.getSource(VideoSourceKind.IMediaSource, "cam1"));
        // No samples arrive during 300 ms after stopping.
        int last = encoded.get();
        Thread.sleep(300);
        assertEquals(last, encoded.get());
    }
}

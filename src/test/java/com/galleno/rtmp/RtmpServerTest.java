/*
 * Runs a synthetic H.264 and AAC source through a MediaSession and an RtmpPublisherSink into an
 * RtmpServer on the loopback address, then checks what the server side reports and receives.
 * TestSource produces numbered packets in real time, and Recorder accepts the publisher the server
 * announces and copies every sample it delivers. waitFor polls for the wanted state while running
 * the main looper. The numbering written into each payload lets each received packet be matched to
 * the one sent and lets its order be checked. A last test sends one large packet through
 * SocketTransport to a slow reader, and host, freePort and waitFor also serve
 * RtmpProtocolErrorTest.
 */
package com.galleno.rtmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galleno.common.Codec_t;
import com.galleno.common.ContentType_t;
import com.galleno.common.GlobalContext;
import com.galleno.common.MediaType;
import com.galleno.common.PacketBuffer;
import com.galleno.common.Rational;
import com.galleno.media.IMediaSource;
import com.galleno.media.MediaEventListener;
import com.galleno.media.MediaSession;
import com.galleno.media.MediaState;
import com.galleno.media.MediaStateListener;
import com.galleno.network.INetworkSink;
import com.galleno.network.INetworkSource;
import com.galleno.transport.SocketTransport;
import com.galleno.transport.SocketTransportEventListener;
import com.galleno.transport.TransportArgs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.Vector;
import java.util.function.BooleanSupplier;

/**
 * A MediaSession pushing through an RtmpPublisherSink into the library's own RtmpServer on this
 * machine, as the app joins them.
 */
@org.robolectric.annotation.Config(application = android.app.Application.class)
@RunWith(RobolectricTestRunner.class)
public class RtmpServerTest {
    static final byte[] SPS = {0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0x95, (byte) 0xA0, 0x50, 0x7E, 0x40};
    static final byte[] PPS = {0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
    static final byte[] AAC_CONFIG = {0x12, 0x10};            // AAC LC, 44100 Hz, stereo
    /**
     * Annex B start code, put ahead of each video NAL and parameter set.
     */
    static final byte[] START = {0, 0, 0, 1};

    /**
     * Textual loopback address, used both in the server URI and for raw sockets.
     */
    static String host() { return InetAddress.getLoopbackAddress().getHostAddress(); }

    static int freePort() throws Exception {
        // Binds port 0 so the system picks a free port, and closes that socket before returning so
        // that the server can bind the port.
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // Fifteen-second limit; each round idles Robolectric's main looper so that work posted to
        // the main thread runs, then sleeps 10 ms before checking again.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("Timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    /** Packet n of the test stream: even n video (every 10th video packet a keyframe), odd n AAC. */
    static byte[] payload(int n) {
        // For example, n = 20 is a 3000-byte keyframe starting 0x65, 0x88, 0x00, 0x14; n = 22 is a
        // 600-byte frame starting 0x41; n = 21 is a 200-byte audio frame starting 0x21.
        boolean video = n % 2 == 0;
        byte[] data = new byte[video ? (n % 20 == 0 ? 3000 : 600) : 200];
        Arrays.fill(data, (byte) (0x20 + n % 64));
        data[0] = video ? (byte) (n % 20 == 0 ? 0x65 : 0x41) : 0x21;
        data[1] = (byte) 0x88;
        // Bytes 2 and 3 hold n big-endian so that a receiver can recover the packet number; the
        // value repeats every 65536 packets.
        data[2] = (byte) (n >> 8);
        data[3] = (byte) n;
        // Only video gets the start code prefix; audio stays raw.
        return video ? concat(START, data) : data;
    }

    /** Emits the test stream in real time: one packet every 20 ms, timestamps in ms. */
    static class TestSource implements IMediaSource {
        final UUID id = UUID.randomUUID();
        final MediaType video = new MediaType();
        final MediaType audio = new MediaType();
        final Vector<MediaEventListener> listeners = new Vector<>();
        /**
         * volatile because start, stop and the emitting thread touch these fields from different
         * threads.
         */
        volatile MediaState state = MediaState.Initialized;
        volatile Thread thread;

        TestSource() {
            video.ContentType = ContentType_t.Video;
            video.CodecId = Codec_t.H264;
            video.Width = 320;
            video.Height = 240;
            video.Framerate = new Rational(25, 1);
            video.Bitrate = 500000;
            // Millisecond timescale, matching Pts and Dts values of n * 20.
            video.Timescale = new Rational(1, 1000);
            // Parameter sets in Annex B form, with a start code before each.
            video.CodecPrivateData = concat(START, SPS, START, PPS);
            audio.ContentType = ContentType_t.Audio;
            audio.CodecId = Codec_t.AAC;
            audio.SampleRate = 44100;
            audio.Channels = 2;
            audio.BitsPerSample = 16;
            audio.Bitrate = 128000;
            audio.Timescale = new Rational(1, 1000);
            audio.CodecPrivateData = AAC_CONFIG.clone();
        }

        public int streamCount() { return 2; }
        public UUID uniqueId() { return id; }
        public void uniqueId(UUID value) { }
        public MediaState state() { return state; }
        public boolean isNetworkSource() { return false; }
        public MediaType getMediaType(int streamIndex) { return streamIndex == 0 ? video : audio; }
        public void addMediaEventListener(MediaEventListener value) { listeners.add(value); }
        public void removeMediaEventListener(MediaEventListener value) { listeners.remove(value); }
        public void addMediaStateListener(MediaStateListener value) { }
        public void removeMediaStateListener(MediaStateListener value) { }
        public void addRef() { }
        public void release() { }
        public void close() { }
        public void open() { state = MediaState.Opened; }

        public void start() {
            state = MediaState.Started;
            thread = new Thread(() -> {
                // Runs until stop sets thread to null; the loop rereads the volatile field before
                // each packet.
                for (int n = 0; thread != null; n++) {
                    byte[] data = payload(n);
                    PacketBuffer pb = GlobalContext.lockBuffer(data.length);
                    pb.Append(data);
                    // Stream 0 is video and stream 1 audio, following payload's parity.
                    pb.StreamIndex = n % 2 == 0 ? 0 : 1;
                    pb.Pts = pb.Dts = n * 20L;
                    // Every audio packet counts as a keyframe, and video only when n is a multiple
                    // of 20.
                    pb.KeyFrame = n % 2 == 1 || n % 20 == 0;
                    // The buffer is released once all listeners return, which is why Recorder
                    // copies the bytes.
                    for (MediaEventListener l : listeners) l.onNewSample(this, pb);
                    pb.Release();
                    // An interrupt during the pause ends the thread.
                    try { Thread.sleep(20); } catch (InterruptedException e) { return; }
                }
            });
            thread.start();
        }

        /**
         * Clearing thread makes the emitting loop stop after its current packet.
         */
        public void stop() { thread = null; state = MediaState.Stopped; }
    }

    /** Records the server's events, accepting publishers and keeping what they deliver. */
    class Recorder implements RtmpServer.EventListener {
        /**
         * Filled from the server's callbacks and read by the test thread, so each list is
         * synchronized.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<>());
        final List<SocketAddress> connected = Collections.synchronizedList(new ArrayList<>());
        final List<Object[]> samples = Collections.synchronizedList(new ArrayList<>());
        final List<MediaState> publisherStates = Collections.synchronizedList(new ArrayList<>());
        volatile INetworkSource publisher;
        volatile INetworkSink client;

        public void onConnected(SocketAddress endPoint) { connected.add(endPoint); events.add("connected"); }
        public void onDisconnected(SocketAddress endPoint, int reason) { events.add("disconnected"); }
        public void onClientConnected(INetworkSink client) { this.client = client; events.add("client"); }

        public void onPublisherConnected(INetworkSource publisher) {
            events.add("publisher");
            // Accepts at once so that the publish goes ahead.
            publisher.accept(true);
            publisher.addMediaEventListener(new MediaEventListener() {
                public void onNewStream(Object sender, int index, int count, MediaType mediaType) {
                    events.add("stream" + index + ":" + mediaType.ContentType);
                }

                public void onNewSample(Object sender, PacketBuffer pb) {
                    byte[] bytes = new byte[pb.ActualSize()];
                    pb.CopyTo(0, bytes, 0, bytes.length);
                    // Stored as the stream index and a copy of the bytes.
                    samples.add(new Object[]{pb.StreamIndex, bytes});
                }
            });
            publisher.addMediaStateListener(new MediaStateListener() {
                public void onStateChanged(Object sender, MediaState state) { publisherStates.add(state); }
                public void onError(Object sender, String errorDescription, boolean isCritical) { }
            });
            // Set last, after both listeners are attached, so a test that sees publisher as
            // non-null also has them in place.
            this.publisher = publisher;
        }

        int count(ContentType_t type) {
            int n = 0;
            // Iterating a synchronized list needs its lock held by hand.
            synchronized (samples) {
                for (Object[] s : samples)
                    if (publisher.getMediaType((Integer) s[0]).ContentType == type) n++;
            }
            return n;
        }
    }

    RtmpServer server;
    /**
     * A new Recorder per test instance, so each test starts with empty lists.
     */
    Recorder recorder = new Recorder();
    int port;

    @Before
    public void setUp() throws Exception {
        GlobalContext.context = RuntimeEnvironment.getApplication();
        GlobalContext.initialize(0.5f);
        port = freePort();
        server = new RtmpServer();
        server.addEventListener(recorder);
        server.startServer(port);
    }

    @After
    public void tearDown() {
        server.stopServer();
    }

    /**
     * Wires source and sink into a session and starts it; the caller must close the returned
     * session.
     */
    MediaSession publish(TestSource source) throws Exception {
        MediaSession session = new MediaSession();
        session.addSource(source);
        RtmpPublisherSink sink = new RtmpPublisherSink();
        // App live, stream name cam1.
        sink.uri("rtmp://" + host() + ":" + port + "/live/cam1");
        session.addSink(sink);
        session.start();
        return session;
    }

    @Test
    public void publishDeliversMetadataAndPacketsInOrder() throws Exception {
        MediaSession session = publish(new TestSource());
        // At one packet every 20 ms with alternating types, 15 of each take about 600 ms once
        // connected.
        waitFor("audio and video at the server",
                () -> recorder.publisher != null && recorder.count(ContentType_t.Audio) >= 15 && recorder.count(ContentType_t.Video) >= 15);
        session.close();

        INetworkSource publisher = recorder.publisher;
        assertEquals(2, publisher.streamCount());
        // On the server side audio is stream 0 and video stream 1, the reverse of TestSource.
        MediaType audio = publisher.getMediaType(0), video = publisher.getMediaType(1);
        assertEquals(Codec_t.AAC, audio.CodecId);
        assertEquals(44100, audio.SampleRate);
        assertEquals(2, audio.Channels);
        assertEquals(128000, audio.Bitrate);
        assertArrayEquals(AAC_CONFIG, audio.CodecPrivateData);
        assertEquals(Codec_t.H264, video.CodecId);
        assertEquals(320, video.Width);
        assertEquals(240, video.Height);
        assertEquals(500000, video.Bitrate);
        // Compared as a ratio, so 25/1 and any equal fraction both pass.
        assertEquals(25.0, (double) video.Framerate.Num / video.Framerate.Den, 0.001);
        // Expected avcC record: version 1; profile, compatibility and level copied from the SPS
        // bytes after its NAL header; 0xFF for four-byte NAL lengths; 0xE1 for one SPS; then the
        // SPS with a 16-bit length, a PPS count of 1 and the PPS with a 16-bit length.
        byte[] avcC = concat(new byte[]{1, SPS[1], SPS[2], SPS[3], (byte) 0xFF, (byte) 0xE1, 0, (byte) SPS.length}, SPS,
                new byte[]{1, 0, (byte) PPS.length}, PPS);
        assertArrayEquals(avcC, video.CodecPrivateData);

        // Each packet arrives whole and in push order: audio behind an ADTS header, video in Annex B
        // with SPS and PPS ahead of each keyframe.
        byte[] keyPrefix = concat(START, SPS, START, PPS);
        // The last packet number seen, so that numbering can be checked as consecutive.
        int previous = -1;
        synchronized (recorder.samples) {
            for (Object[] s : recorder.samples) {
                byte[] got = (byte[]) s[1];
                // Compares the stream's MediaType object with video by reference.
                boolean isVideo = publisher.getMediaType((Integer) s[0]) == video;
                // Offset of the NAL header or first audio byte: 7 after the ADTS header, 4 after a
                // start code, or 25 when got[4] matches the SPS header byte because SPS and PPS
                // were put ahead (4 + 9 + 4 + 4 for the prefix plus the frame's own start code).
                int nalStart = !isVideo ? 7 : (got[4] == SPS[0] ? keyPrefix.length + 4 : 4);
                // Rebuilds n from the two bytes payload wrote after the 0x88 marker; for keyframe
                // 40, bytes 27 and 28 are 0x00 and 0x28.
                int n = ((got[nalStart + 2] & 0xff) << 8) | (got[nalStart + 3] & 0xff);
                byte[] sent = payload(n);
                if (isVideo) {
                    // Keyframes must arrive with the parameter sets prepended, and other frames
                    // exactly as sent.
                    assertArrayEquals("video packet " + n, n % 20 == 0 ? concat(keyPrefix, sent) : sent, got);
                } else {
                    // ADTS sync word with MPEG-4 and no CRC.
                    assertEquals(0xFFF1, ((got[0] & 0xff) << 8) | (got[1] & 0xff));
                    // The 13-bit ADTS frame length spans bytes 3 to 5 and must equal the whole
                    // packet, header included: a 200-byte frame gives 207.
                    assertEquals(got.length, ((got[3] & 3) << 11) | ((got[4] & 0xff) << 3) | ((got[5] & 0xff) >> 5));
                    assertArrayEquals("audio packet " + n, sent, Arrays.copyOfRange(got, 7, got.length));
                }
                // Both stream types share one numbering, so consecutive n across all samples shows
                // the interleaved order was kept and no packet went missing after the first
                // sample.
                if (previous >= 0)
                    assertEquals("packet after " + previous, previous + 1, n);
                previous = n;
            }
        }
    }

    @Test
    public void serverReportsPublisherAndPlayerEvents() throws Exception {
        MediaSession session = publish(new TestSource());
        // Waits on the publisher's own state rather than on samples.
        waitFor("publisher started", () -> recorder.publisherStates.contains(MediaState.Started));
        INetworkSource publisher = recorder.publisher;
        assertEquals("cam1", publisher.publishingPath());
        // The server reports the URI with the host replaced by *.
        assertEquals("rtmp://*/live/cam1", publisher.receivedUri());
        assertEquals(recorder.connected.get(0), publisher.endPoint());
        // Video is announced as stream 1 before audio as stream 0.
        assertEquals(Arrays.asList("connected", "publisher", "stream1:Video", "stream0:Audio"), recorder.events);

        session.close();
        // The publisher reaches Closed and the session disconnects once the pushing side closes.
        waitFor("publisher closed", () -> recorder.publisherStates.contains(MediaState.Closed));
        waitFor("publisher disconnected", () -> recorder.events.contains("disconnected"));

        // A player asking for the stream is reported; not accepted, it is turned away.
        recorder.events.clear();
        RtmpClientSource player = new RtmpClientSource();
        player.uri("rtmp://" + host() + ":" + port + "/live/cam1");
        player.open();
        waitFor("player turned away", () -> recorder.events.contains("disconnected"));
        player.stop();
        assertEquals(Arrays.asList("connected", "client", "disconnected"), recorder.events);
        assertEquals("cam1", recorder.client.publishingPath());
        assertEquals("rtmp://*/live/cam1", recorder.client.receivedUri());
        assertEquals(recorder.connected.get(1), recorder.client.endPoint());
        // States arrive in order, with Started before Closed.
        assertTrue(recorder.publisherStates.indexOf(MediaState.Started) < recorder.publisherStates.indexOf(MediaState.Closed));
    }

    @Test
    public void transportSendsLargePacketIntactToSlowReader() throws Exception {
        // Far more than the loopback socket buffers hold, so the transport writes it in parts
        byte[] data = new byte[16 * 1024 * 1024];
        // Fixed seed, so the data is the same on each run.
        new Random(1).nextBytes(data);
        PacketBuffer packet = GlobalContext.lockBuffer(data.length);
        packet.Append(data);
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        SocketTransport transport = new SocketTransport();
        transport.addSocketTransportEventListener(new SocketTransportEventListener() {
            public void onConnected(TransportArgs args) { events.add("connected"); }
            public void onDisconnected(TransportArgs args) { }
            public void onReceived(TransportArgs args) { }
            public void onSent(TransportArgs args) { events.add("sent"); }
        });
        transport.initialize();
        // Backlog of 1 on loopback; the transport connects to this listener, not to the server.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SocketAddress peer = new InetSocketAddress(host(), listener.getLocalPort());
            transport.connect(peer);
            try (Socket socket = listener.accept()) {
                socket.setSoTimeout(15000);
                waitFor("connected", () -> events.contains("connected"));
                // Sent while nobody is reading yet.
                transport.send(peer, packet);
                // The test drops its reference right after send, and the data must still arrive
                // whole.
                packet.Release();
                // Lets the sender fill the socket buffers and stall before anything is read
                Thread.sleep(300);
                byte[] received = new byte[data.length];
                // readFully keeps reading until all 16 MiB have come, with each read bounded by
                // the 15-second timeout.
                new DataInputStream(socket.getInputStream()).readFully(received);
                assertArrayEquals(data, received);
                // The sent event may follow the last byte the reader gets, hence a wait rather
                // than a single check.
                waitFor("packet reported sent", () -> events.contains("sent"));
            }
        } finally {
            // uninitialize runs even when a wait fails or times out.
            transport.uninitialize();
        }
    }
}

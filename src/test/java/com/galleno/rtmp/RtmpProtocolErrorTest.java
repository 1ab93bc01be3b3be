/*
 * Drives the library's RtmpServer with raw loopback sockets and checks how it handles a broken
 * handshake, undecodable bytes and refused commands. It also checks how the chunk codec deals with
 * two-byte basic headers. Each test gets a fresh server on a free port, and a listener appends an
 * event name for each callback to events. The socket tests perform the handshake by hand, write
 * commands built with RtmpMessageCommand and decode the replies with a client-side
 * RtmpProtocolParser. The last two tests use only the encoder and the parser and do not talk to
 * the server.
 */
package com.galleno.rtmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galleno.common.GlobalContext;
import com.galleno.common.PacketBuffer;
import com.galleno.network.INetworkSink;
import com.galleno.network.INetworkSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Raw sockets against the library's RtmpServer: how it meets a broken handshake and bad or
 * unexpected protocol messages.
 */
@org.robolectric.annotation.Config(application = android.app.Application.class)
@RunWith(RobolectricTestRunner.class)
public class RtmpProtocolErrorTest {
    RtmpServer server;
    int port;
    /**
     * Filled from the server's callbacks and polled by waitFor, hence the synchronized list; the
     * tests compare it as a whole to pin down the exact event order.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        GlobalContext.context = RuntimeEnvironment.getApplication();
        GlobalContext.initialize(0.5f);
        port = RtmpServerTest.freePort();
        server = new RtmpServer();
        // Registered before startServer, so no connection can come in unobserved.
        server.addEventListener(new RtmpServer.EventListener() {
            public void onConnected(SocketAddress endPoint) { events.add("connected"); }
            public void onDisconnected(SocketAddress endPoint, int reason) { events.add("disconnected"); }
            public void onPublisherConnected(INetworkSource publisher) { events.add("publisher"); }
            public void onClientConnected(INetworkSink client) { events.add("client"); }
        });
        server.startServer(port);
    }

    @After
    public void tearDown() {
        server.stopServer();
    }

    Socket open() throws IOException {
        Socket socket = new Socket(RtmpServerTest.host(), port);
        // Five seconds bound every read, so a server that neither answers nor closes fails the
        // test instead of hanging it.
        socket.setSoTimeout(5000);
        return socket;
    }

    static byte[] c1() {
        byte[] c1 = new byte[RtmpGlobal.RtmpHandshakeSize];
        new Random().nextBytes(c1);
        // The first eight bytes carry the time and zero fields of the RTMP handshake; the rest is
        // random so that an echo can be told apart.
        Arrays.fill(c1, 0, 8, (byte) 0);
        return c1;
    }

    /** True when the server closed the connection without sending anything (more). */
    static boolean closedByServer(Socket socket) throws IOException {
        try {
            // -1 means an orderly close; any byte that does arrive means the connection stayed up
            // and yields false.
            return socket.getInputStream().read() == -1;
        } catch (java.net.SocketException e) {
            // A reset from the server counts as a close as well.
            return true;
        }
    }

    /** Sends C0 and C1, checks S0, S1 and S2, and returns S1. */
    static byte[] handshakeUpToC2(Socket socket) throws IOException {
        byte[] c1 = c1();
        // C0 with version 3, then C1.
        socket.getOutputStream().write(3);
        socket.getOutputStream().write(c1);
        // S0, S1 and S2 are read in one go, so the server has to send all three before any C2 is
        // sent.
        byte[] reply = new byte[1 + 2 * RtmpGlobal.RtmpHandshakeSize];
        new DataInputStream(socket.getInputStream()).readFully(reply);
        assertEquals(3, reply[0]);
        byte[] s2 = Arrays.copyOfRange(reply, 1 + RtmpGlobal.RtmpHandshakeSize, reply.length);
        // S2 must echo C1 from byte 8 on; the first eight bytes are not compared.
        assertArrayEquals(Arrays.copyOfRange(c1, 8, c1.length), Arrays.copyOfRange(s2, 8, s2.length));
        // S1 is returned so that the caller can send it back unchanged as C2.
        return Arrays.copyOfRange(reply, 1, 1 + RtmpGlobal.RtmpHandshakeSize);
    }

    static void send(Socket socket, String name, int transactionId, int messageStreamId, Object... parameters) throws Exception {
        RtmpMessageCommand command = new RtmpMessageCommand(name, transactionId, new ArrayList<>(Arrays.asList(parameters)));
        // Chunk stream 3 and 128-byte chunks; messageStreamId is 0 for connection commands and the
        // created stream's id for stream commands.
        command.ChunkStreamId = 3;
        command.MessageStreamId = messageStreamId;
        PacketBuffer chunk = command.ToRtmpChunk(128);
        // Writes from array offset 0 up to ActualSize, then hands the buffer back with Release.
        socket.getOutputStream().write(chunk.Buffer().array(), 0, chunk.ActualSize());
        chunk.Release();
    }

    static RtmpAmfObject connectObject(String app) {
        RtmpAmfObject obj = new RtmpAmfObject();
        obj.Strings.put("app", app);
        obj.Strings.put("tcUrl", "rtmp://server/" + app);
        return obj;
    }

    /** Reads until the named command arrives and returns it. */
    static RtmpMessageCommand receive(Socket socket, RtmpProtocolParser parser, String name) throws Exception {
        byte[] buffer = new byte[65536];
        while (true) {
            int n = socket.getInputStream().read(buffer);
            // End of stream before the reply fails the test; a read timeout set in open ends the
            // wait with an exception.
            if (n < 0)
                fail("Connection closed while waiting for " + name);
            // Each read is copied to exactly n bytes before decoding; Decode(null) then drains
            // further messages the parser already holds, and every message with another name is
            // skipped.
            RtmpMessage message = parser.Decode(new PacketBuffer(Arrays.copyOf(buffer, n)));
            for (; message != null; message = parser.Decode(null)) {
                if (message instanceof RtmpMessageCommand && ((RtmpMessageCommand) message).CommandName.equals(name))
                    return (RtmpMessageCommand) message;
            }
        }
    }

    static String code(RtmpMessageCommand command) {
        // Parameter 1 of _result, _error and onStatus is the info object, whose code string names
        // the outcome.
        return ((RtmpAmfObject) command.Parameters.get(1)).Strings.get("code");
    }

    @Test
    public void badHandshakeDropsConnection() throws Exception {
        // Unsupported version in C0: dropped without an answer, even with a 3 in what follows
        try (Socket socket = open()) {
            // A C0 of 6 followed by a C1 whose first byte is 3, padded with zeros to full length;
            // the server has to judge by C0 alone and not fall back on the 3.
            byte[] c0c1 = Arrays.copyOf(new byte[]{6, 3}, 1 + RtmpGlobal.RtmpHandshakeSize);
            socket.getOutputStream().write(c0c1);
            assertTrue(closedByServer(socket));
        }
        // Waiting for the first disconnect keeps the two sessions' events from interleaving.
        RtmpServerTest.waitFor("first session gone", () -> events.contains("disconnected"));
        // C2 that does not echo S1
        try (Socket socket = open()) {
            byte[] c2 = handshakeUpToC2(socket);
            // Flipping one bit in the echoed S1 makes C2 no valid echo.
            c2[100] ^= 1;
            socket.getOutputStream().write(c2);
            assertTrue(closedByServer(socket));
        }
        RtmpServerTest.waitFor("both sessions gone", () -> Collections.frequency(events, "disconnected") == 2);
        // Neither session got past the handshake, so no publisher or client event appears.
        assertEquals(Arrays.asList("connected", "disconnected", "connected", "disconnected"), events);
    }

    @Test
    public void garbageAndRejectedCommandsKeepSessionUp() throws Exception {
        RtmpProtocolParser parser = new RtmpProtocolParser();
        // Set to Active and told about streams 0 and 1 so that it decodes the server's replies
        // without a handshake of its own: stream 0 carries the connect and createStream replies,
        // stream 1 the publish status.
        parser.State = RtmpSessionState.Active;
        parser.RegisterMessageStream(0);
        parser.RegisterMessageStream(1);
        try (Socket socket = open()) {
            socket.getOutputStream().write(handshakeUpToC2(socket));

            // Bytes that are no chunk of a known message stream are dropped
            byte[] garbage = new byte[64];
            // A first byte of 0xFF reads as format 3 on chunk stream 63, which has no earlier
            // chunk to continue.
            Arrays.fill(garbage, (byte) 0xFF);
            socket.getOutputStream().write(garbage);
            // Gives the server time to take in the garbage before the first command arrives.
            Thread.sleep(300);

            send(socket, "connect", 1, 0, connectObject("vod"));
            // App vod is refused with _error, yet the session stays open for the next connect.
            assertEquals("NetConnection.Connect.Failed", code(receive(socket, parser, "_error")));

            send(socket, "connect", 1, 0, connectObject("live"));
            assertEquals("NetConnection.Connect.Success", code(receive(socket, parser, "_result")));

            // Publishing without FCPublish (no accepted publisher) is refused
            send(socket, "createStream", 2, 0, new RtmpAmfNull());
            // The createStream result carries the new stream id 1.0 as an AMF number, which the
            // publish below uses as its message stream id.
            assertEquals(1.0, receive(socket, parser, "_result").Parameters.get(1));
            send(socket, "publish", 3, 1, new RtmpAmfNull(), "cam1", "live");
            assertEquals("NetStream.Publish.Rejected", code(receive(socket, parser, "onStatus")));
        } finally {
            parser.close();
        }
        // Closing the socket ends the session; the wait lets the disconnect event arrive.
        RtmpServerTest.waitFor("session gone", () -> events.contains("disconnected"));
        // The listener never saw a publisher, so the list holds only the connect and the
        // disconnect.
        assertEquals(Arrays.asList("connected", "disconnected"), events);
    }

    @Test
    public void nonKeyVideoOnChunkStream64() throws Exception {
        // Length-prefixed: the first four bytes give the length 2 of the NAL that follows.
        byte[] nal = {0, 0, 0, 2, 0x41, (byte) 0x9A};
        RtmpMessageMedia video = new RtmpMessageMedia(RtmpVideoCodec.AVC, 1, 0, false);
        video.ChunkStreamId = 64;
        video.MessageStreamId = 1;
        video.MediaData = GlobalContext.lockBuffer(64);
        // Size is set to MediaDataOffset first, so the NAL is appended after that offset.
        video.MediaData.ActualSize(video.MediaDataOffset);
        video.MediaData.Append(nal);
        PacketBuffer chunk = video.ToRtmpChunk(128);
        // Copies the encoded chunk out before its buffer is released.
        byte[] bytes = Arrays.copyOf(chunk.Buffer().array(), chunk.ActualSize());
        chunk.Release();
        video.MediaData.Release();

        // Id 64 takes the two-byte basic header: format 0 with id bits 0, then 64 - 64
        assertEquals(0, bytes[0]);
        assertEquals(0, bytes[1]);
        // Inter frame (2) in the high nibble of the FLV video tag, AVC in the low one
        assertEquals(0x27, bytes[13]);

        RtmpProtocolParser parser = new RtmpProtocolParser();
        parser.State = RtmpSessionState.Active;
        parser.RegisterMessageStream(1);
        try {
            // The whole message fits in one 128-byte chunk, so a single Decode returns it; chunk
            // stream 64 must survive the round trip through the two-byte form.
            RtmpMessageMedia decoded = (RtmpMessageMedia) parser.Decode(new PacketBuffer(bytes));
            assertEquals(64, decoded.ChunkStreamId);
            assertFalse(decoded.KeyFrame);
            // The decoded media buffer has to be released by the caller.
            decoded.MediaData.Release();
        } finally {
            parser.close();
        }
    }

    @Test
    public void chunkSplitInsideBasicHeaderWaitsForRest() throws Exception {
        // 300 characters of stream name make the command span three 128-byte chunks
        char[] longName = new char[300];
        Arrays.fill(longName, 'n');
        // Parameters are a null command object, the stream name and the publishing type.
        RtmpMessageCommand command = new RtmpMessageCommand("publish", 3, new ArrayList<>(Arrays.asList(new RtmpAmfNull(), new String(longName), "live")));
        // Id 100 also takes the two-byte basic header, so every chunk starts with two header
        // bytes.
        command.ChunkStreamId = 100;
        command.MessageStreamId = 1;
        PacketBuffer chunk = command.ToRtmpChunk(128);
        byte[] bytes = Arrays.copyOf(chunk.Buffer().array(), chunk.ActualSize());
        chunk.Release();

        RtmpProtocolParser parser = new RtmpProtocolParser();
        parser.State = RtmpSessionState.Active;
        parser.RegisterMessageStream(1);
        try {
            // The first read ends after the first of the two basic header bytes of the second chunk
            int split = 2 + 11 + 128 + 1;
            // An incomplete message yields null, and the lone header byte must be kept until the
            // rest comes.
            assertNull(parser.Decode(new PacketBuffer(Arrays.copyOf(bytes, split))));
            // The remaining bytes finish the second and third chunks, and the same parser returns
            // the whole command.
            RtmpMessageCommand decoded = (RtmpMessageCommand) parser.Decode(new PacketBuffer(Arrays.copyOfRange(bytes, split, bytes.length)));
            assertEquals("publish", decoded.CommandName);
            assertEquals(100, decoded.ChunkStreamId);
            assertEquals(new String(longName), decoded.Parameters.get(1));
            assertEquals("live", decoded.Parameters.get(2));
        } finally {
            parser.close();
        }
    }
}

/*
 * Builds GIF89a files byte by byte in memory and checks what GifDecoder makes of them. The helpers
 * all append to one shared output stream in file order. The header and colour tables go through
 * bytes and u16. Each frame then gets a control extension, an image descriptor and LZW-coded image
 * data, and the trailer ends the file. The decoded frames are read back as ARGB pixel arrays and
 * compared with the expected composited canvas after each frame.
 */
package com.galleno.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;

@org.robolectric.annotation.Config(application = android.app.Application.class)
@RunWith(RobolectricTestRunner.class)
public class GifDecoderTest {
    /**
     * Fully opaque ARGB values that the decoded pixels are compared against.
     */
    static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, YELLOW = 0xFFFFFF00;

    /**
     * Every helper appends here; JUnit builds a new test instance per test method, so each test
     * starts from an empty stream.
     */
    final ByteArrayOutputStream gif = new ByteArrayOutputStream();

    /**
     * ByteArrayOutputStream.write(int) keeps only the low eight bits of each value.
     */
    void bytes(int... values) { for (int v : values) gif.write(v); }

    /**
     * Little-endian, as GIF stores its 16-bit fields: 300 is written as 0x2C, 0x01.
     */
    void u16(int v) { bytes(v & 0xff, v >> 8); }

    /** LZW-codes the indices (variable code width, as GIF has it) into data sub-blocks. */
    void image(int minCodeSize, int... pixels) {
        // The clear code is 1 << minCodeSize, the end code one more, and the first free code two
        // more; codes start one bit wider than the indices, so minCodeSize 2 gives clear 4, end 5,
        // next 6 and width 3.
        int clear = 1 << minCodeSize, next = clear + 2, size = minCodeSize + 1;
        HashMap<Integer, Integer> table = new HashMap<>();
        ByteArrayOutputStream codes = new ByteArrayOutputStream();
        long bits = 0;
        // Needs at least one pixel, and table keys are prefix << 8 | pixel, so indices must stay
        // below 256.
        int count = 0, prefix = pixels[0];
        // Upper bound on emitted codes: the clear code, at most one per pixel, and the end code;
        // widths records the width each code is written with.
        int[] out = new int[pixels.length * 2 + 2];
        int[] widths = new int[out.length];
        int n = 0;
        out[n] = clear; widths[n++] = size;
        for (int i = 1; i < pixels.length; i++) {
            Integer code = table.get(prefix << 8 | pixels[i]);
            if (code != null) { prefix = code; continue; }
            out[n] = prefix; widths[n++] = size;
            table.put(prefix << 8 | pixels[i], next++);
            // Width grows once the next free code passes 1 << size; at width 3 that happens when
            // code 8 has been assigned and next becomes 9.
            if (next > (1 << size)) size++;
            prefix = pixels[i];
        }
        out[n] = prefix; widths[n++] = size;
        out[n] = clear + 1; widths[n++] = size;
        for (int i = 0; i < n; i++) {
            // Codes are packed least significant bit first; each full byte is flushed and the
            // remaining bits shift down.
            bits |= (long) out[i] << count;
            for (count += widths[i]; count >= 8; count -= 8, bits >>>= 8) codes.write((int) bits & 0xff);
        }
        // The last partial byte, padded with zero bits.
        if (count > 0) codes.write((int) bits & 0xff);
        // Minimum code size, then all codes as one sub-block whose length byte is codes.size(), so
        // the coded data must stay under 256 bytes; the zero byte after it ends the sub-blocks.
        bytes(minCodeSize, codes.size());
        gif.write(codes.toByteArray(), 0, codes.size());
        bytes(0);
    }

    /** Graphic control extension: disposal, delay in 1/100 s, transparent index or -1. */
    void control(int disposal, int delay, int transparent) {
        // The packed byte holds the disposal in bits 2 to 4 and the transparency flag in bit 0,
        // e.g. disposal 2 with index 3 gives 0x09.
        bytes(0x21, 0xF9, 4, disposal << 2 | (transparent >= 0 ? 1 : 0));
        u16(delay);
        // Without transparency the index byte is 0 and ignored; the final 0 ends the block.
        bytes(Math.max(transparent, 0), 0);
    }

    void descriptor(int x, int y, int w, int h, int packed) {
        // Image separator, then position and size as little-endian 16-bit values.
        bytes(0x2C);
        u16(x); u16(y); u16(w); u16(h);
        bytes(packed);
    }

    /**
     * Row-major ARGB, with the bitmap width as stride.
     */
    static int[] pixels(Bitmap b) {
        int[] p = new int[b.getWidth() * b.getHeight()];
        b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return p;
    }

    @Test
    public void decodesFramesWithTransparencyDisposalDelaysAndLoop() {
        gif.write("GIF89a".getBytes(), 0, 6);
        u16(4); u16(4);
        // The two zero bytes after the packed byte are the background colour index and the aspect
        // ratio.
        bytes(0xF1, 0, 0);                                        // global table of 4 colours
        bytes(0xFF, 0, 0, 0, 0xFF, 0, 0, 0, 0xFF, 0xFF, 0xFF, 0xFF);  // red, green, blue, white
        bytes(0x21, 0xFF, 11);
        gif.write("NETSCAPE2.0".getBytes(), 0, 11);
        // Sub-block id 1 followed by a little-endian count of 0, which getLoopCount reports as 0.
        bytes(3, 1, 0, 0, 0);                                     // loop forever

        // 1: red over green, left in place
        control(1, 10, -1);
        descriptor(0, 0, 4, 4, 0);
        image(2, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1);
        // 2: 2x2 at (1,1), blue corners, index 3 transparent, restored to background afterwards
        control(2, 25, 3);
        descriptor(1, 1, 2, 2, 0);
        image(2, 2, 3, 3, 2);
        // 3: one pixel at (3,0) from a local table
        control(0, 5, -1);
        // 0x80 sets the local table flag with size bits 0, giving 2 entries: yellow, then black.
        descriptor(3, 0, 1, 1, 0x80);
        bytes(0xFF, 0xFF, 0, 0, 0, 0);
        image(2, 0);
        bytes(0x3B);

        GifDecoder decoder = new GifDecoder();
        assertTrue(decoder.read(new ByteArrayInputStream(gif.toByteArray())));
        assertEquals(3, decoder.getFrameCount());
        assertEquals(0, decoder.getLoopCount());
        // Delays are stored in hundredths of a second and come back in milliseconds: 10, 25 and 5
        // become 100, 250 and 50.
        assertEquals(Arrays.asList(100, 250, 50), Arrays.asList(decoder.getDelay(0), decoder.getDelay(1), decoder.getDelay(2)));
        for (int i = 0; i < 3; i++) {
            assertEquals(4, decoder.getFrame(i).getWidth());
            assertEquals(4, decoder.getFrame(i).getHeight());
        }
        int R = RED, G = GREEN, B = BLUE, Y = YELLOW;
        assertArrayEquals(new int[]{R, R, R, R, R, R, R, R, G, G, G, G, G, G, G, G}, pixels(decoder.getFrame(0)));
        // The second frame is drawn over the first, which was left in place: index 2 paints blue
        // at (1,1) and (2,2), while the transparent index 3 at (2,1) and (1,2) leaves red and
        // green showing.
        assertArrayEquals(new int[]{R, R, R, R, R, B, R, R, G, G, B, G, G, G, G, G}, pixels(decoder.getFrame(1)));
        // The second frame's disposal 2 clears its 2x2 rectangle to 0 before the third frame
        // draws, so only those four pixels lose their colour, and the single local-table pixel
        // lands at (3,0).
        assertArrayEquals(new int[]{R, R, R, Y, R, 0, 0, R, G, 0, 0, G, G, G, G, G}, pixels(decoder.getFrame(2)));
    }

    @Test
    public void rejectsWhatIsNoGif() {
        // A wrong signature and a file that ends right after the signature are both refused.
        assertFalse(new GifDecoder().read(new ByteArrayInputStream("PNG not a GIF".getBytes())));
        assertFalse(new GifDecoder().read(new ByteArrayInputStream("GIF89a".getBytes())));
    }
}

/*
 * Reads a whole GIF stream into memory, then walks its blocks in order and turns each image block
 * into a full-canvas ARGB bitmap with its display delay. readContents parses the header and the
 * optional global colour table, then loops over extension, image and trailer blocks. A graphic
 * control extension sets the disposal, delay and transparent index for the next image only, and
 * they are reset after that image. u8, u16 and readSubBlocks move the shared cursor pos through
 * data and throw EOFException past its end, which read catches, so frames already added stay.
 * decodeLzw reads its own code size and sub-blocks at pos, so it must run right after the image
 * descriptor and any local colour table.
 */
package com.galleno.common;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decoder of (animated) GIF images into full-size ARGB frames, each one composed over the previous
 * ones as the disposal methods say. Transparent pixels stay transparent (alpha 0).
 */
public class GifDecoder {
    /**
     * Holds the whole stream only while read runs; pos is the shared read cursor into it.
     */
    private byte[] data;
    private int pos;
    private int width;
    private int height;
    private int loopCount = 1;                       // Iterations; 0 = repeat forever
    private final ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
    private final ArrayList<Integer> delays = new ArrayList<Integer>();

    /**
     * Decodes every frame of the stream. A truncated stream keeps the frames read before its end.
     *
     * @return true when the stream is a GIF with at least one frame
     */
    public boolean read(InputStream is) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int n;
            while ((n = is.read(buffer)) > 0)
                bytes.write(buffer, 0, n);
            data = bytes.toByteArray();
            pos = 0;
            readContents();
        } catch (IOException e) {
            // Not a GIF, or cut short: the frames read so far stay
        }
        // The buffer is dropped after decoding, so the readers work only inside read.
        data = null;
        return frames.size() > 0;
    }

    public int getFrameCount() { return frames.size(); }

    public Bitmap getFrame(int n) { return frames.get(n); }

    /**
     * @return Display time of frame n in milliseconds
     */
    public int getDelay(int n) { return delays.get(n); }

    public int getLoopCount() { return loopCount; }

    private int u8() throws IOException {
        if (pos >= data.length)
            throw new EOFException();
        // Masking turns the signed byte into 0..255.
        return data[pos++] & 0xff;
    }

    /**
     * Java evaluates the left operand first, so the first byte is the low one: 0x40 then 0x01
     * gives 0x0140, which is 320.
     */
    private int u16() throws IOException { return u8() | (u8() << 8); }

    private int[] readColorTable(int size) throws IOException {
        // The table always has 256 entries, so any 8-bit index stays in range. Entries past size
        // stay 0, which is transparent black.
        int[] table = new int[256];
        for (int i = 0; i < size; i++)
            table[i] = 0xff000000 | (u8() << 16) | (u8() << 8) | u8();
        return table;
    }

    /**
     * Reads data sub-blocks up to the block terminator.
     */
    private byte[] readSubBlocks() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size;
        while ((size = u8()) > 0) {
            // The whole sub-block must be present. A truncated one throws instead of copying part
            // of it.
            if (pos + size > data.length)
                throw new EOFException();
            out.write(data, pos, size);
            pos += size;
        }
        return out.toByteArray();
    }

    private void readContents() throws IOException {
        // Math.min keeps a stream shorter than 6 bytes from throwing here; its shorter string then
        // fails both comparisons.
        String signature = new String(data, 0, Math.min(6, data.length), "US-ASCII");
        if (!signature.equals("GIF87a") && !signature.equals("GIF89a"))
            throw new IOException("Not a GIF");
        pos = 6;
        width = u16();
        height = u16();
        int packed = u8();
        pos += 2;                                    // Background colour index, pixel aspect ratio
        // The table size is 2 << n, so n = 0 gives 2 entries and n = 7 gives 256.
        int[] globalTable = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : null;

        // The canvas lasts across frames, so each frame is drawn over the ones before it. It
        // starts all 0, which is fully transparent.
        int[] canvas = new int[width * height];
        int[] saved = null;
        // -1 never matches a pixel index, since indices run from 0 to 255.
        int disposal = 0, delay = 0, transparentIndex = -1;
        int lastDisposal = 0, lastX = 0, lastY = 0, lastW = 0, lastH = 0;

        while (true) {
            int block = u8();
            if (block == 0x21) {                     // Extension
                int label = u8();
                byte[] body = readSubBlocks();
                if (label == 0xf9 && body.length >= 4) {             // Graphic control
                    disposal = (body[0] >> 2) & 7;
                    // GIF delays are in hundredths of a second, so a value of 5 becomes 50 ms.
                    delay = ((body[1] & 0xff) | ((body[2] & 0xff) << 8)) * 10;
                    transparentIndex = (body[0] & 1) != 0 ? body[3] & 0xff : -1;
                } else if (label == 0xff && body.length >= 14 && body[11] == 1 &&
                        new String(body, 0, 11, "US-ASCII").equals("NETSCAPE2.0")) {
                    // body[11] == 1 marks the loop sub-block, and bytes 12 and 13 hold the
                    // little-endian count.
                    loopCount = (body[12] & 0xff) | ((body[13] & 0xff) << 8);
                }
            } else if (block == 0x2c) {              // Image
                int ix = u16(), iy = u16(), iw = u16(), ih = u16();
                packed = u8();
                int[] table = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : globalTable;
                boolean interlaced = (packed & 0x40) != 0;
                if (table == null)
                    throw new IOException("No colour table");

                // The previous frame's disposal applies before this frame is drawn
                if (lastDisposal == 2) {
                    // The cleared area is clipped to the canvas, because the image rectangle may
                    // run past it.
                    for (int y = lastY; y < Math.min(lastY + lastH, height); y++)
                        for (int x = lastX; x < Math.min(lastX + lastW, width); x++)
                            canvas[y * width + x] = 0;
                } else if (lastDisposal == 3 && saved != null) {
                    System.arraycopy(saved, 0, canvas, 0, canvas.length);
                }
                // The snapshot is taken before this frame is drawn, so disposal 3 later restores
                // the canvas as it was without this frame.
                if (disposal == 3)
                    saved = canvas.clone();

                // If the LZW data runs short, decodeLzw returns fewer indices and the remaining
                // pixels keep their earlier canvas colours.
                byte[] pixels = new byte[iw * ih];
                int count = decodeLzw(pixels);
                for (int i = 0; i < count; i++) {
                    int index = pixels[i] & 0xff;
                    if (index == transparentIndex)
                        continue;
                    // Computes the row in stored order first; an interlaced image then maps it to
                    // its real row.
                    int row = i / iw;
                    if (interlaced)
                        row = interlacedRow(row, ih);
                    int x = ix + i % iw, y = iy + row;
                    // Pixels outside the logical screen are dropped; coordinates can't be negative
                    // because u16 is unsigned.
                    if (x < width && y < height)
                        canvas[y * width + x] = table[index];
                }

                // The bitmap is built from the canvas as it is now, after disposal and drawing.
                frames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
                delays.add(delay);
                lastDisposal = disposal; lastX = ix; lastY = iy; lastW = iw; lastH = ih;
                disposal = 0; delay = 0; transparentIndex = -1;
            } else if (block == 0x3b) {              // Trailer
                return;
            } else {
                // An unknown block ends decoding, and read still keeps the frames added so far.
                throw new IOException("Unknown block " + block);
            }
        }
    }

    /**
     * Maps the n-th stored row of an interlaced image (passes every 8th from 0, every 8th from 4,
     * every 4th from 2, every 2nd from 1) to its place in the image.
     */
    private static int interlacedRow(int n, int h) {
        // These are the row counts of the first three passes. For h = 10 they are 2, 1 and 2, and
        // the last pass has 5, so n = 3 maps to row 2.
        int pass1 = (h + 7) / 8, pass2 = (h + 3) / 8, pass3 = (h + 1) / 4;
        if (n < pass1) return n * 8;
        n -= pass1;
        if (n < pass2) return n * 8 + 4;
        n -= pass2;
        if (n < pass3) return n * 4 + 2;
        return (n - pass3) * 2 + 1;
    }

    /**
     * Decodes the LZW-coded image data into colour indices.
     *
     * @return Number of indices decoded
     */
    private int decodeLzw(byte[] out) throws IOException {
        int minCodeSize = u8();
        byte[] codes = readSubBlocks();
        // With minCodeSize 8, clear is 256, end is 257, and the first free code is 258.
        int clear = 1 << minCodeSize, end = clear + 1;
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        // One slot more than the table, for the extra first index that the code-equals-available
        // case pushes.
        byte[] stack = new byte[4097];
        for (int i = 0; i < clear; i++)
            suffix[i] = (byte) i;

        int codeSize = minCodeSize + 1, codeMask = (1 << codeSize) - 1, available = clear + 2;
        int old = -1, first = 0, bits = 0, datum = 0, in = 0, op = 0;
        while (op < out.length) {
            while (bits < codeSize) {
                if (in >= codes.length)
                    return op;
                // Codes are packed least significant bit first, so new bytes go above the bits
                // already held.
                datum |= (codes[in++] & 0xff) << bits;
                bits += 8;
            }
            int code = datum & codeMask;
            datum >>>= codeSize;
            bits -= codeSize;

            if (code == clear) {
                codeSize = minCodeSize + 1;
                codeMask = (1 << codeSize) - 1;
                available = clear + 2;
                old = -1;
                continue;
            }
            // A code beyond the next free one can't be decoded, so decoding stops with the indices
            // produced so far.
            if (code == end || code > available)
                break;
            // The first code after a clear is a plain index and defines no table entry.
            if (old == -1) {
                out[op++] = suffix[code];
                old = first = code;
                continue;
            }

            int current = code, sp = 0;
            if (code == available) {                 // The code being defined: old string + its first index
                stack[sp++] = (byte) first;
                code = old;
            }
            // Walks the prefix chain back to a root index, pushing suffixes in reverse; the loop
            // at the end pops them in order.
            while (code >= clear) {
                stack[sp++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xff;
            stack[sp++] = (byte) first;

            // Once 4096 entries exist, no more are added and the code size stays at 12 bits.
            if (available < 4096) {
                prefix[available] = (short) old;
                suffix[available] = (byte) first;
                available++;
                // The width grows when available reaches a power of two: with 9 bits, reaching 512
                // makes codeSize 10 and the mask 511 + 512 = 1023.
                if ((available & codeMask) == 0 && available < 4096) {
                    codeSize++;
                    codeMask += available;
                }
            }
            old = current;
            // Indices beyond the output length are dropped.
            while (sp > 0 && op < out.length)
                out[op++] = stack[--sp];
        }
        return op;
    }
}

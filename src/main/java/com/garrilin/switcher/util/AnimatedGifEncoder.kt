package com.garrilin.switcher.util

import android.graphics.Bitmap
import java.io.OutputStream

/**
 * Writes an animated GIF89a. Each frame gets its own table of up to 256 colours, chosen by median
 * cut over a 15-bit colour histogram, and LZW-compressed pixels. Call the setters, then start,
 * addFrame for every frame, and finish.
 */
class AnimatedGifEncoder {

    private var out: OutputStream? = null
    private var screenWidth = 0
    private var screenHeight = 0
    private var transparent: Int? = null
    // In hundredths of a second.
    private var delay = 0
    // -1 writes no loop block (play once), 0 loops forever.
    private var repeat = -1
    private var firstFrame = true

    /**
     * Turns transparency on. Pixels whose alpha is below 128 are written transparent; the colour
     * fills the transparent table entry.
     */
    fun setTransparent(color: Int) {
        transparent = color
    }

    /**
     * Delay after each frame in milliseconds, stored in the GIF's hundredths of a second.
     */
    fun setDelay(ms: Int) {
        delay = Math.round(ms / 10.0f)
    }

    /**
     * Number of loops; 0 repeats forever. Negative values are ignored.
     */
    fun setRepeat(iter: Int) {
        if (iter >= 0) repeat = iter
    }

    fun start(os: OutputStream) {
        out = os
        firstFrame = true
        writeString("GIF89a")
    }

    /**
     * The first frame sets the size of the animation.
     */
    fun addFrame(im: Bitmap) {
        val os = out ?: return
        val width = im.width
        val height = im.height
        if (firstFrame) {
            screenWidth = width
            screenHeight = height
            writeShort(screenWidth)
            writeShort(screenHeight)
            // No global colour table, 8 bits colour resolution; background 0, square pixels.
            os.write(0x70)
            os.write(0)
            os.write(0)
            if (repeat >= 0) {
                os.write(0x21)
                os.write(0xff)
                os.write(11)
                writeString("NETSCAPE2.0")
                os.write(3)
                os.write(1)
                writeShort(repeat)
                os.write(0)
            }
            firstFrame = false
        }

        val pixels = IntArray(width * height)
        im.getPixels(pixels, 0, width, 0, 0, width, height)
        val palette = ByteArray(256 * 3)
        val indices = quantize(pixels, palette)

        // Graphic control extension: with transparency each frame replaces the previous one
        // (disposal 2) and index 0 is transparent.
        os.write(0x21)
        os.write(0xf9)
        os.write(4)
        os.write(if (transparent != null) (2 shl 2) or 1 else 0)
        writeShort(delay)
        os.write(0)
        os.write(0)

        // Image descriptor with a local table of 256 entries.
        os.write(0x2c)
        writeShort(0)
        writeShort(0)
        writeShort(width)
        writeShort(height)
        os.write(0x80 or 7)
        os.write(palette)

        writePixels(indices)
    }

    fun finish() {
        val os = out ?: return
        os.write(0x3b)
        os.flush()
        out = null
    }

    /**
     * Fills palette and returns one palette index per pixel.
     */
    private fun quantize(pixels: IntArray, palette: ByteArray): ByteArray {
        val firstColour = if (transparent != null) 1 else 0
        val counts = IntArray(32768)
        for (p in pixels) {
            if (firstColour == 1 && (p ushr 24) < 128) continue
            counts[rgb555(p)]++
        }
        val keys = IntArray(counts.count { it > 0 })
        var keyCount = 0
        for (key in counts.indices) if (counts[key] > 0) keys[keyCount++] = key

        // Boxes are ranges of keys; the widest box is split at its median until the table is
        // full or no box has two colours.
        val boxes = ArrayList<IntArray>()
        if (keys.isNotEmpty()) boxes.add(box(keys, 0, keys.size))
        while (boxes.size < 256 - firstColour) {
            val widest = boxes.maxByOrNull { it[3] } ?: break
            if (widest[3] == 0) break
            val start = widest[0]
            val end = widest[1]
            val shift = widest[2]
            // Sorting on the channel value placed above the key orders the range by that channel.
            for (i in start until end) keys[i] = (((keys[i] shr shift) and 31) shl 15) or keys[i]
            keys.sort(start, end)
            for (i in start until end) keys[i] = keys[i] and 32767
            var total = 0L
            for (i in start until end) total += counts[keys[i]]
            var split = start + 1
            var sum = counts[keys[start]].toLong()
            while (split < end - 1 && sum * 2 < total) {
                sum += counts[keys[split]]
                split++
            }
            boxes.remove(widest)
            boxes.add(box(keys, start, split))
            boxes.add(box(keys, split, end))
        }

        val lookup = IntArray(32768)
        if (transparent != null) {
            palette[0] = (transparent!! shr 16).toByte()
            palette[1] = (transparent!! shr 8).toByte()
            palette[2] = transparent!!.toByte()
        }
        for ((b, range) in boxes.withIndex()) {
            val index = b + firstColour
            var r = 0L
            var g = 0L
            var bl = 0L
            var n = 0L
            for (i in range[0] until range[1]) {
                val key = keys[i]
                val c = counts[key].toLong()
                r += expand(key shr 10) * c
                g += expand(key shr 5) * c
                bl += expand(key) * c
                n += c
                lookup[key] = index
            }
            palette[index * 3] = (r / n).toInt().toByte()
            palette[index * 3 + 1] = (g / n).toInt().toByte()
            palette[index * 3 + 2] = (bl / n).toInt().toByte()
        }

        val indices = ByteArray(pixels.size)
        for (i in pixels.indices) {
            val p = pixels[i]
            indices[i] = if (firstColour == 1 && (p ushr 24) < 128) 0 else lookup[rgb555(p)].toByte()
        }
        return indices
    }

    private fun rgb555(p: Int): Int = ((p shr 9) and 0x7c00) or ((p shr 6) and 0x3e0) or ((p shr 3) and 0x1f)

    private fun expand(v: Int): Int = ((v and 31) shl 3) or ((v and 31) shr 2)

    /**
     * A box as [start, end, shift of its widest channel, width of that channel].
     */
    private fun box(keys: IntArray, start: Int, end: Int): IntArray {
        var best = intArrayOf(start, end, 0, 0)
        for (shift in intArrayOf(10, 5, 0)) {
            var min = 31
            var max = 0
            for (i in start until end) {
                val v = (keys[i] shr shift) and 31
                if (v < min) min = v
                if (v > max) max = v
            }
            if (max - min > best[3] || shift == 10) best = intArrayOf(start, end, shift, maxOf(max - min, 0))
        }
        return best
    }

    /**
     * LZW with 8-bit roots: codes start at 9 bits and grow to 12, a clear code restarts the table
     * once it is full. Output goes in sub-blocks of at most 255 bytes.
     */
    private fun writePixels(indices: ByteArray) {
        val os = out!!
        val clearCode = 256
        val endCode = 257
        val hashSize = 5003
        val hashKeys = IntArray(hashSize) { -1 }
        val hashCodes = IntArray(hashSize)
        val block = ByteArray(255)
        var blockSize = 0
        var bits = 0
        var bitCount = 0
        var codeSize = 9
        var nextCode = 258

        fun output(code: Int) {
            bits = bits or (code shl bitCount)
            bitCount += codeSize
            while (bitCount >= 8) {
                block[blockSize++] = bits.toByte()
                bits = bits ushr 8
                bitCount -= 8
                if (blockSize == 255) {
                    os.write(255)
                    os.write(block, 0, 255)
                    blockSize = 0
                }
            }
        }

        // The decoder adds each table entry one code later than the encoder, so the code size
        // grows after the code that is written when the next free code reaches 2^codeSize.
        fun outputData(code: Int) {
            output(code)
            if (nextCode == (1 shl codeSize) && codeSize < 12) codeSize++
        }

        os.write(8)
        output(clearCode)
        var prefix = indices[0].toInt() and 0xff
        for (i in 1 until indices.size) {
            val k = indices[i].toInt() and 0xff
            val key = (prefix shl 8) or k
            var h = key % hashSize
            while (hashKeys[h] != -1 && hashKeys[h] != key) h = (h + 1) % hashSize
            if (hashKeys[h] == key) {
                prefix = hashCodes[h]
                continue
            }
            outputData(prefix)
            if (nextCode < 4096) {
                hashKeys[h] = key
                hashCodes[h] = nextCode++
            } else {
                output(clearCode)
                hashKeys.fill(-1)
                codeSize = 9
                nextCode = 258
            }
            prefix = k
        }
        outputData(prefix)
        output(endCode)
        if (bitCount > 0) {
            block[blockSize++] = bits.toByte()
            if (blockSize == 255) {
                os.write(255)
                os.write(block, 0, 255)
                blockSize = 0
            }
        }
        if (blockSize > 0) {
            os.write(blockSize)
            os.write(block, 0, blockSize)
        }
        os.write(0)
    }

    private fun writeShort(value: Int) {
        out!!.write(value and 0xff)
        out!!.write((value shr 8) and 0xff)
    }

    private fun writeString(s: String) {
        for (c in s) out!!.write(c.code)
    }
}

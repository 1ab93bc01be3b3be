package com.galleno.common;

/**
 * Stand-in for the RenderScript compiler's bitcode of the "mixBitmaps" script (ScriptC_mixBitmaps); its .rs
 * source is absent and no RenderScript compiler is at hand, so both variants are empty.
 */
public class mixBitmapsBitCode {
    public static byte[] getBitCode32() { return new byte[0]; }

    public static byte[] getBitCode64() { return new byte[0]; }
}

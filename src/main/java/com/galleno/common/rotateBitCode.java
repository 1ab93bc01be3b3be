package com.galleno.common;

/**
 * Stand-in for the RenderScript compiler's bitcode of the "rotate" script (ScriptC_rotate); its .rs
 * source is absent and no RenderScript compiler is at hand, so both variants are empty.
 */
public class rotateBitCode {
    public static byte[] getBitCode32() { return new byte[0]; }

    public static byte[] getBitCode64() { return new byte[0]; }
}

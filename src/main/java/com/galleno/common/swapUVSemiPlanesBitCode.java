package com.galleno.common;

/**
 * Stand-in for the RenderScript compiler's bitcode of the "swapUVSemiPlanes" script (ScriptC_swapUVSemiPlanes); its .rs
 * source is absent and no RenderScript compiler is at hand, so both variants are empty.
 */
public class swapUVSemiPlanesBitCode {
    public static byte[] getBitCode32() { return new byte[0]; }

    public static byte[] getBitCode64() { return new byte[0]; }
}

package com.galleno.common;

/**
 * Ordinals come from position. The planar P variants follow the interleaved ones in the same type
 * order, offset by 5.
 */
public enum SampleFormat_t {
    None,
    U8,              ///< unsigned 8 bits
    S16,             ///< signed 16 bits
    S32,             ///< signed 32 bits
    FLT,             ///< float
    DBL,             ///< double

    U8P,             ///< unsigned 8 bits, planar
    S16P,            ///< signed 16 bits, planar
    S32P,            ///< signed 32 bits, planar
    FLTP,            ///< float, planar
    DBLP      ///< double, planar
}

/*
 * Three reference points: file start, file end, current position.
 */
package com.galleno.common;

public enum Origin {
    FILE_BEGIN,
    FILE_END,
    FILE_CURRENT
}

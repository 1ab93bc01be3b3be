/*
 * Lists the broad kinds of media content a stream can carry.
 */
package com.galleno.common;

public enum ContentType_t {
    Unknown,
    Audio,
    Video,
    Text,
    Binary
}

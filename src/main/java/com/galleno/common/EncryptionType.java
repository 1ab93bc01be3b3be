/*
 * Names the encryption schemes a stream may use, including none.
 */
package com.galleno.common;

public enum EncryptionType
{
    Unspecified,
    None,
    Hls,
    HlsGalleno,
    HlsIFrames
}

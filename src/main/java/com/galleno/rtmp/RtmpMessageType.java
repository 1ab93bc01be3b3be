/*
 * Integer message type ids written into RTMP chunk and FLV tag headers; media messages copy 8 or 9
 * from OrigMessageType, and metadata messages always write 18.
 */
package com.galleno.rtmp;

/**
 * RTMP MESSAGE TYPES
 */
public class RtmpMessageType {

    public static final int Video = 9;
    public static final int Audio = 8;

    /**
     * The set chunk size, user control, window acknowledgement size and peer bandwidth messages
     * are always sent on chunk stream 2 with message stream 0.
     */
    public static final int SetChunkSize = 1;
    public static final int Abort = 2;
    public static final int Aknowledgement = 3;
    public static final int UserControl = 4;
    public static final int WindowAknowledgementSize = 5;
    public static final int SetPeerBandwidth = 6;

    public static final int DataAmf3 = 15;
    public static final int SharedObjectAmf3 = 16;
    public static final int CommandAmf3 = 17;
    public static final int DataAmf0 = 18;
    public static final int SharedObjectAmf0 = 19;
    public static final int CommandAmf0 = 20;
    public static final int Aggregate = 22;

    public static final int Undefined = 0xFF;
}

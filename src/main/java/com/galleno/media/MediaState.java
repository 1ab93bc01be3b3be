package com.galleno.media;

/**
 * The order matters: FileSink compares ordinals against Stopped.
 */
public enum MediaState {
    Initialized,    //Just created
    Opening,        //Media source state during opening
    Opened,         //Ready to start
    Started,
    Paused,         //Media source state only
    Stopped,        //Writing of the stream stopped
    Closed,         //All resources released
    Error
}

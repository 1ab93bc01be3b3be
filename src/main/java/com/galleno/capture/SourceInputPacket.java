/*
 * A queue item that carries either a sample buffer or a command for the source named by sourceId.
 * The third constructor asks for a preview update on a surface texture and names no source.
 */
package com.galleno.capture;

import android.graphics.SurfaceTexture;

import com.galleno.common.PacketBuffer;

/**
 * Internal packet carrying a source sample or command
 */
class SourceInputPacket {
    String sourceId = null;
    PacketBuffer sample = null;
    SourceInputCommand command = SourceInputCommand.None;
    SurfaceTexture surfaceTexture = null;
    SourceInputPacket(String sourceId, PacketBuffer sample) {
        this.sourceId = sourceId;
        this.sample = sample;
        // A null sample is allowed. A non-null one gets an extra reference held by this packet.
        if (sample != null) {
            sample.AddRef();
        }
    }
    SourceInputPacket(String sourceId, SourceInputCommand command) {
        this.sourceId = sourceId;
        this.command = command;
    }
    SourceInputPacket(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
        this.command = SourceInputCommand.UpdatePreview;
    }
}

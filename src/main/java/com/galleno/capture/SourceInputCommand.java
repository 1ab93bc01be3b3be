package com.galleno.capture;

/**
 * Internal commands carried by a source input packet
 */
enum SourceInputCommand {
    /**
     * None marks a packet that carries a sample rather than a command.
     */
    None,
    AddSource,
    UpdateSource,
    DeleteSource,
    UpdatePreview
};

/*
 * Internal kinds a message can be classified as: handshake stages, where C values are those
 * RtmpHandshake decodes and S values those it generates, then protocol control, audio and video,
 * data, shared objects, commands with their results and errors, and aggregates.
 */
package com.galleno.rtmp;

public enum RtmpIntMessageType {

	Undetermined,
	HandshakeC0,
	HandshakeS0,
	HandshakeC1,
	HandshakeS1,
	HandshakeC2,
	HandshakeS2,
	ProtoControlSetChunkSize,
	ProtoControlAbort,
	ProtoControlAknowledgement,
	ProtoControlUserControl,
	ProtoControlWindowAknowledgementSize,
	ProtoControlSetPeerBandwidth,
	Audio,
	Video,
	DataMetadata,
	DataTimestamp,
	DataUnsupported,
	SharedObject,
	CommandNetConnectionConnect,
	CommandNetConnectionClose,
	CommandNetConnectionCreateStream,
	CommandNetConnectionReleaseStream,
	CommandNetConnectionFCPublish,
	CommandNetConnectionOnFCPublish,
	CommandNetConnectionFCUnpublish,
	CommandNetConnectionOnFCUnpublish,
	CommandNetConnectionOnBWCheck,
	CommandNetConnectionOnBWDone,
	CommandNetStreamCloseStream,
	CommandNetStreamDeleteStream,
	CommandNetStreamPublish,
	CommandNetStreamGetStreamLength,
	CommandNetStreamPlay,
	CommandNetStreamOnStatus,
	CommandResult,
	CommandError,
	CommandUnsupported,
	Aggregate
	
}

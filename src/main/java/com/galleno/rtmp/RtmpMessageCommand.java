/*
 * Command message with wire type 20 that holds a command name, a transaction id and an AMF0
 * parameter list. The constructor maps the name onto an internal message type. ToRtmpChunk writes
 * the AMF0 body after space reserved for the header, fills in the header once the body length is
 * known, and then splits the result into chunks. createBody returns the body end through the
 * totalSize field, so it must run before the header is written.
 */
package com.galleno.rtmp;

import com.galleno.common.Origin;
import com.galleno.common.PacketBuffer;

import java.util.ArrayList;
import java.util.List;

public class RtmpMessageCommand extends RtmpMessage {
	public String CommandName;
	public int TransactionId;
	public ArrayList<Object> Parameters;
	
	public RtmpMessageCommand(String commandName, int transactionId, List<Object> pars){
		OrigMessageType = 20;
		
		CommandName = commandName;
		TransactionId = transactionId;
		// An ArrayList argument is kept as the same list, so later changes by the caller show
		// through; other lists are copied, and null stays null.
		Parameters = (pars == null || pars instanceof ArrayList) ? (ArrayList<Object>) pars : new ArrayList<Object>(pars);
		
		// commandName must not be null, since a switch on a null String throws
		// NullPointerException. Unknown names become CommandUnsupported, and FCUnpublish and
		// onFCUnpublish share one type.
		switch(commandName){
		case "connect":
			MessageType = RtmpIntMessageType.CommandNetConnectionConnect;
			break;
		case "close":
			MessageType = RtmpIntMessageType.CommandNetConnectionClose;
			break;
		case "_result":
			MessageType = RtmpIntMessageType.CommandResult;
			break;
		case "createStream":
			MessageType = RtmpIntMessageType.CommandNetConnectionCreateStream;
			break;
		case "play":
			MessageType = RtmpIntMessageType.CommandNetStreamPlay;
			break;
		case "deleteStream":
			MessageType = RtmpIntMessageType.CommandNetStreamDeleteStream;
			break;
		case "closeStream":
			MessageType = RtmpIntMessageType.CommandNetStreamCloseStream;
			break;
		case "releaseStream":
			MessageType = RtmpIntMessageType.CommandNetConnectionReleaseStream;
			break;
		case "FCPublish":
			MessageType = RtmpIntMessageType.CommandNetConnectionFCPublish;
			break;
		case "onFCPublish":
			MessageType = RtmpIntMessageType.CommandNetConnectionOnFCPublish;
			break;
		case "publish":
			MessageType = RtmpIntMessageType.CommandNetStreamPublish;
			break;
		case "getStreamLength":
			MessageType = RtmpIntMessageType.CommandNetStreamGetStreamLength;
			break;
		case "FCUnpublish":
		case "onFCUnpublish":
			MessageType = RtmpIntMessageType.CommandNetConnectionFCUnpublish;
			break;
		case "onStatus":
			MessageType = RtmpIntMessageType.CommandNetStreamOnStatus;
			break;
		case "onBWCheck":
			MessageType = RtmpIntMessageType.CommandNetConnectionOnBWCheck;
			break;
		case "onBWDone":
			MessageType = RtmpIntMessageType.CommandNetConnectionOnBWDone;
			break;
		case "_error":
			MessageType = RtmpIntMessageType.CommandError;
			break;
		default:
			MessageType = RtmpIntMessageType.CommandUnsupported;
		}
	}
	
	@Override
	public PacketBuffer ToRtmpChunk(int maxChunkSize) throws Exception{
		RtmpChunkHeader h = new RtmpChunkHeader();
		h.Format = 0;
		// The timestamp is reduced to 24 bits; for example, 0x01000005 becomes 5.
		h.Timestamp = Timestamp % 0x01000000;
		h.ChunkStreamId = ChunkStreamId;
		h.MessageStreamId = MessageStreamId;
		h.MessageType = 20;

		// The header size is taken before MessageLength is set, and the body is placed after a gap
		// of exactly this size.
		int headerSize = h.HeaderSize();
		
		// totalSize is instance state set by createBody and read just below, so calls on one
		// instance must not overlap.
		totalSize = 0;
		
		PacketBuffer buff = createBody(headerSize);
		
		buff.Position(0);
		h.MessageLength = totalSize - headerSize;
		h.ToPacketBuffer(buff);
		
		buff.ActualSize(totalSize);
		
		SplitToChunks(h, buff, maxChunkSize);
		
		return buff;
	}
	
	private int totalSize = 0;
	
	private PacketBuffer createBody(int headerSize) throws Exception{
		PacketBuffer buff = RtmpGlobal.allocator().LockBuffer();
		// ActualSize is opened to the whole buffer so the writer can write past the header;
		// ToRtmpChunk later trims it to totalSize.
		buff.ActualSize(buff.Size());
		
		RtmpEndianBinaryWriter w = new RtmpEndianBinaryWriter(buff);
		
		w.Seek(headerSize, Origin.FILE_BEGIN);
		w.WriteAmf0(CommandName);
		w.WriteAmf0(TransactionId);
		w.WriteAmf0(Parameters);
		
		totalSize = buff.Position();
		
		return buff;
	}
}

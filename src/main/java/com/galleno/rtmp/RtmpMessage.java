/*
 * Decodes one incoming RTMP message body into a typed RtmpMessage subclass, and cuts a serialized
 * message into chunks for sending. Decode reads from the PacketBuffer at its current position and
 * dispatches on the chunk header's message type. Media is parsed inline, AMF0 data and commands go
 * to DecodeAmf0, and user control events go to DecodeUserControl. The stream ids and timestamp
 * from the header are then copied onto the result. Subclasses build header plus body in one buffer
 * in ToRtmpChunk, and SplitToChunks then inserts continuation headers into that buffer in place.
 */
package com.galleno.rtmp;

import com.galleno.common.EndianBinaryReader;
import com.galleno.common.FileLog;
import com.galleno.common.PacketBuffer;

import java.util.ArrayList;
import java.util.Stack;

public class RtmpMessage {
	public int MessageStreamId;
	public long Timestamp;
	public int ChunkStreamId;
	/**
	 * Raw wire message type number, set by each subclass constructor; MessageType is the internal
	 * classification, which command messages derive from the command name instead.
	 */
	public int OrigMessageType;
	public RtmpIntMessageType MessageType;
	
	/**
	 * Uses a maximum chunk payload of 1024 bytes and dispatches to the subclass override of
	 * ToRtmpChunk(int).
	 */
	public PacketBuffer ToRtmpChunk() throws Exception{
		return ToRtmpChunk(1024);
	}
	
	/**
	 * Expects buff positioned at the first payload byte with header.MessageLength payload bytes
	 * available. Returns null for unsupported or rejected messages; in that case the position is
	 * moved to the end of the payload so the caller can go on with the next message.
	 */
	public static RtmpMessage Decode(RtmpChunkHeader header, PacketBuffer buff) throws Exception {
		RtmpMessage res = null;
		
		// startPos is both the origin for copying media payloads and the base for skipping the
		// payload when nothing is decoded.
		int startPos = buff.Position();
		
		switch(header.MessageType){
		case 8:
			if (header.MessageStreamId == 0){
				FileLog.Loge("RtmpMessage", "Audio data received on wrong message stream %d", header.MessageStreamId);
				break;
			}
			
			if (header.MessageLength <= 2){
				FileLog.Loge("RtmpMessage", "Audio data unexpected size %d", header.MessageLength);
				break;
			}

			// The first payload byte packs four fields. For example, 0xAF gives format 10 (bits
			// 7-4), rate index 3 = 44100 Hz (bits 3-2), 16-bit samples (bit 1) and 2 channels (bit
			// 0).
			byte head = buff.Buffer().get();
			int audioFormat = (head & 0xF0) >> 4;
			int sampleRateId = (head & 0x0C) >> 2;
			int audioSampleRate = 8000;
			
			switch(sampleRateId){
			case 0:
				audioSampleRate = 8000;
				break;
			case 1:
				audioSampleRate = 11025;
				break;
			case 2:
				audioSampleRate = 22050;
				break;
			case 3:
				audioSampleRate = 44100;
				break;
			}
			
			int audioSampleSize = ((head & 0x02) != 0) ? 16 : 8;
			int audioChannels = ((head & 0x01) == 0) ? 1 : 2;
			byte packetType = 1;
			
			// Only format 10 carries a second header byte; for every other format packetType stays
			// 1.
			if (audioFormat == 10){
				packetType = buff.Buffer().get();
			}
			
			// headerSize counts the bytes consumed past startPos (1, or 2 for format 10), except
			// that format 2 reports 0.
			int headerSize = buff.Position() - startPos;
			if (audioFormat == 2)
				headerSize = 0;
			
			RtmpMessageMedia med = new RtmpMessageMedia(audioFormat, packetType, audioSampleRate, audioSampleSize, audioChannels, headerSize);
			
			// When StreamIndex is -1, the incoming buffer itself becomes the media payload and its
			// reference count is raised. Its position stays just after the parsed header bytes.
			if (buff.StreamIndex == -1){
				med.MediaData = buff;
				med.MediaData.AddRef();
			}
			else {
				// Otherwise the whole payload, header bytes included, is copied from startPos into
				// a fresh buffer and buff is moved past the payload. The buffer comes from the
				// media allocator when MessageLength exceeds the regular allocator's buffer size.
				med.MediaData = ((header.MessageLength > RtmpGlobal.allocator().BufferSize()) ? RtmpGlobal.mediaAllocator() : RtmpGlobal.allocator()).LockBuffer();
				
				med.MediaData.Append(buff.Buffer(), startPos, header.MessageLength);
				
				buff.Position(startPos + header.MessageLength);
			}
			
			res = med;
			
			break;
		case 9:
			if (header.MessageStreamId == 0){
				FileLog.Loge("RtmpMessage", "Video data received on wrong message stream %d", header.MessageStreamId);
				break;
			}
			
			if (header.MessageLength <= 5){
				FileLog.Loge("RtmpMessage", "Video data unexpected size %d", header.MessageLength);
				break;
			}
			
			// Upper nibble 1 marks a keyframe and the lower nibble is the codec id. One byte and a
			// 3-byte integer follow and go straight to the constructor; the length check above
			// guarantees these five bytes exist.
			head = buff.Buffer().get();
			boolean videoKeyframe = ((head & 0xF0) >> 4) == 1;
			int videoCodec = (head & 0x0F);
			byte next = buff.Buffer().get();
			EndianBinaryReader r = new EndianBinaryReader(buff);
			int next3 = r.ReadInt32(3);
			
			res = new RtmpMessageMedia(videoCodec, next, next3, videoKeyframe);
			
			// Same share-or-copy rule as audio, and the copied payload again starts at startPos,
			// but no header size is computed here.
			if (buff.StreamIndex == -1){
				((RtmpMessageMedia)res).MediaData = buff;
				((RtmpMessageMedia)res).MediaData.AddRef();
			} else {
				((RtmpMessageMedia)res).MediaData = ((header.MessageLength > RtmpGlobal.allocator().BufferSize()) ? RtmpGlobal.mediaAllocator() : RtmpGlobal.allocator()).LockBuffer();
				
				((RtmpMessageMedia)res).MediaData.Append(buff.Buffer(), startPos, header.MessageLength);
			
				buff.Position(startPos + header.MessageLength);
			}
			break;
		case 18:
			// Type 18 is accepted only on a non-zero message stream, while type 20 below is
			// accepted on any stream.
			if (header.MessageStreamId != 0){
				res = DecodeAmf0(header, buff);
			}
			else {
				FileLog.Loge("RtmpMessage", "Metadata received on wrong message stream %d", header.MessageStreamId);
			}
			break;
		case 20:
			res = DecodeAmf0(header, buff);
			break;
		case 1:
			// Control types 1 to 6 only warn about a chunk stream other than 2 or a message stream
			// other than 0, and still decode the body.
			if (header.ChunkStreamId != 2)
				FileLog.Logw("RtmpMessage", "Control message %d received on wrong chunk stream %d", header.MessageType, header.ChunkStreamId);
			if (header.MessageStreamId != 0)
				FileLog.Logw("RtmpMessage", "Control message %d received on wrong message stream %d", header.MessageType, header.MessageStreamId);
			
			r = new EndianBinaryReader(buff);
			
			res = new RtmpMessageSetChunkSize(r.ReadInt32());
			break;
		case 2:
			if (header.ChunkStreamId != 2)
				FileLog.Logw("RtmpMessage", "Control message %d received on wrong chunk stream %d", header.MessageType, header.ChunkStreamId);
			if (header.MessageStreamId != 0)
				FileLog.Logw("RtmpMessage", "Control message %d received on wrong message stream %d", header.MessageType, header.MessageStreamId);
			
			r = new EndianBinaryReader(buff);
			
			res = new RtmpMessageAbort(r.ReadInt32());
			break;
		case 3:
			if (header.ChunkStreamId != 2)
				FileLog.Logw("RtmpMessage", "Control message %d received on wrong chunk stream %d", header.MessageType, header.ChunkStreamId);
			if (header.MessageStreamId != 0)
				FileLog.Logw("RtmpMessage", "Control message %d received on wrong message stream %d", header.MessageType, header.MessageStreamId);
			
			r = new EndianBinaryReader(buff);
			
			res = new RtmpMessageAck(r.ReadInt32());
			break;
		case 4:
			if (header.ChunkStreamId != 2)
				FileLog.Logw("RtmpMessage", "Control message %d received on wrong chunk stream %d", header.MessageType, header.ChunkStreamId);
			if (header.MessageStreamId != 0)
				FileLog.Logw("RtmpMessage", "Control message %d received on wrong message stream %d", header.MessageType, header.MessageStreamId);
			
			res = DecodeUserControl(buff);
			
			break;
		case 5:
			if (header.ChunkStreamId != 2)
				FileLog.Logw("RtmpMessage", "Control message %d received on wrong chunk stream %d", header.MessageType, header.ChunkStreamId);
			if (header.MessageStreamId != 0)
				FileLog.Logw("RtmpMessage", "Control message %d received on wrong message stream %d", header.MessageType, header.MessageStreamId);
			
			r = new EndianBinaryReader(buff);
			
			res = new RtmpMessageWindowAckSize(r.ReadInt32());
			break;
		case 6:
			if (header.ChunkStreamId != 2)
				FileLog.Logw("RtmpMessage", "Control message %d received on wrong chunk stream %d", header.MessageType, header.ChunkStreamId);
			if (header.MessageStreamId != 0)
				FileLog.Logw("RtmpMessage", "Control message %d received on wrong message stream %d", header.MessageType, header.MessageStreamId);
			
			r = new EndianBinaryReader(buff);
			// The window size is a 4-byte field read into a long, followed by one type byte.
			long wnd = r.ReadInt64(4);
			byte t = r.ReadByte();
			
			res = new RtmpMessageSetPeerBandwidth(wnd, t);
			break;
		default:
			FileLog.Logw("RtmpMessage", 
					"Received unsupported message: type %d, format %d, chunk stream %d, msg stream %d, timestamp %d, length %d", 
					header.MessageType, header.Format, header.ChunkStreamId, header.MessageStreamId, header.Timestamp, header.MessageLength);
			res = null;
			break;
		}
		
		// A decoded message inherits routing and timing from the chunk header. A null result
		// always skips the full payload, so partly read bytes are not mistaken for the next
		// message.
		if (res != null){
			res.ChunkStreamId = header.ChunkStreamId;
			res.MessageStreamId = header.MessageStreamId;
			res.Timestamp = header.Timestamp;
		}
		else {
			buff.Position(startPos + header.MessageLength);
		}
		
		return res;
	}
	
	/**
	 * Rewrites buff in place so that a Format 3 header for the same chunk stream follows every
	 * maxChunkSize payload bytes. buff must hold the full header of basicHeader.HeaderSize() bytes
	 * followed by the payload. A payload that fits in one chunk leaves buff and its position
	 * untouched; otherwise the position ends at 0.
	 */
	public static void SplitToChunks(RtmpChunkHeader basicHeader, PacketBuffer buff, int maxChunkSize) throws Exception{
		int headerSize = basicHeader.HeaderSize();
		
		if (buff.ActualSize() - headerSize <= maxChunkSize){
			return;
		}
		
		RtmpChunkHeader h = new RtmpChunkHeader();
		h.Format = 3;
		h.ChunkStreamId = basicHeader.ChunkStreamId;
		int h3Size = h.HeaderSize();
		
		// Worked case: a 12-byte header, a 300-byte payload, maxChunkSize 128 and a 1-byte Format
		// 3 header. Headers are inserted at offsets 140 and 269, giving chunks of 140, 129 and 45
		// bytes, 314 in total.
		buff.Position(headerSize + maxChunkSize);
		
		while (buff.Position() < buff.ActualSize()){
			int newSize = buff.ActualSize() + h3Size;
			buff.ActualSize(newSize);
			
			int start = buff.Position();
			
			buff.Position(buff.Position() + h3Size);
			
			// shift the rest of the data to make room for a type 3 chunk header
			buff.Buffer().put(buff.Buffer().array(), start, buff.ActualSize() - buff.Position());
			
			// The put moved the position past the shifted data, so it returns to the gap before
			// the Format 3 header is written there.
			buff.Position(start);
			h.ToPacketBuffer(buff);
			
			buff.ActualSize(newSize);
			
			// If no payload remains beyond the chunk that follows this header, the position jumps
			// to the end and the loop stops. Otherwise it moves one full chunk ahead to the next
			// insertion point.
			if (buff.Position() + maxChunkSize + h3Size > buff.ActualSize()){
				buff.Position(buff.ActualSize());
			}
			else{
				buff.Position(buff.Position() + maxChunkSize);
			}
		}
		
		buff.Position(0);
	}
	
	/**
	 * Parses AMF0 values up to MessageLength bytes and builds a command for type 20 or metadata
	 * for type 18; any other type yields null. Any exception during parsing is logged and yields
	 * null, which makes Decode skip the payload.
	 */
	private static RtmpMessage DecodeAmf0(RtmpChunkHeader header, PacketBuffer buff){
		ArrayList<Object> pars = new ArrayList<>();
		
		long p = buff.Position();
		EndianBinaryReader r = new EndianBinaryReader(buff);
		
		// Stack of open objects: values at depth zero go into pars, while nested values go into
		// the top object's typed maps under its CurrentProperty.
		Stack<RtmpAmfObject> objStack = new Stack<>();
		
		try {
			while (buff.Position() < p + header.MessageLength){
				// Inside an object, every value, including the end marker, is preceded by a 2-byte
				// length and a UTF-8 property name. The name read before an end marker lands on
				// the object about to be popped, so the parent's CurrentProperty still names the
				// slot for that object.
				if (objStack.size() != 0){
					int byteCount = r.ReadInt32(2);
					
					byte[] nameBytes = new byte[byteCount];
					r.Read(nameBytes, 0, byteCount);
					String propName = new String(nameBytes, "UTF-8");
					
					objStack.peek().CurrentProperty = propName;
				}
				
				byte b = r.ReadByte();

				switch(b){
				case 0: // Number
					double varNumber = r.ReadDouble();
					if (objStack.size() != 0){
						objStack.peek().Numbers.put(objStack.peek().CurrentProperty, varNumber);
					}
					else{
						pars.add(varNumber);
					}
					break;
				case 1: // Boolean
					boolean varBool = (r.ReadBoolean());
					if (objStack.size() != 0){
						objStack.peek().Booleans.put(objStack.peek().CurrentProperty, varBool);
					}
					else{
						pars.add(varBool);
					}
					break;
				case 2: // String
					int byteCount2 = r.ReadInt32(2);
					
					byte[] chars = new byte[byteCount2];
					r.Read(chars, 0, byteCount2);
					String varString = new String(chars, "UTF-8");
					
					if (objStack.size() != 0){
						objStack.peek().Strings.put(objStack.peek().CurrentProperty, varString);
					}
					else{
						pars.add(varString);
					}
					break;
				case 8: // ECMA Array
					// The 4-byte ECMA array count is discarded, and the array falls through to be
					// parsed exactly like an object.
					r.ReadInt32();
				case 3:	// Object
					objStack.push(new RtmpAmfObject());
					break;
				case 5: // Null
					if (objStack.size() != 0){
						objStack.peek().Nulls++;
					} else {
						pars.add(new RtmpAmfNull());
					}
					break;
				case 9: // Object end
					// Closing the outermost object appends it to pars, and closing a nested one
					// stores it in its parent; an end marker with no open object is ignored.
					if (objStack.size() == 1){
						pars.add(objStack.pop());
					}
					else if (objStack.size() > 1){
						RtmpAmfObject obj = objStack.pop();
						objStack.peek().Objects.put(objStack.peek().CurrentProperty, obj);
					}
					break;
				case 10: // Strict Array
					int arrayLen = r.ReadInt32();
					long arrayBytesLeft = p + header.MessageLength - buff.Position();
					// Each element needs at least 9 bytes (a type byte plus an 8-byte double). A
					// count of 3 with fewer than 27 bytes left is therefore rejected before
					// allocating, and only number elements are accepted.
					if (arrayLen < 0 || (long)arrayLen * 9 > arrayBytesLeft){
						throw new Exception("Invalid strict array length " + arrayLen);
					}
					double[] varArray = new double[arrayLen];
					
					for(int el_i=0; el_i<arrayLen; el_i++){
						byte nextValueType = r.ReadByte();
						
						if (nextValueType == 0){
							varArray[el_i] = r.ReadDouble();
						}
						else{
							throw new Exception("Unexpected strict array value type " + nextValueType);
						}
					}
					
					if (objStack.size() != 0){
						objStack.peek().Objects.put(objStack.peek().CurrentProperty, new RtmpAmfObject(varArray));
					}
					else{
						pars.add(new RtmpAmfObject(varArray));
					}
					
					
					break;
				default:
					FileLog.Loge("RtmpMessage", "Unknown AMF0 type: %d, skipping data till the end of message...", b);
					// An unknown type abandons the rest of the payload by jumping to its end, and
					// the values parsed so far are kept.
					buff.Position((int)p + header.MessageLength);
					break;
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
			FileLog.Loge("RtmpMessage", "AMF0 parser failed: %s", ex.toString());
			return null;
		}
		
		RtmpMessage res = null;

		if (header.MessageType == 20){
			// A command needs a name string followed by a number transaction id, which is
			// truncated to int (3.0 becomes 3). Both are then removed, so Parameters holds only
			// the remaining values.
			if (pars.size() < 2 || !(pars.get(0) instanceof String) || !(pars.get(1) instanceof Double)){
				FileLog.Loge("RtmpMessage", "Unexpected command parameters: count %d, par0 type %s, par1 type %s", 
						pars.size(),
						(pars.size() > 0) ? pars.get(0).getClass().getName() : "Missing",
						(pars.size() > 1) ? pars.get(1).getClass().getName() : "Missing");
				return null;
			}
			
			String commandName = (String)pars.get(0);
			int transactionId = (int)(double)(Double)pars.get(1);
			
			pars.remove(0);
			pars.remove(0);
			
			res = new RtmpMessageCommand(commandName, transactionId, pars);
		}
		else if (header.MessageType == 18){
			// Metadata needs at least two values, the first a string, and keeps the whole list
			// including that string.
			if (pars.size() < 2 || !(pars.get(0) instanceof String)){
				FileLog.Loge("RtmpMessage", "Unexpected metadata parameters: count %d, par0 type %s", 
						pars.size(),
						(pars.size() > 0) ? pars.get(0).getClass().getName() : "Missing");
				return null;
			}
			
			res = new RtmpMessageMetadata(pars);
		}
		
		return res;
	}

	/**
	 * Reads a 2-byte event type followed by event-specific fields. An unknown event type returns
	 * null without reading further, and Decode then skips to the end of the payload.
	 */
	private static RtmpMessageUserControl DecodeUserControl(PacketBuffer buff) throws Exception{
		EndianBinaryReader r = new EndianBinaryReader(buff);
		
		RtmpMessageUserControl res = null;
		
		short eventType = r.ReadInt16();
		
		switch(eventType){
		case RtmpMessageUserControl.EventTypeStreamBegin:
		case RtmpMessageUserControl.EventTypeStreamEOF:
		case RtmpMessageUserControl.EventTypeStreamDry:
			res = new RtmpMessageUserControl(eventType, r.ReadInt32());
			break;
		case RtmpMessageUserControl.EventTypeStreamIsRecorded:
			res = new RtmpMessageUserControl(eventType, r.ReadInt32());
			break;
		case RtmpMessageUserControl.EventTypePingRequest:
		case RtmpMessageUserControl.EventTypePingResponse:
			// Ping values are 4-byte fields read into a long.
			res = new RtmpMessageUserControl(eventType, r.ReadInt64(4));
			break;
		case RtmpMessageUserControl.EventTypeSetBufferLength:
			// Java evaluates arguments left to right, so the 4-byte int is read before the 4-byte
			// field read into a long.
			res = new RtmpMessageUserControl(eventType, r.ReadInt32(), r.ReadInt64(4));
			break;
		}
		
		return res;
	}
	
	/**
	 * The base versions return null; the shown subclasses override ToRtmpChunk but not ToFlvTag.
	 */
	public PacketBuffer ToFlvTag() throws Exception{
		return null;
	}

	public PacketBuffer ToRtmpChunk(int maxChunkSize) throws Exception {
		return null;
	}
}

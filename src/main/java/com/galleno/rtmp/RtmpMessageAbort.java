/*
 * Abort control message with wire type 2 that carries a target chunk stream id, serialized on
 * chunk stream 2 and message stream 0 with a zero timestamp and a 4-byte body.
 */
package com.galleno.rtmp;

import com.galleno.common.EndianBinaryWriter;
import com.galleno.common.Origin;
import com.galleno.common.PacketBuffer;

public class RtmpMessageAbort extends RtmpMessage {

	public int TargetChunkStreamId;
	
	public RtmpMessageAbort(int targetChunkId){
		TargetChunkStreamId = targetChunkId;
		
		OrigMessageType = 2;
		MessageType = RtmpIntMessageType.ProtoControlAbort;
	}
	
	@Override
	public PacketBuffer ToRtmpChunk(int maxChunkSize) throws Exception{
		RtmpChunkHeader h = new RtmpChunkHeader();
		h.Format = 0;
		h.Timestamp = 0;
		h.ChunkStreamId = 2;
		h.MessageStreamId = 0;
		h.MessageLength = 4;
		h.MessageType = 2;

		PacketBuffer buff = h.ToPacketBuffer();
		buff.ActualSize(buff.ActualSize() + 4);
		
		EndianBinaryWriter w = new EndianBinaryWriter(buff);
		
		// Seeking 4 bytes back from the end lands on the space just added after the header, so the
		// id fills the last four bytes.
		w.Seek(4, Origin.FILE_END);
		w.Write(TargetChunkStreamId);
		
		SplitToChunks(h, buff, maxChunkSize);
		
		return buff;
	}
	
}

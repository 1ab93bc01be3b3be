/*
 * Writes primitive values, byte arrays and bit fields into a PacketBuffer at its current position,
 * in either byte order. The constructor applies the class-wide default order to both the target's
 * ByteBuffer and an 8-byte scratch buffer, and Endianness() keeps the two in step afterwards; the
 * sized integer writes rely on this. Every write first calls checkBuffer, which throws rather than
 * let a value run past ActualSize(). Seek and SeekBits move the shared byte and bit positions, and
 * WriteBits advances them by the bits written.
 */
package com.galleno.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EndianBinaryWriter
{
	/**
	 * Read only by the constructor, so changing it affects writers created afterwards, not
	 * existing ones.
	 */
	private static ByteOrder 	globalEndiannes		= ByteOrder.BIG_ENDIAN;
	private PacketBuffer 		buffer;
	/**
	 * Scratch space for the sized writes: a whole int or long is put here and only its low nSize
	 * bytes are copied out.
	 */
	private ByteBuffer			tempBuffer;

	public EndianBinaryWriter(PacketBuffer buffer)
	{
		Buffer(buffer);
		buffer.Buffer().order(globalEndiannes);
		tempBuffer = ByteBuffer.allocate(8);
		tempBuffer.order(globalEndiannes);
	}
	
	public static void GlobalEndiannes(ByteOrder globalEndiannes) {
		EndianBinaryWriter.globalEndiannes = globalEndiannes;
	}
	
	public PacketBuffer Buffer() {
		return buffer;
	}
	public void Buffer(PacketBuffer buffer) {
		this.buffer = buffer;
	}

	public ByteOrder Endianness() {
		return buffer.Endianness();
	}
	public void Endianness(ByteOrder endianness) {
		buffer.Endianness(endianness);
		tempBuffer.order(endianness);
	}
	
	/**
	 * Byte seeks always drop any bit offset. FILE_END counts offset bytes back from ActualSize(),
	 * so an offset larger than the size lands at 0.
	 */
	public void Seek(int offset, Origin origin)
	{
		switch(origin)
		{
		case FILE_BEGIN:
			{
				buffer.Position(offset > buffer.ActualSize() ? buffer.ActualSize() : offset);
				buffer.BitPosition(0);
			}
			break;
		case FILE_END:
			{
				buffer.Position(offset > buffer.ActualSize() ? 0 : buffer.ActualSize() - offset);
				buffer.BitPosition(0);
			}
			break;
		case FILE_CURRENT:
			{
				int nNewPosition = buffer.Position() + offset;
				nNewPosition = nNewPosition < 0 ? 0 : nNewPosition;
				nNewPosition = nNewPosition > buffer.ActualSize() ? buffer.ActualSize() : nNewPosition;
						
				buffer.Position(nNewPosition);
				buffer.BitPosition(0);
			}
			break;
		}
	}
	
	/**
	 * Converts the target to a byte index plus bit offset. For FILE_CURRENT with Position 2,
	 * BitPosition 3 and offset -5: 2*8+3-5 = 14, giving byte 1 bit 6; floorDiv and floorMod stay
	 * correct for negative totals where / and % would not.
	 */
	public void SeekBits(int nBitsOffset, Origin origin)
	{
		int nNewPosition = 0;
		int nNewBitPosition = 0;
		
		switch(origin)
		{
		case FILE_BEGIN:
			{
				nNewPosition = nBitsOffset / 8; 
				nNewBitPosition = nBitsOffset % 8;
			}
			break;
		case FILE_END:
			{
				nNewPosition = buffer.ActualSize() - (nBitsOffset + 7) / 8; 
				nNewBitPosition = 8 - nBitsOffset % 8;
				nNewBitPosition = (nNewBitPosition == 8) ? 0 : nNewBitPosition;
			}
			break;
		case FILE_CURRENT:
			{
				nNewPosition = Math.floorDiv(buffer.Position() * 8 + buffer.BitPosition() + nBitsOffset, 8); 
				nNewBitPosition = Math.floorMod(buffer.Position() * 8 + buffer.BitPosition() + nBitsOffset, 8);
			}
			break;
		}
		
		// The bit offset is zeroed before the byte clamps: an index below 0 becomes byte 0 bit 0,
		// and one at or past ActualSize() becomes ActualSize() bit 0.
		nNewBitPosition = nNewPosition < 0 ? 0 : nNewBitPosition;
		nNewPosition = nNewPosition < 0 ? 0 : nNewPosition;
		nNewPosition = nNewPosition >= buffer.ActualSize() ? buffer.ActualSize() : nNewPosition;
		nNewBitPosition = nNewPosition >= buffer.ActualSize() ? 0 : nNewBitPosition;
		
		buffer.Position(nNewPosition);
		buffer.BitPosition(nNewBitPosition);
	}
	
	/**
	 * Whole-value writes reset the bit offset to 0 first, so a later WriteBits counts from a byte
	 * boundary.
	 */
	public void Write(byte byValue) throws Exception
	{
		checkBuffer(1);
		buffer.BitPosition(0);
		
		buffer.Buffer().put(byValue);
	}

	public void Write(boolean bValue) throws Exception
	{
		checkBuffer(1);
		buffer.BitPosition(0);
		
		buffer.Buffer().put(bValue ? (byte)1 : (byte)0);
	}

	public void Write(short shValue) throws Exception {
		checkBuffer(2);
		buffer.BitPosition(0);
		
		buffer.Buffer().putShort(shValue);
	}

	public void Write(int nValue) throws Exception
	{
		checkBuffer(4);
		buffer.BitPosition(0);
		
		buffer.Buffer().putInt(nValue);
	}

	/**
	 * Writes the low nSize bytes (1 to 4) of nValue. With 0x00123456 and nSize 3, big endian
	 * stores 00 12 34 56 in tempBuffer and copies from index 1, giving 12 34 56; little endian
	 * stores 56 34 12 00 and caps the limit at 3, giving 56 34 12.
	 */
	public void Write(int nValue,  int nSize) throws Exception
	{
		checkBuffer(nSize);
		buffer.BitPosition(0);
		
		tempBuffer.position(0);
		tempBuffer.limit(4);
		tempBuffer.putInt(nValue);
		
		if (buffer.Endianness().equals(ByteOrder.BIG_ENDIAN)) {
			tempBuffer.position(4 - nSize);
			buffer.Buffer().put(tempBuffer);
		}
		else if (buffer.Endianness().equals(ByteOrder.LITTLE_ENDIAN)){
			tempBuffer.position(0);
			tempBuffer.limit(nSize);
			buffer.Buffer().put(tempBuffer);
		}
	}
	
	/**
	 * Same slicing in the given order; tempBuffer's order is switched only for this call and
	 * restored so later writes keep the writer's order.
	 */
	public void Write(int nValue,  int nSize, ByteOrder endianess) throws Exception
	{
		checkBuffer(nSize);
		
		ByteOrder prevOrder = tempBuffer.order();
		tempBuffer.order(endianess);
		buffer.BitPosition(0);
		
		tempBuffer.position(0);
		tempBuffer.limit(4);
		tempBuffer.putInt(nValue);
		
		if (endianess.equals(ByteOrder.BIG_ENDIAN)) {
			tempBuffer.position(4 - nSize);
			buffer.Buffer().put(tempBuffer);
		}
		else if (endianess.equals(ByteOrder.LITTLE_ENDIAN)){
			tempBuffer.position(0);
			tempBuffer.limit(nSize);
			buffer.Buffer().put(tempBuffer);
		}
		
		if (!endianess.equals(prevOrder))
			tempBuffer.order(prevOrder);
	}
		
	public void Write(long lValue) throws Exception
	{
		checkBuffer(8);
		buffer.BitPosition(0);
		
		buffer.Buffer().putLong(lValue);
	}
	
	public void Write(long lValue, int nSize) throws Exception
	{
		checkBuffer(nSize);
		buffer.BitPosition(0);
		
		tempBuffer.position(0);
		tempBuffer.limit(8);
		tempBuffer.putLong(lValue);
		
		if (buffer.Endianness().equals(ByteOrder.BIG_ENDIAN)) {
			tempBuffer.position(8 - nSize);
			buffer.Buffer().put(tempBuffer);
		}
		else if (buffer.Endianness().equals(ByteOrder.LITTLE_ENDIAN)){
			tempBuffer.position(0);
			tempBuffer.limit(nSize);
			buffer.Buffer().put(tempBuffer);
		}
	}
	
	public void Write(float fValue) throws Exception {
		checkBuffer(4);
		buffer.BitPosition(0);
		
		buffer.Buffer().putFloat(fValue);
	}
	
	public void Write(double dValue) throws Exception
	{
		checkBuffer(8);
		buffer.BitPosition(0);
		
		buffer.Buffer().putDouble(dValue);		
	}
	
	public void Write(byte[] arrValue) throws Exception
	{
		Write(arrValue, 0, arrValue.length);
	}
	
	public void Write(byte[] arrValue, int nOffset, int nLength) throws Exception
	{
		checkBuffer(nLength);
		buffer.BitPosition(0);
		
		buffer.Buffer().put(arrValue, nOffset, nLength);
	}

	/**
	 * Copies the remaining bytes of the given buffer, leaving its position at its limit.
	 */
	public void Write(ByteBuffer buffer) throws Exception
	{
		checkBuffer(buffer.limit() - buffer.position());
		this.buffer.BitPosition(0);
		
		this.buffer.Buffer().put(buffer);
	}
	
	/**
	 * The byte count includes the partly used byte: at BitPosition 3 with 10 bits, (3+10+7)/8 = 2.
	 * The helpers use absolute get/put, so the position is moved here afterwards: 13 bits past the
	 * old start gives Position +1 and BitPosition 5.
	 */
	public void WriteBits(long lValue, int nBitSize) throws Exception
	{
		int nRequiredSize = (buffer.BitPosition() + nBitSize + 7) / 8;
		checkBuffer(nRequiredSize);

		int nOldPosition = buffer.Position();
		
		if (buffer.Endianness().equals(ByteOrder.BIG_ENDIAN))
			writeBitsBigEndian(lValue, nBitSize);
		else if (buffer.Endianness().equals(ByteOrder.LITTLE_ENDIAN))
			writeBitsLittleEndian(lValue, nBitSize);
		
		buffer.Position(nOldPosition + (buffer.BitPosition() + nBitSize) / 8);
		buffer.BitPosition((buffer.BitPosition() + nBitSize) % 8);
	}
	
	/**
	 * Throws on a null target or when nRequiredSize bytes from Position() would pass ActualSize();
	 * the caller then writes nothing.
	 */
	private void checkBuffer(int nRequiredSize) throws Exception
	{
		if (buffer == null)
			throw new Exception("EndianBinaryWriter::checkBuffer: byte array is NULL");
		
		if (buffer.Position() + nRequiredSize > buffer.ActualSize())
			throw new Exception(String.format("EndianBinaryWriter::checkBuffer: outbound size nRequiredSize %d, buffer.Position() %d, buffer.ActualSize() %d",
							nRequiredSize, buffer.Position(), buffer.ActualSize()));
	}
	
	/**
	 * Walks bit addresses from last to first while shifting lValue right, so the value's least
	 * significant bit lands in the last bit and the field reads most significant first. Within a
	 * byte, bits are numbered from the high end (7 - i % 8).
	 */
	private void writeBitsBigEndian(long lValue, int nBitSize)
	{
		int nPosition = buffer.Position() * 8 + buffer.BitPosition();
		for(int i = nPosition + nBitSize - 1; i >= nPosition; i--)
		{

			int nBitIndex = i / 8;
			int nBitPosition = 7 - i % 8;
			
			int nMask = (int)((lValue & 0x01) << nBitPosition);
			lValue >>>= 1; 
			
			int nOldValue = buffer.Buffer().get(nBitIndex) & 0x00FF;  
			
			int nByteMask = 1 << nBitPosition;
			// XOR with the masked old bit clears just that bit, then OR sets it to the new value;
			// the byte's other bits are kept.
			nOldValue = (nOldValue & 0xFF) ^ (nOldValue & nByteMask) | nMask;
			
			buffer.Buffer().put(nBitIndex, (byte)nOldValue);
		}
		
	}
	
	/**
	 * Walks bit addresses forward, so the value's least significant bit lands in the field's first
	 * bit.
	 */
	private void writeBitsLittleEndian(long lValue, int nBitSize)
	{
		int nPosition = buffer.Position() * 8 + buffer.BitPosition();
		
		for(int i = nPosition; i < nPosition + nBitSize; i++)
		{
			int nBitIndex = i / 8;
			int nBitPosition = 7 - i % 8;
			
			int nMask = (int)((lValue & 0x01) << nBitPosition);
			lValue >>>= 1; 
			
			int nOldValue = buffer.Buffer().get(nBitIndex) & 0x00FF;
			int nByteMask = 1 << nBitPosition;
			
			nOldValue = (nOldValue & 0xFF) ^ (nOldValue & nByteMask) | nMask;
			buffer.Buffer().put(nBitIndex, (byte)nOldValue);
			
		}
		
	}
	
}

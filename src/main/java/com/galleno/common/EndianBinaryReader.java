/*
 * Reads integers, floats, raw bytes and bit fields from a PacketBuffer, tracking a byte position
 * plus a bit offset inside that byte. Byte reads check bounds against ActualSize, clear the bit
 * offset and read through the ByteBuffer's own order. Bit reads work from the absolute bit offset
 * with indexed gets, then advance both counters. The constructor applies the static default byte
 * order to the buffer, so GlobalEndiannes only affects readers created after it is called. Seek
 * and SeekBits clamp the result into zero to ActualSize.
 */
package com.galleno.common;

import java.nio.ByteOrder;

public class EndianBinaryReader
{
    private PacketBuffer buffer;

    /**
     * Changes only readers constructed later; existing buffers keep their order.
     */
    public static void GlobalEndiannes(ByteOrder byteOrder) {
    	globalEndiannes = byteOrder;
    }
    
    private static ByteOrder globalEndiannes = ByteOrder.BIG_ENDIAN;

    public EndianBinaryReader(PacketBuffer buffer)
    {
        this.buffer = buffer;
        // This changes the shared buffer, so other readers of it see the new order too.
        this.buffer.Buffer().order(globalEndiannes);
    }

    public PacketBuffer Buffer()
    {
        return this.buffer;
    }

    public void Buffer(PacketBuffer value)
    {
        this.buffer = value;
    }

    public ByteOrder Endianness()
    {
        return this.buffer.Endianness();
    }

    public void Endianness(ByteOrder value)
    {
    	this.buffer.Endianness(value);
    }
    
    /**
     * FILE_END counts back from ActualSize: size 10, offset 3 gives position 7, and an offset
     * beyond the size gives 0. Every case clears the bit offset.
     */
    public void Seek(int offset, Origin origin)
    {
        switch (origin)
        {
            case FILE_BEGIN:
                this.buffer.Position(offset > this.buffer.ActualSize() ? this.buffer.ActualSize() : offset);
                this.buffer.BitPosition(0);
                break;
            case FILE_END:
                this.buffer.Position(offset > this.buffer.ActualSize() ? 0 : this.buffer.ActualSize() - offset);
                this.buffer.BitPosition(0);
                break;
            case FILE_CURRENT:
                int pos = this.buffer.Position() + offset;
                if (pos < 0)
                    pos = 0;
                pos = pos > this.buffer.ActualSize() ? this.buffer.ActualSize() : pos;
                this.buffer.Position(pos);
                this.buffer.BitPosition(0);
                break;
        }
    }

    /**
     * FILE_BEGIN offset 15 gives byte 1, bit 7. FILE_END offset 3 on 10 bytes gives byte 9, bit 5,
     * which is 77 bits, 3 before the end. floorDiv and floorMod let negative FILE_CURRENT offsets
     * move back: byte 2, bit 1, offset -3 gives byte 1, bit 6.
     */
    public void SeekBits(int offset, Origin origin)
    {
        int pos = 0;
        int bitPos = 0;
        
        switch (origin)
        {
            case FILE_BEGIN:
                pos = offset / 8;
                bitPos = offset % 8;
                break;
            case FILE_END:
                pos = this.buffer.ActualSize() - (offset + 7) / 8;
                bitPos = 8 - offset % 8;
                if (bitPos == 8)
                    bitPos = 0;
                break;
            case FILE_CURRENT:
                pos = Math.floorDiv(this.buffer.Position() * 8 + this.buffer.BitPosition() + offset, 8);
                bitPos = Math.floorMod(this.buffer.Position() * 8 + this.buffer.BitPosition() + offset, 8);
                break;
        }
        // Landing at or past ActualSize puts the reader at the end with no bit offset.
        if (pos < 0)
        {
            bitPos = 0;
            pos = 0;
        }
        else if (pos >= this.buffer.ActualSize())
        {
            bitPos = 0;
            pos = this.buffer.ActualSize();
        }
        this.buffer.Position(pos);
        this.buffer.BitPosition(bitPos);
    }

    /**
     * Clearing the bit offset makes a byte read after bit reads start at the byte holding the
     * current bit, so its already consumed bits are read again.
     */
    public byte ReadByte() throws Exception
    {
        this.checkBuffer(1);
        this.buffer.BitPosition(0);
        return this.buffer.Buffer().get();
    }

    public boolean ReadBoolean() throws Exception
    {
        this.checkBuffer(1);
        this.buffer.BitPosition(0);
        return this.buffer.Buffer().get() != 0;
    }

    public short ReadInt16() throws Exception
    {
        this.checkBuffer(2);
        this.buffer.BitPosition(0);
        return this.buffer.Buffer().getShort();
    }

    public int ReadInt32() throws Exception
    {
        this.checkBuffer(4);
        this.buffer.BitPosition(0);
        return this.buffer.Buffer().getInt();
    }

    /**
     * Reads size bytes in the buffer's order: bytes 01 02 03 give 0x010203 big-endian and 0x030201
     * little-endian. With more than 4 bytes, the cast to int drops the upper bits.
     */
    public int ReadInt32(int size) throws Exception
    {
        this.checkBuffer(size);
        this.buffer.BitPosition(0);
        long ret = 0;
        if (this.buffer.Endianness().equals(ByteOrder.BIG_ENDIAN))
        {
            for (int i = 0; i < size; i++)
            {
                ret = (ret << 8) | (0xff & this.buffer.Buffer().get());
            }
        }
        else if (this.buffer.Endianness().equals(ByteOrder.LITTLE_ENDIAN))
        {
            for (int i = 0; i < size; i++)
            {
                ret = ret | ((long)(0xff & this.buffer.Buffer().get()) << (i * 8));
            }
        }
        return (int)ret;
    }

    /**
     * The byte order is switched only for this read and then restored. The bounds check runs
     * before the switch, so a failed check leaves the order untouched.
     */
    public int ReadInt32(int size, ByteOrder bo) throws Exception
    {
        this.checkBuffer(size);
        ByteOrder copy = this.buffer.Endianness();
        this.buffer.Endianness(bo);
        this.buffer.BitPosition(0);
        long ret = 0;
        if (this.buffer.Endianness().equals(ByteOrder.BIG_ENDIAN))
        {
            for (int i = 0; i < size; i++)
            {
                ret = (ret << 8) | (0xff & this.buffer.Buffer().get());
            }
        }
        else if (this.buffer.Endianness().equals(ByteOrder.LITTLE_ENDIAN))
        {
            for (int i = 0; i < size; i++)
            {
                ret = ret | ((long)(0xff & this.buffer.Buffer().get()) << (i * 8));
            }
        }
        if (!bo.equals(copy))
            this.buffer.Endianness(copy);
        return (int)ret;
    }

    public long ReadInt64() throws Exception
    {
        this.checkBuffer(8);
        this.buffer.BitPosition(0);
        return this.buffer.Buffer().getLong();
    }

    public long ReadInt64(int size) throws Exception
    {
        this.checkBuffer(size);
        this.buffer.BitPosition(0);
        long ret = 0;
        if (this.buffer.Endianness().equals(ByteOrder.BIG_ENDIAN))
        {
            for (int i = 0; i < size; i++)
            {
                ret = (ret << 8) | (0xff & this.buffer.Buffer().get());
            }
        }
        else if (this.buffer.Endianness().equals(ByteOrder.LITTLE_ENDIAN))
        {
            for (int i = 0; i < size; i++)
            {
                ret = ret | ((long)(0xff & this.buffer.Buffer().get()) << (i * 8));
            }
        }
        return ret;
    }

    public float ReadSingle() throws Exception
    {
        this.checkBuffer(4);
        this.buffer.BitPosition(0);
        return this.buffer.Buffer().getFloat();
    }

    public double ReadDouble() throws Exception
    {
        this.checkBuffer(8);
        this.buffer.BitPosition(0);
        return this.buffer.Buffer().getDouble();
    }

    public void Read(byte[] array, int offset, int length) throws Exception
    {
        this.checkBuffer(length);
        this.buffer.BitPosition(0);
        this.buffer.Buffer().get(array, offset, length);
    }

    /**
     * The check covers every byte the field touches: with bit offset 5 and count 6, (5+6+7)/8
     * requires 2 bytes. The new position must be computed before BitPosition is overwritten,
     * because both steps use the old offset; here the reader moves 1 byte on, to bit 3.
     */
    public long ReadBits(int count) throws Exception
    {
        this.checkBuffer((this.buffer.BitPosition() + count + 7) / 8);
        int pos = this.buffer.Position();
        long result = 0;
        if (this.buffer.Endianness().equals(ByteOrder.BIG_ENDIAN))
        {
            result = this.readBitsBigEndian(count);
        }
        else if (this.buffer.Endianness().equals(ByteOrder.LITTLE_ENDIAN))
        {
            result = this.readBitsLittleEndian(count);
        }
        this.buffer.Position(pos + (this.buffer.BitPosition() + count) / 8);
        this.buffer.BitPosition((this.buffer.BitPosition() + count) % 8);
        return result;
    }

    /**
     * Counts from the current byte even if some of its bits were already consumed.
     */
    private void checkBuffer(int requiredSize) throws Exception
    {
        if (this.buffer == null)
        {
            throw new Exception("EndianBinaryReader::checkBuffer: byte array is NULL");
        }
        if (this.buffer.Position() + requiredSize > this.buffer.ActualSize())
        {
            throw new Exception(String.format("EndianBinaryReader::checkBuffer: outbound size nRequiredSize %d, buffer.Position() %d, buffer.ActualSize() %d", requiredSize,
                    this.buffer.Position(), this.buffer.ActualSize()));
        }
    }

    /**
     * Takes bits most significant first within each byte: for byte 0xC0, three bits give 110,
     * which is 6.
     */
    private long readBitsBigEndian(int count)
    {
        int offset = this.buffer.Position() * 8 + this.buffer.BitPosition();
        long ret = 0;
        for (int i = offset; i < offset + count; i++)
        {
            int idx = i / 8;
            int bit = i % 8;
            bit = 7 - bit;
            ret = (ret << 1) | (((0xff & this.buffer.Buffer().get(idx)) >>> bit) & 1);
        }
        return ret;
    }

    /**
     * Walks from the last bit back to the first, so the field comes out bit-reversed: three bits
     * of 0xC0 give 011, which is 3.
     */
    private long readBitsLittleEndian(int count)
    {
        int offset = this.buffer.Position() * 8 + this.buffer.BitPosition();
        long ret = 0;
        for (int i = offset + count - 1; i >= offset ; i--)
        {
            int idx = i / 8;
            int bit = i % 8;
            bit = 7 - bit;
            ret = (ret << 1) | (((0xff & this.buffer.Buffer().get(idx)) >>> bit) & 1);
        }
        return ret;
    }
}

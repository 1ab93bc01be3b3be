/*
 * Holds one media packet as a byte payload plus timing and stream metadata, optionally owned by a
 * pool that recycles it. The wrapped ByteBuffer's limit is the payload length and its position is
 * the read cursor. Append grows the payload at the limit, Insert overwrites bytes inside it,
 * CopyTo reads bytes out, and Flush drops the consumed prefix. Pooled buffers are reference
 * counted: the allocator calls AddRef when handing one out, and the Release that drops the count
 * to zero hands it back to that allocator. WriteTo and ReadFrom move one packet through a stream
 * as a fixed header followed by the payload.
 */
package com.galleno.common;

import android.content.pm.PackageInfo;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class PacketBuffer
{

    /**
     * Timing metadata carried with the payload; Flush and CopyAttributes copy it across and
     * CleanUp zeroes it.
     */
    public long Pts;
    public long Dts;
    public long Duration;
    /**
     * AbsoluteTime is copied by Flush and CopyAttributes but is not part of the WriteTo header, so
     * ReadFrom leaves it as it was.
     */
    public long AbsoluteTime;
    public int ProgramIndex;
    public int StreamIndex;
    public boolean KeyFrame;
    public boolean CleanPoint;

    /**
     * Set on a packet that carries a media type change; Flush moves it to the new buffer and
     * clears it here, while CopyAttributes gives the destination a clone.
     */
    public MediaType NewMediaType;

    /**
     * Diagnostics filled by AddRef: when the buffer was last locked and by the first caller
     * outside the buffer classes; the allocator logs them for large locked buffers.
     */
    public long lastLocked;
    public String lastLockedFrom;

    /**
     * Shared counter for pooled buffer ids, guarded by idSync so concurrent construction never
     * hands out the same id; ids start at 1 and the allocator keys its locked map on them.
     */
    private static int idCounter;
    private static final Object idSync = new Object();
    private int id;
    private PacketBufferAllocator allocator;
    private ByteBuffer buffer;
    /**
     * Allocator generation the buffer was created in; releaseBuffer only takes it back if it is
     * not older than the allocator's current generation.
     */
    private int generation;
    /**
     * Changed only under this object's monitor, in AddRef and Release.
     */
    private int refCount;
    /**
     * Bit offset kept alongside the byte position; only stored here, and reset to 0 by CleanUp and
     * Flush.
     */
    private int bitPosition;

    /**
     * Pool constructor: the new buffer starts empty (limit 0), with its whole capacity free for
     * Append.
     */
    public PacketBuffer(PacketBufferAllocator allocator, int allocateSize, boolean useDirectBuffer)
    {
        synchronized (idSync)
        {
            id = ++idCounter;
        }

        this.allocator = allocator;
        if(useDirectBuffer) buffer = ByteBuffer.allocateDirect(allocateSize);
        else buffer = ByteBuffer.allocate(allocateSize);

        ((Buffer) buffer).limit(0);
    }

    /**
     * Wraps an existing buffer without an allocator, so the id is -1 and Release never hands it to
     * a pool; the buffer's current position and limit become the payload bounds.
     */
    public PacketBuffer(ByteBuffer buffer)
    {
        id = -1;
        this.buffer = buffer;
    }

    /**
     * ByteBuffer.wrap sets the limit to the array length, so the whole array counts as payload.
     */
    public PacketBuffer(byte[] buffer)
    {
        id = -1;
        this.buffer = ByteBuffer.wrap(buffer);
    }

    public PacketBufferAllocator Allocator()
    {
        return allocator;
    }

    public int Id()
    {
        return id;
    }

    public ByteBuffer Buffer()
    {
        return buffer;
    }

    /**
     * Capacity, not payload length; see ActualSize.
     */
    public int Size()
    {
        return buffer.capacity();
    }

    public int Generation()
    {
        return generation;
    }

    public void Generation(int generation)
    {
        this.generation = generation;
    }

    public int ActualSize()
    {
        return buffer.limit();
    }

    /**
     * A size above the capacity makes the Buffer throw IllegalArgumentException; a position past
     * the new limit is pulled back to it.
     */
    public void ActualSize(int size)
    {
        ((Buffer) buffer).limit(size);
    }

    public int Position()
    {
        return buffer.position();
    }

    public void Position(int position)
    {
        ((Buffer) buffer).position(position);
    }

    public int BitPosition()
    {
        return bitPosition;
    }

    public void BitPosition(int bitPosition)
    {
        this.bitPosition = bitPosition;
    }

    public ByteOrder Endianness()
    {
        return buffer.order();
    }

    public void Endianness(ByteOrder endianness)
    {
        buffer.order(endianness);
    }

    /**
     * Increments the reference count, records the lock time and caller for the allocator's
     * diagnostic logs, and returns the new count.
     */
    public int AddRef()
    {
        synchronized (this)
        {
            int ref = ++refCount;

            lastLocked = System.currentTimeMillis();
            try
            {
                // remember the first caller outside the buffer management classes
                int i = 2;
                // Walks up the stack until a frame's class name contains none of the three skipped
                // names; if no frame qualifies, the index runs past the array end and the
                // swallowed exception leaves lastLockedFrom unchanged.
                while (true)
                {
                    StackTraceElement traceElement = Thread.currentThread().getStackTrace()[i++];
                    String className = traceElement.getClassName();
                    String traceElementMethodName = traceElement.getMethodName();

                    if(!className.contains("PacketBuffer") && !className.contains("PacketBufferAllocator") && !className.contains("GlobalContext"))
                    {
                        lastLockedFrom = className + "." + traceElementMethodName + "@" + traceElement.getLineNumber();
                        break;
                    }
                }
            } catch (Exception e) {
            }

            return ref;
        }
    }

    /**
     * Decrements the count; once a pooled buffer reaches zero or below, it goes to the allocator,
     * which clears it and returns it to the free list. A negative count is logged and reset to 0,
     * but the buffer is still passed on, and releaseBuffer then does not find it in its locked map
     * and only clears it. The decremented value is returned, so it may be negative.
     */
    public int Release()
    {
        synchronized (this)
        {
            int ref = --refCount;

            if (ref <= 0 && allocator != null)
            {
                if (ref < 0)
                {
                    FileLog.Log(1, "PacketBuffer", "Negative ref count!");
                    refCount = 0;
                }

                allocator.releaseBuffer(this);
            }

            return ref;
        }
    }

    /**
     * Empties the packet by setting position and limit to 0 and resetting metadata; the stored
     * bytes are not overwritten, and lastLocked, lastLockedFrom and the reference count are left
     * as they are.
     */
    public void CleanUp()
    {
        ((Buffer) buffer).position(0);
        ((Buffer) buffer).limit(0);
        bitPosition = 0;
        Pts = 0;
        Dts = 0;
        Duration = 0;
        AbsoluteTime = 0;
        ProgramIndex = 0;
        StreamIndex = 0;
        KeyFrame = false;
        CleanPoint = false;
        NewMediaType = null;
    }

    /**
     * Appends the source's remaining bytes, from its position to its limit.
     */
    public boolean Append(ByteBuffer srcBuffer)
    {
        return Append(srcBuffer, srcBuffer.position(), srcBuffer.limit() - srcBuffer.position());
    }

    /**
     * Appends size bytes of srcBuffer, starting at srcPosition, after the current payload and
     * grows the limit by size; this buffer's read position and the source's position and limit end
     * as they were. The check is against free capacity: with capacity 100 and limit 60, a size of
     * 50 exceeds the 40 free bytes, so it is logged and false is returned with nothing copied.
     */
    public boolean Append(ByteBuffer srcBuffer, int srcPosition, int size)
    {
        if (size == 0) return true;

        if (size > buffer.capacity() - buffer.limit())
        {
            FileLog.Log(1, "PacketBuffer", "Allocator requested size %d is bigger than remaining %d (total %d)", size, buffer.capacity() - buffer.limit(), buffer.capacity());
            return false;
        }

        int dstPosition = buffer.position();

        int position = srcBuffer.position();
        int limit = srcBuffer.limit();

        ((Buffer) buffer).position(buffer.limit());
        ((Buffer) buffer).limit(buffer.limit() + size);
        // A heap source is copied straight from its backing array, which does not touch the
        // source's position.
        if (srcBuffer.hasArray() && !srcBuffer.isDirect())
        {
            buffer.put(srcBuffer.array(), srcPosition, size);
        }
        else
        {
            // When the requested range is exactly the source's remaining bytes, the source is put
            // whole; otherwise its position and limit are first narrowed to the range and restored
            // afterwards.
            if (position == srcPosition && limit == srcPosition + size)
            {
                buffer.put(srcBuffer);
                ((Buffer) srcBuffer).position(position);
            }
            else
            {
                ((Buffer) srcBuffer).position(srcPosition);
                ((Buffer) srcBuffer).limit(srcPosition + size);
                buffer.put(srcBuffer);
                ((Buffer) srcBuffer).limit(limit);
                ((Buffer) srcBuffer).position(position);
            }
        }

        ((Buffer) buffer).position(dstPosition);

        return true;
    }

    public boolean Append(byte[] srcBuffer)
    {
        return Append(srcBuffer, 0, srcBuffer.length);
    }

    /**
     * Same as the ByteBuffer form: bytes land at the old limit, the limit grows by size, and the
     * read position is restored.
     */
    public boolean Append(byte[] srcBuffer, int srcPosition, int size)
    {
        if (size == 0) return true;

        if (size > buffer.capacity() - buffer.limit())
        {
            FileLog.Log(1, "PacketBuffer", "Allocator requested size %d is bigger than remaining %d (total %d)", size, buffer.capacity() - buffer.limit(), buffer.capacity());
            return false;
        }

        int position = buffer.position();

        ((Buffer) buffer).position(buffer.limit());
        ((Buffer) buffer).limit(buffer.limit() + size);
        buffer.put(srcBuffer, srcPosition, size);

        ((Buffer) buffer).position(position);

        return true;
    }

    public boolean Insert(ByteBuffer src, int startIndex, int size)
    {
        return Insert(src, startIndex, size, true);
    }

    /**
     * Overwrites size bytes at the current position with src from startIndex to startIndex + size.
     * Nothing is shifted and the payload length never grows, so the range must fit between
     * position and limit. With advance the position ends after the written bytes; otherwise it
     * stays put. The source's position and limit are restored.
     */
    public boolean Insert(ByteBuffer src, int startIndex, int size, boolean advance)
    {
        if (size > buffer.limit() - buffer.position())
        {
            FileLog.Log(1, "PacketBuffer", "Requested size %d is bigger than actual %d", size, buffer.limit() - buffer.position());
            return false;
        }

        int limit = src.limit();
        int position = src.position();
        ((Buffer) src).position(startIndex);
        ((Buffer) src).limit(startIndex + size);
        int dstPos = buffer.position();

        buffer.put(src);

        if (!advance)
            ((Buffer) buffer).position(dstPos);

        ((Buffer) src).position(position);
        ((Buffer) src).limit(limit);

        return true;
    }

    /**
     * Overwrites bytes at startIndex from the array; the range must end within the current limit.
     * The position is left at startIndex + size, not restored.
     */
    public boolean Insert(int startIndex, byte[] src, int srcStartIndex, int size)
    {
        if (size > buffer.limit() - startIndex)
        {
            FileLog.Log(1, "PacketBuffer", "Requested size %d is bigger than actual %d", size, buffer.limit() - buffer.position());
            return false;
        }

        ((Buffer) buffer).position(startIndex);
        buffer.put(src, srcStartIndex, size);
        return true;
    }

    /**
     * Copies size bytes, starting at srcStartIndex, into dstBuffer at dstStartIndex. This leaves
     * dstBuffer's position just past them and this buffer's position unchanged. The size check is
     * against the capacity, not the payload length.
     */
    public boolean CopyTo(int srcStartIndex, ByteBuffer dstBuffer, int dstStartIndex, int size)
    {
        if (size == 0) return true;

        if (size > buffer.capacity() - srcStartIndex)
        {
            FileLog.Log(1, "PacketBuffer", "Requested size %d is bigger than remaining %d (total %d)", size, buffer.capacity() - srcStartIndex, buffer.capacity());
            return false;
        }

        int position = buffer.position();
        int limit = buffer.limit();

        ((Buffer) buffer).position(srcStartIndex);
        ((Buffer) dstBuffer).position(dstStartIndex);

        // Heap buffers copy from the backing array; direct buffers narrow the limit to the end of
        // the range when needed and restore it after the put.
        if (buffer.hasArray() && !buffer.isDirect())
        {
            dstBuffer.put(buffer.array(), srcStartIndex, size);
        }
        else
        {
            if (buffer.limit() == srcStartIndex + size)
            {
                dstBuffer.put(buffer);
            }
            else
            {
                ((Buffer) buffer).limit(srcStartIndex + size);
                dstBuffer.put(buffer);
                ((Buffer) buffer).limit(limit);
            }
        }

        ((Buffer) buffer).position(position);

        return true;
    }

    /**
     * Reads through a relative get, so the limit is opened to the capacity for the copy, which
     * lets bytes past the payload length be read; position and limit are restored.
     */
    public boolean CopyTo(int srcStartIndex, byte[] dstBuffer, int dstStartIndex, int size)
    {
        if (size == 0) return true;

        if (size > buffer.capacity() - srcStartIndex)
        {
            FileLog.Log(1, "PacketBuffer", "Requested size %d is bigger than remaining %d (total %d)", size, buffer.capacity() - srcStartIndex, buffer.capacity());
            return false;
        }

        int position = buffer.position();
        int limit = buffer.limit();

        ((Buffer) buffer).limit(buffer.capacity());
        ((Buffer) buffer).position(srcStartIndex);
        buffer.get(dstBuffer, dstStartIndex, size);

        ((Buffer) buffer).limit(limit);
        ((Buffer) buffer).position(position);

        return true;
    }

    /**
     * Non-blocking form; see Flush(boolean).
     */
    public PacketBuffer Flush()
    {
        return Flush(false);
    }

    /**
     * Drops the bytes before the read position, and the caller must continue with the returned
     * buffer, because when the unread bytes move to a new pooled buffer this one is released.
     * Example: position 30 and limit 100 give a new buffer holding the 70 unread bytes at offset 0
     * with the same metadata.
     */
    public PacketBuffer Flush(boolean wait)
    {
        // Nothing consumed, so there is nothing to drop.
        if (buffer.position() == 0)
            return this;

        PacketBuffer newBuffer;
        // Everything consumed: the same buffer is simply emptied and keeps its metadata.
        if (buffer.position() == buffer.limit())
        {
            ((Buffer) buffer).position(0);
            ((Buffer) buffer).limit(0);
            bitPosition = 0;
            return this;
        }

        // With wait the allocator is polled every millisecond until a buffer is free, so the call
        // blocks for as long as the pool stays exhausted, unless the thread is interrupted.
        if (wait && allocator != null)
        {
            while (true)
            {
                newBuffer = allocator.LockBuffer();
                if (newBuffer != null)
                    break;

                try
                {
                    Thread.sleep(1);
                }
                catch (InterruptedException ex)
                {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        else
        {
            newBuffer = allocator != null ? allocator.LockBuffer() : null;
        }

        // No buffer to move to (pool exhausted, wrapped buffer or interrupted wait): the unread
        // bytes are moved to offset 0 in place, so the caller still gets a flushed buffer.
        if (newBuffer == null)
        {
            int remaining = buffer.remaining();
            // compact leaves the position at the remaining count and the limit at capacity, so
            // both are then reset to describe the moved bytes as the payload.
            buffer.compact();
            ((Buffer) buffer).position(0);
            ((Buffer) buffer).limit(remaining);
            bitPosition = 0;
            return this;
        }

        // Append without a range takes this buffer's position to limit, which is exactly the
        // unread bytes.
        newBuffer.Append(buffer);

        newBuffer.Pts = Pts;
        newBuffer.Dts = Dts;
        newBuffer.Duration = Duration;
        newBuffer.AbsoluteTime = AbsoluteTime;
        newBuffer.ProgramIndex = ProgramIndex;
        newBuffer.StreamIndex = StreamIndex;
        newBuffer.KeyFrame = KeyFrame;
        newBuffer.CleanPoint = CleanPoint;

        // The media type change is moved rather than copied, so only one packet carries it.
        if (NewMediaType != null)
        {
            newBuffer.NewMediaType = NewMediaType;
            NewMediaType = null;
        }

        // Drops the caller's reference; for the last reference this hands the buffer back to its
        // allocator, which clears it.
        this.Release();

        return newBuffer;
    }

    /**
     * Copies the payload and metadata into a buffer obtained from GlobalContext for the current
     * payload length; CopyAttributes then sets the clone's read position to this buffer's,
     * replacing the Position(0).
     */
    public PacketBuffer Clone()
    {
        PacketBuffer clone = GlobalContext.lockBuffer(buffer.limit());

        if(buffer.limit() > 0)
        {
            clone.Append(buffer, 0, buffer.limit());
            clone.Position(0);
        }

        CopyAttributes(clone);

        return clone;
    }

    /**
     * Copies the read position and metadata; the media type is cloned, and when this buffer has
     * none the destination keeps its own.
     */
    public void CopyAttributes(PacketBuffer dst)
    {
        dst.Position(buffer.position());
        dst.Pts = Pts;
        dst.Dts = Dts;
        dst.Duration = Duration;
        dst.AbsoluteTime = AbsoluteTime;
        dst.ProgramIndex = ProgramIndex;
        dst.StreamIndex = StreamIndex;
        dst.KeyFrame = KeyFrame;
        dst.CleanPoint = CleanPoint;

        if(NewMediaType != null)
            dst.NewMediaType = NewMediaType.clone();
    }

    /**
     * Writes a header of version code, payload length, read position, Pts, Dts, Duration,
     * ProgramIndex, StreamIndex, KeyFrame and CleanPoint, in the order ReadFrom reads them, then
     * the payload from offset 0 to the limit. Errors are logged, not thrown. Closing the channel
     * at the end also closes the given stream.
     */
    public void WriteTo(OutputStream stream)
    {
        PacketBuffer headerBuffer = GlobalContext.smallAllocator().LockBuffer();
        WritableByteChannel channel = null;
        try
        {
            // Opens the header buffer's limit to its capacity so the writer has room; it is
            // trimmed to what was written afterwards.
            headerBuffer.ActualSize(headerBuffer.Size());

            EndianBinaryWriter w = new EndianBinaryWriter(headerBuffer);
            // Stays 0 when the package lookup fails.
            int versionCode = 0;
            try
            {
                PackageInfo pInfo = GlobalContext.context.getPackageManager().getPackageInfo(GlobalContext.context.getPackageName(), 0);
                versionCode = pInfo.versionCode;
            }
            catch(Exception ex){}
            w.Write(versionCode);
            w.Write(ActualSize());
            w.Write(Position());
            w.Write(Pts);
            w.Write(Dts);
            w.Write(Duration);
            w.Write(ProgramIndex);
            w.Write(StreamIndex);
            w.Write(KeyFrame);
            w.Write(CleanPoint);

            headerBuffer.ActualSize(headerBuffer.Position());
            headerBuffer.Position(0);

            channel = Channels.newChannel(stream);
            channel.write(headerBuffer.Buffer());

            ((Buffer) buffer).position(0);
            // The payload is written from offset 0 and the write moves this buffer's position
            // forward; the earlier position is not put back, though the header recorded it.
            channel.write(buffer);
        }
        catch (Exception ex)
        {
            FileLog.Loge("PacketBuffer", "WriteTo exception: %s", ex.toString());
        }
        finally
        {
            // The header buffer came from the small allocator and is released back to it here.
            if(headerBuffer != null)
                headerBuffer.Release();

            try
            {
                if(channel != null)
                    channel.close();
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Reverses WriteTo by reading the 46-byte header (4+4+4+8+8+8+4+4+1+1), restoring length,
     * position and metadata, then reading exactly that many payload bytes. A short header or
     * payload, or any other error, is logged and leaves the packet cleared by CleanUp. The stream
     * is closed at the end.
     */
    public void ReadFrom(InputStream stream)
    {
        PacketBuffer headerBuffer = GlobalContext.smallAllocator().LockBuffer();
        ReadableByteChannel channel = null;
        try
        {
            channel = Channels.newChannel(stream);

            headerBuffer.ActualSize(4 + 4 + 4 + 8 + 8 + 8 + 4 + 4 + 1 + 1);
            // A channel read may return fewer bytes than asked, so this loops until the header is
            // full or the stream ends with -1.
            while (headerBuffer.Buffer().hasRemaining() && channel.read(headerBuffer.Buffer()) >= 0) { }
            if (headerBuffer.Buffer().hasRemaining())
                throw new EOFException("Incomplete header");
            headerBuffer.Position(0);

            EndianBinaryReader reader = new EndianBinaryReader(headerBuffer);
            // version code of the writer, not used
            reader.ReadInt32();
            // The limit is set from the header before the payload read, because the read fills
            // only up to the limit. A size above the capacity throws, is logged and the packet is
            // cleared.
            ActualSize(reader.ReadInt32());
            // Applied only after the payload is read, because reading fills the buffer from offset
            // 0.
            int savedPosition = reader.ReadInt32();
            Pts = reader.ReadInt64();
            Dts = reader.ReadInt64();
            Duration = reader.ReadInt64();
            ProgramIndex = reader.ReadInt32();
            StreamIndex = reader.ReadInt32();
            KeyFrame = reader.ReadBoolean();
            CleanPoint = reader.ReadBoolean();

            ((Buffer) buffer).position(0);
            // Same loop as for the header, filling the payload up to the limit taken from the
            // header.
            while (buffer.hasRemaining() && channel.read(buffer) >= 0) { }
            if (buffer.hasRemaining())
                throw new EOFException("Incomplete payload");
            ((Buffer) buffer).position(savedPosition);
        }
        catch (Exception ex)
        {
            FileLog.Loge("PacketBuffer", "ReadFrom exception: %s", ex.toString());
            CleanUp();
        }
        finally
        {
            if (headerBuffer != null)
                headerBuffer.Release();

            try
            {
                if (channel != null)
                    channel.close();
            }
            catch (Exception ex)
            {
            }
        }
    }
}

/*
 * Keeps a pool of same-size PacketBuffers, with free ones in a list and handed-out ones in a map
 * keyed by buffer id. LockBuffer takes the first free buffer and gives it its first reference.
 * When the pool runs dry it first grows by about a tenth, up to maxGrowth times the original
 * count. A buffer's final Release calls releaseBuffer, which clears it and puts it back. A
 * generation number lets Reallocate replace the pool while buffers are out, since older buffers
 * are dropped instead of returned. Both lock and release update usage statistics, logged at most
 * once a minute.
 */
package com.galleno.common;

import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.HashMap;

public class PacketBufferAllocator
{
    /**
     * Gives each allocator a distinct id for the logs, starting at 1.
     */
    private static int allocatorCounter = 1;
    private static Object allocatorCounterLock = new Object();
    private int allocatorId = 0;
    private int bufferSize = 0;
    private int bufferCount = 0;
    private boolean directBuffers = false;
    /**
     * Count at construction; the growth cap in LockBuffer is measured against it, and Reallocate
     * does not change it.
     */
    private int originalBufferCount = 0;
    private boolean allowGrowth = true;
    private float maxGrowth = 2.0f;
    private volatile boolean autoGrown = false;
    /**
     * Raised by Reallocate; buffers created before it are not taken back by releaseBuffer.
     */
    private int generation = 0;
    /**
     * Volatile so FreeBufferCount can read it without the lock; the methods write it under this
     * object's lock.
     */
    private volatile int freeBufferCount = 0;
    private ArrayList<PacketBuffer> freeBuffers;
    /**
     * Keyed by PacketBuffer id; releaseBuffer uses it to tell buffers it handed out from unknown
     * or already released ones.
     */
    private HashMap<Integer, PacketBuffer> lockedBuffers;
    /**
     * Starts at 0, so the first lock or release logs statistics.
     */
    private long lastStatReported;

    /*
     * For statistics
     */
    private int peakBufferUsage;
    private long accumulatedBufferUsage;
    private long accumulatedCount;

    /**
     * Creates bufferCount heap buffers of bufferSize bytes, since directBuffers is still false
     * here.
     */
    public PacketBufferAllocator(int bufferSize, int bufferCount)
    {
        freeBuffers = new ArrayList<PacketBuffer>();
        lockedBuffers = new HashMap<Integer, PacketBuffer>();

        synchronized (allocatorCounterLock)
        {
            allocatorId = allocatorCounter++;
        }

        this.bufferSize = bufferSize;
        this.bufferCount = bufferCount;
        freeBufferCount = bufferCount;
        originalBufferCount = bufferCount;

        for(int i = 0; i < bufferCount; i++)
        {
            PacketBuffer buf = new PacketBuffer(this, bufferSize, directBuffers);
            buf.Generation(generation);

            freeBuffers.add(buf);
        }

        FileLog.Logd("PacketBufferAllocator", "Allocator %d created, initial buffer size %d, buffer count %d", allocatorId, this.bufferSize, this.bufferCount);
    }

    /**
     * Same as above, but the kind of buffer follows useDirectBuffers.
     */
    public PacketBufferAllocator(int bufferSize, int bufferCount, boolean useDirectBuffers)
    {
        freeBuffers = new ArrayList<PacketBuffer>();
        lockedBuffers = new HashMap<Integer, PacketBuffer>();

        synchronized (allocatorCounterLock)
        {
            allocatorId = allocatorCounter++;
        }

        this.bufferSize = bufferSize;
        this.bufferCount = bufferCount;
        this.directBuffers = useDirectBuffers;
        freeBufferCount = bufferCount;
        originalBufferCount = bufferCount;

        for(int i = 0; i < bufferCount; i++)
        {
            PacketBuffer buf = new PacketBuffer(this, bufferSize, directBuffers);
            buf.Generation(generation);

            freeBuffers.add(buf);
        }

        FileLog.Logd("PacketBufferAllocator", "Allocator %d created (direct buffers), initial buffer size %d, buffer count %d", allocatorId, this.bufferSize, this.bufferCount);
    }

    public int BufferSize()
    {
        return bufferSize;
    }

    public int BufferCount()
    {
        return bufferCount;
    }

    public int FreeBufferCount()
    {
        return freeBufferCount;
    }

    public void setMaxGrowth(float maxGrowth)
    {
        this.maxGrowth = maxGrowth;
    }

    /**
     * Replaces the free buffers with newBufferCount new ones of newBufferSize bytes in a new
     * generation. Buffers already locked stay in the locked map and are dropped, not reused, when
     * released.
     */
    public void Reallocate(int newBufferSize, int newBufferCount)
    {
        synchronized (this)
        {
            freeBuffers.clear();

            bufferSize = newBufferSize;
            bufferCount = newBufferCount;
            generation++;

            for(int i = 0; i < bufferCount; i++)
            {
                PacketBuffer buf = new PacketBuffer(this, newBufferSize, directBuffers);
                buf.Generation(generation);

                freeBuffers.add(buf);
            }
            freeBufferCount = freeBuffers.size();
        }

        FileLog.Logd("PacketBufferAllocator", "Allocator %d re-allocated, new buffer size %d, buffer count %d", allocatorId, bufferSize, bufferCount);
    }

    /**
     * Returns a buffer with its reference count raised by one, or null after clear or when the
     * pool is empty and may not grow.
     */
    public PacketBuffer LockBuffer()
    {
        synchronized (this)
        {
            if(freeBuffers == null)
                return null;

            if(freeBuffers.size() == 0)
            {
                if(allowGrowth)
                {
                    autoGrown = true;
                    // Grows by a tenth of the current count, at least one. With 20 original
                    // buffers and maxGrowth 2, the count goes 22, 24, 26, 28, 30, 33, 36, 39, 42,
                    // and then growth is refused because 42 >= 40, so the last step can pass the
                    // cap.
                    int growSize = bufferCount / 10;
                    if (growSize == 0) growSize = 1;

                    if(bufferCount >= originalBufferCount * maxGrowth)
                    {
                        FileLog.Logd("PacketBufferAllocator", "Allocator %d no more empty buffers but auto-growth prevented: original %d buffers, current %d buffers", allocatorId, originalBufferCount, bufferCount);
                        return null;
                    }

                    FileLog.Logd("PacketBufferAllocator", "Allocator %d no more empty buffers, allocate additional %d buffers", allocatorId, growSize);

                    for(int i = 0; i < growSize; i++)
                    {
                        PacketBuffer buf = new PacketBuffer(this, bufferSize, directBuffers);
                        buf.Generation(generation);

                        freeBuffers.add(buf);
                    }

                    bufferCount += growSize;
                    freeBufferCount = growSize;
                }
                else
                {
                    return null;
                }
            }

            // Takes the oldest free buffer; released buffers go to the end of the list.
            PacketBuffer buffer = freeBuffers.get(0);
            freeBuffers.remove(0);

            freeBufferCount = freeBuffers.size();
            lockedBuffers.put(buffer.Id(), buffer);

            // Usage is the number of buffers out of the pool; the peak and running sum feed the
            // periodic log.
            if((bufferCount - freeBufferCount) > peakBufferUsage) peakBufferUsage = bufferCount - freeBufferCount;
            accumulatedBufferUsage += (bufferCount - freeBufferCount);
            accumulatedCount++;

            long curTime = System.currentTimeMillis();
            if(curTime - lastStatReported >= 60000)
            {
                FileLog.Logd("PacketBufferAllocator", "Allocator %d [%d/%d] peak usage %d, average usage %d, current usage %d", allocatorId, bufferSize, bufferCount, peakBufferUsage, (accumulatedBufferUsage / accumulatedCount), bufferCount - freeBufferCount);

                // For pools of buffers above 1 MiB, also logs each locked buffer's lock time and
                // caller as recorded by AddRef.
                if(bufferSize > 1024*1024)
                {
                    for (PacketBuffer b : lockedBuffers.values())
                    {
                        FileLog.Logd("PacketBufferAllocator", "Allocator %d [%d/%d] buffer %d locked at %s.%03d from %s", allocatorId, bufferSize, bufferCount, b.Id(), DateFormat.format("yyyy-MM-dd kk:mm:ss", b.lastLocked).toString(), b.lastLocked % 1000, b.lastLockedFrom);
                    }
                }

                lastStatReported = curTime;
            }

            buffer.AddRef();
            return buffer;
        }
    }

    /**
     * Drops both collections and disables growth, so later LockBuffer calls return null and
     * releases are ignored; buffers still out are not cleared here.
     */
    public void clear()
    {
        synchronized (this)
        {
            freeBuffers = null;
            lockedBuffers = null;
            bufferSize = 0;
            bufferCount = 0;
            allowGrowth = false;
            freeBufferCount = 0;
        }

        FileLog.Logd("PacketBufferAllocator", "Allocator %d cleared", allocatorId);
    }

    /**
     * Reached from PacketBuffer.Release when the count falls to zero or below.
     */
    public void releaseBuffer(PacketBuffer buffer)
    {
        synchronized (this)
        {
            if(lockedBuffers == null)
                return;

            // A buffer not handed out by this pool, or released a second time, is only cleared.
            if(lockedBuffers.containsKey(buffer.Id()) == false)
            {
                FileLog.Logd("PacketBufferAllocator", "Allocator %d packet buffer %d not found in m_LockedBuffers!", allocatorId, buffer.Id());
                buffer.CleanUp();
                return;
            }

            lockedBuffers.remove(buffer.Id());

            // Buffers from before the last Reallocate are neither cleared nor returned to the free
            // list.
            if(buffer.Generation() >= generation)
            {
                buffer.CleanUp();
                freeBuffers.add(buffer);
                freeBufferCount = freeBuffers.size();
            }

            // Release updates the average but not the peak, which only rises on lock.
            accumulatedBufferUsage += (bufferCount - freeBufferCount);
            accumulatedCount++;
            long curTime = System.currentTimeMillis();
            if(curTime - lastStatReported >= 60000)
            {
                FileLog.Logd("PacketBufferAllocator", "Allocator %d [%d/%d] peak usage %d, average usage %d, current usage %d", allocatorId, bufferSize, bufferCount, peakBufferUsage, accumulatedBufferUsage / accumulatedCount, bufferCount - freeBufferCount);

                if(bufferSize > 1024*1024)
                {
                    for (PacketBuffer b : lockedBuffers.values())
                    {
                        FileLog.Logd("PacketBufferAllocator", "Allocator %d [%d/%d] buffer %d locked at %s.%03d from %s", allocatorId, bufferSize, bufferCount, b.Id(), DateFormat.format("yyyy-MM-dd kk:mm:ss", b.lastLocked).toString(), b.lastLocked % 1000, b.lastLockedFrom);
                    }
                }

                lastStatReported = curTime;
            }
        }
    }
}

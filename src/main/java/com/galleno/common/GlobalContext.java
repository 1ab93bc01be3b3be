/*
 * Holds process-wide static state: the Android context, service and activity handles, and four
 * tiers of packet-buffer pools. initialize builds the small, medium and media pools once, and
 * lockBuffer then picks a pool by comparing the request size against each pool's buffer size. The
 * extra-big pool is made or grown on demand, and uninitialize drops every pool so a later
 * initialize rebuilds them.
 */
package com.galleno.common;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.os.Build;

public class GlobalContext {
	public static final long demoSessionDurationMs = 2 * 60 * 1000;	// 2 minutes
	public static final boolean isDemo = false;

	public static final Object lock = new Object();
	public static final int BuildVersion = Build.VERSION.SDK_INT;
	public static PacketBufferAllocator smallAllocator;
	public static PacketBufferAllocator allocator;
	public static PacketBufferAllocator mediaAllocator;
	public static PacketBufferAllocator extraBigAllocator;
	public static final int smallAllocatorBufferSize = 1024;
	public static final int allocatorBufferSize = 50 * 1024;
	public static final int mediaAllocatorBufferSize = 1024 * 1024;
	public static final int smallAllocatorBufferCount = 500;

	public static Context context;

	public static String applicationName;

	public static Service mainService;
	public static Activity mainActivity;

	public static PacketBufferAllocator smallAllocator() {
		if(smallAllocator == null) {
			smallAllocator = new PacketBufferAllocator(5120, 1000);
			smallAllocator.setMaxGrowth(3f);
		}
		return smallAllocator;
	}
	public static PacketBufferAllocator allocator() {
		if(allocator == null) {
			allocator = new PacketBufferAllocator(allocatorBufferSize, 100);
			allocator.setMaxGrowth(3f);
		}
		return allocator;
	}
	public static PacketBufferAllocator mediaAllocator() {
		if(mediaAllocator == null) {
			mediaAllocator = new PacketBufferAllocator(mediaAllocatorBufferSize, 10);
			mediaAllocator.setMaxGrowth(3f);
		}
		
		return mediaAllocator;
	}
	public static PacketBufferAllocator extraBigAllocator() {
		return extraBigAllocator;
	}
	
	/**
	 * initialize must run first, because the small, medium and media fields are read directly here
	 * and a null one throws NullPointerException.
	 */
	public static PacketBuffer lockBuffer(int size) {
		if(size > mediaAllocator.BufferSize()) {
			// Requests larger than the media pool's buffers go to the extra-big pool, sized with
			// 10% headroom by integer math: 1,500,000 gives 1,650,000. That pool only ever grows.
			if(extraBigAllocator == null) {
				extraBigAllocator = new PacketBufferAllocator(size * 11 / 10, 3);
				extraBigAllocator.setMaxGrowth(3f);
			}
			else if(extraBigAllocator.BufferSize() < size) {
				extraBigAllocator.Reallocate(size * 11 / 10, extraBigAllocator.BufferCount());
			}
			return extraBigAllocator.LockBuffer();
		}

		// Checks run from largest to smallest, so a size above the medium pool's buffers but
		// within the media pool's goes to the media pool.
		if(size > allocator.BufferSize())
			return mediaAllocator.LockBuffer();

		if(size > smallAllocator.BufferSize())
			return allocator.LockBuffer();

		return smallAllocator.LockBuffer();

	}
	public static boolean isInitialized = false;
	public static boolean isInitialized() {
		return isInitialized;
	}
	/**
	 * Counts are truncated after scaling, so a factor of 0.5 yields 500, 50 and 10 buffers. Pools
	 * already made by the lazy accessors are kept as they are.
	 */
	public static void initialize(float bufferSizeFactor) {
		if(!isInitialized) {
			if (smallAllocator == null) {
				smallAllocator = new PacketBufferAllocator(5120, (int) (1000f * bufferSizeFactor));
				smallAllocator.setMaxGrowth(3f);
			}
			if (allocator == null) {
				allocator = new PacketBufferAllocator(allocatorBufferSize, (int) (100f * bufferSizeFactor));
				allocator.setMaxGrowth(3f);
			}
			if (mediaAllocator == null) {
				mediaAllocator = new PacketBufferAllocator(mediaAllocatorBufferSize, (int) (20f * bufferSizeFactor));
				mediaAllocator.setMaxGrowth(3f);
			}

			isInitialized = true;
		}
	}

	/**
	 * Grows the pool only when bufferSize exceeds its current size, and keeps the larger of the
	 * old and requested counts.
	 */
	public static void initializeExtra(int bufferSize, int bufferCount) {
		if(extraBigAllocator == null) {
			extraBigAllocator = new PacketBufferAllocator(bufferSize, bufferCount);
			extraBigAllocator.setMaxGrowth(1f);
		}
		else if(extraBigAllocator.BufferSize() < bufferSize) {
			extraBigAllocator.Reallocate(bufferSize, Math.max(extraBigAllocator.BufferCount(), bufferCount));
		}
	}

	public static void uninitialize() {
		smallAllocator = null;
		allocator = null;
		mediaAllocator = null;
		extraBigAllocator = null;

		isInitialized = false;
	}
}

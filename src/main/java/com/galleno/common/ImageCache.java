/*
 * Loads image files into memory on one background thread and hands decoded bitmaps to callers by
 * file path. Callers queue work through cacheImages, which records path, source URI and size
 * limits as pending, or through getImage, which returns a cached bitmap at once or pushes the path
 * onto an urgent queue and polls until the worker stores it. The worker takes urgent paths before
 * pending ones, refreshes the file through ImageDownloader when a URI is known, decodes and
 * optionally shrinks it, then moves it into the cache. The singleton's own monitor guards all
 * three collections, and interrupt wakes the worker from its idle sleep.
 */
package com.galleno.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class ImageCache extends Thread {
	/**
	 * Created on first use by createInstance and cleared by close; a later call then creates and
	 * starts a fresh worker thread.
	 */
	private static ImageCache instance;
	private static Object instanceLock = new Object();
	
	public volatile boolean running = false;
	/**
	 * Finished bitmaps keyed by file path; only successfully decoded entries are stored, and
	 * nothing in this class removes them.
	 */
	private HashMap<String, CachedBitmap> bitmaps = new HashMap<String, CachedBitmap>();
	/**
	 * Work not yet done, keyed by file path; a second request for the same path replaces the
	 * earlier entry.
	 */
	private HashMap<String, CachedBitmap> pendingBitmaps = new HashMap<String, CachedBitmap>();
	/**
	 * Paths a getImage caller is waiting on; the worker serves these before any pending entry.
	 */
	private LinkedBlockingQueue<String> urgentBitmaps = new LinkedBlockingQueue<String>();
	private ImageDownloader imageDownloader = new ImageDownloader();
		
	/**
	 * One unit of work and its result; resize values of zero keep the decoded size, and a null uri
	 * means the file is decoded as it is on disk with no download check.
	 */
	private static class CachedBitmap {
		public String uri;
		public String filePath;
		public int resizeWidth;
		public int resizeHeight;
		public Bitmap bitmap;
		
		public CachedBitmap(String uri, String filePath, int resizeWidth, int resizeHeight) {
			this.uri = uri;
			this.filePath = filePath;
			this.resizeWidth = resizeWidth;
			this.resizeHeight = resizeHeight;
		}
	}
	
	private ImageCache() {
		// Set before start so the run loop sees true on its first check.
		running = true;
		try {
			start();
		} catch (Exception ex) {			
		}
	}
	
    private static void createInstance() {
    	synchronized (instanceLock) {
    		if (instance == null) {
    			instance = new ImageCache();
    		}
    	}
    }
    
    public static Bitmap getImage(String filePath) {
    	return getImage(filePath, 1000);
    }
    
    public static Bitmap getImage(String filePath, int timeout) {
    	createInstance();
    	int waited = 0;
    	// Holding the instance monitor keeps the worker from taking the queue between the cache
    	// miss and the put.
    	synchronized (instance) {
    		CachedBitmap cached_bitmap = instance.bitmaps.get(filePath);
    		if (cached_bitmap != null) {
    			return cached_bitmap.bitmap; 
    		} else {
    			try {
    				instance.urgentBitmaps.put(filePath);
    				// Wakes the worker from its 60-second idle sleep so the urgent path is served
    				// at once.
    				instance.interrupt();     				
    			} catch (Exception ex) {
    				FileLog.Logd("ImageCache", "getImage exception: %s", ex.toString());
    				ex.printStackTrace();
    				return null;
    			}
    		}
    	}
    	
    	CachedBitmap cached_bitmap;
    	do {
    		try {
    			Thread.sleep(10);
    		} catch (Exception ex) {    			
    		}
    		synchronized (instance) {
        		cached_bitmap = instance.bitmaps.get(filePath);
    		}
    		// The timeout counts 10 ms polls: with the default 1000 the call gives up after the
    		// 101st empty poll, about one second, and a negative timeout waits until the bitmap
    		// appears. A path that fails to download or decode is never cached, so its caller
    		// waits out the full timeout.
    		if (cached_bitmap == null && timeout >= 0) {
    			waited++;
    			if (waited > timeout / 10) {
    				FileLog.Logd("ImageCache", "getImage waiting failed");
    				return null;
    			}
    		}  	
    	} while (cached_bitmap == null);
    	
    	return cached_bitmap != null ? cached_bitmap.bitmap : null;
    }
    
    public static void cacheImages(Map<String, String> images) {
    	cacheImages(images, 0, 0);
    }
    
    /**
     * Keys of images are file paths and values are the URIs to fetch them from.
     */
    public static void cacheImages(Map<String, String> images, int resizeWidth, int resizeHeight) {
    	createInstance();
    	synchronized (instance) {
    		for (Map.Entry<String, String> entry : images.entrySet()) {
    			instance.pendingBitmaps.put(entry.getKey(), new CachedBitmap(entry.getValue(), entry.getKey(), resizeWidth, resizeHeight));
    		}
    		// Wakes the idle worker so the new entries are processed without waiting out its
    		// sleep.
    		instance.interrupt();
    	}
    }
       
	/**
	 * Stops the worker and waits for it to end, then drops the singleton so the next call starts a
	 * new one.
	 */
	public static void close() {
		ImageCache current = instance;
		if (current != null) {
	        synchronized (current) {
				try {
					instance.running = false;
					instance.interrupt();
					instance.join();
				} catch (Exception ex) {					
				}
				instance = null;
	        }
        }
	}
		
	@Override
	public void run() {
		FileLog.Logd("ImageCache", "Thread started");
		
		while (running) {	
			boolean urgent = false;
			CachedBitmap bitmap = null;
			synchronized (this) {
				if (urgentBitmaps.size() > 0) {
					String sb = urgentBitmaps.poll();
	    			// An urgent path that was also queued by cacheImages keeps its URI and resize
	    			// limits; otherwise it is only decoded from disk.
	    			bitmap = pendingBitmaps.get(sb);
	    			if (bitmap == null) {
	    				bitmap = new CachedBitmap(null, sb, 0, 0);
	    			}
					urgent = true;
				} else if (pendingBitmaps.size() > 0) {
					// Takes whichever pending entry the hash map yields first, so order among
					// pending paths is not defined.
					bitmap = pendingBitmaps.values().iterator().next();
				}
			}
			
			if (bitmap != null && bitmap.filePath != null) {
				ImageDownloader.Result result = ImageDownloader.Result.UpToDate;
				// Without a URI the download step is skipped and the file counts as up to date.
				if (bitmap.uri != null) {
					result = imageDownloader.update(bitmap.uri, bitmap.filePath);
				}
				
				Bitmap decodedBitmap = null;
				if (bitmap.bitmap != null) {
					bitmap.bitmap.recycle();
				}
				if (result != ImageDownloader.Result.Error) {					
					decodedBitmap = BitmapFactory.decodeFile(bitmap.filePath);
				}
				bitmap.bitmap = decodedBitmap;

				if ((bitmap.resizeWidth > 0 || bitmap.resizeHeight > 0) && bitmap.bitmap != null) {
					if (bitmap.bitmap.getHeight() > bitmap.resizeHeight || bitmap.bitmap.getWidth() > bitmap.resizeWidth) {
						int newWidth;
						int newHeight;
						// Fits the longer side to its limit keeping the aspect ratio: an 800x600
						// image with limits 200x200 becomes 200x150, and a 600x800 one becomes
						// 150x200.
						if (bitmap.resizeWidth > 0 && (bitmap.resizeHeight <= 0 || bitmap.bitmap.getWidth() > bitmap.bitmap.getHeight())) {
							newWidth = bitmap.resizeWidth;
							newHeight = bitmap.bitmap.getHeight() * bitmap.resizeWidth / bitmap.bitmap.getWidth();
						} else {
							newWidth = bitmap.bitmap.getWidth() * bitmap.resizeHeight / bitmap.bitmap.getHeight();
							newHeight = bitmap.resizeHeight;
						}
						Matrix matrix = new Matrix();
				        matrix.postScale(((float) newWidth) / ((float) bitmap.bitmap.getWidth()), ((float) newHeight) / ((float) bitmap.bitmap.getHeight()));
				        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap.bitmap, 0, 0, bitmap.bitmap.getWidth(), bitmap.bitmap.getHeight(), matrix, false);
				        bitmap.bitmap.recycle();
				        bitmap.bitmap = scaledBitmap;
					}
				}
								
				synchronized (this) {
					// Removed even on failure, so a failed path is not retried until it is queued
					// again.
					pendingBitmaps.remove(bitmap.filePath);

					if (result != ImageDownloader.Result.Error && bitmap.bitmap != null) {
						bitmaps.put(bitmap.filePath, bitmap);
					}	        		
				}

				// Non-urgent items pause 10 ms between them; urgent ones loop straight back to
				// serve the next waiting caller.
				if (!urgent) {
					try {
	    				Thread.sleep(10);
	    			} catch (InterruptedException ex) {					
	    			}
				}
			} else {
				try {
    				// Idle sleep; getImage, cacheImages and close interrupt it to wake the worker.
    				Thread.sleep(60 * 1000);    			
    			} catch (InterruptedException ex) {					
    			}
			}
		}
		
		FileLog.Logd("ImageCache", "Thread finished");
	}
}

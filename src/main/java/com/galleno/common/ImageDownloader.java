/*
 * Keeps a local image file in step with its URL and reports Error, UpToDate or Updated. A URI
 * checked within the last day whose file exists is skipped; otherwise a HEAD request may still
 * report it unchanged, and else a GET writes the body to a temporary file that replaces the target
 * only when its length matches. Last-checked times come from ImageCacheDataAdapter, and the copy
 * buffer is borrowed from a GlobalContext allocator and released in finally.
 */
package com.galleno.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class ImageDownloader {
	public enum Result {
		Error,
		UpToDate,
		Updated
	}
	
	public Result update(String uri, String filePath) {
		HttpURLConnection urlConnection = null;
		InputStream input = null;
		FileOutputStream output = null;
		PacketBuffer pb = null;
		try {
			long lastChecked = ImageCacheDataAdapter.getLastChecked(uri);
			boolean fileExists = true;
	        File destFile = new File(filePath);
			if (!destFile.exists()) {				
				// Creates the parent directories before download; a path with no separator makes
				// substring throw, which ends as Error.
				String destDir = filePath.substring(0, filePath.lastIndexOf(File.separatorChar, filePath.length() - 1));
				new File(destDir).mkdirs();
				fileExists = false; 
				lastChecked = 0;
			}
			
			// A missing file forces lastChecked to 0, so this shortcut applies only to an existing
			// file checked within the last 24 hours.
			if (System.currentTimeMillis() - lastChecked <= 24 * 60 * 60 * 1000 && fileExists) {
				return Result.UpToDate;
			}
			
	        URL url = new URL(uri);
	        urlConnection = (HttpURLConnection)url.openConnection();	        
	        urlConnection.setRequestMethod("HEAD");
	        if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED && fileExists) {
	        	return Result.UpToDate;
	        }
	        
	        urlConnection = (HttpURLConnection)url.openConnection();	        
	        urlConnection.setRequestMethod("GET");
	        int responseCode = urlConnection.getResponseCode();
	        if (responseCode != HttpURLConnection.HTTP_OK) {
	        	FileLog.Logd("ImageDownloader", String.format("Image %s download failed: GET response %d %s", filePath, responseCode, urlConnection.getResponseMessage()));
	        	return Result.Error;
	        }
	
	        int fileSize = urlConnection.getContentLength();
	        // A known length that fits the general allocator's buffer uses that buffer; an unknown
	        // length, reported as -1, or a larger one takes a buffer from the media allocator.
	        if (fileSize >= 0 && fileSize < GlobalContext.allocator().BufferSize()) {
	        	pb = GlobalContext.allocator().LockBuffer();
	        } else {
	        	pb = GlobalContext.mediaAllocator().LockBuffer();
	        }
	        
	        input = urlConnection.getInputStream();
	        File tmpFile = new File(filePath + ".tmp");
	        // Writing to a .tmp file leaves the existing image intact if the transfer fails.
	        output = new FileOutputStream(tmpFile);
	        byte[] buf = pb.Buffer().array();
	        int totalBytes = 0;
	        int bytes = 0;
	        while ((bytes = input.read(buf, 0, buf.length)) > 0) {
	        	output.write(buf, 0, bytes);
	        	totalBytes += bytes;
	        }
	        output.close();
	        // An unknown length of -1 skips this check, so any received body is accepted.
	        if (fileSize >= 0 && totalBytes != fileSize) {
	        	FileLog.Logd("ImageDownloader", "Image %s download failed: received %d bytes of %d", filePath, totalBytes, fileSize);
	        	tmpFile.delete();
	        	return Result.Error;
	        } else {
	        	if (!tmpFile.renameTo(destFile)) {
	        		tmpFile.delete();
	        		return Result.Error;
	        	}
	        
	        	Random rand = new Random(); 	        
	        	// Storing now plus up to 3,600,000 ms (one hour) puts the next check between 24
	        	// and 25 hours away, so images downloaded together are not all rechecked at the
	        	// same moment.
	        	ImageCacheDataAdapter.setLastChecked(uri, System.currentTimeMillis() + rand.nextInt(3600000)); 
	
	        	FileLog.Logd("ImageDownloader", "Image %s has been downloaded/updated", filePath);
	        }
	        return Result.Updated;
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    	FileLog.Logd("ImageDownloader", "Exception: %s", ex.toString());
		} finally {
	        if (input != null) {
	            try {
	                input.close();
	            } catch (Exception e) {
	            }
	        }
	        if (output != null) {
	            try {
	                output.close();
	            } catch (Exception e) {
	            }
	        }
	        if (pb != null) {
	        	pb.Release();
	        }
	        if (urlConnection != null) {
	            urlConnection.disconnect();
	        }
		}
		
    	return Result.Error;
	}	
}

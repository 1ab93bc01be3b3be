/*
 * Sends messages to Android logcat and appends them, timestamped, to a log file in the app cache's
 * log folder, filtered by a shared verbosity level. Every public method holds syncObject, so
 * rotation, the lazily set file name and level changes are serialized. writeToFile creates the
 * folder and names current.log on first use, and moves a file over 1 MiB to current.0.log before
 * appending. Copy gathers the supplied text, the archived file and the current file into send.log.
 */
package com.galleno.common;

import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class FileLog {

	/**
	 * Higher numbers are more verbose; a message passes when its level is not above logLevel, so
	 * at LOG_INFO a LOG_DEBUG message is dropped.
	 */
	public static final int LOG_NONE 	= 0;
	public static final int LOG_ERROR 	= 1;
	public static final int LOG_WARNING = 2;
	public static final int LOG_INFO 	= 3;
	public static final int LOG_DEBUG   = 4;
	public static final int LOG_TRACE   = 5;		  
	
	private static volatile int logLevel = LOG_DEBUG;
	private static final Object syncObject = new Object();
	/**
	 * Stays null until the first message is written.
	 */
	private static String logFileName;
	
	public static void Initialize(int logLevel) {
		synchronized(syncObject) {
			FileLog.logLevel = logLevel;
		}
	}
	
	/**
	 * Does nothing before any message has been logged, since only writeToFile sets the name.
	 */
	public static void Clear() {
		synchronized(syncObject) {
			if (logFileName == null)
				return;
			
			try {
				File file = new File(logFileName);
				if (file.exists())
					file.delete();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes any earlier send.log so the appending writers below start from an empty file; the
	 * result holds the supplied text, then the archive, then the current log.
	 */
	public static File Copy(String strLog) {
		synchronized(syncObject) {
			String sendLogName = GlobalContext.context.getCacheDir() + "/log/send.log";
			
			File file = new File(sendLogName);
			file.delete();
			
			// Write the supplied text first
			if (strLog != null)
			{
		    	try {
					BufferedWriter out = new BufferedWriter(new FileWriter(sendLogName, true));
					try {
						out.append(strLog);
					} finally {
						out.close();
					}
				}
				catch (IOException e1) {
					Log.e("FileLog", "Copy exception: " + e1.toString());
				}
			    
			}
			
			String currentLogName = GlobalContext.context.getCacheDir() + "/log/current.0.log";
			if (new File(currentLogName).exists())
				appendFile(currentLogName, sendLogName);
			
			appendFile(logFileName, sendLogName);
			
			return file; 
		}
	}
	
	/**
	 * The formatted text is split at the first ": " into logcat tag and message, e.g. "Net:
	 * timeout" gives tag "Net" and message "timeout"; without the delimiter both stay empty for
	 * logcat while the file still gets the whole text. LOG_DEBUG and LOG_TRACE both go to logcat
	 * at debug.
	 */
	public static void Log(int level, String format, Object ...args) {

		synchronized(syncObject) {

		if (logLevel == LOG_NONE || level > logLevel)
			return; 
		
		try {
			String strTag 	  = "";
			String strMessage = "";
			
			String strText = String.format(format, args);
		
			int nDelimIndex = strText.indexOf(": ");
			if (nDelimIndex >= 0) {
				strTag = strText.substring(0, nDelimIndex);
				strMessage = strText.substring(nDelimIndex + 2);
			}
			
			switch (level) {
			case LOG_ERROR:
				Log.e(strTag, strMessage);
				break;
			case LOG_INFO:
				Log.i(strTag, strMessage);
				break;
			case LOG_WARNING:
				Log.w(strTag, strMessage);
				break;
			case LOG_DEBUG:
			case LOG_TRACE:
				Log.d(strTag, strMessage);
				break;
			}
			
			writeToFile(strText);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		}
	}
	
	public static void Logd(String strTag, String strFormat, Object ...args) {

		synchronized(syncObject) {

		if (logLevel < LOG_DEBUG)
			return;
		
		try {
			
			String strMessage = String.format(strFormat, args);
			Log.d(strTag, strMessage);
			writeToFile(strTag + ": " + strMessage);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		}
	}

	public static void Logi(String strTag, String strFormat, Object ...args) {

		synchronized(syncObject) {

		if (logLevel < LOG_INFO)
			return;
		
		try {
			
			String strMessage = String.format(strFormat, args);
			Log.i(strTag, strMessage);
			writeToFile(strTag + ": " + strMessage);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		}
	}
	
	public static void Logw(String strTag, String strFormat, Object ...args) {

		synchronized(syncObject) {

		if (logLevel < LOG_WARNING)
			return;
		
		try {
			String strMessage = String.format(strFormat, args);
			Log.w(strTag, strMessage);
			writeToFile(strTag + ": " + strMessage);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		}
	}
	
	/**
	 * Only LOG_NONE suppresses errors.
	 */
	public static void Loge(String strTag, String strFormat, Object ...args) {

		synchronized(syncObject) {
		
		if (logLevel < LOG_ERROR)
			return;
		
		try {
			String strMessage = String.format(strFormat, args);
			Log.e(strTag, strMessage);
			writeToFile(strTag + ": " + strMessage);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		}
	}

	/**
	 * Logcat and the file get the message, the exception's string and its full stack trace.
	 */
	public static void Loge(String strTag, String strMessage, Exception e) {

		synchronized(syncObject) {
		
		if (logLevel < LOG_ERROR)
			return;
		
		try {
			
		    StringWriter errors = new StringWriter();
		    e.printStackTrace(new PrintWriter(errors));
			
			String strText = String.format(strMessage + ": %s\n%s", e.toString(), errors.toString());
			Log.e(strTag, strText);
			writeToFile(strTag + ": " + strText);
		}
		catch (Exception e1) {
			e1.printStackTrace();
		}
		}
	}

	/**
	 * Runs only inside the callers' syncObject lock.
	 */
	private static void writeToFile(String text) {
		if (logFileName == null) {
			String strLogDir = GlobalContext.context.getCacheDir() + "/log/";

			(new File(strLogDir)).mkdirs();
				
			logFileName = GlobalContext.context.getCacheDir() + "/log/current.log";
		}
			
		// Archiving log files
		try {
			File file = new File(logFileName);
			// Only one archive is kept: an existing current.0.log is deleted before the rename,
			// and the next append creates a fresh current.log.
			if (file.exists() && file.length() > (1024 * 1024)) {
				Log.d("FileLog", String.format("Archiving too big log file (length %d)", file.length()));
			
				String fName = GlobalContext.context.getCacheDir() + "/log/current.0.log";
				File zero = new File(fName);
				zero.delete();
				file.renameTo(zero);
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// Append the line to the local log
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(logFileName, true));
			try {
		    	long now = System.currentTimeMillis();
		    	out.append(DateFormat.format("yyyy-MM-dd kk:mm:ss.", now).toString());
		    	// Milliseconds follow the seconds as three digits, e.g. 7 ms prints "007 ".
		    	out.append(String.format("%03d ", now % 1000));
				out.append(text);
		    	out.newLine();
			} finally {
		    	out.close();
			}
		}
		catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Appends srcName to destName in 1 KiB chunks; a failure is logged and ends the copy, and each
	 * stream is closed in its own try so one failing close still lets the other run.
	 */
	private static void appendFile(String srcName, String destName) {
		InputStream in = null;
		OutputStream out = null;

		try {
			in = new FileInputStream(srcName);        
			out = new FileOutputStream(destName, true);

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		}
		catch (Exception e) {
			Log.e("FileLog", "copyFile exception: " + e.toString());
		}
		finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			if (out != null) {
				try {
					out.flush();
				} catch (Exception e) {
				}
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}

	}
	
}

/*
 * Reads and writes, per image URI, the millisecond time of its last download in the ImageCache
 * table through the shared ImageDatabaseHelper; ImageDownloader uses it to decide when a URI needs
 * checking again.
 */
package com.galleno.common;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class ImageCacheDataAdapter {
	private static final String tableName = "ImageCache";
	
    private ImageCacheDataAdapter() {
    }    
    
	public static long getLastChecked(String uri) {
    	SQLiteDatabase db = ImageDatabaseHelper.getInstance().getWritableDatabase();
    	
    	SQLiteStatement statement = db.compileStatement("SELECT [LastChecked] FROM " + tableName +" WHERE [Uri]=?");
    	try {
    		statement.bindString(1, String.valueOf(uri));
	        // simpleQueryForLong throws when no row matches, so an unknown URI, like any other
	        // failure, falls through to 0.
	        long num = statement.simpleQueryForLong();
	        return num;
    	} catch (Exception ex) {
    	} finally {
    		statement.close();
    	}

    	return 0;
    }
    
    public static void setLastChecked(String uri, long last_checked) {
    	SQLiteDatabase db = ImageDatabaseHelper.getInstance().getWritableDatabase();
	    
    	ContentValues values = new ContentValues();
    	values.put("LastChecked", last_checked);
    	// Upsert: a new row is inserted only when the update touched none.
    	if (db.update(tableName, values, "[Uri]=?", new String[] { String.valueOf(uri) }) == 0) {
    		values.put("Uri", uri);
    		db.insert(tableName, null, values);
    	}
    }
}

/*
 * Stores one process-wide license key in a static field and names the program functions a key can
 * be checked against.
 */
package com.galleno.common;

public class License {
	public enum Functions {
		Server,
		Client,
		Publisher,
		Capture,
		Playback,
		FileOperations
	}
	private static String licenseKey;
	
	public static String getKey() {
		return licenseKey;
	}
	
	public static void setKey(String licenseKey) {
		License.licenseKey = licenseKey;
	}
	
	public static boolean check(String licenseKey, Functions... functions) {
		return true;
	}
}

package com.galleno.common;

public class MediaTime {
	
	//Timer resolution in nanoseconds
	private static final long timerResolution = 1000000000;
	private static long startTime = System.nanoTime();
	
	/**
	 * Get current time, resolution: 1/10000000 sec.
	 */
	public static long Get() {
		return Get(10000000);
	}
	
	/**
	 * Get current time customized resolution.
	 */
	public static long Get(long resolution) {
		long elapsed = System.nanoTime() - startTime;
		return elapsed / timerResolution * resolution + (elapsed % timerResolution) * resolution / timerResolution;
	}
	
	/**
	 * Converts time in different time base
	 * @param timeStamp
	 * @param fromTimeBase
	 * @param toTimeBase
	 * @return converted timeStamp to toTimeBase
	 */
	public static long Convert(long timeStamp, Rational fromTimeBase, Rational toTimeBase) {
		if (fromTimeBase == toTimeBase) {
			return timeStamp;
		}
		
		Rational r = fromTimeBase.divides(toTimeBase);
		return timeStamp * r.Num / r.Den;
	}
}

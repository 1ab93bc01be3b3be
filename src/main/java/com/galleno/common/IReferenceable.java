/*
 * Declares the addRef, release and close methods that implementers must provide.
 */
package com.galleno.common;

public interface IReferenceable {
	public void addRef();
	public void release();
	public void close();
}

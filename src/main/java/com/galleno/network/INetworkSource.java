package com.galleno.network;

import com.galleno.media.IMediaSource;

import java.net.SocketAddress;

/**
 * Media source bound to a network connection. Each property is a getter and setter pair sharing
 * one name.
 */
public interface INetworkSource extends IMediaSource {
	/**
	 * Sets or gets the current accept mode.
	 * @return True if the connection is being accepted. False otherwise.
	 */
	boolean accept();	
	void accept(boolean newValue);
	
	/**
	 * Sets or gets the current path or stream key.
	 * @return Publishing path
	 */
	String publishingPath();
	void publishingPath(String newValue);
	
	/**
	 * Sets or gets the current network endpoint of the connection.
	 * @return Network endpoint of the connection
	 */
	SocketAddress endPoint();
	/**
	 * Endpoint of the remote side of the connection as a SocketAddress.
	 */
	void endPoint(SocketAddress newValue);
	
	/**
	 * Sets or gets the URI as received by the server.
	 * @return Received URI
	 */
	String receivedUri();
	void receivedUri(String newValue);
	
	/**
	 * Sets or gets the last socket error.
	 * @return Last socket error
	 */
	int socketError();
	/**
	 * Last error stored as a plain int code.
	 */
	void socketError(int newValue);	
}

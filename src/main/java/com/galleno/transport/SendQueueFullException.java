/*
 * Checked exception signalling that a connection's outgoing packet queue is full.
 */
package com.galleno.transport;

public class SendQueueFullException extends Exception {
    public SendQueueFullException() {}

    public SendQueueFullException(String message) {
        super(message);
    }
}

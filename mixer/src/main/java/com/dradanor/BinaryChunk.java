package com.dradanor;

/**
 * Special event type for storing raw-binary data.
 *
 */
public class BinaryChunk
    extends Event
{
    /** Byte storage. */
    public byte[] data;
    /**
     * Constuctor.
     * @param time event time
     * @param data data
     */
    public BinaryChunk( int time, byte[] data ) {
	super( time, (byte)-2, (byte)0, (byte)0, 0 );
	// The array is kept by reference, not copied.
	this.data = data;
    }
}

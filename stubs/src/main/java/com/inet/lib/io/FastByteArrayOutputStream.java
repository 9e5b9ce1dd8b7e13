// Stands in for the host platform (com.inet.lib.io); written from the project's calls, see README.
package com.inet.lib.io;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * An unsynchronized output stream into a growing byte array.
 */
public class FastByteArrayOutputStream extends OutputStream {
    private byte[] buf;

    private int    count;

    /**
     * Creates the stream.
     */
    public FastByteArrayOutputStream() {
        this( 256 );
    }

    /**
     * Creates the stream.
     * @param initialSize the initial capacity
     */
    public FastByteArrayOutputStream( int initialSize ) {
        buf = new byte[Math.max( 16, initialSize )];
    }

    private void ensure( int add ) {
        if( count + add > buf.length ) {
            buf = Arrays.copyOf( buf, Math.max( buf.length * 2, count + add ) );
        }
    }

    /**
     * Writes the low 8 bits of a value.
     * @param b the value
     */
    @Override
    public void write( int b ) {
        ensure( 1 );
        buf[count++] = (byte)b;
    }

    /**
     * Writes bytes.
     * @param b the bytes
     */
    @Override
    public void write( byte[] b ) {
        write( b, 0, b.length );
    }

    /**
     * Writes a part of an array.
     * @param b the bytes
     * @param off the first byte
     * @param len the number of bytes
     */
    @Override
    public void write( byte[] b, int off, int len ) {
        ensure( len );
        System.arraycopy( b, off, buf, count, len );
        count += len;
    }

    /**
     * Returns the number of bytes written.
     * @return the size
     */
    public int size() {
        return count;
    }

    /**
     * Returns a copy of the bytes written.
     * @return the bytes
     */
    public byte[] toByteArray() {
        return Arrays.copyOf( buf, count );
    }
}

// Stands in for the host platform (com.inet.lib.io); written from the project's calls, see README.
package com.inet.lib.io;

import java.io.InputStream;

/**
 * An unsynchronized input stream over a byte array.
 */
public class FastByteArrayInputStream extends InputStream {
    byte[] buf;

    int    pos;

    int    count;

    /**
     * Creates a stream over a whole array.
     * @param data the bytes
     */
    public FastByteArrayInputStream( byte[] data ) {
        this( data, 0, data.length );
    }

    /**
     * Creates a stream over a part of an array.
     * @param data the bytes
     * @param offset the first byte
     * @param length the number of bytes
     */
    public FastByteArrayInputStream( byte[] data, int offset, int length ) {
        this.buf = data;
        this.pos = offset;
        this.count = Math.min( offset + length, data.length );
    }

    /**
     * Reads a byte.
     * @return the byte or -1 at the end
     */
    @Override
    public int read() {
        return pos < count ? buf[pos++] & 0xff : -1;
    }

    @Override
    public int read( byte[] b, int off, int len ) {
        if( len == 0 ) {
            return 0;
        }
        int n = Math.min( len, count - pos );
        if( n <= 0 ) {
            return -1;
        }
        System.arraycopy( buf, pos, b, off, n );
        pos += n;
        return n;
    }

    @Override
    public int available() {
        return Math.max( 0, count - pos );
    }
}

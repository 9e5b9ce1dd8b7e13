// Stands in for the host platform (com.inet.lib.io); written from the project's calls, see README.
package com.inet.lib.io;

import java.io.OutputStream;

/**
 * Stand-in for the host platform type FastByteArrayOutputStream.
 */
public class FastByteArrayOutputStream extends OutputStream {
    public FastByteArrayOutputStream() {
    }

    public FastByteArrayOutputStream( int initialSize ) {
    }

    public void write( int b ) {
    }

    public void write( byte[] b ) {
    }

    public void write( byte[] b, int off, int len ) {
    }

    public int size() {
        return 0;
    }

    public byte[] toByteArray() {
        return null;
    }
}

// Stands in for the host platform (com.inet.lib.io); written from the project's calls, see README.
package com.inet.lib.io;

import java.io.InputStream;

/**
 * Stand-in for the host platform type FastByteArrayInputStream.
 */
public class FastByteArrayInputStream extends InputStream {
    public FastByteArrayInputStream( byte[] data ) {
    }

    public FastByteArrayInputStream( byte[] data, int offset, int length ) {
    }

    public int read() {
        return 0;
    }
}

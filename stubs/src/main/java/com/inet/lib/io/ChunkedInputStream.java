// Stands in for the host platform (com.inet.lib.io); written from the project's calls, see README.
package com.inet.lib.io;

import java.io.IOException;

/**
 * Stand-in for the host platform type ChunkedInputStream.
 */
public abstract class ChunkedInputStream extends FastByteArrayInputStream {
    public ChunkedInputStream( byte[] firstChunk ) {
        super( firstChunk );
    }

    protected byte[] nextChunk() throws IOException {
        return null;
    }

    protected int nextChunkCount( byte[] data ) {
        return 0;
    }

    public int read() {
        return 0;
    }

    public void close() throws IOException {
    }
}

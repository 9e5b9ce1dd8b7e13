// Stands in for the host platform (com.inet.lib.io); written from the project's calls, see README.
package com.inet.lib.io;

import com.inet.error.ErrorCode;
import java.io.IOException;

/**
 * An input stream that reads a first chunk and then pulls the next chunks from {@link #nextChunk()}
 * until it returns null or an empty chunk.
 */
public abstract class ChunkedInputStream extends FastByteArrayInputStream {
    private boolean ended;

    /**
     * Creates the stream.
     * @param firstChunk the bytes read first
     */
    public ChunkedInputStream( byte[] firstChunk ) {
        super( firstChunk );
    }

    /**
     * Returns the next chunk.
     * @return the chunk, null at the end
     * @throws IOException if reading fails
     */
    protected byte[] nextChunk() throws IOException {
        return null;
    }

    /**
     * Returns how many bytes of a chunk are valid.
     * @param data the chunk
     * @return the count, by default the length
     */
    protected int nextChunkCount( byte[] data ) {
        return data.length;
    }

    /**
     * Moves to the next chunk when the current one is used up.
     * @return false at the end
     */
    private boolean fill() {
        while( pos >= count ) {
            if( ended ) {
                return false;
            }
            byte[] chunk;
            try {
                chunk = nextChunk();
            } catch( IOException e ) {
                throw ErrorCode.throwAny( e );
            }
            int n = chunk == null ? 0 : nextChunkCount( chunk );
            if( n <= 0 ) {
                ended = true;
                return false;
            }
            buf = chunk;
            pos = 0;
            count = n;
        }
        return true;
    }

    /**
     * Reads a byte.
     * @return the byte or -1 at the end
     */
    @Override
    public int read() {
        return fill() ? buf[pos++] & 0xff : -1;
    }

    @Override
    public int read( byte[] b, int off, int len ) {
        if( len == 0 ) {
            return 0;
        }
        return fill() ? super.read( b, off, len ) : -1;
    }

    /**
     * Closes the stream.
     * @throws IOException if closing fails
     */
    @Override
    public void close() throws IOException {
    }
}

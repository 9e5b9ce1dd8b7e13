// Stands in for the host platform (com.inet.lib.json); written from the project's calls, see README.
package com.inet.lib.json;

import java.io.Reader;

/**
 * Stand-in for the host platform type FastStringReader.
 */
public class FastStringReader extends Reader {
    public FastStringReader( String text ) {
    }

    public int read() {
        return 0;
    }

    public void back() {
    }

    public int getIndexPosition() {
        return 0;
    }

    public void setIndexPosition( int pos ) {
    }

    public int read( char[] cbuf, int off, int len ) {
        return 0;
    }

    public void close() {
    }
}

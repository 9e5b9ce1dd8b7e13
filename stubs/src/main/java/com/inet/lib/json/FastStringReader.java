// Stands in for the host platform (com.inet.lib.json); written from the project's calls, see README.
package com.inet.lib.json;

import java.io.Reader;

/**
 * An unsynchronized reader over a string that can step back. Every {@link #read()} moves the
 * position by one, also at the end (where it returns -1), so each read can be undone with {@link #back()}.
 */
public class FastStringReader extends Reader {
    private final String text;

    private int          pos;

    /**
     * Creates the reader.
     * @param text the text
     */
    public FastStringReader( String text ) {
        this.text = text;
    }

    /**
     * Reads a character.
     * @return the character or -1 at the end
     */
    @Override
    public int read() {
        int p = pos++;
        return p >= 0 && p < text.length() ? text.charAt( p ) : -1;
    }

    /**
     * Undoes the last read: steps one character back.
     */
    public void back() {
        if( pos > 0 ) {
            pos--;
        }
    }

    /**
     * Returns the position: the index of the next character.
     * @return the position
     */
    public int getIndexPosition() {
        return pos;
    }

    /**
     * Sets the position.
     * @param pos the index of the next character
     */
    public void setIndexPosition( int pos ) {
        this.pos = pos;
    }

    /**
     * Reads characters into an array.
     * @param cbuf the array
     * @param off the first index to fill
     * @param len the maximum number of characters
     * @return the number read, -1 at the end
     */
    @Override
    public int read( char[] cbuf, int off, int len ) {
        if( len == 0 ) {
            return 0;
        }
        int n = Math.min( len, text.length() - pos );
        if( n <= 0 ) {
            return -1;
        }
        text.getChars( pos, pos + n, cbuf, off );
        pos += n;
        return n;
    }

    /**
     * Does nothing.
     */
    @Override
    public void close() {
    }
}

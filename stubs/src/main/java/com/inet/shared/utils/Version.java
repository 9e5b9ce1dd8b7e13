// Stands in for the host platform (com.inet.shared.utils); written from the project's calls, see README.
package com.inet.shared.utils;

/**
 * A dotted version number such as "26.4.0"; parts compare as numbers, missing parts count as 0.
 */
public class Version {
    private final String version;

    private final int[]  parts;

    /**
     * Parses a version.
     * @param version the text, e.g. "23.4.107"
     */
    public Version( String version ) {
        this.version = version;
        String[] texts = version == null ? new String[0] : version.trim().split( "\\." );
        parts = new int[texts.length];
        for( int i = 0; i < texts.length; i++ ) {
            int n = 0;
            for( int j = 0; j < texts[i].length() && Character.isDigit( texts[i].charAt( j ) ) && n < 100000000; j++ ) {
                n = n * 10 + texts[i].charAt( j ) - '0';
            }
            parts[i] = n;
        }
    }

    /**
     * Tells whether this version is the same as or later than another.
     * @param other the other version
     * @return true if this &gt;= other
     */
    public boolean isHigherOrEquals( Version other ) {
        for( int i = 0; i < Math.max( parts.length, other.parts.length ); i++ ) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if( a != b ) {
                return a > b;
            }
        }
        return true;
    }

    /**
     * Returns the text the version was made from.
     * @return the text
     */
    @Override
    public String toString() {
        return version;
    }
}

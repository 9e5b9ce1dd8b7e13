// Stands in for the host platform (com.inet.id); written from the project's calls, see README.
package com.inet.id;

import java.io.Serializable;
import java.security.SecureRandom;

/**
 * An id: 1 to 32 characters of [0-9a-zA-Z]; new ones are 25 lowercase base-36 characters.
 */
public final class GUID implements Serializable {
    private static final long         serialVersionUID = 1L;

    private static final SecureRandom RANDOM           = new SecureRandom();

    private static final String       DIGITS           = "0123456789abcdefghijklmnopqrstuvwxyz";

    private final String              value;

    /**
     * Creates an id from its string form.
     * @param value the string form
     * @throws IllegalArgumentException if the string is not a valid id
     */
    public GUID( String value ) {
        if( value == null || value.isEmpty() || value.length() > 32 ) {
            throw new IllegalArgumentException( "Invalid GUID: " + value );
        }
        for( int i = 0; i < value.length(); i++ ) {
            char c = value.charAt( i );
            if( !( c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' ) ) {
                throw new IllegalArgumentException( "Invalid GUID: " + value );
            }
        }
        this.value = value;
    }

    /**
     * Parses an id.
     * @param value the string form
     * @return the id, or null for null or an empty string
     * @throws IllegalArgumentException if the string is not a valid id
     */
    public static GUID valueOf( String value ) {
        return value == null || value.isEmpty() ? null : new GUID( value );
    }

    /**
     * Creates a new random id.
     * @return the id
     */
    public static GUID generateNew() {
        char[] chars = new char[25];
        for( int i = 0; i < chars.length; i++ ) {
            chars[i] = DIGITS.charAt( RANDOM.nextInt( DIGITS.length() ) );
        }
        return new GUID( new String( chars ) );
    }

    /**
     * Returns the string form.
     * @return the string form
     */
    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof GUID && ( (GUID)o ).value.equals( value );
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}

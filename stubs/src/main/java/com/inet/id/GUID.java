// Stands in for the host platform (com.inet.id); written from the project's calls, see README.
package com.inet.id;

import java.io.Serializable;

/**
 * Stand-in for the host platform type GUID.
 */
public final class GUID implements Serializable {
    public GUID( String value ) {
    }

    public static GUID valueOf( String value ) {
        return null;
    }

    public static GUID generateNew() {
        return null;
    }

    public String toString() {
        return null;
    }

    public boolean equals( Object o ) {
        return false;
    }

    public int hashCode() {
        return 0;
    }
}

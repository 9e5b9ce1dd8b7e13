// Stands in for the host platform (com.inet.shared.utils); written from the project's calls, see README.
package com.inet.shared.utils;

/**
 * Stand-in for the host platform type Version.
 */
public class Version {
    public Version( String version ) {
    }

    public boolean isHigherOrEquals( Version other ) {
        return false;
    }

    public String toString() {
        return null;
    }
}

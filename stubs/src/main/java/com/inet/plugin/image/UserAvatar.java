// Stands in for the host platform (com.inet.plugin.image); written from the project's calls, see README.
package com.inet.plugin.image;

import com.inet.id.GUID;

/**
 * Stand-in for the host platform type UserAvatar.
 */
public class UserAvatar {
    public static byte[] getCircleAvatar( GUID userId ) {
        return null;
    }

    public static byte[] getCircleAvatar( GUID userId, int size ) {
        return null;
    }

    public static byte[] getGeneratedCircleAvatar( String text, int size ) {
        return null;
    }
}

// Stands in for the host platform (com.inet.usersandgroups.api.user); written from the project's calls, see README.
package com.inet.usersandgroups.api.user;

/**
 * The key of binary data stored with a user account.
 */
public class BinaryDataKey {

    private final String  key;

    private final boolean arg1;

    private final boolean arg2;

    /**
     * Creates a key.
     * @param key the name
     * @param arg1 a flag of the host
     * @param arg2 a flag of the host
     */
    public BinaryDataKey( String key, boolean arg1, boolean arg2 ) {
        this.key = key;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }
}

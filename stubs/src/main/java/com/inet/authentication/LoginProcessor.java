// Stands in for the host platform (com.inet.authentication); written from the project's calls, see README.
package com.inet.authentication;

import com.inet.id.GUID;

/**
 * Stand-in for the host platform type LoginProcessor.
 */
public interface LoginProcessor {
    GUID getUserAccountID();
}

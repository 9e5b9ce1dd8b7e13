// Stands in for the host platform (com.inet.error); written from the project's calls, see README.
package com.inet.error;

/**
 * Stand-in for the host platform type ErrorCode.
 */
public class ErrorCode {
    public static RuntimeException throwAny( Throwable t ) {
        return null;
    }
}

// Stands in for the host platform (com.inet.http); written from the project's calls, see README.
package com.inet.http;

/**
 * Stand-in for the host platform type ClientMessageException.
 */
public class ClientMessageException extends RuntimeException {
    public ClientMessageException( String message ) {
    }
}

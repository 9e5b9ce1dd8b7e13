// Stands in for the host platform (com.inet.http); written from the project's calls, see README.
package com.inet.http;

/**
 * An error whose message is shown to the user; a service method call that throws it is answered with HTTP 400.
 */
public class ClientMessageException extends RuntimeException {

    /**
     * Creates the exception.
     * @param message the message for the user
     */
    public ClientMessageException( String message ) {
        super( message );
    }
}

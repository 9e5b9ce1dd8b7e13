// Stands in for the host platform (com.inet.error); written from the project's calls, see README.
package com.inet.error;

/**
 * Error helpers.
 */
public class ErrorCode {
    /**
     * Throws any throwable, checked or not, without declaring it. The declared return lets callers
     * write {@code throw ErrorCode.throwAny( e );}.
     * @param t the throwable
     * @return never returns
     */
    public static RuntimeException throwAny( Throwable t ) {
        throw ErrorCode.<RuntimeException>sneaky( t );
    }

    @SuppressWarnings( "unchecked" )
    private static <E extends Throwable> E sneaky( Throwable t ) throws E {
        throw (E)t;
    }
}

// Stands in for the host platform (com.inet.remote.gui.angular); written from the project's calls, see README.
package com.inet.remote.gui.angular;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;

/**
 * A call of the web client, answered by the application servlets at <code>?method=&lt;name&gt;</code>.
 * Type 1: the POST body is JSON decoded into I, the result O is answered as JSON. Type 2: the input is null, the
 * parameters are in the query and the method writes the answer itself.
 * @param <I> the input type
 * @param <O> the output type
 */
public abstract class ServiceMethod<I, O> {

    /**
     * Returns the name the client calls the method by.
     * @return the name
     */
    public String getMethodName() {
        return null;
    }

    /**
     * Returns the type of the method.
     * @return 1 for JSON in and out, 2 for a method that writes its answer itself
     */
    public short getMethodType() {
        return 1;
    }

    /**
     * Runs the method.
     * @param request the request
     * @param response the response
     * @param input the decoded input, null for type 2
     * @return the output for type 1
     * @throws IOException if writing fails
     */
    public Object invoke( HttpServletRequest request, HttpServletResponse response, I input ) throws IOException {
        return null;
    }
}

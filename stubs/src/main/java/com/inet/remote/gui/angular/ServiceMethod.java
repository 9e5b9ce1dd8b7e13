// Stands in for the host platform (com.inet.remote.gui.angular); written from the project's calls, see README.
package com.inet.remote.gui.angular;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;

/**
 * Stand-in for the host platform type ServiceMethod.
 */
public abstract class ServiceMethod<I, O> {
    public String getMethodName() {
        return null;
    }

    public short getMethodType() {
        return 0;
    }

    public O invoke( HttpServletRequest request, HttpServletResponse response, I input ) throws IOException {
        return null;
    }
}

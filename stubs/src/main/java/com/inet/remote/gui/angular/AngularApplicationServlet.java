// Stands in for the host platform (com.inet.remote.gui.angular); written from the project's calls, see README.
package com.inet.remote.gui.angular;

import com.inet.http.PluginServlet;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.util.HashMap;

/**
 * Stand-in for the host platform type AngularApplicationServlet.
 */
public abstract class AngularApplicationServlet extends HttpServlet implements PluginServlet {
    public AngularApplicationServlet( String path ) {
    }

    public String getPath() {
        return null;
    }

    public void addServiceMethod( ServiceMethod<?, ?> method ) {
    }

    public void handleGet( HttpServletRequest req, HttpServletResponse resp, String pathInfo, HashMap<String, String> replace ) throws IOException {
    }

    public void service( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
    }
}

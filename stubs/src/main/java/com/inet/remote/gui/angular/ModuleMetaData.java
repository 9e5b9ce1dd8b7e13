// Stands in for the host platform (com.inet.remote.gui.angular); written from the project's calls, see README.
package com.inet.remote.gui.angular;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The data of an application page: its template and the scripts it loads.
 */
public class ModuleMetaData {

    private final String       path;

    private final URL          template;

    private final List<String> jsPaths = new ArrayList<>();

    private String             name;

    /**
     * Creates the data.
     * @param path the path of the application, e.g. "/cowork"
     * @param template the HTML template, or null for a generated page
     */
    public ModuleMetaData( String path, URL template ) {
        this.path = path;
        this.template = template;
    }

    /**
     * Sets the name of the application, the page title.
     * @param name the name
     */
    public void setName( String name ) {
        this.name = name;
    }

    /**
     * Sets whether the page can be installed as web app; the stand-in serves no web app manifest.
     * @param on true to enable
     */
    public void setPWAEnabled( boolean on ) {
    }

    /**
     * Sets whether the browser offers to install the web app; the stand-in serves no web app manifest.
     * @param on true to show the prompt
     */
    public void setShowPwaPrompt( boolean on ) {
    }

    /**
     * Adds a script the page loads: the name of a combined file.
     * @param path the name, e.g. "cowork.js"
     */
    public void addJsPath( String path ) {
        jsPaths.add( path );
    }

    String getPath() {
        return path;
    }

    URL getTemplate() {
        return template;
    }

    String getName() {
        return name;
    }

    List<String> getJsPaths() {
        return jsPaths;
    }
}

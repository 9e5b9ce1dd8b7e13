// Stands in for the host platform (com.inet.maintenance.api); written from the project's calls, see README.
package com.inet.maintenance.api;

/**
 * A section of the maintenance application, added by a plugin.
 */
public interface MaintenanceExtension {

    /**
     * Returns the name of the section to show.
     * @return the name
     */
    String getDisplayName();

    /**
     * Returns the name of the combined HTML file that shows the section.
     * @return the name, e.g. "myplugin.maintenance.html"
     */
    String getHtmlFileName();
}

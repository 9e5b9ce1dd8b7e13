// Stands in for the host platform (com.inet.shared.diagnostics.shared.model); written from the project's calls, see README.
package com.inet.shared.diagnostics.shared.model;

/**
 * The details a diagnostics widget shows, sent to the page as JSON; subclasses add their fields.
 */
public class DiagnosticWidgetDetails {

    private final String key;

    /**
     * Creates the details.
     * @param key the key of the widget
     */
    public DiagnosticWidgetDetails( String key ) {
        this.key = key;
    }

    /**
     * Returns the key of the widget.
     * @return the key
     */
    public String getKey() {
        return key;
    }
}

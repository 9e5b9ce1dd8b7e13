// Stands in for the host platform (com.inet.shared.diagnostics.shared.model); written from the project's calls, see README.
package com.inet.shared.diagnostics.shared.model;

/**
 * A widget of the diagnostics page: its key and the message key of its title.
 */
public class DiagnosticWidget {

    private final String key;

    private final String title;

    /**
     * Creates the widget.
     * @param key the key, also that of its details
     * @param title the message key of the title
     */
    public DiagnosticWidget( String key, String title ) {
        this.key = key;
        this.title = title;
    }

    /**
     * Returns the key.
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * Returns the message key of the title.
     * @return the title key
     */
    public String getTitle() {
        return title;
    }
}

// Stands in for the host platform (com.inet.taskplanner.server.api); written from the project's calls, see README.
package com.inet.taskplanner.server.api;

/**
 * A choice of a select field in the job editor; the editor gets it as JSON.
 */
public class DataEntry {
    private final String value;

    private final String label;

    private final String image;

    /**
     * Creates the entry.
     * @param value the value that is saved
     * @param label the text that is shown
     * @param image an image URL or null
     * @param arg a number of the host, not used by the stand-in
     */
    public DataEntry( String value, String label, String image, int arg ) {
        this.value = value;
        this.label = label;
        this.image = image;
    }
}

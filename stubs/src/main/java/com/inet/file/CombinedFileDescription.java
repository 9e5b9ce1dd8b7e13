// Stands in for the host platform (com.inet.file); written from the project's calls, see README.
package com.inet.file;

/**
 * Registers a combined file under a name; the files registered under one name are served joined, by priority.
 */
public class CombinedFileDescription {

    private final String                  module;

    private final int                     priority;

    private final String                  key;

    private final FileCombiner.CombinedFile file;

    /**
     * Creates the description with the priority 100.
     * @param module the application, e.g. "remotegui"
     * @param key the served name, e.g. "cowork.js"
     * @param file the content
     */
    public CombinedFileDescription( String module, String key, FileCombiner.CombinedFile file ) {
        this( module, 100, key, file );
    }

    /**
     * Creates the description.
     * @param module the application, e.g. "remotegui"
     * @param priority the order among the files of the same name, lower first
     * @param key the served name, e.g. "cowork.js"
     * @param file the content
     */
    public CombinedFileDescription( String module, int priority, String key, FileCombiner.CombinedFile file ) {
        this.module = module;
        this.priority = priority;
        this.key = key;
        this.file = file;
    }

    /**
     * Returns the application.
     * @return the module
     */
    public String getModule() {
        return module;
    }

    /**
     * Returns the order among the files of the same name.
     * @return the priority, lower first
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Returns the served name.
     * @return the name
     */
    public String getKey() {
        return key;
    }

    /**
     * Returns the content.
     * @return the file
     */
    public FileCombiner.CombinedFile getFile() {
        return file;
    }
}

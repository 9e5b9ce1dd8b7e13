// Stands in for the host platform (com.inet.maintenance.api.backup); written from the project's calls, see README.
package com.inet.maintenance.api.backup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What a backup holds: the detail lines of each backup task.
 */
public class BackupContentInformation {

    private final Map<String, List<String>> taskDetails = new ConcurrentHashMap<>();

    /**
     * Sets the detail lines of a task, replacing those it had.
     * @param key the key of the task
     * @param details the lines
     */
    public void putTaskDetails( String key, ArrayList<String> details ) {
        taskDetails.put( key, details );
    }

    /**
     * Returns the detail lines of a task (host-internal).
     * @param key the key of the task
     * @return the lines, null if the task gave none
     */
    public List<String> getTaskDetails( String key ) {
        return taskDetails.get( key );
    }
}

// Stands in for the host platform (com.inet.taskplanner.server.api); written from the project's calls, see README.
package com.inet.taskplanner.server.api;

/**
 * Stand-in for the host platform type DataEntry.
 */
public class DataEntry {
    public DataEntry( String value, String label, String arg2, int arg3 ) {
    }
}

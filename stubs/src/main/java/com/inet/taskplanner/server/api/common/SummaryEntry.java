// Stands in for the host platform (com.inet.taskplanner.server.api.common); written from the project's calls, see README.
package com.inet.taskplanner.server.api.common;

/**
 * Stand-in for the host platform type SummaryEntry.
 */
public class SummaryEntry {
    public SummaryEntry( String label, String value ) {
    }
}

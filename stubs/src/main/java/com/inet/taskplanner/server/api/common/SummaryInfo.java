// Stands in for the host platform (com.inet.taskplanner.server.api.common); written from the project's calls, see README.
package com.inet.taskplanner.server.api.common;

import java.util.List;

/**
 * Stand-in for the host platform type SummaryInfo.
 */
public class SummaryInfo {
    public SummaryInfo( List<SummaryEntry> entries ) {
    }
}

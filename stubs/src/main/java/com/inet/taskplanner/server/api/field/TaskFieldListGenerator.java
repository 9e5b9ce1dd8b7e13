// Stands in for the host platform (com.inet.taskplanner.server.api.field); written from the project's calls, see README.
package com.inet.taskplanner.server.api.field;

import com.inet.taskplanner.server.api.DataEntry;
import java.util.List;

/**
 * Stand-in for the host platform type TaskFieldListGenerator.
 */
public interface TaskFieldListGenerator {
    List<DataEntry> getEntriesFor( String extension, String filter, String selectedValue );

    List<DataEntry> getEntriesFor( String extension );

    List<Field> generateFilterableFieldList();
}

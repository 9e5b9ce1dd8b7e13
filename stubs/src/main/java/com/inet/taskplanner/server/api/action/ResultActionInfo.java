// Stands in for the host platform (com.inet.taskplanner.server.api.action); written from the project's calls, see README.
package com.inet.taskplanner.server.api.action;

import com.inet.taskplanner.server.api.field.Field;
import java.net.URL;
import java.util.List;

/**
 * Stand-in for the host platform type ResultActionInfo.
 */
public class ResultActionInfo {
    public ResultActionInfo( String extensionName, String displayName, String description, URL icon, String helpKey, List<Field> fields, List<?> placeholdersOrOutputs ) {
    }
}

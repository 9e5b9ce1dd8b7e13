// Stands in for the host platform (com.inet.maintenance.api.backup); written from the project's calls, see README.
package com.inet.maintenance.api.backup;

import java.util.ArrayList;

/**
 * Stand-in for the host platform type BackupContentInformation.
 */
public class BackupContentInformation {
    public void putTaskDetails( String key, ArrayList<String> details ) {
    }
}

// Stands in for the host platform (com.inet.taskplanner.server.api.job); written from the project's calls, see README.
package com.inet.taskplanner.server.api.job;

import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import java.util.List;

/**
 * Stand-in for the host platform type JobResultContainer.
 */
public class JobResultContainer {
    public List<Result> getResults( ResultFlavor flavor ) {
        return null;
    }
}

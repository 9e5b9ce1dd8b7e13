// Stands in for the host platform (com.inet.taskplanner.server.api.job); written from the project's calls, see README.
package com.inet.taskplanner.server.api.job;

import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.result.TextResult;
import java.util.ArrayList;
import java.util.List;

/**
 * The results of one job of a task, handed to the task's actions.
 */
public class JobResultContainer {
    private final List<Result> results;

    /**
     * Creates the container.
     * @param results the job's results
     */
    public JobResultContainer( List<Result> results ) {
        this.results = results;
    }

    /**
     * Returns the results of a flavor: text results for TEXT, file results for FILE, none for NONE.
     * @param flavor the flavor
     * @return the results
     */
    public List<Result> getResults( ResultFlavor flavor ) {
        List<Result> list = new ArrayList<>();
        for( Result result : results ) {
            if( ( flavor == ResultFlavor.TEXT && result instanceof TextResult ) || ( flavor == ResultFlavor.FILE && result instanceof FileResult ) ) {
                list.add( result );
            }
        }
        return list;
    }
}

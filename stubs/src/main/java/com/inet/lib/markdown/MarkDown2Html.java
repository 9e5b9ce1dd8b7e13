// Stands in for the host platform (com.inet.lib.markdown); written from the project's calls, see README.
package com.inet.lib.markdown;

import java.util.List;

/**
 * Stand-in for the host platform type MarkDown2Html.
 */
public class MarkDown2Html {
    public MarkDown2Html() {
    }

    public MarkDown2Html blankTarget( boolean on ) {
        return null;
    }

    public MarkDown2Html hardbreak( boolean on ) {
        return null;
    }

    public MarkDown2Html emptyLine( boolean on ) {
        return null;
    }

    public MarkDown2Html extension( MarkDownExtension extension ) {
        return null;
    }

    public String convert( String markdown ) {
        return null;
    }

    public String convert( List<MarkDownToken> tokens ) {
        return null;
    }
}

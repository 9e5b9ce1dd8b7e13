// Stands in for the host platform (com.inet.taskplanner.server.api.result); written from the project's calls, see README.
package com.inet.taskplanner.server.api.result;

import java.io.InputStream;

/**
 * Stand-in for the host platform type TextResult.
 */
public interface TextResult extends Result {
    String getText();

    InputStream getTextContent();

    String getTextContentType();
}

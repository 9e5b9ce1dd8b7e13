// Stands in for the host platform (com.inet.shared.diagnostics.widgets.dump); written from the project's calls, see README.
package com.inet.shared.diagnostics.widgets.dump;

import java.io.IOException;
import java.io.Writer;

/**
 * Stand-in for the host platform type SessionDump.
 */
public interface SessionDump {
    void dump( Writer writer ) throws IOException;
}

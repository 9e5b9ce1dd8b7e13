// Stands in for the host platform (com.inet.shared.diagnostics.shared.model); written from the project's calls, see README.
package com.inet.shared.diagnostics.shared.model;

/**
 * Stand-in for the host platform type DiagnosticWidget.
 */
public class DiagnosticWidget {
    public DiagnosticWidget( String key, String title ) {
    }
}

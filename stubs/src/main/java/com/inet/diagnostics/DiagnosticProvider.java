// Stands in for the host platform (com.inet.diagnostics); written from the project's calls, see README.
package com.inet.diagnostics;

/**
 * Stand-in for the host platform type DiagnosticProvider.
 */
public interface DiagnosticProvider {

}

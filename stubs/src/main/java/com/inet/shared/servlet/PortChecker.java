// Stands in for the host platform (com.inet.shared.servlet); written from the project's calls, see README.
package com.inet.shared.servlet;

/**
 * Stand-in for the host platform type PortChecker.
 */
public class PortChecker {
    public PortChecker() {
    }
}

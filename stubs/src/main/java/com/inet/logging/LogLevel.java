// Stands in for the host platform (com.inet.logging); written from the project's calls, see README.
package com.inet.logging;

/**
 * The levels of a log message, most severe first.
 */
public enum LogLevel {
    ERROR, WARN, STATUS, INFO, DEBUG;
}

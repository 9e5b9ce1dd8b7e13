// Stands in for the host platform (com.inet.setupwizard.api); written from the project's calls, see README.
package com.inet.setupwizard.api;

import com.inet.logging.Logger;

/**
 * Stand-in for the host platform type SetupLogger.
 */
public class SetupLogger {
    public static Logger LOGGER;
}

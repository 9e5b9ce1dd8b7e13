// Stands in for the host platform (com.inet.help); written from the project's calls, see README.
package com.inet.help;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;

/**
 * Stand-in for the host platform type HelpServerPlugin.
 */
public class HelpServerPlugin {
    public static Logger LOGGER = LogManager.getLogger( "help" );
}

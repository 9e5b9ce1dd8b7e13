// Stands in for the host platform (com.inet.plugin.help); written from the project's calls, see README.
package com.inet.plugin.help;

/**
 * Stand-in for the host platform type HelpPage.
 */
public class HelpPage {

}

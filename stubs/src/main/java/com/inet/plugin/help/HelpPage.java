// Stands in for the host platform (com.inet.plugin.help); written from the project's calls, see README.
package com.inet.plugin.help;

/**
 * A page of the help; the project only passes lists of them on.
 */
public class HelpPage {

}

// Stands in for the host platform (com.inet.annotations); written from the project's calls, see README.
package com.inet.annotations;

/**
 * Stand-in for the host platform type JsonData.
 */
public @interface JsonData {

}

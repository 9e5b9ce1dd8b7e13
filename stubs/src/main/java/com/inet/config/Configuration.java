// Stands in for the host platform (com.inet.config); written from the project's calls, see README.
package com.inet.config;

/**
 * Stand-in for the host platform type Configuration.
 */
public class Configuration {
    public String get( ConfigKey key ) {
        return null;
    }
}

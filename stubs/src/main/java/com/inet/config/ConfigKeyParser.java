// Stands in for the host platform (com.inet.config); written from the project's calls, see README.
package com.inet.config;

/**
 * The licence check of the host. The stand-in has no licence server and knows no licence: it always answers "no valid
 * licence".
 */
public class ConfigKeyParser {
    /**
     * Checks the licence of a feature.
     * @param feature the feature
     * @return always false: no valid licence
     */
    public static boolean hasValidLicenseFor( String feature ) {
        return false;
    }
}

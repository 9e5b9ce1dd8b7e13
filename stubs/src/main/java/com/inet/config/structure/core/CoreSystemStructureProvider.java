// Stands in for the host platform (com.inet.config.structure.core); written from the project's calls, see README.
package com.inet.config.structure.core;

import com.inet.config.structure.provider.ConfigStructureSettings;

/**
 * Stand-in for the host platform type CoreSystemStructureProvider.
 */
public class CoreSystemStructureProvider {
    public static boolean isDocker() {
        return false;
    }

    public static String getPublicDomain() {
        return null;
    }

    public static String getMessageFromIsDockerMethod() {
        return null;
    }

    /**
     * Requests a trial licence; the stand-in has no licence server, so the request is always refused.
     * @param settings the settings of the request
     */
    public static void requestTrialLicense( ConfigStructureSettings settings ) {
        throw new IllegalStateException( "No licence server: the trial licence request is refused." );
    }
}

// Stands in for the host platform (com.inet.setupwizard.basicsteps.license); written from the project's calls, see README.
package com.inet.setupwizard.basicsteps.license;

import java.util.Map;

/**
 * Stand-in for the host platform type SystemInformationProvider.
 */
public interface SystemInformationProvider {
    Map<String, String> getSystemInformations();
}

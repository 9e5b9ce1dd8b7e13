// Stands in for the host platform (com.inet.theme.server); written from the project's calls, see README.
package com.inet.theme.server;

import java.net.URL;

/**
 * Stand-in for the host platform type ThemeResource.
 */
public class ThemeResource {
    public ThemeResource( String name, URL resource ) {
    }
}

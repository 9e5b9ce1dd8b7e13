// Stands in for the host platform (com.inet.setupwizard.basicsteps.webserver); written from the project's calls, see README.
package com.inet.setupwizard.basicsteps.webserver;

/**
 * Stand-in for the host platform type ProxyConnectionRecognizer.
 */
public class ProxyConnectionRecognizer {
    public ProxyConnectionRecognizer() {
    }
}

// Stands in for the host platform (com.inet.remote.gui); written from the project's calls, see README.
package com.inet.remote.gui;

/**
 * An application of the web client (a tile of the start page).
 */
public interface IModule {

}

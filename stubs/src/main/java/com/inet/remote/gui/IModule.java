// Stands in for the host platform (com.inet.remote.gui); written from the project's calls, see README.
package com.inet.remote.gui;

/**
 * Stand-in for the host platform type IModule.
 */
public interface IModule {

}

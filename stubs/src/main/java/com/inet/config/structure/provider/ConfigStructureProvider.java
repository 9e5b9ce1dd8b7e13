// Stands in for the host platform (com.inet.config.structure.provider); written from the project's calls, see README.
package com.inet.config.structure.provider;

/**
 * Stand-in for the host platform type ConfigStructureProvider.
 */
public interface ConfigStructureProvider {

}

// Stands in for the host platform (com.inet.maintenance.api); written from the project's calls, see README.
package com.inet.maintenance.api;

/**
 * Stand-in for the host platform type MaintenanceExtension.
 */
public interface MaintenanceExtension {

}

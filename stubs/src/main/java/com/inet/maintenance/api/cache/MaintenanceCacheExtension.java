// Stands in for the host platform (com.inet.maintenance.api.cache); written from the project's calls, see README.
package com.inet.maintenance.api.cache;

/**
 * Stand-in for the host platform type MaintenanceCacheExtension.
 */
public interface MaintenanceCacheExtension {
    MaintenanceCacheAction getCacheAction();

    String getTitle();

    String getDescription();

    String getDetailsMessage();

    String getDetailsLink();

    boolean getNeedsPolling();

    int getProgress();
}

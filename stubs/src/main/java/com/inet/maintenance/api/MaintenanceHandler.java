// Stands in for the host platform (com.inet.maintenance.api); written from the project's calls, see README.
package com.inet.maintenance.api;

import com.inet.remote.gui.angular.ServiceMethod;

/**
 * A server call of a maintenance section: a service method that only the maintenance application answers, to users
 * with the permission "maintenance".
 * @param <I> the input type
 * @param <O> the output type
 */
public abstract class MaintenanceHandler<I, O> extends ServiceMethod<I, O> {
}

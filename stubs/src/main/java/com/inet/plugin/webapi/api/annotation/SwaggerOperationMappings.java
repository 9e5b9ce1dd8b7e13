// Stands in for the host platform (com.inet.plugin.webapi.api.annotation); written from the project's calls, see README.
package com.inet.plugin.webapi.api.annotation;

/**
 * Stand-in for the host platform type SwaggerOperationMappings.
 */
public @interface SwaggerOperationMappings {
    SwaggerOperationMapping[] value();
}

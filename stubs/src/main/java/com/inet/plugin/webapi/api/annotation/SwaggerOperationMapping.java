// Stands in for the host platform (com.inet.plugin.webapi.api.annotation); written from the project's calls, see README.
package com.inet.plugin.webapi.api.annotation;

import io.swagger.v3.oas.annotations.Operation;

/**
 * Stand-in for the host platform type SwaggerOperationMapping.
 */
public @interface SwaggerOperationMapping {
    String[] methods();

    io.swagger.v3.oas.annotations.Operation operation();
}

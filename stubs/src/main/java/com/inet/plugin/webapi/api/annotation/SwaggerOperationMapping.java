// Stands in for the host platform (com.inet.plugin.webapi.api.annotation); written from the project's calls, see README.
package com.inet.plugin.webapi.api.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Documents the operation of a handler for some HTTP methods (API documentation only).
 */
@Retention( RetentionPolicy.RUNTIME )
public @interface SwaggerOperationMapping {

    /** @return the HTTP methods, e.g. "DELETE" */
    String[] methods();

    /** @return the documented operation */
    io.swagger.v3.oas.annotations.Operation operation();
}

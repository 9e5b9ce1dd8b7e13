// Stands in for the host platform (com.inet.plugin.webapi.api.annotation); written from the project's calls, see README.
package com.inet.plugin.webapi.api.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Holds the operation mappings of a handler (API documentation only).
 */
@Retention( RetentionPolicy.RUNTIME )
public @interface SwaggerOperationMappings {

    /** @return the mappings */
    SwaggerOperationMapping[] value();
}

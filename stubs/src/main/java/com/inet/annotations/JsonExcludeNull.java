// Stands in for the host platform (com.inet.annotations); written from the project's calls, see README.
package com.inet.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a field that the JSON codec leaves out when it is null.
 */
@Retention( RetentionPolicy.RUNTIME )
public @interface JsonExcludeNull {

}

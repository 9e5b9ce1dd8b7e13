// Stands in for the host platform (com.inet.annotations); written from the project's calls, see README.
package com.inet.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class that is sent to or read from the client as JSON.
 */
@Retention( RetentionPolicy.RUNTIME )
public @interface JsonData {

}

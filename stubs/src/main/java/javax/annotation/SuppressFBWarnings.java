// Stands in for the host platform (javax.annotation); written from the project's calls, see README.
package javax.annotation;

/**
 * Stand-in for the host platform type SuppressFBWarnings.
 */
public @interface SuppressFBWarnings {
    String[] value() default {};

    String justification() default "";
}

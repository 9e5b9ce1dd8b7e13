// Stands in for the host platform (com.inet.plugin); written from the project's calls, see README.
package com.inet.plugin;

/**
 * Stand-in for the host platform type PluginInfo.
 */
public @interface PluginInfo {
    String id();

    String version() default "";

    String group() default "";

    String dependencies() default "";

    String optionalDependencies() default "";

    String packages() default "";

    String icon() default "";

    String internal() default "";

    String flags() default "";
}

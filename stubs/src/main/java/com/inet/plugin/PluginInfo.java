// Stands in for the host platform (com.inet.plugin); written from the project's calls, see README.
package com.inet.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the main class of a plugin; the launcher reads it at run time.
 */
@Retention( RetentionPolicy.RUNTIME )
@Target( ElementType.TYPE )
public @interface PluginInfo {
    /**
     * The plugin id.
     * @return the id
     */
    String id();

    /**
     * The plugin version.
     * @return the version
     */
    String version() default "";

    /**
     * The group of the plugin.
     * @return the group
     */
    String group() default "";

    /**
     * The ids of the plugins this one needs, separated by ';'.
     * @return the ids
     */
    String dependencies() default "";

    /**
     * The ids of the plugins this one uses if they are there, separated by ';' or ','.
     * @return the ids
     */
    String optionalDependencies() default "";

    /**
     * The packages of the plugin.
     * @return the packages
     */
    String packages() default "";

    /**
     * The icon resource.
     * @return the icon
     */
    String icon() default "";

    /**
     * The internal flag.
     * @return the flag
     */
    String internal() default "";

    /**
     * Further flags.
     * @return the flags
     */
    String flags() default "";
}

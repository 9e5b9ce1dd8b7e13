package com.inet.cowork;

import com.inet.plugin.ApplicationDescription;
import com.inet.shared.utils.Version;

/**
 * Describes the product when CoWork runs as the core application.
 */
public class CoWorkApplicationDescription extends ApplicationDescription
{
    /**
     * The application version, the same as the version of the plugin in {@link CoWorkServerPlugin}.
     */
    private static final String VERSION = "26.10.216";

    /**
     * {@inheritDoc}
     */
    @Override
    public Version getVersion()
    {
        // A new Version is parsed from VERSION on every call, so each caller gets its own
        // instance.
        return new Version( VERSION );
    }
}

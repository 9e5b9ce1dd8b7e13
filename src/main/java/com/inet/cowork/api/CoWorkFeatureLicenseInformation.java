/*
 * Supplies the fixed feature key and a translated display name that identify CoWork to the plugin
 * licensing framework.
 */
package com.inet.cowork.api;

import com.inet.annotations.InternalApi;
import com.inet.plugin.FeatureLicenseInformation;

import javax.annotation.Nonnull;

/**
 * Defines the license based feature identifier for a CoWork installation.
 */
@InternalApi
public class CoWorkFeatureLicenseInformation implements FeatureLicenseInformation {

    /**
     * Public so other code can match this key without creating an instance.
     */
    public static final String FEATURE = "cowork";

    @Override
    public @Nonnull String getFeature() {
        return FEATURE;
    }

    @Override
    public @Nonnull String getDisplayName() {
        // Text comes from the server message bundle.
        return CoWorkI18n.MSG_SERVER.getMsg("cowork.license.displayname");
    }

}

/*
 * Configuration structure provider that adds no groups, categories, property groups or properties,
 * and validates nothing. Its only behaviour is in action: for the key "action.generateTrial" it
 * asks CoreSystemStructureProvider to request a trial license with the given settings, then
 * appends a Reload message. Every action key, including that one, is then passed on to the
 * superclass.
 */
package com.inet.cowork.structure;

import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;

import java.net.URL;
import java.util.ArrayList;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TrialLicenseStructureProvider extends AbstractStructureProvider
{

    /**
     * Intentionally empty, like the other add and validate methods, so the provider contributes no
     * visible structure of its own.
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> set, boolean b, @Nonnull ConfigStructureSettings configStructureSettings )
    {

    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> set, @Nonnull String s, boolean b,
                                 @Nonnull ConfigStructureSettings configStructureSettings )
    {

    }

    @Override
    public URL getCategoryIcon( @Nonnull String s )
    {
        // No category is defined here, so no icon is supplied.
        return null;
    }

    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> set, @Nonnull String s, boolean b,
                                     @Nonnull ConfigStructureSettings configStructureSettings )
    {

    }

    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> set, @Nonnull String s, boolean b,
                                 @Nonnull ConfigStructureSettings configStructureSettings )
    {

    }

    @Override
    public void validate( @Nullable String s, @Nonnull ArrayList<ConfigValidationMsg> arrayList,
                          @Nonnull ArrayList<ConfigConditionAction> arrayList1,
                          @Nonnull ConfigStructureSettings configStructureSettings )
    {

    }

    @Override
    public void action( @Nonnull String s, @Nonnull ArrayList<ConfigValidationMsg> arrayList,
                        @Nonnull ConfigStructureSettings configStructureSettings )
    {
        // Only "action.generateTrial" is handled here; any other key goes straight to the
        // superclass call below.
        switch( s )
        {
            case "action.generateTrial":
                CoreSystemStructureProvider.requestTrialLicense( configStructureSettings );
                // The Reload message carries an empty text and the action key, and is added after
                // the license request returns.
                arrayList.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Reload, "",
                                                        "action.generateTrial" ) );
                break;
        }
        // Runs after the switch for every key, so the superclass also sees "action.generateTrial"
        // after the trial has been requested.
        super.action( s, arrayList, configStructureSettings );
    }
}

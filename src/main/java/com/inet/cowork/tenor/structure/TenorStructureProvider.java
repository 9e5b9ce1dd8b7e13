/*
 * Describes where the GIF settings appear in the configuration tree and what they contain. The
 * configuration side asks for structure level by level: categories for a group, then property
 * groups for a category, then properties for a property group. Each method answers only for the
 * string keys it recognises and adds nothing otherwise. The keys must therefore match across
 * methods: the category key added here is checked again for the icon and the property groups, and
 * the property group keys are checked again for the properties. No state is kept between calls,
 * and labels are translated from the settings passed to each call.
 */
package com.inet.cowork.tenor.structure;

import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.cowork.tenor.CoWorkTenorServerPlugin;

import java.net.URL;
import java.util.ArrayList;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adds no top-level group, so the GIF category can only appear inside the existing communication
 * group.
 */
public class TenorStructureProvider extends AbstractStructureProvider
{

    /**
     * No group
     */
    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced,
                             @Nonnull ConfigStructureSettings settings )
    {
    }

    /**
     * Adds the GIF category to the communication group
     */
    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey,
                                 boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        // Any group key other than the communication group leaves the set unchanged.
        if( "categorygroup.communication".equals( groupKey ) )
        {
            categories.add( new ConfigCategory( 134,
                                                "category.cowork.gifs",
                                                translate( settings, "category.cowork.gifs" ),
                                                "cowork.gifs.configuration" ) );
        }
    }

    /**
     * Set the icon
     */
    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        // The category key is compared exactly, so it must match the key added in addCategoriesTo.
        switch( categoryKey )
        {
            case "category.cowork.gifs" :
                // The leading slash resolves the image from the classpath root instead of this
                // class's package; getResource returns null if the image is not bundled.
                return getClass().getResource( "/com/inet/cowork/tenor/images/cowork_tenor_48.png" );
            default :
                // Other categories get null from this provider, meaning it supplies no icon for
                // them.
                return null;
        }
    }

    /**
     * Adds the API key and content filter groups to the GIF category
     */
    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> configPropertyGroups, @Nonnull String categoryKey,
                                     boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        // A category other than the GIF category gets no property groups. The two group keys added
        // here are the ones addPropertiesTo tests, so renaming one in only one place leaves that
        // group empty.
        if( "category.cowork.gifs".equals( categoryKey ) )
        {
            configPropertyGroups.add( new ConfigPropertyGroup( 200,
                                                               "group.cowork.gifs.apikey",
                                                               translate( settings, "group.cowork.gifs.apikey" ) ) );
            configPropertyGroups.add( new ConfigPropertyGroup( 201,
                                                               "group.cowork.gifs.contentfilter",
                                                               translate( settings, "group.cowork.gifs.contentfilter" ) ) );
        }
    }

    /**
     * Add the properties to the groups
     */
    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> configProperties, @Nonnull String propertyGroupKey,
                                 boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        // The API key group gets three entries: an instruction label, a link, and the password
        // field that holds the key.
        if( "group.cowork.gifs.apikey".equals( propertyGroupKey ) )
        {
            // The config key plus a suffix serves as both the property key and the translation
            // key. For a config key "k", the entry key is "k.instructions" and its text comes from
            // "k.instructionstext".
            configProperties.add( new ConfigProperty( 100,
                                                      CoWorkTenorServerPlugin.CONFIGVALUE_API_KEY.getConfigKey().getKey()
                                                                     + ".instructions",
                                                      "KeyLabel",
                                                      translate( settings,
                                                                 CoWorkTenorServerPlugin.CONFIGVALUE_API_KEY.getConfigKey().getKey()
                                                                              + ".instructions" ),
                                                      translate( settings,
                                                                 CoWorkTenorServerPlugin.CONFIGVALUE_API_KEY.getConfigKey().getKey()
                                                                              + ".instructionstext" ),
                                                      null,
                                                      null ) );
            // The link entry follows the same pattern: its label is translated from "k.link" and
            // its visible text from "k.linktext". The target address is passed as the value.
            configProperties.add( new ConfigProperty( 200,
                                                      CoWorkTenorServerPlugin.CONFIGVALUE_API_KEY.getConfigKey().getKey()
                                                                             + ".link",
                                                      "Link",
                                                      translate( settings,
                                                                 CoWorkTenorServerPlugin.CONFIGVALUE_API_KEY.getConfigKey().getKey()
                                                                              + ".link" ),
                                                      "https://console.cloud.google.com/apis/credentials",
                                                      null,
                                                      translate( settings,
                                                                 CoWorkTenorServerPlugin.CONFIGVALUE_API_KEY.getConfigKey().getKey()
                                                                             + ".linktext") ) );
            // The current stored key is read from the settings and passed in, so the field is
            // filled with the existing value.
            addPasswordTo( configProperties,
                           CoWorkTenorServerPlugin.CONFIGVALUE_API_KEY.getConfigKey(),
                           settings.getValue( CoWorkTenorServerPlugin.CONFIGVALUE_API_KEY.getConfigKey() ),
                           settings );
        }
        
        // This is a separate if rather than an else, but the two group keys differ, so at most one
        // branch runs per call.
        if( "group.cowork.gifs.contentfilter".equals( propertyGroupKey ) )
        {
            // "off", "low", "medium" and "high" are the values stored for the content filter, and
            // each is paired with a translated label. The ArrayList keeps the order in which the
            // options are added.
            ArrayList<LocalizedKey> options = new ArrayList<>();
            options.add( new LocalizedKey( "off",
                                           translate( settings, "cowork.tenor.contentfilter.off" ) ) );
            options.add( new LocalizedKey( "low",
                                           translate( settings, "cowork.tenor.contentfilter.low" ) ) );
            options.add( new LocalizedKey( "medium",
                                           translate( settings, "cowork.tenor.contentfilter.medium" ) ) );
            options.add( new LocalizedKey( "high",
                                           translate( settings, "cowork.tenor.contentfilter.high" ) ) );
            // Builds the select for the content filter config key from these options, using the
            // settings for the current value and the translations.
            addSelectTo( configProperties,
                         CoWorkTenorServerPlugin.CONFIGVALUE_CONTENTFILTER.getConfigKey(),
                         settings,
                         options );
        }
    }

    /**
     * Adds no messages or conditions, so this provider never rejects a value.
     */
    @Override
    public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> messages,
                          @Nonnull ArrayList<ConfigConditionAction> conditions, @Nonnull ConfigStructureSettings settings )
    {

    }

}

/*
 * Adds a GIF settings category to the server configuration structure, placed under the
 * communication group. Each add method checks the name it receives against a key the level above
 * registered here. The category key, the two property group keys and the group names tested in
 * addPropertiesTo must therefore stay identical across methods. The API key group gets
 * instructions, a link and a password field, and the content filter group gets a four-option
 * select. addGroupsTo and validate add nothing.
 */
package com.inet.cowork.klipy.structure;

import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.cowork.klipy.CoWorkKlipyServerPlugin;

import java.net.URL;
import java.util.ArrayList;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class KlipyStructureProvider extends AbstractStructureProvider
{

    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groupSet, boolean isServerAndExpert,
                             @Nonnull ConfigStructureSettings settings )
    {
    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categorySet, @Nonnull String groupName,
                                 boolean isServerAndExpert, @Nonnull ConfigStructureSettings settings )
    {
        // Any other group name returns with the set unchanged, so the category is added only when
        // the communication group is asked for.
        if ( !"categorygroup.communication".equals( groupName ) )
        {
            return;
        }

        // This key is the same literal that getCategoryIcon and addPropertyGroupsTo compare
        // against. It also serves as the translation key for the display name.
        categorySet.add( new ConfigCategory( 145, "category.cowork.gifs.kiply",
                translate( settings, "category.cowork.gifs.kiply" ), "cowork.gifs.kiply.configuration" ) );
    }

    @Override
    public URL getCategoryIcon( @Nonnull String categoryName )
    {
        // Any name other than this provider's category falls through to null.
        switch( categoryName )
        {
            case "category.cowork.gifs.kiply":
                // The absolute path is resolved on the classpath, and getResource yields null if
                // the image is absent.
                return getClass().getResource( "/com/inet/cowork/klipy/images/cowork_klipy_48.png" );
        }
        return null;
    }

    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> propertyGroups, @Nonnull String categoryName,
                                     boolean isServerAndExpert, @Nonnull ConfigStructureSettings settings )
    {
        // Categories other than this provider's own receive no property groups.
        if ( !"category.cowork.gifs.kiply".equals( categoryName ) )
        {
            return;
        }

        // The keys of both groups must equal the names addPropertiesTo tests, or the groups stay
        // empty.
        propertyGroups.add( new ConfigPropertyGroup( 200, "group.cowork.gifs.kiply.apikey",
                translate( settings, "group.cowork.gifs.kiply.apikey" ) ) );

        propertyGroups.add( new ConfigPropertyGroup( 201, "group.cowork.gifs.kiply.contentfilter",
                translate( settings, "group.cowork.gifs.kiply.contentfilter" ) ) );
    }

    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> properties, @Nonnull String groupName,
                                 boolean isServerAndExpert, @Nonnull ConfigStructureSettings settings )
    {
        // The two checks use different literals, so a call fills at most one of the groups.
        if ( "group.cowork.gifs.kiply.apikey".equals( groupName ) )
        {
            // Both property keys are built by appending a suffix to the API key's config key. For
            // a key "k", that gives "k.instructions" for the label and "k.instructionstext" for
            // the text.
            properties.add( new ConfigProperty( 100, CoWorkKlipyServerPlugin.CONFIGVALUE_API_KEY.getConfigKey().getKey() + ".instructions",
                    "KeyLabel", translate( settings, CoWorkKlipyServerPlugin.CONFIGVALUE_API_KEY.getConfigKey().getKey() + ".instructions" ),
                    translate( settings,
                            CoWorkKlipyServerPlugin.CONFIGVALUE_API_KEY.getConfigKey().getKey() + ".instructionstext" ),
                    null, null ) );

            properties.add( new ConfigProperty( 200, CoWorkKlipyServerPlugin.CONFIGVALUE_API_KEY.getConfigKey().getKey() + ".link", "Link",
                    translate( settings, CoWorkKlipyServerPlugin.CONFIGVALUE_API_KEY.getConfigKey().getKey() + ".link" ),
                    "https://partner.klipy.com/", null,
                    translate( settings, CoWorkKlipyServerPlugin.CONFIGVALUE_API_KEY.getConfigKey().getKey() + ".linktext" ) ) );

            // The currently stored value is read from settings and passed in, so the field starts
            // from the saved key.
            addPasswordTo( properties, CoWorkKlipyServerPlugin.CONFIGVALUE_API_KEY.getConfigKey(),
                    settings.getValue( CoWorkKlipyServerPlugin.CONFIGVALUE_API_KEY.getConfigKey() ), settings );
        }
        if ( "group.cowork.gifs.kiply.contentfilter".equals( groupName ) )
        {
            // The stored values are the untranslated strings off, low, medium and high, while
            // their labels are translated through settings.
            ArrayList<LocalizedKey> values = new ArrayList<>();
            values.add( new LocalizedKey( "off", translate( settings, "cowork.klipy.contentfilter.off" ) ) );
            values.add( new LocalizedKey( "low", translate( settings, "cowork.klipy.contentfilter.low" ) ) );
            values.add( new LocalizedKey( "medium", translate( settings, "cowork.klipy.contentfilter.medium" ) ) );
            values.add( new LocalizedKey( "high", translate( settings, "cowork.klipy.contentfilter.high" ) ) );
            addSelectTo(properties, CoWorkKlipyServerPlugin.CONFIGVALUE_CONTENTFILTER.getConfigKey(), settings, values);
        }
    }

    /**
     * No messages or condition actions are added, so neither setting is checked here.
     */
    @Override
    public void validate( @Nullable String category, @Nonnull ArrayList<ConfigValidationMsg> validationMessages,
                          @Nonnull ArrayList<ConfigConditionAction> conditionActions,
                          @Nonnull ConfigStructureSettings settings )
    {
    }
}

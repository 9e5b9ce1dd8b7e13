package com.inet.cowork.structure;

import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.remote.gui.structure.CustomEmojiConfigStructureProvider;

import java.net.URL;
import java.util.ArrayList;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adds the emoji configuration category to the system group if it is not already present.
 */
public class CoWorkEmojiStructureProvider extends AbstractStructureProvider
{

    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> set, boolean b, @Nonnull ConfigStructureSettings configStructureSettings )
    {
        // do nothing
    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> set, @Nonnull String groupKey, boolean b,
                                 @Nonnull ConfigStructureSettings settings )
    {
        switch( groupKey )
        {
            case "categorygroup.system":
                // Skipped in the designer, and also when another provider has already added
                // "category.emoji", so the set never gets the category twice.
                if( !isDesigner() && !set.stream().anyMatch( c -> "category.emoji".equals( c.getKey() ) ) )
                {
                    // 310 is the sort order inside the system group; the title is translated by
                    // the shared emoji provider so the text matches its own category.
                    set.add( new ConfigCategory( 310, "category.emoji",
                                                 CustomEmojiConfigStructureProvider.INSTANCE.translate( settings,
                                                                                                        "category.emoji" ),
                                                 "system-emoji" ) );
                }
                break;
        }
    }

    @Override
    public URL getCategoryIcon( @Nonnull String category )
    {
        // No own icon is given for any category.
        return null;
    }

    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> set, @Nonnull String category, boolean b,
                                     @Nonnull ConfigStructureSettings configStructureSettings )
    {
        // this provider only forwards the existing emoji category, no need to implement the add method here
    }

    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> set, @Nonnull String propertyGroup, boolean b,
                                 @Nonnull ConfigStructureSettings configStructureSettings )
    {
        // this provider only forwards the existing emoji category, no need to implement the add method here
    }

    @Override
    public void validate( @Nullable String s, @Nonnull ArrayList<ConfigValidationMsg> arrayList,
                          @Nonnull ArrayList<ConfigConditionAction> arrayList1,
                          @Nonnull ConfigStructureSettings configStructureSettings )
    {
        // this provider only forwards the existing emoji category, no need to implement the validate method here
    }

}

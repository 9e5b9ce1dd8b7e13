// Stands in for the host platform (com.inet.config.structure.provider); written from the project's calls, see README.
package com.inet.config.structure.provider;

import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.UnitConfigProperty;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the host platform type AbstractStructureProvider.
 */
public abstract class AbstractStructureProvider implements ConfigStructureProvider {
    public void addGroupsTo( Set<ConfigGroup> groups, boolean advanced, ConfigStructureSettings settings ) {
    }

    public void addCategoriesTo( Set<ConfigCategory> categories, String group, boolean advanced, ConfigStructureSettings settings ) {
    }

    public void addPropertyGroupsTo( Set<ConfigPropertyGroup> groups, String category, boolean advanced, ConfigStructureSettings settings ) {
    }

    public void addPropertiesTo( Set<ConfigProperty> properties, String propertyGroup, boolean advanced, ConfigStructureSettings settings ) {
    }

    public void addConditionsTo( List<ConfigConditionAction> conditions, String category, boolean advanced, ConfigStructureSettings settings ) {
    }

    public void validate( String category, ArrayList<ConfigValidationMsg> messages, ArrayList<ConfigConditionAction> conditions, ConfigStructureSettings settings ) {
    }

    public void action( String actionKey, ArrayList<ConfigValidationMsg> messages, ConfigStructureSettings settings ) {
    }

    public URL getCategoryIcon( String category ) {
        return null;
    }

    public List<LocalizedKey> getSelectValues( String key, String filter, ConfigStructureSettings settings ) {
        return null;
    }

    public ConfigStructure.SaveState save( String key, String value, ConfigStructureSettings settings ) {
        return null;
    }

    public String translate( ConfigStructureSettings settings, String key, Object... args ) {
        return null;
    }

    protected boolean isDesigner() {
        return false;
    }

    protected void addTo( Set<ConfigProperty> properties, ConfigKey key, ConfigStructureSettings settings ) {
    }

    protected void addTo( Set<ConfigProperty> properties, ConfigKey key, String type, ConfigStructureSettings settings ) {
    }

    protected void addTo( Set<ConfigProperty> properties, String key, String type, String value, ConfigStructureSettings settings ) {
    }

    protected void addTo( Set<ConfigProperty> properties, String key, String type, String value, ConfigStructureSettings settings, String placeholder ) {
    }

    protected void addPasswordTo( Set<ConfigProperty> properties, ConfigKey key, String value, ConfigStructureSettings settings ) {
    }

    protected void addSelectTo( Set<ConfigProperty> properties, ConfigKey key, ConfigStructureSettings settings, List<? extends LocalizedKey> options ) {
    }

    protected void addUnitTo( Set<ConfigProperty> properties, ConfigKey key, ConfigStructureSettings settings, List<UnitConfigProperty.Unit> units ) {
    }

    protected void addTableTo( Set<ConfigProperty> properties, ConfigKey key, String type, ConfigStructureSettings settings, List<String[]> rows, ConfigAction[] actions, ConfigProperty... columns ) {
    }

    protected void addTableTo( Set<ConfigProperty> properties, ConfigKey key, String type, ConfigStructureSettings settings, List<String[]> rows, ConfigAction[] actions, int[] widths, ConfigProperty... columns ) {
    }

    protected void addDirectoryTo( Set<ConfigProperty> properties, String key, ConfigStructureSettings settings, String displayName, String tooltip, String value ) {
    }
}

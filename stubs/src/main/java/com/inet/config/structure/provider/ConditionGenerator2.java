// Stands in for the host platform (com.inet.config.structure.provider); written from the project's calls, see README.
package com.inet.config.structure.provider;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;

/**
 * Stand-in for the host platform type ConditionGenerator2.
 */
public class ConditionGenerator2 {
    public static ConditionGenerator2.Property prop( String key ) {
        return null;
    }

    public static ConditionGenerator2.Property prop( ConfigKey key ) {
        return null;
    }

    public static ConfigCondition not( ConfigCondition condition ) {
        return null;
    }

    /**
     * Stand-in for the host platform type ConditionGenerator2.Property.
     */
    public static class Property {
        public ConfigCondition equalTo( String value ) {
            return null;
        }

        public ConfigConditionAction enableIf( ConfigCondition condition ) {
            return null;
        }

        public ConfigConditionAction visibleIf( ConfigCondition condition ) {
            return null;
        }
    }
}

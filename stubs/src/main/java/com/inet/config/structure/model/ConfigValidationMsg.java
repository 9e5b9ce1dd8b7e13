// Stands in for the host platform (com.inet.config.structure.model); written from the project's calls, see README.
package com.inet.config.structure.model;

import com.inet.config.ConfigKey;

/**
 * Stand-in for the host platform type ConfigValidationMsg.
 */
public class ConfigValidationMsg {
    public ConfigValidationMsg( ConfigValidationMsg.Type type, String message, String key ) {
    }

    public ConfigValidationMsg( ConfigValidationMsg.Type type, String message, ConfigKey key ) {
    }

    /**
     * Stand-in for the host platform type ConfigValidationMsg.Type.
     */
    public enum Type {
        Valid, Invalid, Warning, Confirmation, Reload;
    }
}

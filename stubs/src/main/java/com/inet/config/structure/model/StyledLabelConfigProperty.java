// Stands in for the host platform (com.inet.config.structure.model); written from the project's calls, see README.
package com.inet.config.structure.model;

import java.util.Set;

/**
 * Stand-in for the host platform type StyledLabelConfigProperty.
 */
public class StyledLabelConfigProperty extends ConfigProperty {
    public StyledLabelConfigProperty( Set<StyledLabelConfigProperty.Style> styles, int sortOrder, String key, String label, String value ) {
        super( sortOrder, key, "styledlabel", label, value, null, null );
    }

    /**
     * Stand-in for the host platform type StyledLabelConfigProperty.Style.
     */
    public enum Style {
        warning;
    }
}

// Stands in for the host platform (com.inet.taskplanner.server.api.field); written from the project's calls, see README.
package com.inet.taskplanner.server.api.field;

import com.inet.config.structure.model.LocalizedKey;
import java.util.List;

/**
 * Stand-in for the host platform type SelectField.
 */
public class SelectField extends Field {
    public SelectField( String key, String label, List<LocalizedKey> values ) {
    }

    public void setValue( String value ) {
    }
}

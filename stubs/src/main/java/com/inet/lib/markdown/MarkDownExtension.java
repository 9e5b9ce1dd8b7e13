// Stands in for the host platform (com.inet.lib.markdown); written from the project's calls, see README.
package com.inet.lib.markdown;

import com.inet.lib.json.FastStringReader;
import java.util.function.Consumer;

/**
 * Stand-in for the host platform type MarkDownExtension.
 */
public interface MarkDownExtension {
    boolean read( int firstChar, FastStringReader reader, Consumer<MarkDownToken> tokenTarget, boolean insideHyperlink );

    boolean format( MarkDownToken token, StringBuilder buf );
}

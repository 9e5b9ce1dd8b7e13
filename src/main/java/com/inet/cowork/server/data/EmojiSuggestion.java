package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;

/**
 * An emoji offered to the client while it types an emoji name.
 */
@JsonData
public class EmojiSuggestion {

    /**
     * The name matched against the phrase; see matchedByShortName.
     */
    private String shortName;

    /**
     * Passed through unchanged; this class does not check its format.
     */
    private String code;

    /**
     * A match on this text alone leaves matchedByShortName false.
     */
    private String description;

    /**
     * True if the phrase matched the short name, false if it matched the description only.
     */
    private boolean matchedByShortName;

    /**
     * Creates a new instance.
     *
     * @param shortName the short name of the emoji
     * @param code the code of the emoji
     * @param description the description of the emoji
     * @param matchedByShortName true if the short name matched
     */
    public EmojiSuggestion( String shortName, String code, String description, boolean matchedByShortName ) {
        this.shortName = shortName;
        this.code = code;
        this.description = description;
        this.matchedByShortName = matchedByShortName;
    }
}

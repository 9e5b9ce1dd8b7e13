// Stands in for the host platform (com.inet.search.command); written from the project's calls, see README.
package com.inet.search.command;

import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;

import java.util.Collections;
import java.util.Set;

/**
 * A search field whose values are ids of another index: "tag:text" finds the ids of the other index whose joined
 * tag starts with the text, and then the entries whose tag holds one of them.
 * @param <T> the id type
 */
public class JoinTokenMatcher<T> implements SearchTokenMatcher<T> {
    private final SearchTag            tag;
    private final IndexSearchEngine<?> joinedEngine;
    private final SearchTag            joinedTag;

    /**
     * @param engine the index of this field
     * @param tag the tag holding the ids of the other index
     * @param joinedEngine the other index
     * @param joinedTag the tag of the other index that the text is matched against
     * @param arg not used by this stand-in
     */
    public JoinTokenMatcher( IndexSearchEngine<T> engine, SearchTag tag, IndexSearchEngine<?> joinedEngine, SearchTag joinedTag, boolean arg ) {
        this.tag = tag;
        this.joinedEngine = joinedEngine;
        this.joinedTag = joinedTag;
    }

    /**
     * @return the display name of the field
     */
    public String getDisplayName() {
        return tag.getDisplayName();
    }

    /**
     * @return whether the host searches in two stages; not used by this stand-in
     */
    public boolean useTwoStage() {
        return false;
    }

    /**
     * Returns the tag holding the ids of the other index (stand-in internal).
     * @return the tag
     */
    public SearchTag getTag() {
        return tag;
    }

    /**
     * Returns the ids of the other index whose joined tag starts with the text (stand-in internal).
     * @param text the text
     * @return the ids
     */
    public Set<?> join( String text ) {
        if( joinedEngine == null || joinedTag == null ) {
            return Collections.emptySet();
        }
        return joinedEngine.simpleSearch( new SearchCommand( joinedTag.getName(), SearchCondition.SearchTermOperator.StartsWith, text ) );
    }

    /**
     * Returns the other index (stand-in internal).
     * @return the index
     */
    public IndexSearchEngine<?> getJoinedEngine() {
        return joinedEngine;
    }

    /**
     * Returns the tag of the other index (stand-in internal).
     * @return the tag
     */
    public SearchTag getJoinedTag() {
        return joinedTag;
    }
}

// Stands in for the host platform (com.inet.search.index); written from the project's calls, see README.
package com.inet.search.index;

import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.SuggestedValuesFilter;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchTokenMatcher;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the host platform type IndexSearchEngine.
 */
public class IndexSearchEngine<T> {
    public IndexSearchEngine( String name, Object arg, boolean arg2, Class<T> idType ) {
    }

    public IndexSearchEngine( String name, Object arg, boolean arg2, IdType<T> idType, boolean arg4 ) {
    }

    public void addTag( SearchTag tag ) throws IOException {
    }

    public SearchTag getTag( String name ) {
        return null;
    }

    public void setPrimaryTag( SearchTag tag ) {
    }

    public void setData( AbstractSearchDataCache<T> data ) {
    }

    public void setData( AbstractSearchDataCache<T> data, byte arg ) {
    }

    public void addTokenMatcher( SearchTokenMatcher<T> matcher ) {
    }

    public Set<T> simpleSearch( SearchCommand command ) {
        return null;
    }

    public List<SuggestedValue> getSuggestedValues( String text, SuggestedValuesFilter<T> filter ) {
        return null;
    }

    public Iterator<String> createValuesIterator( SearchTag tag, boolean arg ) {
        return null;
    }

    public Iterator<Map.Entry<String, Set<T>>> createEntryIterator( SearchTag tag, String prefix ) {
        return null;
    }

    public Iterator<Map.Entry<String, Set<T>>> createEntryIterator( SearchTag tag, boolean arg ) {
        return null;
    }

    public void reIndex() throws IOException {
    }

    public void reIndexAsync() {
    }

    public boolean isReindexRunning() {
        return false;
    }

    public int getIndexCountOfIDs() {
        return 0;
    }

    public IndexerStatus getIndexerStatus( Object arg ) {
        return null;
    }
}

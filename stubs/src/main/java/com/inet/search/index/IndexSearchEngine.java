// Stands in for the host platform (com.inet.search.index); written from the project's calls, see README.
package com.inet.search.index;

import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.SuggestedValue.SuggestedValueType;
import com.inet.search.SuggestedValuesFilter;
import com.inet.search.command.FilterTokenMatcher;
import com.inet.search.command.JoinTokenMatcher;
import com.inet.search.command.PhraseSearchExpression;
import com.inet.search.command.PrefilteredSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchTokenMatcher;
import com.inet.search.command.SubtractSearchExpression;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An in-memory search index: id → tag name → values (kept as text), filled from its {@link AbstractSearchDataCache}
 * and kept current through the cache's listeners. Queries scan all entries. Texts compare without case; on text tags
 * StartsWith matches at the start of any word.
 * @param <T> the id type
 */
public class IndexSearchEngine<T> {
    private final String                                      name;
    private final List<SearchTag>                             tags     = new CopyOnWriteArrayList<>();
    private final List<SearchTokenMatcher<T>>                 matchers = new CopyOnWriteArrayList<>();
    private final ConcurrentHashMap<T, Map<String, Set<String>>> index = new ConcurrentHashMap<>();
    private final Object                                      reindexLock = new Object();
    private final AtomicInteger                               running  = new AtomicInteger();
    private volatile long                                     indexed;
    private volatile SearchTag                                primaryTag;
    private volatile AbstractSearchDataCache<T>               data;

    /**
     * @param name the index name
     * @param arg not used by this stand-in
     * @param arg2 not used by this stand-in
     * @param idType the id class
     */
    public IndexSearchEngine( String name, Object arg, boolean arg2, Class<T> idType ) {
        this.name = name;
    }

    /**
     * @param name the index name
     * @param arg not used by this stand-in
     * @param arg2 not used by this stand-in
     * @param idType the id type
     * @param arg4 not used by this stand-in
     */
    public IndexSearchEngine( String name, Object arg, boolean arg2, IdType<T> idType, boolean arg4 ) {
        this.name = name;
    }

    /**
     * Adds a tag; the values of an entry are read by the tag names.
     * @param tag the tag
     * @throws IOException never here
     */
    public void addTag( SearchTag tag ) throws IOException {
        tags.add( tag );
    }

    /**
     * @param name the tag name
     * @return the tag or null
     */
    public SearchTag getTag( String name ) {
        for( SearchTag tag : tags ) {
            if( tag.getName().equals( name ) ) {
                return tag;
            }
        }
        return null;
    }

    /**
     * Returns the name of the field a typed name stands for: a tag or field name or display name, compared without
     * case (stand-in internal, used by the TextSearchCommandBuilder).
     * @param typed the typed name
     * @return the field name or null
     */
    @Nullable
    public String getFieldName( String typed ) {
        for( SearchTokenMatcher<T> m : matchers ) {
            String field = m instanceof FilterTokenMatcher ? ((FilterTokenMatcher<T>)m).getTag() : ((JoinTokenMatcher<T>)m).getTag().getName();
            String display = m instanceof FilterTokenMatcher ? ((FilterTokenMatcher<T>)m).getDisplayName() : ((JoinTokenMatcher<T>)m).getDisplayName();
            if( typed.equalsIgnoreCase( field ) || typed.equalsIgnoreCase( display ) ) {
                return field;
            }
        }
        for( SearchTag tag : tags ) {
            if( typed.equalsIgnoreCase( tag.getName() ) || typed.equalsIgnoreCase( tag.getDisplayName() ) ) {
                return tag.getName();
            }
        }
        return null;
    }

    /**
     * Sets the tag whose values order the results: if they are numbers (times), the highest comes first.
     * @param tag the tag
     */
    public void setPrimaryTag( SearchTag tag ) {
        primaryTag = tag;
    }

    /**
     * Sets the data, listens to its changes and indexes it at once.
     * @param data the data
     */
    public void setData( AbstractSearchDataCache<T> data ) {
        attach( data );
        try {
            index();
        } catch( IOException ex ) {
            throw new IllegalStateException( ex );
        }
    }

    /**
     * Sets the data, listens to its changes and indexes it in the background.
     * @param data the data
     * @param threads not used by this stand-in (one background thread indexes)
     */
    public void setData( AbstractSearchDataCache<T> data, byte threads ) {
        attach( data );
        background( false );
    }

    /**
     * Adds a field that is answered by the matcher: a {@link FilterTokenMatcher} or a {@link JoinTokenMatcher}.
     * @param matcher the matcher
     */
    public void addTokenMatcher( SearchTokenMatcher<T> matcher ) {
        matchers.add( matcher );
    }

    /**
     * Runs a query: the ids matching all expressions and accepted by all filters, highest primary value first, at
     * most the result limit.
     * @param command the query
     * @return the ids (a new mutable set)
     */
    public Set<T> simpleSearch( SearchCommand command ) {
        List<T> found;
        synchronized( reindexLock ) { // a search during a reindex sees the whole new index, not a part of it
            found = new ArrayList<>( evaluate( command.getSearchExpression() ) );
        }
        sortByPrimary( found );
        int limit = command.getResultLimit() > 0 ? command.getResultLimit() : Integer.MAX_VALUE;
        Set<T> result = new LinkedHashSet<>();
        for( T id : found ) {
            if( result.size() >= limit ) {
                break;
            }
            if( accepts( command.getFilters(), id ) ) {
                result.add( id );
            }
        }
        return result;
    }

    /**
     * Suggests for the last term of the text: after "field:" values of the field; otherwise fields whose name starts
     * with the term and words of the full text tags that start with it.
     * @param text the typed text
     * @param filter the maximum count and a restriction of the ids
     * @return the suggestions
     */
    public List<SuggestedValue> getSuggestedValues( String text, SuggestedValuesFilter<T> filter ) {
        int max = filter == null || filter.getMaxValues() <= 0 ? 10 : filter.getMaxValues();
        Predicate<T> restriction = filter == null ? null : filter.getCondition();
        String term = text == null ? "" : text.substring( lastSpace( text ) + 1 );
        List<SuggestedValue> result = new ArrayList<>();
        int colon = term.indexOf( ':' );
        String field = colon > 0 ? getFieldName( term.substring( 0, colon ) ) : null;
        if( field != null ) {
            String prefix = lower( term.substring( colon + 1 ).replace( "\"", "" ) );
            for( Map.Entry<String, String> value : fieldValues( field, prefix, restriction ).entrySet() ) {
                if( result.size() >= max ) {
                    break;
                }
                String key = value.getKey().indexOf( ' ' ) >= 0 ? '"' + value.getKey() + '"' : value.getKey();
                result.add( new SuggestedValue( SuggestedValueType.FIELDVALUE, field + ':' + key, value.getValue() ) );
            }
            return result;
        }
        String lowerTerm = lower( term );
        Map<String, String> fields = new TreeMap<>();
        for( SearchTag tag : tags ) {
            if( !( tag instanceof ApiSearchTag ) && tag.getDisplayName() != null && !tag.getDisplayName().equals( tag.getName() ) ) {
                fields.put( tag.getName(), tag.getDisplayName() );
            }
        }
        for( SearchTokenMatcher<T> m : matchers ) {
            if( m instanceof FilterTokenMatcher && ((FilterTokenMatcher<T>)m).isSuggestedTag() ) {
                fields.put( ((FilterTokenMatcher<T>)m).getTag(), ((FilterTokenMatcher<T>)m).getDisplayName() );
            } else if( m instanceof JoinTokenMatcher ) {
                fields.put( ((JoinTokenMatcher<T>)m).getTag().getName(), ((JoinTokenMatcher<T>)m).getDisplayName() );
            }
        }
        for( Map.Entry<String, String> e : fields.entrySet() ) {
            if( result.size() < max && ( lower( e.getKey() ).startsWith( lowerTerm ) || lower( e.getValue() ).startsWith( lowerTerm ) ) ) {
                result.add( new SuggestedValue( SuggestedValueType.FIELD, e.getKey(), e.getValue() ) );
            }
        }
        if( !lowerTerm.isEmpty() ) {
            Set<String> words = new TreeSet<>();
            for( Map.Entry<T, Map<String, Set<String>>> entry : index.entrySet() ) {
                Set<String> hits = new TreeSet<>();
                for( SearchTag tag : tags ) {
                    if( tag.isFullText() ) {
                        for( String value : entry.getValue().getOrDefault( tag.getName(), Collections.emptySet() ) ) {
                            for( String word : lower( value ).split( "[^\\p{L}\\p{N}]+" ) ) {
                                if( word.startsWith( lowerTerm ) && !words.contains( word ) ) {
                                    hits.add( word );
                                }
                            }
                        }
                    }
                }
                if( !hits.isEmpty() && ( restriction == null || restriction.test( entry.getKey() ) ) ) {
                    words.addAll( hits );
                }
            }
            for( String word : words ) {
                if( result.size() >= max ) {
                    break;
                }
                result.add( new SuggestedValue( SuggestedValueType.VALUE, word, word ) );
            }
        }
        return result;
    }

    /**
     * Returns the distinct values of a tag.
     * @param tag the tag
     * @param arg not used by this stand-in
     * @return the values
     */
    public Iterator<String> createValuesIterator( SearchTag tag, boolean arg ) {
        Set<String> values = new LinkedHashSet<>();
        for( Map<String, Set<String>> entry : index.values() ) {
            values.addAll( entry.getOrDefault( tag.getName(), Collections.emptySet() ) );
        }
        return values.iterator();
    }

    /**
     * Returns the values of a tag in lower case, each with the ids holding it, sorted by value.
     * @param tag the tag
     * @param prefix only values starting with it, null for all
     * @return the values with their ids
     */
    public Iterator<Map.Entry<String, Set<T>>> createEntryIterator( SearchTag tag, String prefix ) {
        String lowerPrefix = prefix == null ? "" : lower( prefix );
        TreeMap<String, Set<T>> entries = new TreeMap<>();
        for( Map.Entry<T, Map<String, Set<String>>> entry : index.entrySet() ) {
            for( String value : entry.getValue().getOrDefault( tag.getName(), Collections.emptySet() ) ) {
                String key = lower( value );
                if( key.startsWith( lowerPrefix ) ) {
                    entries.computeIfAbsent( key, k -> new LinkedHashSet<>() ).add( entry.getKey() );
                }
            }
        }
        return entries.entrySet().iterator();
    }

    /**
     * Returns all values of a tag in lower case, each with the ids holding it.
     * @param tag the tag
     * @param arg not used by this stand-in
     * @return the values with their ids
     */
    public Iterator<Map.Entry<String, Set<T>>> createEntryIterator( SearchTag tag, boolean arg ) {
        return createEntryIterator( tag, (String)null );
    }

    /**
     * Rebuilds the index from the data and waits for it.
     * @throws IOException never here
     */
    public void reIndex() throws IOException {
        index();
    }

    /**
     * Rebuilds the index from the data in the background (it calls {@link #reIndex()}).
     */
    public void reIndexAsync() {
        background( true );
    }

    /**
     * @return true while a reindex runs or waits
     */
    public boolean isReindexRunning() {
        return running.get() > 0;
    }

    /**
     * @return the count of ids in the index
     */
    public int getIndexCountOfIDs() {
        return index.size();
    }

    /**
     * @param arg not used by this stand-in
     * @return the state of the indexer
     */
    public IndexerStatus getIndexerStatus( Object arg ) {
        return new IndexerStatus( isReindexRunning(), indexed, 0, name + ": " + index.size() + " entries" );
    }

    // ---- indexing ----

    private void attach( AbstractSearchDataCache<T> data ) {
        this.data = data;
        data.addListener( new SearchDataCacheChangeListener<T>() {
            @Override
            public void entryAdded( T id, Map<String, ?> entry ) {
                add( id, entry );
            }

            @Override
            public void entryChanged( T id, Map<String, ?> oldEntry, Map<String, ?> newEntry ) {
                Map<String, Set<String>> oldValues = read( oldEntry );
                Map<String, Set<String>> newValues = read( newEntry );
                index.compute( id, ( k, old ) -> merge( merge( old, oldValues, false ), newValues, true ) );
            }

            @Override
            public void entryRemoved( T id, Map<String, ?> entry ) {
                Map<String, Set<String>> values = read( entry );
                index.computeIfPresent( id, ( k, old ) -> {
                    Map<String, Set<String>> rest = merge( old, values, false );
                    SearchTag primary = primaryTag;
                    boolean primaryGone = primary != null && old.containsKey( primary.getName() ) && !rest.containsKey( primary.getName() );
                    return rest.isEmpty() || primaryGone ? null : rest;
                } );
            }

            @Override
            public void entryRemovedCompletely( T id ) {
                index.remove( id );
            }
        } );
    }

    /**
     * Runs {@link #reIndex()} (which a subclass may override) or the plain indexing in a background thread.
     */
    private void background( boolean overridable ) {
        running.incrementAndGet();
        Thread thread = new Thread( () -> {
            try {
                if( overridable ) {
                    reIndex();
                } else {
                    index();
                }
            } catch( IOException ex ) {
                // the indexing of this stand-in throws none
            } finally {
                running.decrementAndGet();
            }
        }, "index-" + name );
        thread.setDaemon( true );
        thread.start();
    }

    /**
     * Clears the index and adds every entry of the data; runs one at a time.
     */
    private void index() throws IOException {
        running.incrementAndGet();
        try {
            synchronized( reindexLock ) {
                index.clear();
                indexed = 0;
                AbstractSearchDataCache<T> source = data;
                if( source == null ) {
                    return;
                }
                for( T id : source ) {
                    Map<String, ?> entry = source.getCacheEntry( id );
                    if( entry != null ) {
                        add( id, entry );
                        indexed++;
                    }
                }
            }
        } finally {
            running.decrementAndGet();
        }
    }

    private void add( T id, Map<String, ?> entry ) {
        Map<String, Set<String>> values = read( entry );
        index.compute( id, ( k, old ) -> merge( old, values, true ) );
    }

    /**
     * Reads the values of the entry by the names of the tags.
     */
    @Nonnull
    private Map<String, Set<String>> read( Map<String, ?> entry ) {
        Map<String, Set<String>> values = new HashMap<>();
        if( entry != null ) {
            for( SearchTag tag : tags ) {
                if( !( tag instanceof ApiSearchTag ) ) {
                    Set<String> set = new LinkedHashSet<>();
                    collect( entry.get( tag.getName() ), set );
                    if( !set.isEmpty() ) {
                        values.put( tag.getName(), set );
                    }
                }
            }
        }
        return values;
    }

    private static void collect( Object value, Collection<String> out ) {
        if( value instanceof Collection ) {
            for( Object v : (Collection<?>)value ) {
                collect( v, out );
            }
        } else if( value instanceof Object[] ) {
            collect( Arrays.asList( (Object[])value ), out );
        } else if( value instanceof Map ) {
            collect( ((Map<?, ?>)value).keySet(), out );
        } else if( value != null ) {
            out.add( text( value ) );
        }
    }

    /**
     * Returns a copy of the old values with the values added or removed; tags without values are left out.
     */
    @Nonnull
    private static Map<String, Set<String>> merge( Map<String, Set<String>> old, Map<String, Set<String>> values, boolean add ) {
        Map<String, Set<String>> result = new HashMap<>();
        if( old != null ) {
            old.forEach( ( tag, set ) -> result.put( tag, new LinkedHashSet<>( set ) ) );
        }
        values.forEach( ( tag, set ) -> {
            if( add ) {
                result.computeIfAbsent( tag, t -> new LinkedHashSet<>() ).addAll( set );
            } else if( result.containsKey( tag ) ) {
                result.get( tag ).removeAll( set );
                if( result.get( tag ).isEmpty() ) {
                    result.remove( tag );
                }
            }
        } );
        return result;
    }

    // ---- queries ----

    private Set<T> evaluate( SearchExpression expression ) {
        switch( expression.getType() ) {
            case And: {
                Set<T> result = null;
                List<Set<T>> subtract = new ArrayList<>();
                for( SearchExpression e : (List<SearchExpression>)expression ) {
                    if( e.getType() == SearchExpression.Type.Subtract ) {
                        subtract.add( evaluate( ((SubtractSearchExpression)e).getExpression() ) );
                    } else if( result == null ) {
                        result = evaluate( e );
                    } else if( !result.isEmpty() ) {
                        result.retainAll( evaluate( e ) );
                    }
                }
                if( result == null ) {
                    return new LinkedHashSet<>();
                }
                subtract.forEach( result::removeAll );
                return result;
            }
            case Or: {
                Set<T> result = new LinkedHashSet<>();
                for( SearchExpression e : (List<SearchExpression>)expression ) {
                    result.addAll( evaluate( e ) );
                }
                return result;
            }
            case Prefiltered: {
                Set<T> result = new LinkedHashSet<>( index.keySet() );
                result.retainAll( ((PrefilteredSearchExpression)expression).getIds() );
                return result;
            }
            case Phrase: {
                PhraseSearchExpression phrase = (PhraseSearchExpression)expression;
                Set<T> result = new LinkedHashSet<>();
                for( SearchTag tag : tags ) {
                    if( phrase.getLeftOperand() == null ? tag.isFullText() : tag.getName().equals( phrase.getLeftOperand() ) ) {
                        matchValues( tag.getName(), false, SearchTermOperator.Contains, phrase.getPhrase(), result );
                    }
                }
                return result;
            }
            case Condition:
                return evaluate( (SearchCondition)expression );
            default:
                return new LinkedHashSet<>();
        }
    }

    private Set<T> evaluate( SearchCondition condition ) {
        Set<T> result = new LinkedHashSet<>();
        String field = condition.getLeftOperand();
        SearchTermOperator op = condition.getOperator();
        Object value = condition.getRightOperand();
        if( field == null ) {
            for( SearchTag tag : tags ) {
                if( tag instanceof ApiSearchTag ) {
                    if( value != null && !text( value ).isEmpty() ) {
                        apiSearch( (ApiSearchTag<T>)tag, new SearchCondition( tag.getName(), SearchTermOperator.Equals, text( value ) ), result );
                    }
                } else if( tag.isFullText() ) {
                    matchValues( tag.getName(), true, op, value, result );
                }
            }
            return result;
        }
        for( SearchTokenMatcher<T> m : matchers ) {
            if( m instanceof FilterTokenMatcher && ((FilterTokenMatcher<T>)m).getTag().equalsIgnoreCase( field ) ) {
                Predicate<T> filter = ((FilterTokenMatcher<T>)m).createSearchFilter( value == null ? "" : lower( text( value ) ) );
                for( T id : index.keySet() ) {
                    if( filter == null || filter.test( id ) ) {
                        result.add( id );
                    }
                }
                return result;
            }
            if( m instanceof JoinTokenMatcher && ((JoinTokenMatcher<T>)m).getTag().getName().equalsIgnoreCase( field ) && value != null ) {
                String tagName = ((JoinTokenMatcher<T>)m).getTag().getName();
                matchValues( tagName, false, SearchTermOperator.IN, ((JoinTokenMatcher<T>)m).join( text( value ) ), result );
            }
        }
        SearchTag tag = getTag( field );
        if( tag instanceof ApiSearchTag ) {
            apiSearch( (ApiSearchTag<T>)tag, condition, result );
            return result;
        }
        matchValues( field, tag != null && tag.isFullText(), op, value, result );
        return result;
    }

    private void apiSearch( ApiSearchTag<T> tag, SearchCondition condition, Set<T> result ) {
        SearchResultHolder<T> holder = new SearchResultHolder<>( Integer.MAX_VALUE );
        Object value = condition.getRightOperand();
        if( value == null ) {
            tag.getAllIds( holder, condition );
        } else {
            tag.search( condition, holder, text( value ) );
        }
        result.addAll( holder.getIds() );
    }

    /**
     * Adds the ids whose values of the tag match.
     */
    private void matchValues( String tag, boolean fullText, SearchTermOperator op, Object value, Set<T> result ) {
        String text = value == null ? null : text( value );
        boolean all = "".equals( text ) && ( op == SearchTermOperator.StartsWith || op == SearchTermOperator.Contains );
        for( Map.Entry<T, Map<String, Set<String>>> entry : index.entrySet() ) {
            Set<String> values = entry.getValue().getOrDefault( tag, Collections.emptySet() );
            boolean hit;
            if( all ) {
                hit = true;
            } else if( op == SearchTermOperator.Unequals ) {
                hit = values.stream().noneMatch( v -> v.equalsIgnoreCase( text ) );
            } else if( op == SearchTermOperator.IN ) {
                List<Object> list = list( value );
                hit = list.contains( entry.getKey() ) || list.stream().anyMatch( o -> o != null && values.stream().anyMatch( v -> v.equalsIgnoreCase( text( o ) ) ) );
            } else {
                hit = text != null && values.stream().anyMatch( v -> matches( v, fullText, op, value, text ) );
            }
            if( hit ) {
                result.add( entry.getKey() );
            }
        }
    }

    private static boolean matches( String v, boolean fullText, SearchTermOperator op, Object value, String text ) {
        switch( op ) {
            case Equals:
                return v.equalsIgnoreCase( text ) || ( fullText && wordAt( lower( v ), lower( text ), true ) );
            case StartsWith:
                return fullText ? wordAt( lower( v ), lower( text ), false ) : lower( v ).startsWith( lower( text ) );
            case Contains:
                return lower( v ).contains( lower( text ) );
            case GT:
                return compare( v, text ) > 0;
            case GE:
                return compare( v, text ) >= 0;
            case LT:
                return compare( v, text ) < 0;
            case LE:
                return compare( v, text ) <= 0;
            case BETWEEN:
                List<Object> bounds = list( value );
                return bounds.size() == 2 && compare( v, text( bounds.get( 0 ) ) ) >= 0 && compare( v, text( bounds.get( 1 ) ) ) <= 0;
            default:
                return false;
        }
    }

    /**
     * Whether the text stands in the value at the start of a word (and, if whole, up to its end).
     */
    private static boolean wordAt( String value, String text, boolean whole ) {
        for( int i = value.indexOf( text ); i >= 0; i = value.indexOf( text, i + 1 ) ) {
            int end = i + text.length();
            if( ( i == 0 || !Character.isLetterOrDigit( value.charAt( i - 1 ) ) )
                && ( !whole || end == value.length() || !Character.isLetterOrDigit( value.charAt( end ) ) ) ) {
                return true;
            }
        }
        return false;
    }

    private static int compare( String a, String b ) {
        try {
            return Double.compare( Double.parseDouble( a ), Double.parseDouble( b ) );
        } catch( NumberFormatException ex ) {
            return a.compareToIgnoreCase( b );
        }
    }

    private static List<Object> list( Object value ) {
        if( value instanceof Collection ) {
            return new ArrayList<>( (Collection<?>)value );
        }
        if( value instanceof Object[] ) {
            return Arrays.asList( (Object[])value );
        }
        return value == null ? Collections.emptyList() : Collections.singletonList( value );
    }

    private static boolean accepts( List<Predicate<?>> filters, Object id ) {
        for( Predicate<?> filter : filters ) {
            if( !((Predicate<Object>)filter).test( id ) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Orders by the highest number of the primary tag, descending; ids without a number keep their place at the end.
     */
    private void sortByPrimary( List<T> ids ) {
        SearchTag primary = primaryTag;
        if( primary == null ) {
            return;
        }
        Map<T, Double> keys = new HashMap<>();
        for( T id : ids ) {
            Map<String, Set<String>> entry = index.get( id );
            for( String v : entry == null ? Collections.<String>emptySet() : entry.getOrDefault( primary.getName(), Collections.emptySet() ) ) {
                try {
                    keys.merge( id, Double.parseDouble( v ), Math::max );
                } catch( NumberFormatException ex ) {
                    // not a number: keeps its place
                }
            }
        }
        if( !keys.isEmpty() ) {
            ids.sort( Comparator.comparing( (T id) -> keys.getOrDefault( id, Double.NEGATIVE_INFINITY ) ).reversed() );
        }
    }

    /**
     * Returns the values of a field for suggestions that start with the prefix: value to display text.
     */
    private Map<String, String> fieldValues( String field, String prefix, Predicate<T> restriction ) {
        Map<String, String> values = new TreeMap<>( String.CASE_INSENSITIVE_ORDER );
        for( SearchTokenMatcher<T> m : matchers ) {
            if( m instanceof FilterTokenMatcher && ((FilterTokenMatcher<T>)m).getTag().equals( field ) ) {
                Map<String, String> ordered = new LinkedHashMap<>();
                ((FilterTokenMatcher<T>)m).createDisplayValuesIterator( prefix.isEmpty() ? null : prefix, restriction ).forEachRemaining( v -> ordered.put( v, v ) );
                return ordered;
            }
            if( m instanceof JoinTokenMatcher && ((JoinTokenMatcher<T>)m).getTag().getName().equals( field ) ) {
                JoinTokenMatcher<T> join = (JoinTokenMatcher<T>)m;
                if( join.getJoinedEngine() != null && join.getJoinedTag() != null ) {
                    join.getJoinedEngine().createValuesIterator( join.getJoinedTag(), true ).forEachRemaining( v -> {
                        if( wordAt( lower( v ), prefix, false ) ) {
                            values.put( v, v );
                        }
                    } );
                }
                return values;
            }
        }
        SearchTag tag = getTag( field );
        Map<? extends Comparable<?>, String> map = tag == null ? null : tag.getMapData();
        Iterator<String> it = tag == null ? Collections.emptyIterator() : createValuesIterator( tag, true );
        while( it.hasNext() ) {
            String v = it.next();
            String display = map != null && map.get( v ) != null ? map.get( v ) : v;
            if( lower( v ).startsWith( prefix ) || wordAt( lower( display ), prefix, false ) ) {
                values.put( v, display );
            }
        }
        return values;
    }

    private static int lastSpace( String text ) {
        for( int i = text.length() - 1; i >= 0; i-- ) {
            if( Character.isWhitespace( text.charAt( i ) ) ) {
                return i;
            }
        }
        return -1;
    }

    private static String text( Object value ) {
        return value instanceof Date ? String.valueOf( ((Date)value).getTime() ) : value.toString();
    }

    private static String lower( String text ) {
        return text == null ? "" : text.toLowerCase( Locale.ROOT );
    }
}

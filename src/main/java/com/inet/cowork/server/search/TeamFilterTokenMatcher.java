/*
 * Provides the "team" tag for message search: it suggests names of available teams and turns a
 * typed prefix into a filter over message ids. createSearchFilter resolves the prefix once to the
 * ids of every channel in each matching available team. The returned predicate runs a "msgid"
 * equals query on the given engine and accepts a message when the first key found is one of those
 * channels. createDisplayValuesIterator applies the same availability and prefix checks to list
 * display names.
 */
package com.inet.cowork.server.search;

import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.id.GUID;
import com.inet.search.command.FilterTokenMatcher;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.IndexSearchEngine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * FilterTokenMatcher for teams.
 */
class TeamFilterTokenMatcher implements FilterTokenMatcher<GUID>
{
    /**
     * Queried once per id by every filter predicate; its result keys are compared with channel
     * ids.
     */
    private IndexSearchEngine<GUID> searchEngine;

    TeamFilterTokenMatcher( @Nonnull IndexSearchEngine<GUID> searchEngine )
    {
        this.searchEngine = searchEngine;
    }

    @Override
    public boolean isSuggestedTag()
    {
        return true;
    }

    @Override
    public @Nullable Predicate<GUID> createSearchFilter( @Nonnull String search )
    {
        HashSet<GUID> channelIDs = new HashSet<>();
        CoWorkManager coworkManager = CoWorkManager.getInstance();
        for( CoWorkTeam team : coworkManager.getTeams() )
        {
            if( !team.isAvailable() )
            {
                continue;
            }
            // Only the display name is lower-cased, so search must already be lower case; e.g.
            // team "Sales" matches "sa" but not "Sa".
            if( !team.getDisplayName().toLowerCase().startsWith( search ) )
            {
                continue;
            }
            for( CoWorkChannel channel : coworkManager.getAllChannelsInTeam( team.getId() ) )
            {
                channelIDs.add( channel.getId() );
            }
        }
        // The channel set is fixed when the filter is created; with no matching team it is empty
        // and every id is rejected. Only the first key returned for the message id is checked.
        return id -> {
            SearchCommand command = new SearchCommand( "msgid", SearchCondition.SearchTermOperator.Equals, id );
            Set<GUID> matches = searchEngine.simpleSearch( command );
            if( matches.isEmpty() )
            {
                return false;
            }
            return channelIDs.contains( matches.iterator().next() );
        };
    }

    @Override
    public @Nonnull Iterator<String> createDisplayValuesIterator( String search, Predicate<GUID> filter )
    {
        // The instanceof test only rejects null, so a null search lists every available team.
        String lowerCase = search instanceof String ? search : null;
        ArrayList<String> result = new ArrayList<>();
        for( CoWorkTeam team : CoWorkManager.getInstance().getTeams() )
        {
            if( !team.isAvailable() )
            {
                continue;
            }
            String displayName = team.getDisplayName();
            if( lowerCase != null && !displayName.toLowerCase().startsWith( lowerCase ) )
            {
                continue;
            }
            result.add( displayName );
        }
        // Sorted case-insensitively, so "alpha" comes before "Beta".
        result.sort( String.CASE_INSENSITIVE_ORDER );
        return result.iterator();
    }

    @Override
    public @Nonnull String getTag()
    {
        return "team";
    }

    @Override
    public @Nonnull String getDisplayName()
    {
        return CoWorkI18n.MSG_SERVER.getMsg( "search.team" );
    }

}

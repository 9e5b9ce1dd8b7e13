package com.inet.cowork.api.search;

import com.inet.annotations.InternalApi;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.CoWorkPermissions;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.cowork.server.search.CoWorkSearch;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.PhraseSearchExpression;
import com.inet.search.command.PrefilteredSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.command.SubtractSearchExpression;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpSession;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class to search for users which may use CoWork (have the CoWork permission).
 *
 */
@InternalApi
public class UserSearch {

    /**
     * Same as {@link UserSearch#getUsersOfMyChannels(String, int, boolean)} but with default values.
     *
     * @param searchPhrase the search phrase
     * @return the users which can be seen from the caller of the method within their channel
     */
    public static @Nonnull Set<GUID> getUsersOfMyChannels( @Nullable String searchPhrase )
    {
        // Page size 100 is passed on, but the overload does not read it; an empty phrase yields an
        // empty set because the flag is true.
        return getUsersOfMyChannels( searchPhrase, 100, true );
    }

    /**
     * Return the users which can be seen from the caller of the method within their channel
     *
     * @param searchPhrase the search phrase
     * @param pageSize currently not used
     * @param ignoreEmptySearchPharse whether a search phrase without search terms gives an empty result
     * @return the users of the channels of the current user or an empty set when ignoreEmptySearchPharse is <code>true</code> and the searchPhrase is not <code>null</code> but contains no search terms
     */
    public static @Nonnull Set<GUID> getUsersOfMyChannels( @Nullable String searchPhrase, int pageSize, boolean ignoreEmptySearchPharse )
    {
        // The phrase is parsed with the message search engine's builder, but the resulting
        // expression tree is run against the user search engine below.
        SearchCommand command = new TextSearchCommandBuilder( CoWorkSearch.getInstance().getMessageSearchEngine(), searchPhrase ).build();
        AndSearchExpression searchExpressions = command.getSearchExpression();
        // Field-qualified terms from the phrase are dropped so a user cannot add their own field
        // conditions; only free text terms are left.
        removeFieldExpressions( searchExpressions );

        // A null phrase falls through and lists all reachable users, while a non-null phrase with
        // no usable terms returns empty when the flag is set.
        if( ignoreEmptySearchPharse && searchPhrase != null && searchExpressions.isEmpty() )
        {
            return Collections.emptySet();
        }

        CoWorkManager manager = CoWorkManager.getInstance();

        //only check users with the permission to use cowork if the all group has not this permission
        boolean checkPermission = !UserGroupManager.getInstance()
                                                   .getGroup( UsersAndGroups.GROUPID_ALLUSERS )
                                                   .getPermissions()
                                                   .contains( CoWorkPermissions.PERMISSION_COWORK );

        // The OR group lets a user match by a direct CoWork permission or by membership in any
        // group that grants it.
        if( checkPermission )
        {
            OrSearchExpression orExpressions = new OrSearchExpression();
            searchExpressions.add( orExpressions );
            orExpressions.add( new SearchCondition( "permissions", SearchCondition.SearchTermOperator.Equals, CoWorkPermissions.PERMISSION_COWORK ) );
            String searchProperty = "permissions";
            SearchCondition.SearchTermOperator operator = SearchCondition.SearchTermOperator.Equals;
            Object value = CoWorkPermissions.PERMISSION_COWORK;
            SearchCommand groupCommand = new SearchCommand( searchProperty, operator, value );
            // Groups that grant the CoWork permission are looked up once, and each group's member
            // IDs become an IN condition on the user account ID.
            Set<GUID> resultIds = UserGroupManager.getInstance().getSearchEngine().simpleSearch( groupCommand );
            for( GUID id : resultIds )
            {
                UserGroupInfo currentGroup = UserGroupManager.getInstance().getGroup( id );
                // A group can vanish between the search and the lookup, so it is skipped rather
                // than failing.
                if( currentGroup == null )
                {
                    continue;
                }
                orExpressions.add( new SearchCondition( "useraccountid", SearchCondition.SearchTermOperator.IN, currentGroup.getMemberIDs() ) );
            }
        }

        Set<GUID> allowedUsers = new HashSet<>();
        Collection<CoWorkTeam> teams = manager.getTeams();
        for( CoWorkTeam team : teams )
        {
            // Teams that are not available add none of their channel members.
            if( !team.isAvailable() )
            {
                continue;
            }
            Collection<CoWorkChannel> channels = manager.getChannels( team.getId() );
            for( CoWorkChannel channel : channels )
            {
                allowedUsers.addAll( channel.getAllMemberIds() );
            }
        }

        // The result is limited to members of channels in available teams, and the caller's own
        // account is subtracted afterwards.
        searchExpressions.add( new PrefilteredSearchExpression( allowedUsers ) );
        searchExpressions.add( new SubtractSearchExpression( new SearchCondition( "useraccountid", SearchCondition.SearchTermOperator.Equals, UserManager.getInstance().getCurrentUserAccountID() ) ) );

        HttpSession session = SessionStore.getHttpSession( false );
        if( session != null )
        {
            // This ID is set on the command built by the text builder, and that command is
            // replaced two lines below, so the new command does not carry it.
            command.setID( new SearchID( session.getId() ) );
        }

        // A new command is built from the pruned and extended expression tree taken from the
        // parsed command.
        command = new SearchCommand( searchExpressions );
        return UserManager.getInstance().getSearchEngine().simpleSearch( command );
    }


    /**
     * Return all users which may use CoWork and match the search phrase
     *
     * @param searchPhrase the search phrase
     * @param pageSize currently not used
     * @param ignoreEmptySearchPharse whether a search phrase without search terms gives an empty result
     * @return the users with the CoWork permission or an empty set when ignoreEmptySearchPharse is <code>true</code> and the searchPhrase is not <code>null</code> but contains no search terms
     */
    public static @Nonnull Set<GUID> getAllCoWorkUsers( @Nullable String searchPhrase, int pageSize, boolean ignoreEmptySearchPharse )
    {
        SearchCommand command = new TextSearchCommandBuilder( CoWorkSearch.getInstance().getMessageSearchEngine(), searchPhrase ).build();
        AndSearchExpression searchExpressions = command.getSearchExpression();
        removeFieldExpressions( searchExpressions );

        if( ignoreEmptySearchPharse && searchPhrase != null && searchExpressions.isEmpty() )
        {
            return Collections.emptySet();
        }

        //only check users with the permission to use cowork if the all group has not this permission
        boolean checkPermission = !UserGroupManager.getInstance()
                                                   .getGroup( UsersAndGroups.GROUPID_ALLUSERS )
                                                   .getPermissions()
                                                   .contains( CoWorkPermissions.PERMISSION_COWORK );

        if( checkPermission )
        {
            OrSearchExpression orExpressions = new OrSearchExpression();
            searchExpressions.add( orExpressions );
            orExpressions.add( new SearchCondition( "permissions", SearchCondition.SearchTermOperator.Equals, CoWorkPermissions.PERMISSION_COWORK ) );
            String searchProperty = "permissions";
            SearchCondition.SearchTermOperator operator = SearchCondition.SearchTermOperator.Equals;
            Object value = CoWorkPermissions.PERMISSION_COWORK;
            SearchCommand groupCommand = new SearchCommand( searchProperty, operator, value );
            Set<GUID> resultIds = UserGroupManager.getInstance().getSearchEngine().simpleSearch( groupCommand );
            for( GUID id : resultIds )
            {
                UserGroupInfo currentGroup = UserGroupManager.getInstance().getGroup( id );
                if( currentGroup == null )
                {
                    continue;
                }
                orExpressions.add( new SearchCondition( "useraccountid", SearchCondition.SearchTermOperator.IN, currentGroup.getMemberIDs() ) );
            }
        }
        else
        {
            // With no permission filter, this always-matching condition keeps the AND from holding
            // only the text terms, or from being empty for a null phrase, so every user can match.
            searchExpressions.add( new SearchCondition( "useraccountid", SearchCondition.SearchTermOperator.StartsWith, "" ) );
        }

        HttpSession session = SessionStore.getHttpSession( false );
        if( session != null )
        {
            command.setID( new SearchID( session.getId() ) );
        }

        command = new SearchCommand( searchExpressions );
        return UserManager.getInstance().getSearchEngine().simpleSearch( command );
    }

    /**
     * This recursively removes field-qualified conditions and phrases in place, and it also
     * removes AND or OR groups that end up empty. Other expression types are kept as they are.
     */
    public static void removeFieldExpressions( @Nonnull List<SearchExpression> expressions )
    {
        Iterator<SearchExpression> iterator = expressions.iterator();
        while( iterator.hasNext() )
        {
            SearchExpression expression = iterator.next();
            switch( expression.getType() )
            {
                case Condition -> {
                    SearchCondition condition = (SearchCondition)expression;
                    if( condition.getLeftOperand() != null )
                    {
                        //field expression
                        iterator.remove();
                    }
                }
                case Phrase -> {
                    PhraseSearchExpression phraseSearch = (PhraseSearchExpression)expression;
                    if( phraseSearch.getLeftOperand() != null )
                    {
                        //field expression
                        iterator.remove();
                    }
                }
                case And, Or -> {
                    //remove from inner lists
                    List<SearchExpression> expressionsToCheck = (List<SearchExpression>)expression;
                    // The inner group is pruned first, so its emptiness check sees the result
                    // after pruning.
                    removeFieldExpressions( expressionsToCheck );
                    //when the inner list is empty remove it
                    if( expressionsToCheck.isEmpty() )
                    {
                        iterator.remove();
                    }
                }
            }
        }
    }
}

/*
 * Builds mention suggestions for a phrase typed in a channel: groups of the channel's users whose
 * name matches, channel members whose display name starts with the phrase, and the keywords "all"
 * and "online". getMentions resolves the channel, checks team membership instead when the channel
 * inherits its members, then runs a group index search and a user index search, both limited to
 * what belongs to the channel's users. At most five groups are kept, users fill the list up to ten
 * and are put in front, and each user gets its online status. handle only delegates to
 * getMentions.
 */
package com.inet.cowork.server.handler;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.cowork.api.model.OnlineStatus;
import com.inet.cowork.api.model.UserStatus;
import com.inet.cowork.api.ui.CoWorkHandler;
import com.inet.cowork.server.data.MentionSuggestion;
import com.inet.cowork.server.data.MentionsRequest;
import com.inet.cowork.server.data.MentionsResponse;
import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Get users/groups for a phrase for mentions
 */
public class MentionsHandler extends CoWorkHandler<MentionsRequest, MentionsResponse> {

    /**
     * Find users and groups of a channel to identify possible mentions by phrase
     *
     * @param httpServletRequest  the servlet request
     * @param httpServletResponse the servlet response
     * @param request             the mentions request
     * @return the mentions response
     * @throws IOException when response data cannot be written
     */
    public MentionsResponse getMentions( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, MentionsRequest request )
            throws IOException {
        List<MentionSuggestion> suggestions = new ArrayList<>();
        GUID id = request.getChannelId();
        String phrase = request.getPhrase();
        String clientId = request.getClientId();
        CoWorkChannel channel = CoWorkManager.getInstance().getChannel( id );
        // An unknown channel, or one whose isAvailable() is false, yields an empty response rather
        // than an error.
        if( channel == null || !channel.isAvailable() ) {
            return new MentionsResponse( suggestions );
        }
        Set<GUID> groupIds = channel.getMemberGroupIds();
        Set<GUID> userIds = channel.getMemberUserIds();
        // With inherited members the team's sets replace the channel's, but they only feed the
        // emptiness check below; both searches use getAllMemberIds.
        if( channel.isMembersInherited() ) {
            CoWorkTeam team = CoWorkManager.getInstance().getTeam( channel.getTeamId() );
            groupIds = team.getMemberGroupIds();
            userIds = team.getMemberUserIds();
        }
        if( groupIds.isEmpty() && userIds.isEmpty() ) {
            return new MentionsResponse( suggestions );
        }
        Set<GUID> channelUserIds = channel.getAllMemberIds();
        if( channelUserIds.isEmpty() ) {
            return new MentionsResponse( suggestions );
        }

        // group search
        int allGroupsCount = UserGroupManager.getInstance().getAllGroups().size();
        // Union of the group IDs of every channel user; it becomes the IN restriction of the group
        // search.
        Set<GUID> usersGroupIds = new HashSet<>();
        for( GUID channelUserId : channelUserIds ) {
            Collection<UserGroupInfo> userGroups = UserGroupManager.getInstance().getGroupsForUser( channelUserId );
            usersGroupIds.addAll( userGroups.stream().map( UserGroupInfo::getID ).collect( Collectors.toSet() ) );
            // Stops early once the union covers every group, since later users cannot add any;
            // with 12 groups overall, the loop ends as soon as 12 distinct IDs are collected.
            if( usersGroupIds.size() == allGroupsCount ) {
                break;
            }
        }
        // The built-in all-users group is never offered as a group suggestion.
        usersGroupIds.remove( UsersAndGroups.GROUPID_ALLUSERS );

        IndexSearchEngine searchEngine = UserGroupManager.getInstance().getSearchEngine();
        SearchTag groupNameTag = searchEngine.getTag( "groupname" );
        // The query prefix uses the tag's display name and falls back to the raw key "groupname"
        // when the engine has no such tag, so phrase "dev" becomes "groupname:dev" in that case.
        String groupDisplayName = groupNameTag == null ? "groupname" : groupNameTag.getDisplayName();
        SearchCommand sc = new TextSearchCommandBuilder( searchEngine, groupDisplayName + ":" + phrase ).build();
        // A large result cap; the real cut to five happens in memory after sorting.
        sc.setResultLimit( 10000 );
        sc.getSearchExpression().add( new SearchCondition( "groupname", SearchCondition.SearchTermOperator.IN, usersGroupIds ) );
        sc.setID( new SearchID( clientId ) );
        Set<GUID> foundGroups = searchEngine.simpleSearch( sc );

        // Found IDs are resolved to groups and sorted case-insensitively by name, with the ID as
        // tie-breaker so equal names keep a stable order. Only the first five are kept.
        suggestions.addAll( foundGroups.stream().map( gId -> UserGroupManager.getInstance().getGroup( gId ) ).filter( Objects::nonNull ) // group may be null, when it was deleted during searching
                .map( userGroupInfo -> new MentionSuggestion( userGroupInfo.getID().toString(), userGroupInfo.getDisplayName(), MentionSuggestion.MentionType.group ) )
                .sorted( Comparator.comparing( MentionSuggestion::getDisplayName, String.CASE_INSENSITIVE_ORDER ).thenComparing( Comparator.comparing( MentionSuggestion::getId ) ) ).limit( 5 )
                .collect( Collectors.toList() ) );

        // User search
        IndexSearchEngine userSearchEngine = UserManager.getInstance().getSearchEngine();
        // Users match when their display name starts with the phrase, and the IN condition below
        // restricts hits to the channel's members.
        SearchCommand searchCommand = new SearchCommand( new SearchExpression[] {
                new SearchCondition( "useraccountdisplayname", SearchCondition.SearchTermOperator.StartsWith, phrase )
        } );
        searchCommand.setResultLimit( 10000 );
        searchCommand.getSearchExpression().add( new SearchCondition( "useraccountid", SearchCondition.SearchTermOperator.IN, channelUserIds ) );
        searchCommand.setID( new SearchID( clientId ) );
        Set<GUID> foundMembers = userSearchEngine.simpleSearch( searchCommand );
        // Users are inserted at index 0 so they come before groups. The limit is computed once,
        // while suggestions holds only groups: 3 groups leave room for 7 users.
        suggestions.addAll( 0, foundMembers.stream().map( uId -> new MentionSuggestion( uId.toString(), UserManager.getInstance().getUserAccount( uId ).getDisplayName(), MentionSuggestion.MentionType.user ) )
                .sorted( Comparator.comparing( MentionSuggestion::getDisplayName, String.CASE_INSENSITIVE_ORDER ).thenComparing( Comparator.comparing( MentionSuggestion::getId ) ) )
                .limit( 10 - suggestions.size() ).map( m -> {
                    // add status and flags
                    Map<GUID, ?> connectedUser = CoWorkManager.getInstance().getConnectedUsers();
                    // The ID is parsed back from the suggestion's string form to query status and
                    // connections.
                    GUID gId = GUID.valueOf( m.getId() );
                    UserStatus status = CoWorkManager.getInstance().getUserStatus( gId );
                    // Without a stored status, a user is online only if currently connected,
                    // otherwise offline.
                    if( status == null ) {
                        if( connectedUser.containsKey( gId ) ) {
                            status = new UserStatus( gId, OnlineStatus.online, null, null );
                        } else {
                            status = new UserStatus( gId, OnlineStatus.offline, null, null );
                        }
                    } else if( !connectedUser.containsKey( gId ) ) {
                        // A stored status is overridden to offline when the user is not connected,
                        // keeping the custom status text but dropping the flags.
                        status = new UserStatus( gId, OnlineStatus.offline, status.getCustomStatus(), null );
                    }
                    // Invisible users are reported as offline, so others cannot tell they are
                    // present.
                    if( status.getStatus() == OnlineStatus.invisible ) {
                        status = new UserStatus( gId, OnlineStatus.offline, status.getCustomStatus(), null );
                    }
                    m.setStatus( status.getStatus() );
                    m.setCustomStatus( status.getCustomStatus() );
                    m.setFlags( status.getFlags() );

                    return m;
                } ).collect( Collectors.toList() ) );

        // Keywords match by prefix of the lower-cased phrase: "" and "a" match "all", "On" matches
        // "online". They are appended after the cap of ten, so the list can reach twelve entries.
        if( "all".startsWith( phrase.toLowerCase() ) ) {
            suggestions.add( new MentionSuggestion( "all", "all", MentionSuggestion.MentionType.channel ) );
        }
        if( "online".startsWith( phrase.toLowerCase() ) ) {
            suggestions.add( new MentionSuggestion( "online", "online", MentionSuggestion.MentionType.channel ) );
        }

        return new MentionsResponse( suggestions );
    }

    @Override
    public String getMethodName() {
        return "cowork.mentions";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public MentionsResponse handle( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, MentionsRequest o ) throws IOException {
        return getMentions( httpServletRequest, httpServletResponse, o );
    }
}

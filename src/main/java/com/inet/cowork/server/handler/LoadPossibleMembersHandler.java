/*
 * Builds one page of the candidates that can be added as members of a team or channel.
 * loadPossibleMembers first collects the group and user ids already in the team. It then runs up
 * to three searches: active groups by name, regular accounts, and temp accounts, each matched
 * against the text filter and the CoWork permission. Results are appended in that order, and each
 * non-empty block is preceded by a localized header entry. The whole list is rebuilt on every call
 * and then sliced by currentSize and chunkSize.
 */
package com.inet.cowork.server.handler;

import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.CoWorkPermissions;
import com.inet.cowork.api.ui.CoWorkHandler;
import com.inet.cowork.server.data.LoadPossibleMembersRequest;
import com.inet.cowork.server.data.LoadPossibleMembersResponse;
import com.inet.cowork.server.data.PossibleMember;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.groups.search.SearchTagGroupActive;
import com.inet.usersandgroups.user.search.SearchTagActive;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Handler to load possible members.
 */
public class LoadPossibleMembersHandler extends CoWorkHandler<LoadPossibleMembersRequest, LoadPossibleMembersResponse>
{

  /**
   * {@inheritDoc}
   */
  @Override
  public LoadPossibleMembersResponse handle( HttpServletRequest request, HttpServletResponse response, LoadPossibleMembersRequest data ) throws IOException
  {
    return loadPossibleMembers( request, response, data );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName()
  {
    return "cowork.loadpossiblemembers";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public short getMethodType()
  {
    return 1;
  }

  /**
   * @param request {@link HttpServletRequest}
   * @param response {@link HttpServletResponse}
   * @param data {@link LoadPossibleMembersRequest}
   * @return {@link LoadPossibleMembersResponse}
   * @throws IOException on error
   */
  public LoadPossibleMembersResponse loadPossibleMembers( HttpServletRequest request, HttpServletResponse response,
                                                          LoadPossibleMembersRequest data ) throws IOException
  {
    List<PossibleMember> possibleMembers = new ArrayList<>();
    var teamMemberGroupIds = data.getTeamMemberGroupIds();
    var teamMemberUserIds = data.getTeamMemberUserIds();
    // The CoWork permission is the one permission checked both for group members and for searched
    // users.
    Permission permission = CoWorkPermissions.PERMISSION_COWORK;

    String filter = data.getFilter();

    int chunkSize = data.getChunkSize();
    int currentSize = data.getCurrentSize();
    // limit is the index just past the requested page. With currentSize 40 and chunkSize 20 it is
    // 60, so entries 40 to 59 are returned.
    int limit = chunkSize + currentSize;

    // teamAndChannelUserIds contains the user ids of the given team and channel members; members of the given groups
    // only if they are active and have "CoWork" permission
    Set<GUID> teamAndChannelGroupIds = new HashSet<>();
    Set<GUID> teamAndChannelUserIds = new HashSet<>();

    var groupManager = UserGroupManager.getInstance();
    if( teamMemberGroupIds != null )
    {
      // Groups that no longer exist are removed from the collection the request returned, so they
      // are neither expanded nor added to teamAndChannelGroupIds.
      teamMemberGroupIds.removeIf( guid -> groupManager.getGroup( guid ) == null );
      teamMemberGroupIds.forEach( groupId -> {
        var group = groupManager.getGroup( groupId );
        if( group != null )
        {
          Set<GUID> memberIds = new HashSet<>( group.getMemberIDs() );
          var userManager = UserManager.getInstance();
          // A group member is kept only if the account exists, is active and holds any CoWork
          // permission. The removal works on a copy of the group's member ids.
          memberIds.removeIf( memberId -> {
            UserAccount user = userManager.getUserAccount( memberId );
            return user == null || !user.isActive() || !SystemPermissionChecker.hasAnyPermission( user, permission );
          } );
          // Qualifying members of all given groups are merged into one set, so a user in two
          // groups appears only once.
          teamAndChannelUserIds.addAll( memberIds );
        }
      } );
      teamAndChannelGroupIds.addAll( teamMemberGroupIds );
    }
    // Explicit user members are only added for channels. For a team, the user search below does
    // not restrict users by id at all.
    if( data.isChannel() && teamMemberUserIds != null )
    {
      teamAndChannelUserIds.addAll( teamMemberUserIds );
    }

    // For a team (isChannel false) the group search always runs. Only a channel with neither group
    // nor user members skips it.
    if( data.isChannel() && ( teamMemberGroupIds == null || teamMemberGroupIds.isEmpty() )
        && ( teamMemberUserIds == null || teamMemberUserIds.isEmpty() ) )
    {
      // No team or channel members given -> skip the group search
    }
    else
    {
      // Search groups
      AndSearchExpression searchExpression = new AndSearchExpression();
      SearchCondition nameCondition = new SearchCondition( "groupname",
                                                           SearchTermOperator.Contains, filter, true );
      searchExpression.add( nameCondition );
      searchExpression.add( new SearchCondition( "active", SearchTermOperator.Equals,
                                                 SearchTagGroupActive.valueAsString( true ) ) );
      SearchCommand searchCommand = new SearchCommand( searchExpression );

      var ftrsResult = groupManager.getSearchEngine().simpleSearch( searchCommand );
      // Search hits are resolved to groups and unresolvable ones are dropped. The rest are sorted
      // case-insensitively by full display name and capped at limit + 1, so the one extra entry
      // shows that more exist.
      List<PossibleMember> groupMembers = ftrsResult.stream() //
                                                    .map( groupManager::getGroup ) //
                                                    .filter( Objects::nonNull ) //
                                                    .sorted( ( group1, group2 ) -> String.CASE_INSENSITIVE_ORDER.compare(
                                                      UsersAndGroups.getFullGroupDisplayName( group1 ),
                                                      UsersAndGroups.getFullGroupDisplayName( group2 ) ) ) //
                                                    .limit( limit + 1 ) //
                                                    .map( group -> new PossibleMember( false, false, group.getID(),
                                                                                       UsersAndGroups.getFullGroupDisplayName( group ) ) ) //
                                                    .collect( Collectors.toList() );
      if( !groupMembers.isEmpty() )
      {
        possibleMembers.add( PossibleMember.createHeader(
                                                          CoWorkI18n.MSG_CLIENT.getMsg( "cowork.teamsettings.team.groups" ) ) );
      }
      possibleMembers.addAll( groupMembers );
    }

    // There are two passes: first administrator, standard and guest accounts together, then temp
    // accounts. External users therefore always come after regular users and get their own header.
    var grouped = List.of( Set.of( UserAccountType.Administrator, UserAccountType.Standard, UserAccountType.Guest ),
                           Set.of( UserAccountType.Temp ) );

    for( var types : grouped )
    {
      boolean areTemp = types.contains( UserAccountType.Temp );
      var userManager = UserManager.getInstance();

      // Search users
      AndSearchExpression searchExpression = new AndSearchExpression();
      // Each pass requires an active account, the filter as a substring of the display name, and
      // one of the pass's account types, joined through the OR expression.
      searchExpression.add( new SearchCondition( "active", SearchTermOperator.Equals,
                                                 SearchTagActive.valueAsString( true ) ) );
      searchExpression.add(
                            new SearchCondition( "useraccountdisplayname", SearchTermOperator.Contains,
                                                 filter ) );
      OrSearchExpression accountTypeFilter = new OrSearchExpression();
      for( UserAccountType type : types )
      {
        accountTypeFilter.add( new SearchCondition( "useraccounttype", SearchTermOperator.Equals,
                                                    type.name() ) );
      }
      searchExpression.add( accountTypeFilter );
      if( data.isChannel() )
      {
        // In a channel, temp accounts are always limited to the collected member ids. Regular
        // accounts are limited too, unless the team's groups include the all-users group; then
        // every active regular account matching the filter is a candidate.
        if( areTemp || !teamAndChannelGroupIds.contains( UsersAndGroups.GROUPID_ALLUSERS ) )
        {
          searchExpression.add(
                                new SearchCondition( "useraccountid", SearchTermOperator.IN,
                                                     teamAndChannelUserIds ) );
        }
      }

      SearchCommand searchCommand = new SearchCommand( searchExpression );

      var ftrsResult = userManager.getSearchEngine().simpleSearch( searchCommand );
      // The CoWork permission is checked after the search rather than in it. Accounts are then
      // sorted by display name and capped at limit + 1, as the groups are.
      List<PossibleMember> userMembers = ftrsResult.stream() //
                                                   .map( userManager::getUserAccount ) //
                                                   .filter(
                                                            user -> user != null && SystemPermissionChecker.hasAnyPermission(
                                                                                                                              user,
                                                                                                                              permission ) ) //
                                                   .sorted( ( u1, u2 ) -> String.CASE_INSENSITIVE_ORDER.compare(
                                                                                                                 u1.getDisplayName(),
                                                                                                                 u2.getDisplayName() ) ) //
                                                   .limit( limit + 1 ) //
                                                   .map( user -> new PossibleMember( true, areTemp, user.getID(),
                                                                                     user.getDisplayName() ) ) //
                                                   .collect( Collectors.toList() );
      if( !userMembers.isEmpty() )
      {
        if( areTemp )
        {
          possibleMembers.add( PossibleMember.createHeader(
                                                            CoWorkI18n.MSG_CLIENT.getMsg( "cowork.teamsettings.team.externalusers" ) ) );
        }
        else
        {
          possibleMembers.add( PossibleMember.createHeader(
                                                            CoWorkI18n.MSG_CLIENT.getMsg( "cowork.teamsettings.team.users" ) ) );
        }
      }
      possibleMembers.addAll( userMembers );
    }

    // A placeholder header is added only on the first page of an unfiltered channel query that
    // found nothing, so the client can show that the team has no members.
    if( StringFunctions.isEmpty( filter ) && possibleMembers.isEmpty() && currentSize == 0
        && data.isChannel() )
    {
      possibleMembers.add( PossibleMember.createHeader(
                                                        CoWorkI18n.MSG_CLIENT.getMsg( "cowork.teamsettings.team.nomemberinteam" ) ) );
    }
    // Headers count as entries in the paging. Example: limit 20 with 25 entries gives hasMore
    // true, end 20, the slice from currentSize to 20, and a reported size of 21. With 12 entries,
    // end is 12 and 12 is reported. subList throws IndexOutOfBoundsException if currentSize
    // exceeds end.
    boolean hasMore = possibleMembers.size() > limit;
    int end = Math.min( limit, possibleMembers.size() );
    return new LoadPossibleMembersResponse( possibleMembers.subList( currentSize, end ), hasMore ? end + 1 : end );
  }

}

/*
 * Collects the settings data for every non-predefined team the current user administers, together
 * with each team's channels. loadTeamSettings resolves each team's admin and member group and user
 * ids into MemberDescription maps and formats modification times for the client. It builds one
 * TeamSettingsDescription per team. For each channel it builds a ChannelSettingsDescription,
 * adjusts the active flag of channel users who are not direct team members, embeds the icon as a
 * data URI and attaches the channel to its team. The response also carries the all-users group id
 * and its description.
 */
package com.inet.cowork.server.handler;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.cowork.api.ui.CoWorkHandler;
import com.inet.cowork.server.data.ChannelSettingsDescription;
import com.inet.cowork.server.data.LoadTeamSettingsResponse;
import com.inet.cowork.server.data.MemberDescription;
import com.inet.cowork.server.data.TeamSettingsDescription;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.http.utils.MimeTypes;
import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Handler to load data for team settings.
 */
public class LoadTeamSettingsHandler extends CoWorkHandler<Void, LoadTeamSettingsResponse>
{

  /**
   * {@inheritDoc}
   */
  @Override
  public LoadTeamSettingsResponse handle( HttpServletRequest request, HttpServletResponse response, Void data ) throws IOException
  {
    return loadTeamSettings( request, response, data );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName()
  {
    return "cowork.loadteamsettings";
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
   * @param data null
   * @return {@link LoadTeamSettingsResponse}
   * @throws IOException on error
   */
  public LoadTeamSettingsResponse loadTeamSettings( HttpServletRequest request, HttpServletResponse response,
                                                    Void data ) throws IOException
  {
    // A HashSet holds the descriptions, so the order of teams in the response does not follow the
    // order returned by getTeams.
    Set<TeamSettingsDescription> teamSettings = new HashSet<>();
    List<CoWorkTeam> teams = CoWorkManager.getInstance().getTeams();
    teams.forEach( team -> {
      if( team.isPredefined() )
      {
        // Skip predefined teams
        return;
      }
      if( !team.isAdmin() )
      {
        // Only include teams of which the user is an admin of
        return;
      }

      // The formatter uses the locale and time zone bound to the current request thread. It is
      // reused for the team and all of its channels.
      DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM,
                                                                    ClientLocale.getThreadLocale() );
      dateFormat.setTimeZone( ClientTimezone.getTimeZone() );

      // Each id list is resolved to a map keyed by id, and ids whose group or user no longer
      // exists are dropped. Collectors.toMap throws IllegalStateException on duplicate keys, so
      // each id list must hold no repeats.
      var adminGroups = team.getAdminGroupIds().stream().map( id -> UserGroupManager.getInstance().getGroup( id ) )
                            .filter( Objects::nonNull ) //
                            .collect( Collectors.toMap( group -> group.getID(), group -> MemberDescription.ofGroup(
                                                                                                                   group ) ) );

      var adminUsers = team.getAdminUserIds().stream().map( id -> UserManager.getInstance().getUserAccount( id ) )
                           .filter( Objects::nonNull ) //
                           .collect( Collectors.toMap( user -> user.getID(), user -> MemberDescription.ofUser( user ) ) );

      var memberGroups = team.getMemberGroupIds().stream().map( id -> UserGroupManager.getInstance().getGroup( id ) )
                             .filter( Objects::nonNull ) //
                             .collect( Collectors.toMap( group -> group.getID(), group -> MemberDescription.ofGroup(
                                                                                                                    group ) ) );

      var memberUsers = team.getMemberUserIds().stream().map( id -> UserManager.getInstance().getUserAccount( id ) )
                            .filter( Objects::nonNull ) //
                            .collect( Collectors.toMap( user -> user.getID(), user -> MemberDescription.ofUser( user ) ) );

      // A last-modified value of 0 is treated as never modified and gives a null date string
      // instead of a formatted epoch date.
      TeamSettingsDescription teamDescription = new TeamSettingsDescription( team.getId().toString(),
                                                                             team.getDisplayName(),
                                                                             team.getLastModified(),
                                                                             team.getLastModified() == 0 ? null
                                                                                     : dateFormat.format( new Date(
                                                                                                                    team.getLastModified() ) ),
                                                                             adminGroups, adminUsers, memberGroups,
                                                                             memberUsers );
      // The description is added to the set before its channels are attached; addChannel changes
      // the same object afterwards.
      teamSettings.add( teamDescription );

      Collection<CoWorkChannel> channels = CoWorkManager.getInstance().getAllChannelsInTeam( team.getId() );
      channels.forEach( channel -> {

        var memberGroupsInChannel = channel.getMemberGroupIds().stream()
                                           .map( id -> UserGroupManager.getInstance().getGroup( id ) ) //
                                           .filter( Objects::nonNull ) //
                                           .collect( Collectors.toMap( group -> group.getID(),
                                                                       group -> MemberDescription.ofGroup( group ) ) );

        var memberUsersInChannel = channel.getMemberUserIds().stream()
                                          .map( id -> UserManager.getInstance().getUserAccount( id ) ) //
                                          .filter( Objects::nonNull ) //
                                          .collect( Collectors.toMap( user -> user.getID(),
                                                                      user -> MemberDescription.ofUser( user ) ) );

        if( memberUsersInChannel != null )
        {
          for( var user : memberUsersInChannel.entrySet() )
          {
            // Direct team members keep the active flag from their own MemberDescription.
            MemberDescription teamDescriptionOfThisUser = memberUsers == null ? null : memberUsers.get( user.getKey() );
            if( teamDescriptionOfThisUser != null )
            {
              // User is a direct member of the team, keep its active status
              continue;
            }

            // For other channel users, userGroupsActive becomes the intersection of the team's
            // member groups with the user's own groups.
            Set<GUID> userGroupsActive = new HashSet<>();

            if( memberGroups != null )
            {
              userGroupsActive.addAll( memberGroups.keySet() );
              Set<GUID> groupsOfUser = UserGroupManager.getInstance().getGroupsForUser( user.getKey() ).stream()
                                                       .map( UserGroupInfo::getID ).collect( Collectors.toSet() );
              userGroupsActive.retainAll( groupsOfUser );
            }

            // Example: the team's member groups are {A, B} and the user is in {B, C}. The
            // intersection is {B}, so an active user stays active. A user only in C is marked
            // inactive even if the account itself is active.
            user.getValue().setActive( !userGroupsActive.isEmpty() && user.getValue().isActive() );
          }
        }

        ChannelSettingsDescription channelDescription = new ChannelSettingsDescription( channel.getId().toString(),
                                                                                        channel.getTeamId().toString(),
                                                                                        channel.getDisplayName(),
                                                                                        channel.getDescription(),
                                                                                        channel.getLastModified(),
                                                                                        channel.getLastModified() == 0
                                                                                                ? null
                                                                                                : dateFormat.format(
                                                                                                                     new Date(
                                                                                                                               channel.getLastModified() ) ),
                                                                                        channel.isMembersInherited(),
                                                                                        memberGroupsInChannel,
                                                                                        memberUsersInChannel );
        byte[] icon = channel.getIcon();
        if( icon != null )
        {
          // The MIME type is detected from the icon bytes. SVG, JPEG and PNG pass through
          // unchanged, XML detected as UTF-8 text is relabeled as SVG, and any other type is
          // declared as JPEG.
          String mimeType = MimeTypes.getMimeTypeFromData( icon );
          switch( mimeType )
          {
            case "image/svg+xml" :
            case "image/jpeg" :
            case "image/png" :
              // no modification
              break;
            case "text/xml; charset=utf-8" :
              mimeType = "image/svg+xml";
              break;
            default :
              mimeType = "image/jpeg";
          }
          // The bytes are Base64-encoded into a data URI such as data:image/png;base64,... so the
          // client can show the icon without another request.
          String iconData = "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString( icon );
          channelDescription.setIconData( iconData );
        }
        teamDescription.addChannel( channelDescription );
      } );
    } );

    // The all-users group is passed separately, with its id and its description, next to the team
    // set.
    return new LoadTeamSettingsResponse( teamSettings, UsersAndGroups.GROUPID_ALLUSERS,
                                         MemberDescription.ofGroup( UserGroupManager.getInstance().getGroup(
                                                                                                            UsersAndGroups.GROUPID_ALLUSERS ) ) );
  }

}

/*
 * Applies a batch of team and channel edits in two passes over the changed teams. The first pass
 * only validates and throws a ClientMessageException on the first problem. It checks for non-empty
 * team and channel names, the cowork admin permission for new teams, admin rights on existing
 * teams, and that each existing channel still exists and belongs to that team. The second pass
 * deletes or rebuilds and saves each team, then each of its channels, replacing client-side
 * temporary IDs of new teams and channels with generated GUIDs. The response maps those temporary
 * IDs to the new ones so the client can rewrite its references.
 */
package com.inet.cowork.server.handler;

import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.CoWorkPermissions;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.cowork.api.ui.CoWorkHandler;
import com.inet.cowork.server.data.ChannelSettingsDescription;
import com.inet.cowork.server.data.SaveTeamSettingsRequest;
import com.inet.cowork.server.data.SaveTeamSettingsResponse;
import com.inet.cowork.server.data.TeamSettingsDescription;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.SuppressFBWarnings;

/**
 * Handler for saving the settings of a team and its channels.
 */
public class SaveTeamSettingsHandler extends CoWorkHandler<SaveTeamSettingsRequest, SaveTeamSettingsResponse> {

    /**
     * Save the settings of a team and its channels. Throw an exception if the user is not at least in the
     * administrator role of those teams where the settings were changed.
     *
     * @param httpServletRequest  The servlet request.
     * @param httpServletResponse The servlet response.
     * @param request             The request contains the changed Data as newly created teams, deleted teams,
     *                            changed channel description or changed user.
     * @return Receiver is a mapping for new created Teams with (oldTeamId,newTeamId) and a  mapping for new created
     * Channels with (oldChannelId,newChannelId)
     * @throws IOException when response data cannot be written
     */
    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Base64 image data will be stored in the model only." )
    public SaveTeamSettingsResponse saveTeamSettings( HttpServletRequest httpServletRequest,
                                                      HttpServletResponse httpServletResponse,
                                                      SaveTeamSettingsRequest request ) throws IOException {
        Map<String, String> teams = new HashMap<>();
        Map<String, String> channels = new HashMap<>();
        List<TeamSettingsDescription> changedTeams = request.getChangedTeams();
        // Nothing to save: both ID maps are returned empty.
        if( changedTeams == null || changedTeams.isEmpty() ) {
            return new SaveTeamSettingsResponse( teams, channels );
        }

        // verify rights and valid names before changing something
        for( TeamSettingsDescription teamSettings : changedTeams ) {
            // Because every check runs before any write, one invalid team rejects the whole batch
            // and nothing is saved.
            if( StringFunctions.isEmpty( teamSettings.getDisplayName() ) ) {
                throw new ClientMessageException( CoWorkI18n.MSG_SERVER.getMsg( "error.emptyteamname" ) );
            }
            Set<ChannelSettingsDescription> channelSettings = teamSettings.getChannels();
            for( ChannelSettingsDescription channelSetting : channelSettings ) {
                if( StringFunctions.isEmpty( channelSetting.getDisplayName() ) ) {
                    throw new ClientMessageException( CoWorkI18n.MSG_SERVER.getMsg( "error.emptychannelname" ) );
                }
            }
            // Stays null for a new team, so the check at the end of this loop rejects an existing
            // channel listed under a new team unless that channel's team ID is null too.
            GUID existingTeamId = null;
            if( teamSettings.isNew() ) {
                // may create team, this is permission or system admin
                if( !SystemPermissionChecker.checkAccess( CoWorkPermissions.PERMISSION_COWORK_ADMIN ) ) {
                    throw new ClientMessageException(
                            CoWorkI18n.MSG_SERVER.getMsg( "error.noteamadmin", teamSettings.getDisplayName() ) );
                }
            } else {
                // is team admin
                existingTeamId = GUID.valueOf( teamSettings.getId() );
                CoWorkTeam existingTeam = CoWorkManager.getInstance().getTeam( existingTeamId );
                // The team must still exist and report isAdmin(); otherwise the same "no team
                // admin" error is raised as for creation.
                if( existingTeam == null || !existingTeam.isAdmin() ) {
                    throw new ClientMessageException(
                            CoWorkI18n.MSG_SERVER.getMsg( "error.noteamadmin", teamSettings.getDisplayName() ) );
                }
            }
            for( ChannelSettingsDescription channelSetting : channelSettings ) {
                if( !channelSetting.isNew() ) {
                    CoWorkChannel existingChannel = CoWorkManager.getInstance().getChannel( GUID.valueOf( channelSetting.getId() ) );
                    if( existingChannel == null ) {
                        // An existing channel deleted in the meantime aborts the batch instead of
                        // being recreated.
                        throw new ClientMessageException( CoWorkI18n.MSG_SERVER.getMsg( "error.deletedchannel", channelSetting.getDisplayName() ) );
                    }
                    // The channel must belong to the team being edited, so admin rights on one
                    // team cannot be used to change a channel of another team.
                    if( !Objects.equals( existingChannel.getTeamId(), existingTeamId ) ) {
                        throw new ClientMessageException(
                                CoWorkI18n.MSG_SERVER.getMsg( "error.noteamadmin", teamSettings.getDisplayName() ) );
                    }
                }
            }
        }

        // now start with changing it
        for( TeamSettingsDescription teamSettings : changedTeams ) {
            // get/create the id
            String teamIdString = teamSettings.getId();
            if( teamSettings.isNew() ) {
                if( teamSettings.isDeleted() ) {
                    // A team created and deleted in the same dialog is skipped and gets no entry
                    // in the ID map.
                    continue; // do nothing if a new team was deleted instantly
                }
                String tempTeamId = teamIdString;
                teamIdString = GUID.generateNew().toString();
                // Records temporary ID to new GUID so the client can replace its placeholder.
                teams.put( tempTeamId, teamIdString );
            }
            GUID teamId = GUID.valueOf( teamIdString );

            // delete and continue
            if( teamSettings.isDeleted() ) {
                // Channels of a deleted team are not processed here.
                CoWorkManager.getInstance().deleteTeam( teamId );
                continue;
            }

            // create and update
            Set<GUID> teamMemberUsers = teamSettings.getMemberUsers() == null ? null : new HashSet<>( teamSettings.getMemberUsers().keySet() );
            // A null map stays null rather than becoming an empty set. Only the map keys, the
            // member IDs, are passed on, copied into a new set.
            Set<GUID> teamMemberGroups = teamSettings.getMemberGroups() == null ? null : new HashSet<>( teamSettings.getMemberGroups().keySet() );
            Set<GUID> teamAdminUsers = teamSettings.getAdminUsers() == null ? null : new HashSet<>( teamSettings.getAdminUsers().keySet() );
            Set<GUID> teamAdminGroups = teamSettings.getAdminGroups() == null ? null : new HashSet<>( teamSettings.getAdminGroups().keySet() );
            // The team is built from the request values and saved the same way for new and
            // existing teams, with the client's last-modified timestamp.
            CoWorkTeam team = CoWorkTeam.create( teamId, teamSettings.getDisplayName(), teamMemberUsers, teamMemberGroups, teamAdminUsers, teamAdminGroups );
            team.setLastModified( teamSettings.getLastModifiedTimestamp() );
            CoWorkManager.getInstance().saveTeam( team );

            for( ChannelSettingsDescription channelSettings : teamSettings.getChannels() ) {
                // get/create the id
                String idString = channelSettings.getId();
                if( channelSettings.isNew() ) {
                    String tempChannelId = idString;
                    idString = GUID.generateNew().toString();
                    // Unlike teams, a new channel gets a mapping entry even if it is deleted in
                    // the same request, because the put happens before the deletion check.
                    channels.put( tempChannelId, idString );
                }
                GUID id = GUID.valueOf( idString );
                // Only used to tell whether a deleted channel was ever stored; a new ID finds
                // nothing and the deletion is skipped.
                CoWorkChannel origChannel = CoWorkManager.getInstance().getChannel( id );

                // delete and continue
                if( channelSettings.isDeleted() ) {
                    if( origChannel == null ) {
                        // a new channel was created, but deleted before save changes
                        continue;
                    }
                    CoWorkManager.getInstance().deleteChannel( teamId, id );
                    continue;
                }

                // create and update
                Set<GUID> memberUsers = channelSettings.getMemberUsers() == null ? null : new HashSet<>( channelSettings.getMemberUsers().keySet() );
                Set<GUID> memberGroups = channelSettings.getMemberGroups() == null ? null : new HashSet<>( channelSettings.getMemberGroups().keySet() );
                CoWorkChannel channel;
                // Inherited channels are created without their own member sets; otherwise the
                // explicit users and groups are used.
                if( channelSettings.isMembersInherited() ) {
                    channel = CoWorkChannel.create( id, teamId, channelSettings.getDisplayName(), channelSettings.getDescription() );
                } else {
                    channel = CoWorkChannel.create( id, teamId, channelSettings.getDisplayName(), channelSettings.getDescription(),
                            memberUsers, memberGroups );
                }
                channel.setLastModified( channelSettings.getLastModifiedTimestamp() );

                // set the image
                String iconData = channelSettings.getIconData();
                // Only values starting with "data:" are read into bytes through a URL stream; for
                // null or any other value setIcon is not called.
                if( iconData != null && iconData.startsWith( "data:" ) ) {
                    // The stream is closed by try-with-resources. An IOException here propagates
                    // and stops the remaining saves, while teams and channels already processed
                    // stay saved.
                    try (InputStream inicon = new URL( iconData ).openStream()) {
                        channel.setIcon( IOFunctions.readBytes( inicon ) );
                    }
                }

                // save
                CoWorkManager.getInstance().saveChannel( channel );
            }
        }

        // Holds only entries for items that were new in the request.
        return new SaveTeamSettingsResponse( teams, channels );
    }

    @Override
    public String getMethodName() {
        return "cowork.saveteamsettings";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Base64 image data will be stored in the model only." )
    public SaveTeamSettingsResponse handle( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, SaveTeamSettingsRequest o ) throws IOException {
        // Delegates directly; all checks and saving happen in saveTeamSettings.
        return saveTeamSettings( httpServletRequest, httpServletResponse, o );
    }
}

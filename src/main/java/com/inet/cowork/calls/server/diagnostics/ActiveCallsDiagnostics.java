/*
 * Reports the calls that are running for a diagnostics view. getDetails gives a short entry with
 * the number of room ids the calls manager holds. getDetailTable gives one line per room channel,
 * sorted by team name and then by channel label, each showing the number of distinct users in that
 * call. Channels in the direct-message team have no name of their own, so their label is built
 * from the members' display names.
 */
package com.inet.cowork.calls.server.diagnostics;

import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.integration.diagnostics.CoWorkDetailTable;
import com.inet.cowork.api.integration.diagnostics.CoWorkDiagnosticsDetailProvider;
import com.inet.cowork.api.integration.diagnostics.CoWorkShortDetail;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.cowork.calls.CoWorkCallsServerPlugin;
import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.data.CallState;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * A diagnostics entry with information about the active users and the active call of all currently running calls.
 */
public class ActiveCallsDiagnostics implements CoWorkDiagnosticsDetailProvider {

    /**
     * The count is the size of the room id set at the moment of the call, so it can differ from
     * the table's line count if calls change in between.
     */
    @Override
    public List<CoWorkShortDetail> getDetails() {
        CoWorkShortDetail callCountsDetail = new CoWorkShortDetail( "cowork.integration.diagnostics.short.activecalls",
                                                                    CoWorkCallsManager.getInstance().getRoomIds().size() );
        return List.of( callCountsDetail );
    }

    @Nullable
    @Override
    public CoWorkDetailTable getDetailTable() {
        List<String> lines = new ArrayList<>();
        // Each room id is resolved to its channel before sorting, because the sort and the labels
        // need the team id and the members.
        List<CoWorkChannel> channels = CoWorkCallsManager.getInstance()
                                                         .getRoomIds()
                                                         .stream()
                                                         .map( guid -> CoWorkManager.getInstance().getChannel( guid ) )
                                                         .collect( Collectors.toList() );
        //sort the channels by team and channel name
        channels.sort( ( ch1, ch2 ) -> {
            // Teams are looked up again on every comparison rather than cached. The comparison
            // ignores case, so "alpha" sorts before "Beta".
            CoWorkTeam team1 = CoWorkManager.getInstance().getTeam( ch1.getTeamId() );
            CoWorkTeam team2 = CoWorkManager.getInstance().getTeam( ch2.getTeamId() );
            int compare = String.CASE_INSENSITIVE_ORDER.compare( team1.getDisplayName(), team2.getDisplayName() );
            if( compare != 0 ) {
                return compare;
            }
            return String.CASE_INSENSITIVE_ORDER.compare( getChannelLabel( ch1 ), getChannelLabel( ch2 ) );
        } );
        for( CoWorkChannel channel : channels ) {
            // Channels with no call states are skipped, so the table can have fewer lines than the
            // short count.
            Set<CallState> callStates = CoWorkCallsManager.getInstance().getCallStates( channel.getId() );
            if( callStates != null ) {
                // Users are counted, not clients. A user with a camera stream and a screen share,
                // plus one other user, gives 2.
                long activeUsers = callStates.stream().map( CallState::getUserId ).distinct().count();
                String channelLabel = CoWorkManager.getInstance().getTeam( channel.getTeamId() ).getDisplayName() + " - "
                    + getChannelLabel( channel ) + " (" + CoWorkCallsServerPlugin.MSG.getMsg( "cowork.integration.diagnostics.short.activecalls.participants",
                                                                                              activeUsers ) + ")";
                lines.add( channelLabel );
            }
        }
        return new CoWorkDetailTable( CoWorkCallsServerPlugin.MSG.getMsg( "cowork.integration.diagnostics.short." +
            "activecalls", 2 ), lines );
    }

    private String getChannelLabel( CoWorkChannel channel ) {
        if( CoWorkManager.DIRECTMESSAGE_TEAM_ID.equals( channel.getTeamId() ) ) {
            // build name from channel members
            String name = "";
            // Members without a user account are left out. Names are joined in member order, so
            // two members give "X / Y". If no account is found, the orphaned-channel message is
            // returned instead.
            for( GUID userId : channel.getMemberUserIds() ) {
                UserAccount account = UserManager.getInstance().getUserAccount( userId );
                if( account != null ) {
                    if( !name.isEmpty() ) {
                        name += " / ";
                    }
                    name += account.getDisplayName();
                }
            }
            if( !name.isEmpty() ) {
                return name;
            }
            return CoWorkI18n.MSG_SERVER.getMsg( "cowork.channel.orphaned" );
        }
        return channel.getDisplayName();
    }

}

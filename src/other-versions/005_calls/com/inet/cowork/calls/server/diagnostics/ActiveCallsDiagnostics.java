/*
 * Feeds the diagnostics dialog with the calls currently running: a short detail holding the number
 * of channels that have an active call, and a table with one row per such channel. Both read the
 * active channel IDs from the calls manager each time they are asked, so they show the state at
 * the moment of the query. The table turns each ID into a channel, sorts by team name and then by
 * channel label, and counts distinct users per call. describeChannel supplies the label for both
 * sorting and display, and joins member names for direct-message channels.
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
 * Exposes the currently active voice/video calls in the diagnostics dialog.
 */
public class ActiveCallsDiagnostics implements CoWorkDiagnosticsDetailProvider
{

    /**
     * Create a new detail provider to show active calls in the diagnostics dialog.
     */
    public ActiveCallsDiagnostics()
    {

    }

    /**
     * The count is the number of active channel IDs, not the number of participants: two channels
     * with three users each give 2.
     */
    @Override
    public List<CoWorkShortDetail> getDetails()
    {
        return List.of(
                        new CoWorkShortDetail( "cowork.integration.diagnostics.short.activecalls",
                                               CoWorkCallsManager.getInstance().getActiveChannelIds().size() ) );
    }

    @Override
    public @Nullable CoWorkDetailTable getDetailTable()
    {
        // Each row is a plain string of the form "Team - Channel (participants text)".
        List<String> rows = new ArrayList<>();
        List<CoWorkChannel> channels = CoWorkCallsManager.getInstance().getActiveChannelIds().stream()
                                                          .map( c -> CoWorkManager.getInstance().getChannel( c ) )
                                                          .collect( Collectors.toList() );
        // sort by team name first, then by channel name
        channels.sort( ( c1, c2 ) -> {
            CoWorkTeam t1 = CoWorkManager.getInstance().getTeam( c1.getTeamId() );
            CoWorkTeam t2 = CoWorkManager.getInstance().getTeam( c2.getTeamId() );
            // Team names are compared ignoring case, so "sales" and "Sales" tie and fall through
            // to the channel label comparison.
            int comparison = String.CASE_INSENSITIVE_ORDER.compare( t1.getDisplayName(), t2.getDisplayName() );
            if( comparison != 0 )
            {
                return comparison;
            }
            // The tie-break uses the same label that is shown in the row, so direct-message
            // channels sort by their joined member names.
            return String.CASE_INSENSITIVE_ORDER.compare( describeChannel( c1 ), describeChannel( c2 ) );
        } );

        for( CoWorkChannel coWorkChannel : channels )
        {
            Set<CallState> callStates = CoWorkCallsManager.getInstance().getCallStates( coWorkChannel.getId() );
            // A channel that has no call states when this lookup runs gets no row at all.
            if( callStates != null )
            {
                // count distinct participants (userIds), not total streams
                long participantCount = callStates.stream().map( CallState::getUserId ).distinct().count();
                // Example: three CallState entries from two users, one of whom has two streams,
                // give a participantCount of 2.
                rows.add( CoWorkManager.getInstance().getTeam( coWorkChannel.getTeamId() ).getDisplayName() + " - " +
                          describeChannel( coWorkChannel ) + " (" +
                          CoWorkCallsServerPlugin.MSG.getMsg( "cowork.integration.diagnostics.short.activecalls.participants", participantCount ) + ")" );
            }
        }
        // The table title reuses the message key of the short detail.
        return new CoWorkDetailTable(
                                      CoWorkCallsServerPlugin.MSG.getMsg( "cowork.integration.diagnostics.short.activecalls", 2 ),
                                      rows );
    }

    /**
     * Builds a human-readable name for a channel. For a direct-message channel the name is built from its member
     * user names.
     *
     * @param channel the channel.
     * @return the display name.
     */
    private String describeChannel( CoWorkChannel channel )
    {
        // For channels of the direct-message team, the label is built from member names instead of
        // the channel's display name.
        if( CoWorkManager.DIRECTMESSAGE_TEAM_ID.equals( channel.getTeamId() ) )
        {
            String name = "";
            for( GUID memberId : channel.getMemberUserIds() )
            {
                UserAccount account = UserManager.getInstance().getUserAccount( memberId );
                // Members with no user account are skipped, so they leave no empty slot between
                // separators.
                if( account != null )
                {
                    // The separator goes in only before the second and later names: members X and
                    // Y give "X / Y".
                    if( !name.isEmpty() )
                    {
                        name += " / ";
                    }
                    name += account.getDisplayName();
                }
            }
            // If no member has an account, the orphaned-channel message replaces what would
            // otherwise be an empty label.
            return name.isEmpty() ? CoWorkI18n.MSG_SERVER.getMsg( "cowork.channel.orphaned" ) : name;
        }
        return channel.getDisplayName();
    }

}

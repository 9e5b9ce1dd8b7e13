/*
 * Supplies the calls section of diagnostics: a short detail with the number of channels the calls
 * manager reports as active, and a table with one text row per active channel. Rows are sorted by
 * team display name, then by channel label, both case-insensitively. Each row shows the team, the
 * channel label and how many distinct users take part. Direct-message channels get a label built
 * from their members' display names.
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
 * Provides a detail for the active calls.
 */
public class ActiveCallsDiagnostics implements CoWorkDiagnosticsDetailProvider
{

  @Override
  public List<CoWorkShortDetail> getDetails()
  {
    // Counts active channel ids, not participants, and includes ids whose channel lookup would
    // fail.
    return List.of( new CoWorkShortDetail( "cowork.integration.diagnostics.short.activecalls",
                                           CoWorkCallsManager.getInstance().getActiveChannelIds().size() ) );
  }

  @Override
  public @Nullable CoWorkDetailTable getDetailTable()
  {
    List<String> activeCalls = new ArrayList<>();
    // Ids whose channel cannot be found are dropped here, so the table can have fewer rows than
    // the short count.
    List<CoWorkChannel> channels = CoWorkCallsManager.getInstance().getActiveChannelIds().stream().map( ( channelId ) -> CoWorkManager.getInstance().getChannel( channelId ) ).
                                                                        filter( ( channel ) -> channel != null ).collect( Collectors.toList() );
    // Orders by team name first and uses the channel label only on ties; for example, team "alpha"
    // sorts before "Beta" whatever the case.
    channels.sort( ( c1, c2 ) -> {
      CoWorkTeam t1 = CoWorkManager.getInstance().getTeam( c1.getTeamId() );
      CoWorkTeam t2 = CoWorkManager.getInstance().getTeam( c2.getTeamId() );
      int i = String.CASE_INSENSITIVE_ORDER.compare( t1.getDisplayName(), t2.getDisplayName() );
      if( i != 0 )
      {
        return i;
      }
      return String.CASE_INSENSITIVE_ORDER.compare( getChannelLabel( c1 ), getChannelLabel( c2 ) );
    } );
    for( CoWorkChannel channel : channels )
    {
      Set<CallState> states = CoWorkCallsManager.getInstance().getCallStates( channel.getId() );
      // A channel with no state set from the manager gets no row.
      if( states != null )
      {
        // Counts distinct user ids, so a user with several streams counts once: states from users
        // A, A and B give 2.
        long count = states.stream().map( s -> s.getUserId() ).distinct().count();
        activeCalls.add( CoWorkManager.getInstance().getTeam( channel.getTeamId() )
                                      .getDisplayName() + " - " + getChannelLabel( channel ) + " (" +
            CoWorkCallsServerPlugin.MSG.getMsg( "cowork.integration.diagnostics.short.activecalls.participants",
                                                count ) + ")" );
      }
    }
    // The table title reuses the short-detail key, passing the fixed argument 2.
    return new CoWorkDetailTable( CoWorkCallsServerPlugin.MSG.getMsg( "cowork.integration.diagnostics.short.activecalls",
                                                                      2 ), activeCalls );
  }

  private String getChannelLabel( CoWorkChannel channel )
  {
    // A direct-message channel is labelled by its members, joined with " / ", for example "Ann /
    // Bob"; members whose account cannot be found are skipped.
    if( CoWorkManager.DIRECTMESSAGE_TEAM_ID.equals( channel.getTeamId() ) )
    {
      String s = "";
      for( GUID id : channel.getMemberUserIds() )
      {
        UserAccount userAccount = UserManager.getInstance().getUserAccount( id );
        if( userAccount != null )
        {
          if( !s.isEmpty() )
          {
            s += " / ";
          }
          s += userAccount.getDisplayName();
        }
      }
      if( !s.isEmpty() )
      {
        return s;
      }
      // Used when no member account was found, including when the member list is empty.
      return CoWorkI18n.MSG_SERVER.getMsg( "cowork.channel.orphaned" );
    }
    else
    {
      return channel.getDisplayName();
    }
  }

}

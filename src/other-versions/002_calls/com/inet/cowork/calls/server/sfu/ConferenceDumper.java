/*
 * Writes a plain-text dump of all conferences for diagnostics: the conference count, then one
 * block per conference. Each block holds the channel id, the channel's display name when the
 * channel exists, the client count, the lowest bandwidth estimate among ChannelHandler
 * participants, and then each handler's own dump. Participants of other types are counted but not
 * dumped.
 */
package com.inet.cowork.calls.server.sfu;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.id.GUID;
import com.inet.shared.diagnostics.widgets.dump.SessionDump;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Dumper used by diagnostics. Dumps all conferences to the given writer.
 */
public class ConferenceDumper implements SessionDump
{

  @Override
  public void dump( @Nonnull Writer writer ) throws IOException
  {
    Collection<Conference<Participant>> conferences = CoWorkCallsManager.getInstance().getConferences();
    writer.append( "\n\nConferences: " ).append( String.valueOf( conferences.size() ) );
    for( Conference<Participant> conference : conferences )
    {
      dumpConference( writer, conference );
    }
  }

  private static void dumpConference( @Nonnull Writer writer, @Nonnull Conference<Participant> conference ) throws IOException
  {
    GUID channelId = conference.getChannelId();
    CoWorkChannel channel = CoWorkManager.getInstance().getChannel( channelId );
    writer.append( "\n" ).append( String.valueOf( channelId ) );
    if( channel != null )
    {
      writer.append( " '" ).append( channel.getDisplayName() ).append( '\'' ); // do not translate
    }
    Collection<Participant> participants = conference.getParticipants();
    writer.append( " clients=" ).append( String.valueOf( participants.size() ) );
    // Long.MAX_VALUE stands for "no estimate seen"; estimates of 800000 and 1200000 give
    // minBandwidth=800000bps.
    long min = Long.MAX_VALUE;
    for( Participant participant : participants )
    {
      if( participant instanceof ChannelHandler )
      {
        ChannelHandler sfu = (ChannelHandler)participant;
        BandwidthEstimator bandwidthEstimator = sfu.getBandwidthEstimator();
        // Handlers without an estimator add nothing to the minimum.
        if( bandwidthEstimator != null )
        {
          long estimation = bandwidthEstimator.getEstimatedBandwidth();
          if( estimation < min )
          {
            min = estimation;
          }
        }
      }
    }
    // The minBandwidth field is left out when no handler had an estimator.
    if( min < Long.MAX_VALUE )
    {
      writer.append( " minBandwidth=" ).append( String.valueOf( min ) ).append( "bps" ); // do not translate
    }
    // A second pass writes the per-handler detail after the whole summary line is complete.
    for( Participant participant : participants )
    {
      if( participant instanceof ChannelHandler )
      {
        ChannelHandler sfu = (ChannelHandler)participant;
        sfu.dump( writer );
      }
    }
  }

}

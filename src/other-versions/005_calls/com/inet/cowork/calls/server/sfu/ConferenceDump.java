/*
 * Writes a plain-text section about running conferences into a session dump. It starts with a
 * count line, then gives each conference its channel ID, its name if the channel still resolves,
 * its client count, the smallest stream bandwidth, and each SFU participant's own stats. dump
 * walks the calls returned by the calls manager and hands each registry to dumpConference. That
 * method passes over the participants twice: first to find the minimum bandwidth, then to append
 * the stats.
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
 * Provides a dump with information about the conferences: participants, minimal bandwidth.
 */
public class ConferenceDump implements SessionDump
{

    /**
     * Create a new instance.
     */
    public ConferenceDump()
    {
    }

    @Override
    public void dump( @Nonnull Writer writer ) throws IOException
    {
        Collection<ParticipantRegistry<Participant2>> conferences = CoWorkCallsManager.getInstance().getCalls();
        // The leading blank lines set this section apart from whatever the writer already holds.
        writer.append( "\n\nConferences: " ).append( String.valueOf( conferences.size() ) );

        for( ParticipantRegistry<Participant2> conference : conferences )
        {
            dumpConference( writer, conference );
        }
    }

    private static void dumpConference( @Nonnull Writer writer, @Nonnull ParticipantRegistry<Participant2> conference )
            throws IOException
    {
        GUID channelId = conference.getChannelId();
        CoWorkChannel channel = CoWorkManager.getInstance().getChannel( channelId );
        writer.append( "\n" ).append( String.valueOf( channelId ) );
        // A channel that no longer resolves is dumped by its ID alone.
        if( channel != null )
        {
            writer.append( " '" ).append( channel.getDisplayName() ).append( '\'' );
        }

        Collection<Participant2> participants = conference.getParticipants();
        writer.append( " clients=" ).append( String.valueOf( participants.size() ) );

        // Long.MAX_VALUE means "no bandwidth seen yet"; it stays there when no participant is an
        // SfuParticipant with a stream.
        long minBandwidth = Long.MAX_VALUE;
        for( Participant2 participant : participants )
        {
            // Only SfuParticipant instances supply a stream. Other participant kinds are counted
            // in clients= but add no bandwidth or stats.
            if( participant instanceof SfuParticipant sfuParticipant )
            {
                PeerStream stream = sfuParticipant.getStream();
                if( stream != null )
                {
                    long bandwidth = stream.getBandwidth();
                    if( bandwidth < minBandwidth )
                    {
                        minBandwidth = bandwidth;
                    }
                }
            }
        }
        // Example: streams at 300000 and 120000 bps give " minBandwidth=120000bps"; with no
        // streams the field is left out.
        if( minBandwidth < Long.MAX_VALUE )
        {
            writer.append( " minBandwidth=" ).append( String.valueOf( minBandwidth ) ).append( "bps" );
        }

        // A second pass appends the stats, so the summary fields of each conference come before
        // any participant details.
        for( Participant2 participant : participants )
        {
            if( participant instanceof SfuParticipant sfuParticipant )
            {
                sfuParticipant.writeStats( writer );
            }
        }
    }
}

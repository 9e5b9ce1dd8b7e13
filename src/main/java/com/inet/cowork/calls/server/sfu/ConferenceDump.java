/*
 * Writes a plain-text section about live calls into a session diagnostics dump. It starts with the
 * number of conferences. Each conference then gets its channel id, the channel's display name when
 * the channel still exists, its client count, and the debug information of each participant that
 * is an SfuPeer.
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
 * A dumper that adds the active conferences and their clients to the session dumps.
 */
public class ConferenceDump implements SessionDump {

  /**
   * {@inheritDoc}
   */
  @Override
  public void dump( @Nonnull Writer writer ) throws IOException {

    Collection<CallConference<Participant2>> conferences = CoWorkCallsManager.getInstance().getRooms();
    // The count line comes first, so an empty collection of rooms still yields a "Conferences: 0"
    // line.
    writer.append( "\n\nConferences: " ).append( String.valueOf( conferences.size() ) );
    for( CallConference<Participant2> conference : conferences ) {
      dumpConference( writer, conference );
    }
  }

  private static void dumpConference( @Nonnull Writer writer, @Nonnull CallConference<Participant2> conference ) throws IOException {
    GUID channelId = conference.getChannelId();
    CoWorkChannel channel = CoWorkManager.getInstance().getChannel( channelId );
    writer.append( "\n" ).append( String.valueOf( channelId ) );
    if( channel != null ) {
      writer.append( " '" ).append( channel.getDisplayName() ).append( '\'' );
    }
    Collection<Participant2> participants = conference.getParticipants();
    writer.append( " clients=" ).append( String.valueOf( participants.size() ) );
    for( Participant2 participant : participants ) {
      // Other participant types count toward the client total but write no details.
      if( participant instanceof SfuPeer ) {
        SfuPeer sfuPeer = (SfuPeer)participant;
        sfuPeer.writeDebugInfo( writer );
      }
    }
  }
}

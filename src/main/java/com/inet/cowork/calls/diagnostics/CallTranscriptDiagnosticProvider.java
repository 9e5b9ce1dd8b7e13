/*
 * Writes a plain-text part of the diagnostics dump about call transcription: a line with the
 * transcription service's mode and whether its provider is configured, then one indented line for
 * each room id that the calls manager reports, saying whether that channel is being transcribed.
 */
package com.inet.cowork.calls.diagnostics;

import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.sfu.transcript.CallTranscriptManager;
import com.inet.cowork.calls.server.sfu.transcript.TranscriptionService;
import com.inet.diagnostics.DiagnosticProvider;
import com.inet.id.GUID;
import com.inet.shared.diagnostics.widgets.dump.SessionDump;

import java.io.IOException;
import java.io.Writer;

import javax.annotation.Nonnull;

/**
 * Diagnostics of the call transcription: the configured mode, whether its provider is configured, and which active
 * calls are being transcribed.
 */
public class CallTranscriptDiagnosticProvider implements DiagnosticProvider, SessionDump {

    @Override
    public void dump( @Nonnull Writer writer ) throws IOException {
        TranscriptionService service = TranscriptionService.getInstance();
        // Every entry begins with "\n", so this part starts on a new line after the earlier dump
        // output.
        writer.append( "\nCall transcription: mode=" ).append( service.getMode() ).append( ", provider configured=" )
              .append( String.valueOf( service.isProviderConfigured() ) );
        // Each room id is passed on as a channel id; with no rooms, only the header line is
        // written.
        for( GUID channelId : CoWorkCallsManager.getInstance().getRoomIds() ) {
            writer.append( "\n  call " ).append( String.valueOf( channelId ) ).append( ": transcribing=" )
                  .append( String.valueOf( CallTranscriptManager.getInstance().isTranscribing( channelId ) ) );
        }
    }
}

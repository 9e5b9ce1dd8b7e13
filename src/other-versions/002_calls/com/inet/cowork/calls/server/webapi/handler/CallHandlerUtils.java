package com.inet.cowork.calls.server.webapi.handler;

import com.inet.cowork.calls.server.data.CallState;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;

import jakarta.servlet.http.HttpServletResponse;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Small helper methods shared by the call REST handlers.
 * These methods house repeated response-status and audio-state handling that is identical
 * across the individual endpoint implementations.
 */
public final class CallHandlerUtils
{
  /**
   * Sets the 400 status on the response and returns the exception so callers can write "throw
   * badRequest(...)".
   */
  @Nonnull
  public static ClientMessageException badRequest( @Nonnull HttpServletResponse response, @Nonnull ClientMessageException exception )
  {
    response.setStatus( HttpServletResponse.SC_BAD_REQUEST );
    return exception;
  }

  /**
   * Same as above but wraps the message in a new ClientMessageException.
   */
  @Nonnull
  public static ClientMessageException badRequest( @Nonnull HttpServletResponse response, @Nonnull String message )
  {
    response.setStatus( HttpServletResponse.SC_BAD_REQUEST );
    return new ClientMessageException( message );
  }

  public static void noContent( @Nonnull HttpServletResponse response )
  {
    response.setStatus( HttpServletResponse.SC_NO_CONTENT );
  }

  /**
   * Applies the optional audio settings from the request onto the selected call states.
   * Video behavior is kept as the current value.
   */
  @Nonnull
  public static Set<CallState> withAudioSettings( @Nonnull Set<CallState> states, @Nullable Boolean muted, @Nullable Boolean silent )
  {
    // A linked set keeps the iteration order of the input states in the result.
    LinkedHashSet<CallState> updatedStates = new LinkedHashSet<>();
    for( CallState state : states )
      updatedStates.add( withAudioSettings( state, muted, silent, null ) );
    return updatedStates;
  }

  /**
   * Applies the optional audio settings from the request onto the selected call states for each user.
   */
  @Nonnull
  public static Map<GUID, Set<CallState>> withAudioSettings( @Nonnull Map<GUID, Set<CallState>> statesByUser, @Nullable Boolean muted, @Nullable Boolean silent )
  {
    // Keeps the input order of users; every user key is kept, even one with an empty set.
    LinkedHashMap<GUID, Set<CallState>> updatedByUser = new LinkedHashMap<>();
    statesByUser.forEach( ( guid, states ) -> updatedByUser.put( guid, withAudioSettings( states, muted, silent ) ) );
    return updatedByUser;
  }

  /**
   * Creates a copied call state with the provided audio and video flags.
   * Missing flags keep their current values.
   */
  @Nonnull
  public static CallState withAudioSettings( @Nonnull CallState state, @Nullable Boolean muted, @Nullable Boolean silent, @Nullable Boolean video )
  {
    // A new state is built rather than changed in place; identity, stream and start time are
    // copied unchanged.
    CallState updated = new CallState( state.getClientId(), state.getUserId(), state.isScreen(),
                                       muted != null ? muted : state.isMuted(),
                                       silent != null ? silent : state.isSilent(),
                                       video != null ? video : state.isVideo(),
                                       state.getStreamId(), state.getCallStartTime(), state.isDiagnostic() );
    // Connected and failed flags are not constructor arguments, so they are carried over here;
    // leaving these out would reset them on the copy.
    if( state.isConnected() )
      updated.setConnected();
    if( state.isFailed() )
      updated.setFailed();
    return updated;
  }
}

/*
 * Call-wide participant registry. createParticipant delegates to createClientChannel, which
 * subclasses may override; here it builds an SfuClientChannel bound to this registry and ignores
 * the isClient flag.
 */
package com.inet.cowork.calls.server.sfu;

import com.inet.id.GUID;

import javax.annotation.Nonnull;

/**
 * Channel to register all participants for one call.
 */
public class SfuChannel extends ParticipantRegistry
{

  public SfuChannel( @Nonnull GUID channelId )
  {
    super( channelId );
  }

  protected @Nonnull SfuClientChannel createClientChannel( @Nonnull String clientId, boolean isClient )
  {
    return new SfuClientChannel( this, clientId );
  }

  @Override
  protected @Nonnull Participant2 createParticipant( @Nonnull String clientId, boolean isClient )
  {
    return createClientChannel( clientId, isClient );
  }

}

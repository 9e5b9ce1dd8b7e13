/*
 * SFU call participant that passes its signaling back through CoWorkCallsManager.PersistenceEvent.
 * Answer SDP goes to its own client id, and a removed stream's transaction id is sent as an ICE
 * candidate event together with the registry's channel id.
 */
package com.inet.cowork.calls.server.sfu;

import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.data.CallSdpData;

import javax.annotation.Nonnull;

public class SfuClientChannel extends Participant2
{

  public SfuClientChannel( @Nonnull SfuChannel channel, @Nonnull String clientId )
  {
    super( channel, clientId );
  }

  @Override
  public void handleSdp( @Nonnull CallSdpData responseSdp )
  {
    CoWorkCallsManager.PersistenceEvent.sendSdp( getClientId(), responseSdp, false );
  }

  @Override
  public void onStreamRemoved( @Nonnull String transactionId )
  {
    CoWorkCallsManager.PersistenceEvent.sendICECandidate( getRegistry().getChannelId(), getClientId(), transactionId );
  }
}

/*
 * Checks a request to open a channel from a link and sends the connection one of three replies:
 * "cowork.channelnotfound", "cowork.messagenotfound" or "cowork.channelaccessgranted". The channel
 * ID is parsed first. Then the optional message ID is checked for GUID syntax, and only after that
 * is the channel looked up. Each failed step sends its reply and returns, so later checks are
 * skipped.
 */
package com.inet.cowork.server.event;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.server.data.CheckChannelAccessRequestAndResponse;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;

import java.io.IOException;

/**
 * The client request to open a channel from an external or internal link.
 * Check that the channel exists (and is available) and if a message is given check that the message id is valid.
 */
public class CheckChannelAccessEvent extends PermissionCheckedEvent<CheckChannelAccessRequestAndResponse> {

    @Override
    public void process( WebSocketEventHandler eventHandler, WebsocketConnection websocketConnection,
                            CheckChannelAccessRequestAndResponse request ) throws IOException
    {
        String channelId = request.getChannelId();
        GUID channelGuid;
        try {
            // A malformed ID throws IllegalArgumentException, and the reply then carries the raw
            // string, since no GUID could be built.
            channelGuid = GUID.valueOf( channelId );
        } catch( IllegalArgumentException e ) {
            eventHandler.sendEvent( websocketConnection.getPollingID(), () -> {
                return new WebSocketEventData( "cowork.channelnotfound", channelId );
            } );
            return;
        }
        String messageId = request.getMessageId();
        // An empty message ID skips this check, so a link to a channel alone is accepted.
        if( !StringFunctions.isEmpty( messageId ) ) {
            try {
                // The parsed value is thrown away: only the syntax is checked, not whether such a
                // message exists.
                GUID.valueOf( messageId );
            } catch( IllegalArgumentException e ) {
                eventHandler.sendEvent( websocketConnection.getPollingID(), () -> {
                    return new WebSocketEventData( "cowork.messagenotfound", messageId );
                } );
                return;
            }
        }

        CoWorkChannel channel = CoWorkManager.getInstance().getChannel( channelGuid );
        // A channel that exists but is not available gets the same reply as a missing one, so the
        // client cannot tell the two cases apart.
        if( channel == null || !channel.isAvailable() ) {
            eventHandler.sendEvent( websocketConnection.getPollingID(), () -> new WebSocketEventData( "cowork.channelnotfound", channelGuid ) );
        } else {
            // The granted reply sends back the whole request, so the client receives the channel
            // and message IDs it asked for.
            eventHandler.sendEvent( websocketConnection.getPollingID(), () -> new WebSocketEventData( "cowork.channelaccessgranted", request ) );
        }
    }

    @Override
    public String getEventName() {
        return "cowork.checkchannelaccess";
    }
}

package com.inet.cowork.calls.server.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.cowork.calls.server.data.CallState;
import com.inet.id.GUID;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The calls of the current user, per channel.
 */
@JsonData
@Schema( description = "The calls of the current user, per channel" )
public class UserCallsResponseData {

    @ArraySchema( schema = @Schema( implementation = CallsResponseData.class ) )
    private List<CallsResponseData> channels;

    private UserCallsResponseData() {
        // used by the JSON parser
    }

    /**
     * Creates the answer for the calls of a user.
     * @param calls the call states per channel id
     * @return the answer
     */
    @Nonnull
    public static UserCallsResponseData from( @Nonnull Map<GUID, Set<CallState>> calls ) {
        UserCallsResponseData data = new UserCallsResponseData();
        data.channels = new ArrayList<>();
        // One entry per map key in the map's iteration order; only the calls within a channel are
        // sorted. A null state set gives an empty calls list.
        calls.forEach( ( channelId, states ) -> data.channels.add( CallsResponseData.from( channelId, states ) ) );
        return data;
    }

    /**
     * Returns the calls per channel.
     * @return the channels with calls
     */
    public List<CallsResponseData> getChannels() {
        return channels;
    }
}

package com.inet.cowork.calls.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Data for a join call request sent from the server
 */
@JsonData
public class JoinCallFromServerData {
    
    /**
     * Tells the client which kind of media to join with when the server starts the join.
     */
    public enum JoinType {
        AUDIO,
        VIDEO,
        SCREEN
    }

    private GUID channelId;

    private JoinType joinType;


    /**
     * For the JSON reader: a client's join request (CallJoinEvent) comes as this data too, read with the getters.
     */
    @SuppressWarnings( "unused" )
    private JoinCallFromServerData() {
        // JsonData-Supplier
    }

    public JoinCallFromServerData( GUID channelID, JoinType joinType ) {
        this.channelId = channelID;
        this.joinType = joinType;
    }

    /**
     * Returns the channel of the call.
     * @return the channel id
     */
    public GUID getChannelId() {
        return channelId;
    }

    /**
     * Returns how to join.
     * @return the join type
     */
    public JoinType getJoinType() {
        return joinType;
    }
}

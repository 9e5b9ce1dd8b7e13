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
     * Write-only data for the client; there are no getters.
     */
    public JoinCallFromServerData( GUID channelID, JoinType joinType ) {
        this.channelId = channelID;
        this.joinType = joinType;
    }
}

package com.inet.cowork.calls.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.Set;

/**
 * A set of participants for a specific channel.
 */
@SuppressWarnings("unused") // send to client
@JsonData
public class ParticipantsInChannel {

    /**
     * Output-only wrapper; the set is kept as given, without a copy.
     */
    private GUID             channelId;

    /**
     * Participant does not override equals, so the set tells entries apart by object identity
     * only.
     */
    private Set<Participant> participants;

    /**
     * Create a new instance
     * 
     * @param channelId the id of the channel
     * @param participants the participants
     */
    public ParticipantsInChannel( GUID channelId, Set<Participant> participants ) {
        this.channelId = channelId;
        this.participants = participants;
    }


}

package com.inet.cowork.calls.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * A participant stream of a call conference: the client and its user. The conference keeps these for the clients
 * whose hand is raised; two entries are equal when client and user are.
 */
@JsonData
public class CallStatsData {

    private String clientId;

    private GUID   userId;

    /**
     * Creates the entry.
     * @param clientId the client of the participant
     * @param userId the user of the participant
     */
    public CallStatsData( String clientId, @Nullable GUID userId ) {
        this.clientId = clientId;
        this.userId = userId;
    }

    /**
     * Returns the client.
     * @return the client id
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * Returns the user.
     * @return the user id
     */
    @Nullable
    public GUID getUserId() {
        return userId;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal entries land in the same bucket of the
        // conference's hash sets.
        return Objects.hash( clientId, userId );
    }

    @Override
    public boolean equals( @Nullable Object obj ) {
        // A null user equals only a null user, and because of instanceof an instance of a subclass
        // can be equal too.
        return obj instanceof CallStatsData && Objects.equals( clientId, ( (CallStatsData)obj ).clientId ) && Objects.equals( userId, ( (CallStatsData)obj ).userId );
    }
}

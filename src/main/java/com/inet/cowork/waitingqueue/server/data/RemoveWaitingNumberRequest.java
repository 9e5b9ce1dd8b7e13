package com.inet.cowork.waitingqueue.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Request of the room user to remove a waiting number from their queue, as done (accepted) or not.
 */
@JsonData
public class RemoveWaitingNumberRequest
{

    /**
     * The waiting user whose request is removed; the queue owner is always the current session
     * user.
     */
    private GUID    userId;

    /**
     * True makes the handler call acceptRequest, false removeRequest.
     */
    private boolean accept;

    private RemoveWaitingNumberRequest()
    {
        // for de-serialization
    }

    /**
     * @return the user whose request is removed
     */
    public GUID getUserId()
    {
        return userId;
    }

    /**
     * @return true if the request is accepted, which notifies its user
     */
    public boolean isAccept()
    {
        return accept;
    }
}

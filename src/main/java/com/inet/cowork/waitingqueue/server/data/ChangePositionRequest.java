package com.inet.cowork.waitingqueue.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Request of the room user to move a waiting number in their queue.
 */
@JsonData
public class ChangePositionRequest
{

    /**
     * The waiting user whose request moves; the queue owner is never sent but always taken from
     * the current session.
     */
    private GUID    userId;

    private boolean moveFirst;

    private ChangePositionRequest()
    {
        // for de-serialization
    }

    /**
     * @return the user whose request is moved
     */
    public GUID getUserId()
    {
        return userId;
    }

    /**
     * @return true to move the request to the front, false to the end
     */
    public boolean isMoveFirst()
    {
        return moveFirst;
    }
}

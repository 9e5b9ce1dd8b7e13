package com.inet.cowork.calls.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Details about who is in a call
 */
@SuppressWarnings("unused") // send to client
@JsonData
public class Participant {

    /**
     * Output-only snapshot for the client; nothing reads these fields on the server, hence the
     * unused warning is suppressed.
     */
    private String  clientId;

    private GUID    userId;

    private String  displayName;

    private boolean muted;

    private boolean screen;

    private boolean silent;

    /**
     * Holds the stream id, the same value CallState calls streamId.
     */
    private String  msid;

    private long    callStartTime;

    /**
     * failed and connected are copied as separate flags, so both may be true at once.
     */
    private boolean failed;

    private boolean connected;


    /**
     * Create a new instance.
     * 
     * @param clientId who id.
     * @param userId his user id
     * @param displayName the display name
     * @param screen is it a screen
     * @param muted if the user is muted
     * @param silent if silent
     * @param msid the msid of the stream
     * @param callStartTime when the call was started
     * @param failed is failed
     * @param connected is connected
     */
    public Participant( String clientId,
                        GUID userId,
                        String displayName,
                        boolean screen,
                        boolean muted,
                        boolean silent,
                        String msid,
                        long callStartTime,
                        boolean failed,
                        boolean connected ) {
        // The parameter order (screen before muted) differs from CallState's, so take care when
        // passing the booleans.
        this.clientId = clientId;
        this.userId = userId;
        this.displayName = displayName;
        this.screen = screen;
        this.muted = muted;
        this.silent = silent;
        this.msid = msid;
        this.callStartTime = callStartTime;
        this.failed = failed;
        this.connected = connected;
    }

}

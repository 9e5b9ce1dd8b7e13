package com.inet.cowork.calls.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * The call state to identify users and their clients for a given channel.
 */
@JsonData
public class CallState {

    /**
     * Together with userId and streamId this makes up the identity used by equals and hashCode.
     */
    private String   clientId;

    private GUID     userId;

    /**
     * A screen share gets its own state next to the same client's camera stream, and the two are
     * told apart by streamId.
     */
    private boolean  screen;

    private boolean  muted;

    private boolean  silent;

    private boolean  video;

    private String   streamId;

    /**
     * Stored as passed in; the constructor does no unit or range check.
     */
    private long     callStartTime;

    /**
     * connected and failed start out false and can only be set to true; nothing here clears them
     * again.
     */
    private boolean  connected;

    private boolean  failed;


    private CallState() {
        // only JsonData
    }

    /**
     * Create a new instance
     * 
     * @param id the session ID
     * @param userId the id of the user
     * @param screen true if it is a screen
     * @param muted true if muted
     * @param silent is the conversation silent
     * @param video does it transfer video
     * @param streamId the stream ID
     * @param callStartTime the time the call was started
     */
    public CallState( String id,
               GUID userId,
               boolean screen,
               boolean muted,
               boolean silent,
               boolean video,
               String streamId,
               long callStartTime ) {
        this.clientId = id;
        this.userId = userId;
        this.screen = screen;
        this.muted = muted;
        this.silent = silent;
        this.video = video;
        this.streamId = streamId;
        this.callStartTime = callStartTime;
    }

    /**
     * Get the client-id
     * 
     * @return the id
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * Get the user id
     * 
     * @return the user id
     */
    public GUID getUserId() {
        return userId;
    }

    /**
     * Is this an Screen-Id
     * 
     * @return true if screen data
     */
    public boolean isScreen() {
        return screen;
    }

    /**
     * Is this muted
     * 
     * @return true if muted
     */
    public boolean isMuted() {
        return muted;
    }

    /**
     * Is this silent
     * 
     * @return true if silenced
     */
    public boolean isSilent() {
        return silent;
    }

    /**
     * Is this video
     * 
     * @return true if video
     */
    public boolean isVideo() {
        return video;
    }

    /**
     * Get the streamId
     * 
     * @return the stream id
     */
    public String getStreamId() {
        return streamId;
    }


    /**
     * Get the call start time
     * 
     * @return the time
     */
    public long getCallStartTime() {
        return callStartTime;
    }

    /**
     * Set to connected
     */
    public void setConnected() {
        // One-way flag; a state that later fails keeps connected true as well, so readers have to
        // look at both flags.
        connected = true;
    }

    /**
     * Set to failed
     */
    public void setFailed() {
        failed = true;
    }

    /**
     * Is connected
     * 
     * @return true if connected
     */
    public boolean isConnected() {
        return connected;
    }

    /**
     * Is failed
     * 
     * @return true if failed
     */
    public boolean isFailed() {
        return failed;
    }

    /**
     * Only the identity fields are hashed, so changing connected or failed never moves an entry
     * inside a hash set.
     */
    @Override
    public int hashCode() {
        return Objects.hash( clientId, userId, streamId );
    }

    /**
     * Two states for the same client, user and stream are equal even if their mute, video or flag
     * values differ, so adding an updated state to a set does not replace the old one.
     */
    @Override
    public boolean equals( @Nullable Object obj ) {
        if( this == obj ) {
            return true;
        }
        if( obj == null ) {
            return false;
        }
        // Uses the exact class instead of instanceof, so a subclass never equals a CallState.
        if( getClass() != obj.getClass() ) {
            return false;
        }
        CallState other = (CallState)obj;
        return Objects.equals( clientId, other.clientId ) && Objects.equals( userId, other.userId )
            && Objects.equals( streamId, other.streamId );
    }

}

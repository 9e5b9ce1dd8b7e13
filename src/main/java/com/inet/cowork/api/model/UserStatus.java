package com.inet.cowork.api.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The online status a user has set, with the custom status text and the flags of plugins (e.g. "activecall").
 */
@JsonData
public class UserStatus
{
    private GUID         id;

    private OnlineStatus status;

    private String       customStatus;

    /**
     * Can only be null after de-serialization, since the constructor always sets it; getFlags
     * covers that case.
     */
    private Set<String>  flags;

    /**
     * Not set by the constructor, so a new status starts as not idle.
     */
    private boolean      idle;

    /**
     * for de-serialization
     */
    private UserStatus()
    {
    }

    /**
     * Creates a new instance.
     * 
     * @param id the id of the user
     * @param status the online status
     * @param customStatus the custom status text
     * @param flags the flags; this set itself is kept, null gives a new empty set
     */
    public UserStatus( GUID id, OnlineStatus status, @Nullable String customStatus, @Nullable Set<String> flags )
    {
        this.id = id;
        this.status = status;
        this.customStatus = customStatus;
        // The caller's set is kept, not copied, so changes to it show here and the other way
        // round.
        this.flags = flags != null ? flags : new HashSet<>();
    }

    /**
     * @return the id of the user
     */
    public GUID getId()
    {
        return id;
    }

    /**
     * @return the online status
     */
    public OnlineStatus getStatus()
    {
        return status;
    }

    /**
     * @param status the online status
     */
    public void setStatus( OnlineStatus status )
    {
        this.status = status;
    }

    /**
     * @return the custom status text or null
     */
    public String getCustomStatus()
    {
        return customStatus;
    }

    /**
     * @return the live, never null set of flags
     */
    public Set<String> getFlags()
    {
        if( flags == null )
        {
            // Stored back into the field, so later changes through the returned set stay in this
            // status.
            flags = new HashSet<>();
        }
        return flags;
    }

    /**
     * @return true if all clients of the user are idle
     */
    public boolean isIdle()
    {
        return idle;
    }

    /**
     * @param idle true if all clients of the user are idle
     */
    public void setIdle( boolean idle )
    {
        this.idle = idle;
    }
}

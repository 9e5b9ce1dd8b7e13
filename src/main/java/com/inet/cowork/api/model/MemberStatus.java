package com.inet.cowork.api.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.Set;

/**
 * A member of a channel with the status shown to the other members.
 */
@JsonData
public class MemberStatus
{
    private GUID         id;

    private String       displayName;

    /**
     * Kept as given; nothing here maps invisible to offline.
     */
    private OnlineStatus status;

    private String       customStatus;

    private boolean      idle;

    private Set<String>  flags;

    /**
     * for de-serialization
     */
    private MemberStatus()
    {
    }

    /**
     * Creates a new instance.
     * 
     * @param id the id of the user
     * @param displayName the display name of the user
     * @param status the online status
     * @param customStatus the custom status text
     * @param idle true if the user is idle
     * @param flags the flags of the user status
     */
    public MemberStatus( GUID id, String displayName, OnlineStatus status, String customStatus, boolean idle, Set<String> flags )
    {
        this.id = id;
        this.displayName = displayName;
        this.status = status;
        this.customStatus = customStatus;
        this.idle = idle;
        // Kept as given without a null check, so getFlags can return null, unlike
        // UserStatus.getFlags.
        this.flags = flags;
    }

    /**
     * @return the id of the user
     */
    public GUID getId()
    {
        return id;
    }

    /**
     * @return the display name of the user
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * @return the online status
     */
    public OnlineStatus getStatus()
    {
        return status;
    }

    /**
     * @return the custom status text
     */
    public String getCustomStatus()
    {
        return customStatus;
    }

    /**
     * @return true if the user is idle
     */
    public boolean isIdle()
    {
        return idle;
    }

    /**
     * @return the flags of the user status
     */
    public Set<String> getFlags()
    {
        return flags;
    }
}

package com.inet.cowork.server.mobile;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * The response that provides basic data for the mobile client.
 */
@JsonData
public class MobileInitResponse
{
    /** The version of Cowork. */
    private String coWorkVersion;

    /** The user ID. */
    private GUID userId;

    /** The user display name. */
    private String displayName;

    /** A list of loaded plugins. */
    private String[] loadedPlugins;

    /** If the server is in recovery mode. */
    private boolean isRecovery;

    /** Whether a guest account is available. */
    private boolean guestAccountAvailable;

    /** Whether the user currently is a guest account. */
    private boolean isGuest;

    /** The server session UID. */
    private GUID serverSessionUID;

    /**
     * Create a new response object.
     *
     * @param coWorkVersion the version
     * @param userId the user id
     * @param displayName the display name
     */
    public MobileInitResponse( String coWorkVersion, GUID userId, String displayName )
    {
        // The three constructor values are always set; the remaining fields stay null or false
        // until their setters are called.
        this.coWorkVersion = coWorkVersion;
        this.userId = userId;
        this.displayName = displayName;
    }

    /**
     * Set the loaded plugins.
     *
     * @param loadedPlugins the loaded plugins
     */
    public void setLoadedPlugins( String[] loadedPlugins )
    {
        // The array reference is stored as passed, so later changes by the caller show up in the
        // response.
        this.loadedPlugins = loadedPlugins;
    }

    /**
     * Set the recovery flag.
     *
     * @param isRecovery the recovery flag
     */
    public void setRecovery( boolean isRecovery )
    {
        this.isRecovery = isRecovery;
    }

    /**
     * Set the guest account flag.
     *
     * @param guestAccountAvailable the guest account flag
     */
    public void setGuestAccountAvailable( boolean guestAccountAvailable )
    {
        this.guestAccountAvailable = guestAccountAvailable;
    }

    /**
     * Set if the user currently is a guest account.
     */
    public void setGuest( boolean isGuest )
    {
        this.isGuest = isGuest;
    }

    /**
     * Set the server session UID.
     */
    public void setServerSessionUID( GUID serverSessionUID )
    {
        // A null value is accepted and leaves the field empty in the JSON.
        this.serverSessionUID = serverSessionUID;
    }
}

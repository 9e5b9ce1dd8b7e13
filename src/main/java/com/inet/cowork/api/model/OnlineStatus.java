package com.inet.cowork.api.model;

/**
 * The online status a user shows to the other users. The names are sent to the client and stored as they are.
 */
public enum OnlineStatus
{
    /** connected and available */
    online,
    /** not connected */
    offline,
    /** connected, but shown to the other users as offline */
    invisible,
    /** away from the keyboard */
    away,
    /** do not disturb */
    dnd
}

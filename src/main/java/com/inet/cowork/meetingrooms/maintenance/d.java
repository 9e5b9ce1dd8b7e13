/*
 * Adds the meeting rooms section to the maintenance application, with its title taken from the
 * maintenance messages and its content from the named HTML file.
 */
package com.inet.cowork.meetingrooms.maintenance;

import com.inet.cowork.meetingrooms.CoWorkMeetingRoomsServerPlugin;
import com.inet.maintenance.api.MaintenanceExtension;

/**
 * The "Meeting Rooms" section of the maintenance application, shown by "cowork.meetingrooms.maintenance.html".
 */
public class d implements MaintenanceExtension
{
    @Override
    public String getDisplayName()
    {
        // The title is looked up by key.
        return CoWorkMeetingRoomsServerPlugin.MSG_MAINTENANCE.getMsg( "cowork.meetingrooms.maintenance.title" );
    }

    @Override
    public String getHtmlFileName()
    {
        return "cowork.meetingrooms.maintenance.html";
    }
}

// Stands in for the host platform (com.inet.notification); written from the project's calls, see README.
package com.inet.notification;

import com.inet.id.GUID;

/**
 * Stand-in for the host platform type NotificationManager.
 */
public class NotificationManager {
    public static NotificationManager getInstance() {
        return null;
    }

    public void sendNotification( GUID userId, Notification notification ) {
    }
}

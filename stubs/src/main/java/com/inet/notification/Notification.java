// Stands in for the host platform (com.inet.notification); written from the project's calls, see README.
package com.inet.notification;

/**
 * Stand-in for the host platform type Notification.
 */
public class Notification {
    public Notification( String title, String message ) {
    }

    public void setId( Object id ) {
    }

    public void setTargetUrl( String url ) {
    }

    public void setGroupingKey( String key ) {
    }

    public void setCritical( boolean critical ) {
    }
}

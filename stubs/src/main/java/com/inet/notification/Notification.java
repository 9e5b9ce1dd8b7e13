// Stands in for the host platform (com.inet.notification); written from the project's calls, see README.
package com.inet.notification;

/**
 * A notification for a user: a title and a message, with an optional id, target URL, grouping key and critical flag.
 */
public class Notification {

    private final String title;

    private final String message;

    private Object id;

    private String targetUrl;

    private String groupingKey;

    private boolean critical;

    /**
     * Creates the notification.
     * @param title the title
     * @param message the message text
     */
    public Notification( String title, String message ) {
        this.title = title;
        this.message = message;
    }

    /**
     * Sets the id; notifications of the same id belong together.
     * @param id the id
     */
    public void setId( Object id ) {
        this.id = id;
    }

    /**
     * Sets the URL the client opens for this notification.
     * @param url the URL relative to the application
     */
    public void setTargetUrl( String url ) {
        this.targetUrl = url;
    }

    /**
     * Sets the key by which the client groups notifications.
     * @param key the key
     */
    public void setGroupingKey( String key ) {
        this.groupingKey = key;
    }

    /**
     * Sets whether the notification is shown even when the client is busy.
     * @param critical true for critical
     */
    public void setCritical( boolean critical ) {
        this.critical = critical;
    }

    /** @return the title (host-internal) */
    public String getTitle() {
        return title;
    }

    /** @return the message (host-internal) */
    public String getMessage() {
        return message;
    }

    /** @return the id or null (host-internal) */
    public Object getId() {
        return id;
    }

    /** @return the target URL or null (host-internal) */
    public String getTargetUrl() {
        return targetUrl;
    }

    /** @return the grouping key or null (host-internal) */
    public String getGroupingKey() {
        return groupingKey;
    }

    /** @return whether it is critical (host-internal) */
    public boolean isCritical() {
        return critical;
    }
}

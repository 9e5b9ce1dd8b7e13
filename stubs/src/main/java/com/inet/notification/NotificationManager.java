// Stands in for the host platform (com.inet.notification); written from the project's calls, see README.
package com.inet.notification;

import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the last notifications of each user and pushes every new one as event "notification" to the user's open connections.
 */
public class NotificationManager {

    private static final int MAX_PER_USER = 100;

    private static final NotificationManager INSTANCE = new NotificationManager();

    private final Map<GUID, LinkedList<Notification>> notifications = new ConcurrentHashMap<>();

    /**
     * Returns the single instance.
     * @return the manager
     */
    public static NotificationManager getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps a notification for a user and pushes it to the user's open connections.
     * @param userId the recipient
     * @param notification the notification
     */
    public void sendNotification( GUID userId, Notification notification ) {
        if( userId == null || notification == null ) {
            return;
        }
        LinkedList<Notification> list = notifications.computeIfAbsent( userId, id -> new LinkedList<>() );
        synchronized( list ) {
            list.add( notification );
            if( list.size() > MAX_PER_USER ) {
                list.removeFirst();
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put( "title", notification.getTitle() );
        data.put( "message", notification.getMessage() );
        data.put( "targetUrl", notification.getTargetUrl() );
        data.put( "groupingKey", notification.getGroupingKey() );
        data.put( "critical", notification.isCritical() );
        WebSocketEventHandler handler = WebSocketEventHandler.getInstance();
        for( WebsocketConnection connection : handler.getConnections( userId ) ) {
            handler.sendEvent( connection.getPollingID(), () -> new WebSocketEventData( "notification", data ) );
        }
    }

    /**
     * Returns the kept notifications of a user, oldest first (host-internal, for tests).
     * @param userId the user
     * @return a copy of the list
     */
    public List<Notification> getNotifications( GUID userId ) {
        LinkedList<Notification> list = userId == null ? null : notifications.get( userId );
        if( list == null ) {
            return new ArrayList<>();
        }
        synchronized( list ) {
            return new ArrayList<>( list );
        }
    }
}

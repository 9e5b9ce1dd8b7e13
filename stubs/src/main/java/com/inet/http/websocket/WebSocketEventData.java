// Stands in for the host platform (com.inet.http.websocket); written from the project's calls, see README.
package com.inet.http.websocket;

import com.inet.lib.json.Json;

/**
 * An outgoing event: its name and its payload, sent to the client as JSON <code>{"event": name, "data": payload}</code>.
 */
public class WebSocketEventData {

    private final String eventName;

    private final Object data;

    /**
     * Creates the event.
     * @param eventName the event name
     * @param data any JSON-serialisable payload or null
     */
    public WebSocketEventData( String eventName, Object data ) {
        this.eventName = eventName;
        this.data = data;
    }

    /**
     * Returns the event name (host-internal).
     * @return the name
     */
    public String getEventName() {
        return eventName;
    }

    /**
     * Returns the payload (host-internal).
     * @return the payload or null
     */
    public Object getData() {
        return data;
    }

    /**
     * Serialises the event as the message text sent to the client (host-internal).
     * @return <code>{"event": name, "data": payload}</code>
     */
    public String toJson() {
        Json json = new Json();
        return "{\"event\":" + json.toJson( eventName ) + ",\"data\":" + json.toJson( data ) + "}";
    }
}

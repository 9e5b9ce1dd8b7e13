package com.inet.cowork.calls.server.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;

import java.util.Set;

/**
 * Data with the clients and users that raised their hand
 */
@JsonData
public class HandUpData {

    /**
     * Both sets are stored as the caller gives them; there is no null check or copy.
     */
    private Set<String>      clients;

    /**
     * Users are sent as localized keys rather than GUIDs.
     */
    private Set<LocalizedKey> users;

    public HandUpData( Set<String> clients, Set<LocalizedKey> users ) {
        this.clients = clients;
        this.users = users;
    }

}

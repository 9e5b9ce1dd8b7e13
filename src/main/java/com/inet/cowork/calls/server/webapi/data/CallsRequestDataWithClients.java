package com.inet.cowork.calls.server.webapi.data;

import com.inet.annotations.JsonData;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Request data of a call action that may be limited to some connections (clients) of the current user.
 */
@JsonData
@Schema( description = "Request data of a call action, limited to the listed connections" )
public class CallsRequestDataWithClients {

    /**
     * Null and an empty list both mean every connection of the user; the getter does not tell them
     * apart.
     */
    @ArraySchema( schema = @Schema( implementation = Client.class ) )
    @Schema( description = "The connections to act on; all connections of the user if empty", nullable = true )
    private List<Client> clients;

    /**
     * Returns the connections the action is limited to.
     * @return the clients or null for all
     */
    @Nullable
    public List<Client> getClients() {
        return clients;
    }

    /**
     * One connection of the user and the media of its call: "camera" or "screenN" (N counts the screen shares by start
     * time, from 1). Without a media every stream of the connection is meant.
     */
    @JsonData
    @Schema( description = "A connection of the user in a call" )
    public static class Client {

        @Schema( description = "The id of the connection (client)", example = "cowork-1" )
        private String clientId;

        /**
         * The screenN numbering matches CallsResponseData, so a client can send back the media
         * name it was given there.
         */
        @Schema( description = "The media of the call: camera or screenN", example = "camera", nullable = true )
        private String media;

        /**
         * Only the parser and from() create entries; there are no setters.
         */
        private Client() {
            // used by the JSON parser
        }

        /**
         * Creates a client entry.
         * @param clientId the id of the connection
         * @param media the media or null for every stream
         * @return the entry
         */
        public static Client from( String clientId, @Nullable String media ) {
            Client client = new Client();
            client.clientId = clientId;
            client.media = media;
            return client;
        }

        /**
         * Returns the id of the connection.
         * @return the id
         */
        public String getClientId() {
            return clientId;
        }

        /**
         * Returns the media.
         * @return "camera", "screenN" or null
         */
        @Nullable
        public String getMedia() {
            return media;
        }
    }
}

package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.id.GUID;

import java.util.List;

/**
 * The server response for a search request.
 */
@JsonData
public class SearchResponse {

    /**
     * The request number for this response.
     */
    private long responseNumber;

    /**
     * May mix entries of all subclasses; the client tells them apart by the type field alone.
     */
    private List<SearchResultEntry> entries;

    /**
     * The flag indicates that not all messages are in the response.
     */
    private boolean hasMoreMessages;

    /**
     * The entries list is stored by reference, not copied.
     */
    public SearchResponse(long responseNumber, List<SearchResultEntry> entries, boolean hasMoreMessages) {
        this.responseNumber = responseNumber;
        this.entries = entries;
        this.hasMoreMessages = hasMoreMessages;
    }

    /**
     * One entry in the search response
     * 
     * @see SearchResultMessage
     * @see SearchResultSuggestedField
     * @see SearchResultSuggestedValue
     * @see SearchResultDMUser
     * @see SearchResultChannel
     */
    @JsonData
    public static class SearchResultEntry {

        /**
         * Serialized so the client knows which subclass fields to expect; every subclass sets it
         * through its super call, so it should match the subclass.
         */
        private SearchResultKind type;

        /**
         * The types of search response entries
         */
        public enum SearchResultKind {
            /**
             * The lowercase names are sent as they stand, so renaming a constant changes the
             * protocol value the client matches on.
             */
            message, suggestedfield, suggestedvalue, dmuser, channel
        }

        /**
         * @param type the type
         */
        public SearchResultEntry(SearchResultKind type) {
            this.type = type;
        }

        /**
         * The type of the entry. The type determines the implementation: The type message belongs to a
         * {@link SearchResultMessage}, suggestedfield to {@link SearchResultSuggestedField} and so on.
         * 
         * @return the type
         */
        public SearchResultKind getType() {
            return type;
        }

    }

    /**
     * A search response entry for a message in a channel
     */
    @JsonData
    public static class SearchResultMessage extends SearchResultEntry {

        private GUID channelId;

        private String channelDisplayName;

        private long channelLastModified;

        private boolean dmChannel;

        private boolean iconSet;

        private MessageDescription message;

        private String userDisplayName;

        private String parentUserDisplayName;

        public SearchResultMessage( GUID channelId,
                                    String channelDisplayName,
                                    long channelLastModified,
                                    boolean dmChannel,
                                    boolean iconSet,
                                    MessageDescription message,
                                    String userDisplayName,
                                    String parentUserDisplayName )
        {
            // The kind must fit this class; a wrong kind makes the client read fields that are not
            // there.
            super( SearchResultKind.message );
            this.channelId = channelId;
            this.channelDisplayName = channelDisplayName;
            this.channelLastModified = channelLastModified;
            this.dmChannel = dmChannel;
            this.iconSet = iconSet;
            this.message = message;
            this.userDisplayName = userDisplayName;
            this.parentUserDisplayName = parentUserDisplayName;
        }

        /**
         * @return the message
         */
        public MessageDescription getMessage() {
            return message;
        }
    }

    /**
     * A search response entry for a suggested field
     */
    @JsonData
    public static class SearchResultSuggestedField extends SearchResultEntry {

        /**
         * A LocalizedKey so the client can show a translated field name.
         */
        private LocalizedKey field;

        /**
         * @param field the field name
         */
        public SearchResultSuggestedField(LocalizedKey field) {
            super(SearchResultKind.suggestedfield);
            this.field = field;
        }

    }

    /**
     * A search response entry for a suggested field value
     */
    @JsonData
    public static class SearchResultSuggestedValue extends SearchResultEntry {

        private LocalizedKey value;

        /**
         * @param value the field value
         */
        public SearchResultSuggestedValue(LocalizedKey value) {
            super(SearchResultKind.suggestedvalue);
            this.value = value;
        }

    }

    /**
     * A search response entry for a user
     */
    @JsonData
    public static class SearchResultDMUser extends SearchResultEntry {

        /**
         * The user to start a DM with if this suggestion is chosen, compare StartDMRequest.
         */
        private GUID userId;

        private String userDisplayName;

        /**
         * @param userId the userId
         * @param userDisplayName the userDisplayName
         */
        public SearchResultDMUser(GUID userId, String userDisplayName) {
            super(SearchResultKind.dmuser);
            this.userId = userId;
            this.userDisplayName = userDisplayName;
        }

    }

    /**
     * A search response entry for a channel
     */
    @JsonData
    public static class SearchResultChannel extends SearchResultEntry {

        private GUID channelId;

        private String channelDisplayName;

        private long channelLastModified;

        /**
         * Sent so the client can show which team the channel belongs to.
         */
        private String teamDisplayName;

        /**
         * Also set in SearchResultMessage; it marks that the channel is a direct message channel.
         */
        private boolean dmChannel;

        private boolean iconSet;

        public SearchResultChannel( GUID channelId,
                                    String channelDisplayName,
                                    long channelLastModified,
                                    String teamDisplayName,
                                    boolean dmChannel,
                                    boolean iconSet )
        {
            super( SearchResultKind.channel );
            this.channelId = channelId;
            this.channelDisplayName = channelDisplayName;
            this.channelLastModified = channelLastModified;
            this.teamDisplayName = teamDisplayName;
            this.dmChannel = dmChannel;
            this.iconSet = iconSet;
        }

        /**
         * @return the channelDisplayName
         */
        public String getChannelDisplayName() {
            return channelDisplayName;
        }
    }
}

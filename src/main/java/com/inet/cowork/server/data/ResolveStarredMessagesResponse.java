package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Response with resolved starred messages and references which no longer could be matched.
 */
@JsonData
public class ResolveStarredMessagesResponse {

    /**
     * Filled only by the constructor; the list is stored as given, so the caller must not change
     * it after handing it over.
     */
    private List<StarredMessageEntry> entries;

    /**
     * Holds client references that matched no message, letting the client drop stale stars; an
     * empty list means everything resolved.
     */
    private List<StarredMessageReference> missingReferences;

    /**
     * Creates a new instance.
     * 
     * @param entries list of resolved entries. Must not be <code>null</code>.
     * @param missingReferences references which could not be resolved. Must not be <code>null</code>.
     */
    public ResolveStarredMessagesResponse( @Nonnull List<StarredMessageEntry> entries,
                                           @Nonnull List<StarredMessageReference> missingReferences )
    {
        // The lists are kept by reference and not copied, so a later change by the caller shows up
        // in the response.
        this.entries = entries;
        this.missingReferences = missingReferences;
    }

    /**
     * Resolved starred message entries.
     * 
     * @return the entries. Never <code>null</code>.
     */
    @Nonnull
    public List<StarredMessageEntry> getEntries()
    {
        return entries;
    }

    /**
     * References provided by the client which could not be resolved.
     * 
     * @return the missingReferences. Never <code>null</code>.
     */
    @Nonnull
    public List<StarredMessageReference> getMissingReferences()
    {
        return missingReferences;
    }

    /**
     * A single starred message with the corresponding channel.
     */
    @JsonData
    public static class StarredMessageEntry
    {

        /**
         * The fields have no setters; the JSON serializer reads them directly, so renaming one
         * changes the wire format.
         */
        private GUID channelId;

        private GUID messageId;

        private String channelDisplayName;

        /**
         * Sent together with the channel id, apparently so the client can tell whether a cached
         * channel icon is still current.
         */
        private long channelLastModified;

        private boolean iconSet;

        private MessageDescription message;

        private String userDisplayName;

        /**
         * Required to be non-null by the constructor even when the message has no parent, so
         * callers pass some placeholder value instead of null.
         */
        private String parentUserDisplayName;

        /**
         * Creates a new instance.
         * 
         * @param channelId unique id of the channel containing the message
         * @param messageId unique id of the message
         * @param channelDisplayName display name of the channel
         * @param channelLastModified last modification time of the channel
         * @param iconSet true if the channel has an icon
         * @param message the resolved message
         * @param userDisplayName display name of the author
         * @param parentUserDisplayName display name of the parent message author
         */
        public StarredMessageEntry( @Nonnull GUID channelId, @Nonnull GUID messageId,
                                    @Nonnull String channelDisplayName, long channelLastModified, boolean iconSet,
                                    @Nonnull MessageDescription message, @Nonnull String userDisplayName,
                                    @Nonnull String parentUserDisplayName )
        {
            // No null checks are made here; the @Nonnull annotations are the only guard, so a null
            // argument is stored unchanged.
            this.channelId = channelId;
            this.messageId = messageId;
            this.channelDisplayName = channelDisplayName;
            this.channelLastModified = channelLastModified;
            this.iconSet = iconSet;
            this.message = message;
            this.userDisplayName = userDisplayName;
            this.parentUserDisplayName = parentUserDisplayName;
        }

        /**
         * Unique id of the channel.
         * 
         * @return the channelId. Never <code>null</code>.
         */
        @Nonnull
        public GUID getChannelId()
        {
            return channelId;
        }

        /**
         * Unique id of the message.
         * 
         * @return the messageId. Never <code>null</code>.
         */
        @Nonnull
        public GUID getMessageId()
        {
            return messageId;
        }

        /**
         * Display name used for the channel.
         * 
         * @return the channelDisplayName. Never <code>null</code>.
         */
        @Nonnull
        public String getChannelDisplayName()
        {
            return channelDisplayName;
        }

        /**
         * Resolved message.
         * 
         * @return the message. Never <code>null</code>.
         */
        @Nonnull
        public MessageDescription getMessage()
        {
            return message;
        }

        /**
         * Display name of the message author.
         * 
         * @return the userDisplayName. Never <code>null</code>.
         */
        @Nonnull
        public String getUserDisplayName()
        {
            return userDisplayName;
        }
    }

}

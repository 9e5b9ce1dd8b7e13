package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.id.GUID;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A message as sent to the client.
 */
@JsonData
public class MessageDescription {

    private GUID id;

    /**
     * Null for a message of a bot or the system.
     */
    private GUID userId;

    private CoWorkMessage.MessageType type;

    /**
     * The markdown text as written.
     */
    private String text;

    /**
     * The text converted to HTML.
     */
    private String formattedText;

    /**
     * Created and modified are fixed at construction; no setter changes them.
     */
    private long created;

    private long modified;

    /**
     * True if the current user is mentioned or the message answers one of the user's messages.
     */
    private boolean mentioned;

    /**
     * Set only in the constructor; it has no setter, unlike attachments and parent.
     */
    private List<ReactionEntryDescription> reactions;

    /**
     * Left null if the message has no attachment.
     */
    private List<AttachmentMetaDataDescription> attachments;

    /**
     * Null if the message is no reply.
     */
    private ParentMessageDescription parent;

    /**
     * Creates a new instance.
     *
     * @param id the id of the message
     * @param userId the author, null for a bot or system message
     * @param type the type of the message
     * @param text the markdown text
     * @param formattedText the text as HTML
     * @param created the creation time
     * @param modified the last modification time
     * @param mentioned true if the current user is mentioned
     * @param reactions the reactions to the message
     */
    public MessageDescription( GUID id, GUID userId, CoWorkMessage.MessageType type, String text, String formattedText, long created, long modified,
                               boolean mentioned, List<ReactionEntryDescription> reactions ) {
        // Attachments and parent are no constructor arguments; they stay null until setAttachments
        // or setParent is called.
        this.id = id;
        this.userId = userId;
        this.type = type;
        this.text = text;
        this.formattedText = formattedText;
        this.created = created;
        this.modified = modified;
        this.mentioned = mentioned;
        this.reactions = reactions;
    }

    /**
     * @return the author, can be null
     */
    @Nullable
    public GUID getUserId() {
        return userId;
    }

    /**
     * @param mentioned true if the current user is mentioned
     */
    public void setMentioned( boolean mentioned ) {
        // The only field besides attachments and parent that can change after construction.
        this.mentioned = mentioned;
    }

    /**
     * @param attachments the attachments of the message
     */
    public void setAttachments( List<AttachmentMetaDataDescription> attachments ) {
        // Call this only for messages with attachments, so the field stays null otherwise.
        this.attachments = attachments;
    }

    /**
     * @return the message this one answers, can be null
     */
    @Nullable
    public ParentMessageDescription getParent() {
        return parent;
    }

    /**
     * @param parent the message this one answers
     */
    public void setParent( ParentMessageDescription parent ) {
        // Set only for replies; a message whose parent stays null counts as no reply.
        this.parent = parent;
    }

    /**
     * One reaction (emoji) to a message with the users who reacted.
     */
    @JsonData
    public static class ReactionEntryDescription {

        /**
         * The short name of the emoji; users holds everyone who reacted with it.
         */
        private String reaction;

        /**
         * Passed in by the caller; it is not derived from users here.
         */
        private boolean currentUserReacted;

        private List<ReactionUserDescription> users;

        /**
         * Creates a new instance.
         *
         * @param reaction the short name of the reaction
         * @param currentUserReacted true if the current user is one of the users
         * @param users the users who reacted
         */
        public ReactionEntryDescription( String reaction, boolean currentUserReacted, List<ReactionUserDescription> users ) {
            this.reaction = reaction;
            this.currentUserReacted = currentUserReacted;
            this.users = users;
        }
    }

    /**
     * A user who reacted to a message, and when.
     */
    @JsonData
    public static class ReactionUserDescription {

        private GUID userId;

        private String displayName;

        private long timestamp;

        /**
         * Creates a new instance.
         *
         * @param userId the id of the user
         * @param displayName the name of the user
         * @param timestamp the time of the reaction
         */
        public ReactionUserDescription( GUID userId, String displayName, long timestamp ) {
            // All three values are fixed at construction; there are no setters.
            this.userId = userId;
            this.displayName = displayName;
            this.timestamp = timestamp;
        }

        /**
         * @return the display name of the user
         */
        public String getDisplayName() {
            return displayName;
        }

        /**
         * @return the time of the reaction
         */
        public long getTimestamp() {
            // The time of this user's reaction, not of the message.
            return timestamp;
        }
    }
}

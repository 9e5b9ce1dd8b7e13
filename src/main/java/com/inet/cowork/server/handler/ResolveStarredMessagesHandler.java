package com.inet.cowork.server.handler;

import com.inet.authentication.AccessForbiddenException;
import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.cowork.api.model.MessageId;
import com.inet.cowork.api.ui.CoWorkHandler;
import com.inet.cowork.server.data.MessageDescription;
import com.inet.cowork.server.data.ResolveStarredMessagesRequest;
import com.inet.cowork.server.data.ResolveStarredMessagesResponse;
import com.inet.cowork.server.data.ResolveStarredMessagesResponse.StarredMessageEntry;
import com.inet.cowork.server.data.StarredMessageReference;
import com.inet.cowork.server.search.SearchHighlighter;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handler for resolving starred-message references into displayable entries.
 */
public final class ResolveStarredMessagesHandler extends CoWorkHandler<ResolveStarredMessagesRequest, ResolveStarredMessagesResponse> {

    /** Status of one persisted starred-message reference after resolution. */
    enum ReferenceStatus {
        /** The referenced message is readable for the current user and can be returned. */
        RESOLVABLE,
        /** The referenced channel or message could not be found and the reference should be removed. */
        MISSING,
        /** The referenced channel exists but is not readable for the current user. */
        INACCESSIBLE
    }

    /**
     * Resolves one persisted reference and decides whether it should be returned to the client, removed from the
     * persisted starred-message list, or kept unchanged.
     *
     * @param currentUserId ID of the current user accessing the starred-message list.
     * @param reference Persisted starred-message reference sent by the client.
     * @return Reference status that determines whether the entry is returned, dropped, or preserved.
     */
    static ReferenceStatus resolveReference( @Nonnull GUID currentUserId, @Nullable StarredMessageReference reference ) {
        // Incomplete or null references count as missing, so the caller can drop them.
        if( reference == null || reference.getChannelId() == null || reference.getMessageId() == null ) {
            return ReferenceStatus.MISSING;
        }
        CoWorkManager manager = CoWorkManager.getInstance();
        CoWorkChannel channel = manager.getChannel( reference.getChannelId() );
        // A deleted channel means the reference can never resolve again, so it counts as missing.
        if( channel == null ) {
            return ReferenceStatus.MISSING;
        }
        // Access is checked before the message is looked up. This way an unreadable channel is
        // reported as inaccessible and is not mistaken for a missing message.
        if( !channel.isAvailable( currentUserId ) ) {
            return ReferenceStatus.INACCESSIBLE;
        }
        CoWorkMessage message = manager.getMessage( reference.getChannelId(), reference.getMessageId() );
        if( message == null ) {
            return ReferenceStatus.MISSING;
        }
        return ReferenceStatus.RESOLVABLE;
    }

    /**
     * Resolves persisted starred-message references into displayable starred-message entries.
     *
     * @param httpServletRequest  The servlet request.
     * @param httpServletResponse The servlet response.
     * @param request             The request containing the persisted starred-message references.
     * @return Receiver response with resolved message entries and references that should be removed from persistence.
     * @throws IOException when the servlet data cannot be written.
     */
    public ResolveStarredMessagesResponse resolveStarredMessages( HttpServletRequest httpServletRequest,
                                                                  HttpServletResponse httpServletResponse,
                                                                  ResolveStarredMessagesRequest request ) throws IOException {
        GUID currentUserId = UserManager.getInstance().getCurrentUserAccountID();
        // Anonymous callers are rejected before any reference is inspected.
        if( currentUserId == null ) {
            throw new AccessForbiddenException();
        }
        List<StarredMessageEntry> messages = new ArrayList<>();
        List<StarredMessageReference> missingReferences = new ArrayList<>();
        // A null request is handled as an empty reference list.
        List<StarredMessageReference> references = request == null ? List.of() : request.getReferences();
        // Only the first 20 references are handled. Later ones are neither returned nor reported
        // as missing, so they stay persisted unchanged.
        int maxReferences = Math.min( references.size(), 20 );
        CoWorkManager manager = CoWorkManager.getInstance();
        // The highlighter gets an empty search term, since these descriptions are built without
        // any query.
        SearchHighlighter highlighter = new SearchHighlighter( "" );
        for( int i = 0; i < maxReferences; i++ ) {
            StarredMessageReference reference = references.get( i );
            ReferenceStatus status = resolveReference( currentUserId, reference );
            if( status == ReferenceStatus.MISSING ) {
                // A null reference is skipped without being reported, because there is nothing the
                // client could remove.
                if( reference != null ) {
                    missingReferences.add( reference );
                }
                continue;
            }
            if( status == ReferenceStatus.INACCESSIBLE ) {
                //inaccessible reference should stay in the collection because at the moment without permission
                //if the user got permission the message is valid again
                continue;
            }
            // Channel and message are fetched again after the status check. The RESOLVABLE status
            // means both existed at the time of that check.
            CoWorkChannel channel = manager.getChannel( reference.getChannelId() );
            CoWorkMessage currentMessage = manager.getMessage( reference.getChannelId(), reference.getMessageId() );
            MessageId messageId = new MessageId( reference.getChannelId(), reference.getMessageId() );
            MessageDescription searchMessage = SearchHandler.createMessageDescription( messageId, highlighter );
            // If the message cannot be converted into a description, the reference is reported as
            // missing and the client removes it.
            if( searchMessage == null ) {
                missingReferences.add( reference );
                continue;
            }
            messages.add( buildStarredMessageEntry( channel, currentMessage, searchMessage ) );
        }
        return new ResolveStarredMessagesResponse( messages, missingReferences );
    }

    /**
     * Converts one resolved persisted reference into the current DTO consumed by the client.
     *
     * @param channel Current channel object.
     * @param currentMessage Current persisted message object.
     * @param searchMessage Message description from search conversion.
     * @return Starred message response entry.
     */
    private StarredMessageEntry buildStarredMessageEntry( @Nonnull CoWorkChannel channel,
                                                          @Nonnull CoWorkMessage currentMessage,
                                                          @Nonnull MessageDescription searchMessage ) {
        // With no parent message, the parent author falls back to the bot name.
        String parentUsername = CoWorkI18n.MSG_CLIENT.getMsg( "cowork.username.bot" );
        if( searchMessage.getParent() != null ) {
            parentUsername = getUserName( searchMessage.getParent().getUserId() );
        }
        // The iconSet flag is true for channels of the direct-message team and for channels that
        // have an icon.
        boolean iconSet = CoWorkManager.DIRECTMESSAGE_TEAM_ID.equals( channel.getTeamId() ) || channel.getIcon() != null;
        return new StarredMessageEntry( channel.getId(), currentMessage.getId(), channel.getDisplayName(), channel.getLastModified(), iconSet, searchMessage,
                getUserName( currentMessage.getUserId() ), parentUsername );
    }

    /**
     * Resolves a user display name for a CoWork author.
     *
     * @param userId CoWork user ID or {@code null} for bot/system messages.
     * @return Display name of the user or a placeholder for missing users.
     */
    private String getUserName( @Nullable GUID userId ) {
        if( userId == null ) {
            return CoWorkI18n.MSG_CLIENT.getMsg( "cowork.username.bot" );
        }
        UserAccount user = UserManager.getInstance().getUserAccount( userId );
        // Authors whose account no longer exists are shown with a "deleted" placeholder instead of
        // null.
        return user == null ? CoWorkI18n.MSG_CLIENT.getMsg( "cowork.username.deleted" ) : user.getDisplayName();
    }

    @Override
    public String getMethodName() {
        return "cowork.resolvestarredmessages";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public ResolveStarredMessagesResponse handle( HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, ResolveStarredMessagesRequest object ) throws IOException {
        return resolveStarredMessages( httpServletRequest, httpServletResponse, object );
    }

}

/*
 * Answers the "cowork.search" call by building one ordered result list for a search phrase. The
 * order is up to 8 suggestions, then, for a non-empty phrase, up to 3 matching channels, up to 3
 * users and the matching messages. Each message hit is turned into a MessageDescription by
 * createMessageDescription. That method loads the message, highlights its text and resolves
 * reactions, attachments and the parent message. Finally search cuts the combined list by the
 * request's start offset and message count and reports whether more entries exist.
 */
package com.inet.cowork.server.handler;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.attachments.CoWorkAttachmentUtils;
import com.inet.cowork.api.model.CoWorkAttachment;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.cowork.api.model.SearchHit;
import com.inet.cowork.api.search.UserSearch;
import com.inet.cowork.api.ui.CoWorkHandler;
import com.inet.cowork.server.CoWorkMarkDownExtension;
import com.inet.cowork.server.data.AttachmentMetaDataDescription;
import com.inet.cowork.server.data.MessageDescription;
import com.inet.cowork.server.data.MessageDescription.ReactionEntryDescription;
import com.inet.cowork.server.data.MessageDescription.ReactionUserDescription;
import com.inet.cowork.server.data.ParentMessageDescription;
import com.inet.cowork.server.data.SearchRequest;
import com.inet.cowork.server.data.SearchResponse;
import com.inet.cowork.server.data.SearchResponse.SearchResultChannel;
import com.inet.cowork.server.data.SearchResponse.SearchResultDMUser;
import com.inet.cowork.server.data.SearchResponse.SearchResultMessage;
import com.inet.cowork.server.data.SearchResponse.SearchResultSuggestedField;
import com.inet.cowork.server.data.SearchResponse.SearchResultSuggestedValue;
import com.inet.cowork.server.search.CoWorkSearch;
import com.inet.cowork.server.search.SearchHighlighter;
import com.inet.http.utils.MimeTypes;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.search.SuggestedValue;
import com.inet.search.SuggestedValue.SuggestedValueType;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SearchHandler extends CoWorkHandler<SearchRequest, SearchResponse>
{

    /**
     * @param request the Request
     * @param response the Response
     * @param searchRequest the {@link SearchRequest}
     * @return the suggestions, channels, users and messages found for the Request
     * @throws IOException possible Exception
     */
    public SearchResponse search( final HttpServletRequest request, final HttpServletResponse response, SearchRequest searchRequest ) throws IOException
    {
        // The list is raw because it holds several result types side by side. The final paging
        // cuts it by position only, so the order in which the sections append entries decides what
        // the client sees first.
        List list = new ArrayList<>();
        String phrase = searchRequest.getPhrase();
        // first find suggested value
        List<SuggestedValue> suggestedValues = CoWorkSearch.getInstance().suggestValues( phrase, 8 );
        // Suggestions are requested from CoWorkSearch with a limit of 8. An empty phrase still
        // produces field suggestions here.
        for( SuggestedValue suggestedValue : suggestedValues )
        {
            SuggestedValueType type = suggestedValue.getType();
            switch( type )
            {
                // Field suggestions are added whatever the phrase is. The display name is
                // HTML-encoded before it goes into the LocalizedKey.
                case FIELD:
                    // search fields
                    list.add( new SearchResultSuggestedField(
                        new LocalizedKey( suggestedValue.getKey(), StringFunctions.encodeHTML( suggestedValue.getDisplayName() ) ) ) );
                    break;
                // Value suggestions are kept only when a phrase was typed. Both cases fall through
                // to default, which just leaves the switch.
                case FIELDVALUE:
                case VALUE:
                    // values for "field:" or as general search
                    if( !StringFunctions.isEmpty( phrase ) )
                    {
                        list.add( new SearchResultSuggestedValue( new LocalizedKey( suggestedValue.getKey(), StringFunctions.encodeHTML( suggestedValue.getDisplayName() ) ) ) );
                    }
                default:
                    break;
            }
        }
        int messageSize = 0;
        // Channels, users and messages are searched only for a non-empty phrase. With an empty
        // phrase the list holds only field suggestions.
        if( !StringFunctions.isEmpty( phrase ) )
        {
            TextSearchCommandBuilder searchBuilder = new TextSearchCommandBuilder( CoWorkSearch.getInstance().getMessageSearchEngine(), phrase );
            AndSearchExpression searchExpression = searchBuilder.build().getSearchExpression();
            // Field expressions are stripped from the parsed phrase. Channel matching runs only if
            // some expression remains, although the match itself uses the raw phrase text.
            UserSearch.removeFieldExpressions( searchExpression );
            if( !searchExpression.isEmpty() )
            {
                // One counter spans all teams, so at most 3 channels are added in total. The
                // labeled break stops both loops at once when the third is found.
                int count = 0;
                List<CoWorkTeam> teams = CoWorkManager.getInstance().getTeams();
                outer: for( CoWorkTeam team : teams )
                {
                    List<CoWorkChannel> channels = CoWorkManager.getInstance().getChannels( team.getId() );
                    // Each team's channel list is sorted in place by display name, ignoring case.
                    // Matches within a team therefore appear alphabetically, and teams keep the
                    // order getTeams returns.
                    channels.sort( ( channel1, channel2 ) -> channel1.getDisplayName().compareToIgnoreCase( channel2.getDisplayName() ) );
                    for( CoWorkChannel coWorkChannel : channels )
                    {
                        // A channel matches when it is available and its display name contains the
                        // phrase, ignoring case. For example, phrase "Dev" matches "Backend-devs".
                        if( coWorkChannel.isAvailable() && coWorkChannel.getDisplayName().toLowerCase().contains( phrase.toLowerCase() ) )
                        {
                            // A channel is a direct-message channel when its team is the DM team.
                            // Such a channel is always flagged as having an icon, while other
                            // channels only when getIcon is non-null.
                            boolean isDirectMessage = CoWorkManager.DIRECTMESSAGE_TEAM_ID.equals( team.getId() );
                            list.add( new SearchResultChannel( coWorkChannel.getId(), coWorkChannel.getDisplayName(), coWorkChannel.getLastModified(), team.getDisplayName(),
                                isDirectMessage, isDirectMessage || coWorkChannel.getIcon() != null ) );
                            count++;
                            if( count >= 3 )
                            {
                                break outer;
                            }
                        }
                    }
                }
            }
            // The user search runs even when the channel search was skipped. Ids whose account no
            // longer resolves are ignored, and at most 3 users are added.
            Set<GUID> userIdsToSearch = UserSearch.getUsersOfMyChannels( phrase, 3, true );
            int count = 0;
            for( GUID userId : userIdsToSearch )
            {
                UserAccount userAccount = UserManager.getInstance().getUserAccount( userId );
                if( userAccount == null )
                {
                    continue;
                }
                list.add( new SearchResultDMUser( userAccount.getID(), userAccount.getDisplayName() ) );
                count++;
                if( count >= 3 )
                {
                    break;
                }
            }
            // get +1 to know if there are more than our messageCount
            Set<? extends SearchHit> searchHits = CoWorkSearch.getInstance().searchMessages( phrase, searchRequest.getMessageCount() + 1 );
            SearchHighlighter hightlighter = new SearchHighlighter( phrase );
            // Hits whose message can no longer be loaded map to null and are filtered out. The
            // message section can therefore be shorter than the limit.
            list.addAll( searchHits.stream().limit( searchRequest.getMessageCount() ).map(
                searchHit ->
                {
                    MessageDescription description = createMessageDescription( searchHit, hightlighter );
                    if( description == null )
                    {
                        return null;
                    }
                    // A message without a user id is shown with the bot name. A user id whose
                    // account is gone is shown with the "deleted" name.
                    String authorName = CoWorkI18n.MSG_CLIENT.getMsg( "cowork.username.bot" );
                    GUID userId = description.getUserId();
                    if( userId != null )
                    {
                        UserAccount userAccount = UserManager.getInstance().getUserAccount( userId );
                        if( userAccount != null )
                        {
                            authorName = userAccount.getDisplayName();
                        }
                        else
                        {
                            authorName = CoWorkI18n.MSG_CLIENT.getMsg( "cowork.username.deleted" );
                        }
                    }
                    // The parent author uses the same fallbacks. It stays the bot name when there
                    // is no parent or the parent has no user id.
                    String parentAuthorName = CoWorkI18n.MSG_CLIENT.getMsg( "cowork.username.bot" );
                    if( description.getParent() != null )
                    {
                        userId = description.getParent().getUserId();
                        if( userId != null )
                        {
                            UserAccount userAccount = UserManager.getInstance().getUserAccount( userId );
                            if( userAccount != null )
                            {
                                parentAuthorName = userAccount.getDisplayName();
                            }
                            else
                            {
                                parentAuthorName = CoWorkI18n.MSG_CLIENT.getMsg( "cowork.username.deleted" );
                            }
                        }
                    }
                    String name = null;
                    long modified = 0;
                    boolean isDirectMessage = false;
                    boolean withIcon = false;
                    // If the hit's channel cannot be loaded, the result keeps a null name,
                    // modified time 0 and both flags false. If the channel's team cannot be
                    // loaded, the DM flag stays false.
                    CoWorkChannel channel = CoWorkManager.getInstance().getChannel( searchHit.getChannelId() );
                    if( channel != null )
                    {
                        name = channel.getDisplayName();
                        modified = channel.getLastModified();
                        CoWorkTeam team = CoWorkManager.getInstance().getTeam( channel.getTeamId() );
                        if( team != null )
                        {
                            isDirectMessage = CoWorkManager.DIRECTMESSAGE_TEAM_ID.equals( team.getId() );
                        }
                        withIcon = isDirectMessage || channel.getIcon() != null;
                    }
                    return new SearchResultMessage( searchHit.getChannelId(), name, modified, isDirectMessage, withIcon, description, authorName, parentAuthorName );
                } ).filter( msg -> msg != null ).collect( Collectors.toList() ) );
        }

        // hasMore compares the size of the whole list, suggestions included, with the message
        // count. For example, 2 suggestions, 3 channels, 1 user and 10 messages against a count of
        // 10 give 16 > 10, so hasMore is true and the end becomes 10.
        boolean hasMore = list.size() > searchRequest.getMessageCount();
        int startOffset = searchRequest.getStartOffset();
        int endOffset = list.size();
        if( hasMore )
        {
            endOffset = searchRequest.getMessageCount();
        }
        // Math.min keeps the start from passing the end. A start offset of 12 with an end of 10
        // yields subList(10, 10), an empty page.
        list = list.subList( Math.min( startOffset, endOffset ), endOffset );
        return new SearchResponse( searchRequest.getRequestNumber(), list, hasMore );
    }

    /**
     * @return the description of the message, or null if the message does not exist
     */
    static @Nullable MessageDescription createMessageDescription( @Nonnull SearchHit searchHit, @Nonnull SearchHighlighter highlighter )
    {
        // Returns null when the message is not found in the hit's channel. search drops such hits.
        CoWorkMessage msg = CoWorkManager.getInstance().getMessage( searchHit.getChannelId(), searchHit.getMessageId() );
        if( msg == null )
        {
            // message not found, e.g. already deleted
            return null;
        }
        String text = msg.getText();
        String formattedText = text;
        // If highlighting throws, the error and the text are logged and the unformatted text is
        // used as formattedText.
        try
        {
            formattedText = highlighter.highlight( text );
        }
        catch( Throwable e )
        {
            CoWorkManager.LOGGER.error( "Error formatting message: '" + text + "'" );
            CoWorkManager.LOGGER.error( e );
        }
        // One ReactionEntryDescription is built per reaction key. Each holds the users who reacted
        // and whether the current user is among them.
        List<ReactionEntryDescription> reactionDescriptions = new ArrayList<>();
        var reactions = msg.getReactions();
        if( reactions != null )
        {
            reactions.entrySet().forEach( entry ->
            {
                // The flag is an AtomicBoolean because the mapping lambda cannot assign a plain
                // local variable.
                AtomicBoolean currentUserReacted = new AtomicBoolean( false );
                List<ReactionUserDescription> reactionUsers = entry.getValue().stream().map( reaction ->
                {
                    UserAccount user = UserManager.getInstance().getUserAccount( reaction.getUserId() );
                    // A reacting user whose account is missing is listed under the "deleted" name.
                    String name = user != null ? user.getDisplayName() : CoWorkI18n.MSG_CLIENT.getMsg( "cowork.username.deleted" );
                    if( Objects.equals( UserManager.getInstance().getCurrentUserAccountID(), reaction.getUserId() ) )
                    {
                        currentUserReacted.set( true );
                    }
                    return new ReactionUserDescription( reaction.getUserId(), name, reaction.getTimestamp() );
                } ).collect( Collectors.toList() );
                // Users are ordered by reaction time, then by display name when times are equal.
                reactionUsers.sort(
                    Comparator.comparing( ReactionUserDescription::getTimestamp ).thenComparing( Comparator.comparing( ReactionUserDescription::getDisplayName ) )
                        .thenComparing( Comparator.comparing( ReactionUserDescription::getTimestamp ) ) );
                reactionDescriptions.add( new ReactionEntryDescription( entry.getKey(), currentUserReacted.get(), reactionUsers ) );
            } );
        }
        MessageDescription description = new MessageDescription( msg.getId(), msg.getUserId(), msg.getType(), text, formattedText, msg.getCreated(), msg.getModified(), false,
            reactionDescriptions );
        // Only attachments whose metadata can still be loaded are described. Ids without metadata
        // are skipped.
        List<GUID> attachmentsIds = msg.getAttachmentsIds();
        if( attachmentsIds != null )
        {
            List<AttachmentMetaDataDescription> attachments = new ArrayList<>();
            for( GUID attachmentId : attachmentsIds )
            {
                CoWorkAttachment atts = CoWorkManager.getInstance().getAttachmentMetaData( searchHit.getChannelId(), attachmentId );
                if( atts != null )
                {
                    AttachmentMetaDataDescription descriptor = new AttachmentMetaDataDescription( attachmentId, atts.getName(), atts.getType(),
                        MimeTypes.getMimeType( atts.getName() ), atts.getSize(), atts.getProperties() );
                    try
                    {
                        // No preview HTML is built for markdown attachments. If building a preview
                        // throws IOException, the error is logged and the descriptor is still
                        // added without a preview.
                        if( !"markdown".equals( atts.getType() ) )
                        {
                            descriptor.setPreviewHtml( CoWorkAttachmentUtils.getPreviewHtml( searchHit.getChannelId(), atts, CoWorkMarkDownExtension.hyperlinkConverter ) );
                        }
                    }
                    catch( IOException e )
                    {
                        CoWorkManager.LOGGER.error( e );
                    }
                    attachments.add( descriptor );
                }
            }
            // When no attachment metadata resolves, attachments are never set on the description.
            if( !attachments.isEmpty() )
            {
                description.setAttachments( attachments );
            }
        }
        // The parent is looked up in the same channel as the hit. Its text is highlighted with the
        // same highlighter and falls back to plain text on failure. A parent that is not found
        // leaves the description without a parent.
        GUID parentId = msg.getParentId();
        if( parentId != null )
        {
            CoWorkMessage parentMsg = CoWorkManager.getInstance().getMessage( searchHit.getChannelId(), parentId );
            if( parentMsg != null )
            {
                text = parentMsg.getText();
                formattedText = text;
                try
                {
                    formattedText = highlighter.highlight( text );
                }
                catch( Throwable e )
                {
                    CoWorkManager.LOGGER.error( "Error formatting message: '" + text + "'" );
                    CoWorkManager.LOGGER.error( e );
                }
                description.setParent( new ParentMessageDescription( parentMsg.getId(), parentMsg.getUserId(), formattedText ) );
            }
        }
        return description;
    }

    @Override
    public String getMethodName()
    {
        return "cowork.search";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public SearchResponse handle( HttpServletRequest request, HttpServletResponse response, SearchRequest requestDescription ) throws IOException
    {
        // Handle just delegates to search.
        return search( request, response, requestDescription );
    }

}

/*
 * Handles a websocket request to open a channel view. It validates the channel and message IDs and
 * answers malformed or unavailable ones with a not-found event. Otherwise it pushes the user's UI
 * settings and the channel's last-blurred time, then joins. The join registers a ChannelListener
 * bound to this connection's polling ID, so later manager callbacks about message lists, members,
 * unread state and writing users become client events for that one connection. Changed messages
 * are turned into descriptions carrying a mention flag, formatted text, grouped reactions, a
 * shortened reply parent and attachment metadata.
 */
package com.inet.cowork.server.event;

import com.inet.cowork.api.ChannelListener;
import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.attachments.CoWorkAttachmentUtils;
import com.inet.cowork.api.model.ClientInChannelState;
import com.inet.cowork.api.model.CoWorkAttachment;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.cowork.api.model.UISettings;
import com.inet.cowork.server.MentionFormatter;
import com.inet.cowork.server.TextConverters;
import com.inet.cowork.server.data.AttachmentMetaDataDescription;
import com.inet.cowork.server.data.ChannelUnreadData;
import com.inet.cowork.server.data.JoinChannelRequest;
import com.inet.cowork.server.data.MessageDescription;
import com.inet.cowork.server.data.MessageDescription.ReactionEntryDescription;
import com.inet.cowork.server.data.MessageDescription.ReactionUserDescription;
import com.inet.cowork.server.data.ParentMessageDescription;
import com.inet.cowork.server.data.VisibleClientMessages;
import com.inet.http.utils.MimeTypes;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.http.websocket.WebsocketConnection;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public class JoinChannelEvent extends AbstractCoWorkEvent<JoinChannelRequest> {

    /**
     * Each early return comes before joinChannel, so a rejected request leaves no listener
     * registered for this connection.
     */
    @Override
    public void handleRequest(WebSocketEventHandler eventHandler, final WebsocketConnection connection,
                        JoinChannelRequest request) throws IOException {
        // A request without a channel ID closes the current channel: the connection leaves its
        // channel instead of joining one.
        if (request.getChannelId() == null) {
            CoWorkManager.getInstance().leaveChannel(connection.getPollingID());
            return;
        }

        GUID channelGuid;
        // GUID.valueOf throws IllegalArgumentException for malformed text, and that case is
        // reported to the client as an unknown channel rather than propagated.
        try {
            channelGuid = GUID.valueOf(request.getChannelId());
        } catch(IllegalArgumentException ex) {
            eventHandler.sendEvent(connection.getPollingID(), () -> {
                return new WebSocketEventData("cowork.channelnotfound", request.getChannelId());
            });
            return;
        }
        GUID messageGuid;
        // The parsed message ID is handed to joinChannel along with the channel. A malformed one
        // is answered with cowork.messagenotfound, whose payload is the channel ID.
        try {
            messageGuid = GUID.valueOf(request.getMessageId());
        } catch(IllegalArgumentException ex) {
            eventHandler.sendEvent(connection.getPollingID(), () -> {
                return new WebSocketEventData("cowork.messagenotfound", request.getChannelId());
            });
            return;
        }
        CoWorkChannel channel = CoWorkManager.getInstance().getChannel(channelGuid);
        // An existing channel whose isAvailable is false gets the same answer as an unknown one,
        // so the client cannot tell the two apart.
        if (channel == null || !channel.isAvailable()) {
            eventHandler.sendEvent(connection.getPollingID(), () -> {
                return new WebSocketEventData("cowork.channelnotfound", request.getChannelId());
            });
            return;
        }

        // Sends the current user's stored settings, or empty settings when none exist, with
        // selectedChannel set to the requested ID. Nothing is saved here; the selection is only
        // reflected back to the client.
        eventHandler.sendEvent(connection.getPollingID(), () -> {
            UISettings uiSettings = CoWorkManager.getInstance()
                    .getUISettings(UserManager.getInstance().getCurrentUserAccountID());
            if(uiSettings == null){
                uiSettings = new UISettings();
            }
            uiSettings.put("selectedChannel", request.getChannelId().toString());
            return new WebSocketEventData("cowork.uisettings", uiSettings);
        });

        // Sends whatever getChannelLastBlurred holds for this user and channel. Both this event
        // and the settings event are handed to the event handler before the join starts.
        eventHandler.sendEvent(connection.getPollingID(), () -> {
            Long lastBlurred = CoWorkManager.getInstance()
                    .getChannelLastBlurred(UserManager.getInstance().getCurrentUserAccountID(), channelGuid);
            return new WebSocketEventData("cowork.channellastblurred", lastBlurred);
        });

        // request.isFocused is passed on together with the user and polling ID. The anonymous
        // listener below captures connection and eventHandler, so every callback answers only this
        // connection.
        CoWorkManager.getInstance().joinChannel(channelGuid, messageGuid, connection.getPollingID(),
                UserManager.getInstance().getCurrentUserAccountID(), request.isFocused(), new ChannelListener() {

                    @Override
                    public void onMessageListChanged(GUID channelID, List<GUID> visibleMessagesList, Set<CoWorkMessage> changedMessages,
                                                                 GUID targetMessageID, boolean isFirstMessageReturned, boolean isLastMessageReturned,
                                                                 boolean isScrollToBottomRequested) {
                        // Notifications are dropped when this connection has no channel state, or
                        // when it is now in a different channel than the one the notification is
                        // about.
                        ClientInChannelState channelState = CoWorkManager.getInstance().getClientInChannelState(connection.getPollingID());
                        if (channelState == null) {
                            return;
                        }

                        if (!channelState.getChannelId().equals(channelID)) {
                            return;
                        }

                        // A null visible list sends nothing at all, even when changed messages are
                        // present.
                        if (visibleMessagesList != null) {
                            // One token map is shared by all changed messages: each
                            // buildMessageDescription call adds the mentions it finds, and the
                            // merged map is sent once inside the VisibleClientMessages payload.
                            Map<String, String> mentionTokens = new HashMap<>();

                            // Descriptions are built here, before sendEvent, so the token map is
                            // complete when the supplier runs. A null set of changed messages
                            // yields a null list, and null entries are skipped.
                            List<MessageDescription> changedMessageDescriptions = changedMessages == null ? null
                                    : changedMessages.stream()
                                            .filter(Objects::nonNull)
                                            .map(message -> buildMessageDescription(channelID,
                                                    message, mentionTokens))
                                            .collect(Collectors.toList());

                            eventHandler.sendEvent(connection.getPollingID(), () -> {
                                return new WebSocketEventData("cowork.messages.changed", new VisibleClientMessages(channelID,
                                        visibleMessagesList, changedMessageDescriptions, targetMessageID, isFirstMessageReturned,
                                        isLastMessageReturned, isScrollToBottomRequested, mentionTokens));
                            });
                        }
                    }

                    // Builds the client view of one message and reads the current user once for
                    // the mention checks. A failure in mention parsing or formatting is logged and
                    // only degrades that part; the description is still returned.
                    private MessageDescription buildMessageDescription(GUID channelId, CoWorkMessage message, Map<String, String> mentionTokens) {
                        boolean mentioned = false;
                        String text = message.getText();
                        GUID userId = UserManager.getInstance().getCurrentUserAccountID();
                        if (!StringFunctions.isEmpty(text)) {
                            Map<String, String> mentions = null;
                            try {
                                mentions = MentionFormatter.findMentions(text);
                            } catch (Throwable e) {
                                CoWorkManager.LOGGER.error("Error formatting message for mentions: '" + text + "'");
                                CoWorkManager.LOGGER.error(e);
                            }
                            if (mentions != null && !mentions.isEmpty()) {
                                mentionTokens.putAll(mentions);

                                // The current user counts as mentioned through a direct @user
                                // token, through @channel:online or @channel:all, or, checked only
                                // if neither matched, through an @group token of any group
                                // returned for the user. For example, a text containing @group:X
                                // is marked for a member of group X.
                                boolean currentUserFound = mentions.containsKey("@user:" + userId);
                                boolean allUserFound = mentions.containsKey("@channel:online") || mentions.containsKey("@channel:all");
                                if (currentUserFound || allUserFound) {
                                    mentioned = true;
                                } else {
                                    // The loop stops at the first group whose token appears in the
                                    // mentions.
                                    for (UserGroupInfo g : UserGroupManager.getInstance().getGroupsForUser(userId, true, true)) {
                                        if (mentions.containsKey("@group:" + g.getID())) {
                                            mentioned = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        // If getFormattedText throws, the raw text is sent as the escaped text.
                        String escapedText = text;
                        try {
                            escapedText = message.getFormattedText();
                        } catch (Throwable e) {
                            CoWorkManager.LOGGER.error("Error formatting message: '" + text + "'");
                            CoWorkManager.LOGGER.error(e);
                        }

                        List<ReactionEntryDescription> reactionEntryDescriptions = new ArrayList<>();
                        // Reactions are emitted per key in the map's insertion order, and each key
                        // becomes one entry listing the users who reacted with it.
                        LinkedHashMap<String, Set<CoWorkMessage.ReactionEntry>> reactions = message.getReactions();
                        if (reactions != null) {
                            reactions.entrySet()
                                    .forEach(entry -> {
                                        // AtomicBoolean serves as a mutable flag inside the
                                        // lambda, where a local boolean could not be assigned. It
                                        // turns true if any reacting user is the current user.
                                        AtomicBoolean hasCurrentUserReaction = new AtomicBoolean(false);
                                        List<ReactionUserDescription> reactionUserList = entry.getValue()
                                                .stream()
                                                .map(reactionUser -> {
                                                    UserAccount account = UserManager.getInstance().getUserAccount(reactionUser.getUserId());
                                                    // Users whose account no longer resolves are shown
                                                    // under the localized deleted-user name instead of
                                                    // being left out.
                                                    String displayName = (account != null)
                                                            ? account.getDisplayName()
                                                            : CoWorkI18n.MSG_CLIENT.getMsg("cowork.username.deleted");

                                                    if (Objects.equals(UserManager.getInstance().getCurrentUserAccountID(), reactionUser.getUserId())) {
                                                        hasCurrentUserReaction.set(true);
                                                    }

                                                    return new ReactionUserDescription(reactionUser.getUserId(), displayName, reactionUser.getTimestamp());
                                                })
                                                .collect(Collectors.toList());
                                        // Reacting users are ordered oldest first, and equal
                                        // timestamps are ordered by display name.
                                        reactionUserList.sort(
                                                Comparator.comparing(ReactionUserDescription::getTimestamp)
                                                        .thenComparing(Comparator.comparing(ReactionUserDescription::getDisplayName))
                                                        .thenComparing(Comparator.comparing(ReactionUserDescription::getTimestamp)));

                                        reactionEntryDescriptions.add(new ReactionEntryDescription(entry.getKey(), hasCurrentUserReaction.get(), reactionUserList));
                                    });
                        }

                        // The description starts with the mention flag computed above; a reply to
                        // the current user can still set it below.
                        MessageDescription messageDescription = new MessageDescription(message.getId(), message.getUserId(), message.getType(),
                                text, escapedText, message.getCreated(), message.getModified(), mentioned, reactionEntryDescriptions);

                        GUID parentId = message.getParentId();
                        if (parentId != null) {
                            CoWorkMessage parentMessage = CoWorkManager.getInstance().getMessage(channelId, parentId);
                            // A parent that cannot be loaded leaves the description without parent
                            // data and without the reply-based mention. That mention applies only
                            // when the parent's author is the current user and the reply's author
                            // is someone else.
                            if (parentMessage != null) {
                                // mark messages that are answers to user as mention
                                if (!mentioned && userId != null && userId.equals(parentMessage.getUserId()) && !userId.equals(message.getUserId())) {
                                    messageDescription.setMentioned(true);
                                }

                                String parentText = parentMessage.getText();
                                // An empty parent text with attachments is replaced by a localized
                                // file count; for example, three attachments give the files
                                // message with the argument 3.
                                if (StringFunctions.isEmpty(parentText)) {
                                    List<GUID> attachmentsIds = parentMessage.getAttachmentsIds();
                                    if (attachmentsIds != null && attachmentsIds.size() > 0) {
                                        parentText = CoWorkI18n.MSG_CLIENT.getMsg("cowork.messages.sendinglist.files", attachmentsIds.size());
                                    }
                                }
                                // Long parent texts are cut to 247 characters plus an ellipsis,
                                // 250 in all. A text of exactly 250 characters stays whole, while
                                // one of 300 becomes its first 247 characters followed by three
                                // dots.
                                if (parentText != null && parentText.length() > 250) {
                                    parentText = parentText.substring(0, 247) + "...";
                                }

                                String escapedParentText = parentText;
                                // The result of formatMentions is compared by reference: the same
                                // instance is taken to mean nothing was replaced, and only then is
                                // the text run through the plain text converter. On any error the
                                // unformatted parent text is used.
                                try {
                                    String formattedParentText = MentionFormatter.formatMentions(parentText);
                                    // no mentions were replaced, so convert the plain text
                                    if (formattedParentText == parentText) {
                                        formattedParentText = TextConverters.plainTextConverter.convert(formattedParentText);
                                    }
                                    escapedParentText = formattedParentText;
                                } catch (Throwable e) {
                                    CoWorkManager.LOGGER.error("Error formatting message: '" + parentText + "'");
                                    CoWorkManager.LOGGER.error(e);
                                }

                                messageDescription.setParent(new ParentMessageDescription(parentMessage.getId(), parentMessage.getUserId(), escapedParentText));
                            }
                        }

                        // Each attachment ID is looked up in this channel. IDs without metadata
                        // are skipped, and the MIME type is derived from the file name.
                        List<GUID> attachmentsIds = message.getAttachmentsIds();
                        if (attachmentsIds != null) {
                            List<AttachmentMetaDataDescription> attachmentsList = new ArrayList<>();
                            for (GUID ref : attachmentsIds) {
                                CoWorkAttachment att = CoWorkManager.getInstance().getAttachmentMetaData(channelId, ref);
                                if (att != null) {
                                    AttachmentMetaDataDescription descr = new AttachmentMetaDataDescription(ref, att.getName(),
                                            att.getType(), MimeTypes.getMimeType(att.getName()),
                                            att.getSize(), att.getProperties());

                                    try {
                                        // Markdown attachments get no preview HTML. An IOException
                                        // while building a preview is logged, and the attachment
                                        // is still listed without one.
                                        if (!"markdown".equals(att.getType())) {
                                            String previewHtml = CoWorkAttachmentUtils.getPreviewHtml(channelId, att);
                                            descr.setPreviewHtml(previewHtml);
                                        }
                                    } catch (IOException e) {
                                        CoWorkManager.LOGGER.error(e);
                                    }

                                    attachmentsList.add(descr);
                                }
                            }

                            // The attachments field stays unset when no attachment resolved,
                            // rather than holding an empty list.
                            if (!attachmentsList.isEmpty()) {
                                messageDescription.setAttachments(attachmentsList);
                            }
                        }
                        return messageDescription;
                    }

                    // Applies the same connection and channel checks as message list changes, then
                    // sends the member list of the channel.
                    @Override
                    public void onMembersChanged(GUID channelID) {
                        ClientInChannelState channelState = CoWorkManager.getInstance().getClientInChannelState(connection.getPollingID());
                        if (channelState == null) {
                            return;
                        }

                        if (!channelState.getChannelId().equals(channelID)) {
                            return;
                        }

                        // The member list is fetched inside the supplier, so it is read when the
                        // supplier is invoked, not when the callback fires.
                        eventHandler.sendEvent(connection.getPollingID(), () -> {
                            List<?> usersInChannel = CoWorkManager.getInstance()
                                    .getUsersInChannel(channelID);
                            return new WebSocketEventData("cowork.channelmembers", usersInChannel);
                        });
                    }

                    // Unlike the callbacks above, unread changes are forwarded without checking
                    // the connection's current channel, so a notice for any channel ID reaches the
                    // client.
                    @Override
                    public void channelSetUnread(GUID channelID, boolean hasUnread, int numberOfUnreadMentions) {
                        eventHandler.sendEvent(connection.getPollingID(), () -> new WebSocketEventData("cowork.channelunread",
                                new ChannelUnreadData(channelID, hasUnread, numberOfUnreadMentions)));
                    }

                    // Maps each writing user's ID to a display name. Users without a resolvable
                    // account are left out, so the map can be smaller than the set, or empty.
                    @Override
                    public void onUsersWriting(Set<GUID> writingUsers) {
                        Map<GUID, String> writingUserNames = new HashMap<>();
                        for (GUID usersId : writingUsers) {
                            UserAccount userAccount = UserManager.getInstance().getUserAccount(usersId);
                            if (userAccount != null) {
                                writingUserNames.put(usersId, userAccount.getDisplayName());
                            }
                        }
                        eventHandler.sendEvent(connection.getPollingID(), () -> new WebSocketEventData("cowork.userswriting", writingUserNames));
                    }
                });
    }

    @Override
    public String getEventName() {
        return "cowork.joinchannel";
    }

}

package com.inet.cowork.server.webapi.channels;

import com.inet.annotations.JsonData;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.id.GUID;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Set;

import javax.annotation.Nullable;

/**
 * Data model for a channel response.
 */
@JsonData
@Schema(description = "Response data for a channel request")
public class ChannelResponseData {

	@Schema(description = "Unique identifier of the channel")
	private GUID channelId;

	@Schema(description = "Unique identifier of the team this channel belongs to")
	private GUID teamId;

	@Schema(description = "Display name of the channel")
	private String displayName;

	@Schema(description = "Description of the channel")
	private String description;

	/**
	 * Additional data for administrative channel responses.
	 */
	@JsonData
	@Schema(description = "Additional response data for administrative channel requests")
	public static class AdminChannelResponseData extends ChannelResponseData {

		@Schema(description = "List of group IDs that are members of this channel")
		private Set<GUID> memberGroupIds;

		@Schema(description = "List of user IDs that are members of this channel")
		private Set<GUID> memberUserIds;
		
		@Schema(description = "Whether channel members are inherited from the team")
		private boolean membersInherited;

		/**
		 * Fills only the admin fields. The outer from sets id, team, name and description
		 * afterwards, so calling this method directly leaves those four null.
		 */
		public static AdminChannelResponseData from(CoWorkChannel channel) {
			AdminChannelResponseData channelData = new AdminChannelResponseData();
			// Stores the sets exactly as the channel returns them. No copy is made here.
			channelData.memberGroupIds = channel.getMemberGroupIds();
			channelData.memberUserIds = channel.getMemberUserIds();
			channelData.membersInherited = channel.isMembersInherited();
			return channelData;
		}
		
	}

	/**
	 * Creates a channel response data from the given channel.
	 *
	 * @param channel
	 *            the channel to convert
	 * @return the response data presentation of the channel
	 */
	public static ChannelResponseData from(@Nullable CoWorkChannel channel) {
		return from(channel, false);
	}

	/**
	 * Creates a channel response data from the given channel.
	 *
	 * @param channel
	 *            the channel to convert
	 * @return the response data presentation of the channel
	 */
	public static ChannelResponseData from(@Nullable CoWorkChannel channel, boolean adminContextRequested) {
		// A null channel gives a null result, so callers can pass a lookup result straight in.
		if (channel == null) {
			return null;
		}
		ChannelResponseData channelData;
		// The admin subclass is created first, so the shared fields set below apply to both
		// variants.
		if (adminContextRequested) {
			channelData = AdminChannelResponseData.from(channel);
		} else {
			channelData = new ChannelResponseData();
		}
		channelData.teamId = channel.getTeamId();
		channelData.channelId = channel.getId();
		channelData.displayName = channel.getDisplayName();
		channelData.description = channel.getDescription();
		return channelData;
	}
}

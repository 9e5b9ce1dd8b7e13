package com.inet.cowork.server.webapi.channels;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashSet;

/**
 * Data model for creating or updating a channel.
 */
@JsonData
@Schema(description = "Request data for creating or updating a channel")
public class ChannelCreateRequestData {

	@Schema(description = "Display name for the channel", example = "general")
	private String displayName;

	@Schema(description = "Description of the channel", example = "General discussion channel")
	private String description;

	/**
	 * Left null when the request omits the field. The getter passes that null through unchanged.
	 */
	@Schema(description = "List of user IDs that should be members of this channel")
	private HashSet<GUID> memberUserIDs;

	@Schema(description = "List of group IDs that should be members of this channel")
	private HashSet<GUID> memberGroupIDs;

	/**
	 * When true, the handlers build the channel without member sets, so memberUserIDs and
	 * memberGroupIDs are ignored.
	 */
	@Schema(description = "Whether channel members should be inherited from the team")
	private boolean membersInherited;

	/**
	 * Constructor for JSON deserialization.
	 */
	@SuppressWarnings("unused")
	private ChannelCreateRequestData() {
	}

	/**
	 * @return the display name for the channel
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @return the description of the channel
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return the list of user IDs that should be members of the channel, or null
	 */
	public HashSet<GUID> getMemberUserIDs() {
		return memberUserIDs;
	}

	/**
	 * @return the list of group IDs that should be members of the channel, or null
	 */
	public HashSet<GUID> getMemberGroupIDs() {
		return memberGroupIDs;
	}

	/**
	 * @return true if the channel members should be inherited from the team
	 */
	public boolean isMembersInherited() {
		return membersInherited;
	}
}

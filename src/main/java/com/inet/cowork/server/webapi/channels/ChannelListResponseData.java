/*
 * Turns channel models into a list of channel response entries, and the class extends ArrayList so
 * it is written out as a plain JSON array.
 */
package com.inet.cowork.server.webapi.channels;

import com.inet.annotations.JsonData;
import com.inet.cowork.api.model.CoWorkChannel;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Data model for a list of channels.
 */
@JsonData
@Schema(description = "List of channels the user has access to")
@ArraySchema(schema = @Schema(implementation = ChannelResponseData.class))
public class ChannelListResponseData extends ArrayList<ChannelResponseData> {

	/**
	 * When isAdminRequest is true, each entry is the admin subtype that also carries member IDs
	 * and the inherited flag.
	 */
	public static ChannelListResponseData from(List<CoWorkChannel> channels, boolean isAdminRequest) {
		ChannelListResponseData channelListData = new ChannelListResponseData();
		// Entries keep the input order, an empty input gives an empty list, and a null channel
		// becomes a null entry.
		channelListData.addAll(
				channels.stream()
						.map(t -> ChannelResponseData.from(t, isAdminRequest))
						.collect(Collectors.toList()));
		return channelListData;
	}

}

/*
 * Describes, validates and builds the CoWork message action for the task planner. getInformation
 * returns the form fields and the jobresult placeholder: a channel selector appears only when some
 * team yields channels, and there is also a message area and an attachment switch. validate checks
 * a definition, and createInstanceFrom wraps it in a CoWorkMessageAction, which reads the same
 * property keys declared here. validate and describeChannel use the same channel rule the action
 * applies before posting: channel and team must exist, and the team must report isAdmin or the
 * channel isAvailable.
 */
package com.inet.cowork.integration.taskplanner;

import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.CoWorkPermissions;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.BooleanField;
import com.inet.taskplanner.server.api.field.LabelField;
import com.inet.taskplanner.server.api.field.SelectInputField;
import com.inet.taskplanner.server.api.field.TextAreaField;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The factory for this action
 */
public class CoWorkMessageActionFactory extends ResultActionFactory<CoWorkMessageAction> {
	
	/**
	 * The action reads the definition properties under these same keys, so the two classes must
	 * agree on them.
	 */
	protected static final String PROPERTY_MESSAGE = "message";
	protected static final String PROPERTY_CHANNELID = "channelid";
	protected static final String PROPERTY_APPENDATTACHMENTS = "appendattachments";

	/**
	 * Create a new factory
	 */
	public CoWorkMessageActionFactory() {
		super("result.cowork.message");
	}

	@Override
	public List<ResultFlavor> getSupportedFlavors(ResultActionDefinition definition) {
		return Arrays.asList(ResultFlavor.NONE, ResultFlavor.TEXT, ResultFlavor.FILE);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ResultActionInfo getInformation(@Nullable GUID ownerId) {
		URL icon = getClass().getResource("/com/inet/cowork/images/taskplanner_cowork_message_32.png");
		List fields = new ArrayList<>();
		//the channels
		boolean hasChannelsAvailable = false;
		CoWorkManager coWorkManager = CoWorkManager.getInstance();
		for (CoWorkTeam team : coWorkManager.getTeams()) {
			if (team.isAdmin()) {
				Collection<CoWorkChannel> channels = coWorkManager.getAllChannelsInTeam(team.getId());
				if (!channels.isEmpty()) {
					hasChannelsAvailable = true;
					break;
				}
			}
			if (team.isAvailable()) {
				Collection<CoWorkChannel> channels = coWorkManager.getChannels(team.getId());
				if (!channels.isEmpty()) {
					hasChannelsAvailable = true;
					break;
				}
			}
		}
		if (!hasChannelsAvailable) {
			// With no channel to offer, a read-only label replaces the selector, so a definition
			// built from this form has no channel id and fails validate.
			fields.add(new LabelField("", CoWorkI18n.MSG_INTEGRATION.getMsg("taskplanner.action.cowork.message.field.channelid"),
					CoWorkI18n.MSG_INTEGRATION.getMsg("taskplanner.action.cowork.message.field.channelid.nochannelavailable")));
		} else {
			SelectInputField channelid = new SelectInputField(PROPERTY_CHANNELID, CoWorkI18n.MSG_INTEGRATION.getMsg("taskplanner.action.cowork.message.field.channelid"), -1);
			// Custom values let a placeholder be entered instead of a picked channel id; validate
			// skips the channel lookup for such values.
			channelid.setAllowCustomValues(true);
			channelid.setValue("");
			channelid.setDisplay("");
			fields.add(channelid);
		}
		fields.add(new TextAreaField(PROPERTY_MESSAGE, CoWorkI18n.MSG_INTEGRATION.getMsg("taskplanner.action.cowork.message.field.message")));
		fields.add(new BooleanField(PROPERTY_APPENDATTACHMENTS, CoWorkI18n.MSG_INTEGRATION.getMsg("taskplanner.action.cowork.message.field.appendattachments")));
		List<String> placeholders = new ArrayList<>();
		// Advertises the jobresult placeholder, which the action replaces with the merged text
		// results.
		placeholders.add("jobresult");
		return new ResultActionInfo(this.getExtensionName(), CoWorkI18n.MSG_INTEGRATION.getMsg("taskplanner.action.cowork.message.displayname"),
				CoWorkI18n.MSG_INTEGRATION.getMsg("taskplanner.action.cowork.message.description"), icon, this.getExtensionName(), fields, placeholders);
	}

	@Override
	protected void validate(@Nonnull ResultActionDefinition definition, @Nullable GUID ownerId) throws ValidationException {
		Map<String, String> properties = definition.getProperties();
		String channelIdString = ResultActionHelper.getNonEmptyProperty(properties, PROPERTY_CHANNELID);
		if (StringFunctions.isEmpty(channelIdString)) {
			throw new ValidationException(CoWorkI18n.MSG_INTEGRATION.getMsg("taskplanner.action.cowork.message.field.channelid.empty"));
		}
		// Either a non-blank message or enabled attachments is required; for example, a blank
		// message with appendattachments set to true passes, because the post then carries files.
		String message = properties.getOrDefault(PROPERTY_MESSAGE, "");
		boolean appendAttachments = Boolean.valueOf(properties.getOrDefault(PROPERTY_APPENDATTACHMENTS, "false"));
		if ((message == null || message.isBlank()) && !appendAttachments) {
			throw new ValidationException(CoWorkI18n.MSG_INTEGRATION.getMsg("taskplanner.action.cowork.message.field.message.empty"));
		}
		// A value that contains a placeholder cannot be looked up yet, so the existence and access
		// checks below are skipped for it.
		if (!hasPlaceholderSet(channelIdString, ownerId)) {
			GUID channelid = null;
			// A parse failure gets the same forbidden message as an unknown or inaccessible
			// channel, so these cases look the same to the user.
			try {
				channelid = GUID.valueOf(channelIdString);
			} catch (Throwable e) {
				throw new ValidationException(CoWorkI18n.MSG_INTEGRATION.getMsg("taskplanner.action.cowork.message.field.channelid.forbidden"));
			}
			CoWorkManager coWorkManager = CoWorkManager.getInstance();
			CoWorkChannel channel = coWorkManager.getChannel(channelid);
			if (channel == null) {
				throw new ValidationException(CoWorkI18n.MSG_INTEGRATION.getMsg("taskplanner.action.cowork.message.field.channelid.forbidden"));
			}
			CoWorkTeam team = coWorkManager.getTeam(channel.getTeamId());
			if (team == null) {
				throw new ValidationException(CoWorkI18n.MSG_INTEGRATION.getMsg("taskplanner.action.cowork.message.field.channelid.forbidden"));
			}
			if (!team.isAdmin() && !channel.isAvailable()) {
				throw new ValidationException(CoWorkI18n.MSG_INTEGRATION.getMsg("taskplanner.action.cowork.message.field.channelid.forbidden"));
			}
		}
	}

	@Override
	protected CoWorkMessageAction createInstanceFrom(@Nonnull ResultActionDefinition definition, @Nullable GUID ownerId) {
		return new CoWorkMessageAction(definition);
	}

	@Override
	public SummaryInfo getSummary(@Nonnull ResultActionDefinition definition) {
		List<SummaryEntry> entries = new ArrayList<>();
		Map<String, String> properties = definition.getProperties();
		final String channelIdString = ResultActionHelper.getNonEmptyProperty(properties, PROPERTY_CHANNELID);
		entries.add(new SummaryEntry(CoWorkI18n.MSG_INTEGRATION.getMsg("taskplanner.action.cowork.message.field.channelid"), describeChannel(channelIdString)));
		
		entries.add(
				new SummaryEntry(
						CoWorkI18n.MSG_INTEGRATION.getMsg("taskplanner.action.cowork.message.field.message"),
						ResultActionHelper.getNonEmptyProperty(properties, PROPERTY_MESSAGE)
				)
		);
		return new SummaryInfo(entries);
	}

	/**
	 * Turns the stored channel value into summary text. A value that does not parse as a GUID,
	 * such as a placeholder, is shown unchanged. A GUID whose channel or team is gone, or that
	 * fails the access rule, shows the deleted message. Otherwise the result is "Team - Channel".
	 */
	private String describeChannel(String channelIdString) {
		GUID channelid = null;
		try {
			channelid = GUID.valueOf(channelIdString);
		} catch (IllegalArgumentException ex) {
			// not a channel id, show the value as it is
		}
		
		if (channelid != null) {
			CoWorkManager coWorkManager = CoWorkManager.getInstance();
			CoWorkChannel channel = coWorkManager.getChannel(channelid);
			if (channel != null) {
				GUID teamID = channel.getTeamId();
				CoWorkTeam team = coWorkManager.getTeam(teamID);
				if (team != null && (channel.isAvailable() || team.isAdmin())) {
					return team.getDisplayName() + " - " + channel.getDisplayName();
				}
			}
			return CoWorkI18n.MSG_INTEGRATION.getMsg("taskplanner.action.cowork.message.field.channelid.deleted");
		}
		return channelIdString;
	}

	@Override
	public boolean isAvailable() {
		// The action is offered only to users who hold the CoWork permission.
		return SystemPermissionChecker.checkAccess(CoWorkPermissions.PERMISSION_COWORK);
	}

}

/*
 * Posts one message to a CoWork channel as a task planner result action. handle reads the message,
 * channel id and attachment flag from the definition properties. It then checks again that the
 * channel and its team exist and that the team reports isAdmin or the channel reports isAvailable.
 * Next it can put the text results into the message through the [jobresult] placeholder and upload
 * results as channel attachments. Errors from single results are collected instead of thrown, so
 * the message is still posted, and the first collected error is raised afterwards.
 */
package com.inet.cowork.integration.taskplanner;

import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkAttachment;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.editor.HtmlConverter;
import com.inet.error.BaseErrorCode;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.taskplanner.server.api.action.PlaceholderResolver;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.result.TextResult;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Posts a message to a CoWork channel, optionally with the job results as attachments.
 */
public class CoWorkMessageAction extends ResultAction {

	/**
	 * Read by handle under the PROPERTY_ keys that CoWorkMessageActionFactory declares.
	 */
	private Map<String, String> properties;

	/**
	 * Create a new action processor
	 * 
	 * @param resultActionDefinition the action definition
	 */
	public CoWorkMessageAction(ResultActionDefinition resultActionDefinition) {
		properties = resultActionDefinition.getProperties();
	}

	@Override
	public void handle(List<JobResultContainer> results) throws TaskExecutionException {
		setProgress(0);
		String message = ResultActionHelper.getNonEmptyProperty(properties, CoWorkMessageActionFactory.PROPERTY_MESSAGE); // message
		String channelidString = ResultActionHelper.getNonEmptyProperty(properties, CoWorkMessageActionFactory.PROPERTY_CHANNELID); // channelid
		String appendattachments = ResultActionHelper.getNonEmptyProperty(properties, CoWorkMessageActionFactory.PROPERTY_APPENDATTACHMENTS); // appendattachments
		//security checks
		CoWorkChannel channel = CoWorkManager.getInstance().getChannel(GUID.valueOf(channelidString));
		// These are the same access rules as the factory's validate, run again before posting so a
		// run never writes into a channel that currently fails them.
		if (channel == null) {
			throw new TaskExecutionException(new AccessDeniedException(CoWorkI18n.MSG_INTEGRATION.getMsg("taskplanner.action.cowork.message.field.channelid.forbidden"), BaseErrorCode.forbidden));
		}
		GUID teamID = channel.getTeamId();
		CoWorkTeam team = CoWorkManager.getInstance()
				.getTeam(teamID);
		if (team == null) {
			throw new TaskExecutionException(new AccessDeniedException(CoWorkI18n.MSG_INTEGRATION.getMsg("taskplanner.action.cowork.message.field.channelid.forbidden"), BaseErrorCode.forbidden));
		}
		if (!team.isAdmin() && !channel.isAvailable()) {
			throw new TaskExecutionException(new AccessDeniedException(CoWorkI18n.MSG_INTEGRATION.getMsg("taskplanner.action.cowork.message.field.channelid.forbidden"), BaseErrorCode.forbidden));
		}
		//security checks
		List<GUID> attachments = new ArrayList<>();
		List<Throwable> errors = new ArrayList<>();
		// An AtomicBoolean because the forEach lambdas below can only capture effectively final
		// variables; once set, text results are not attached again as files.
		AtomicBoolean jobresultUsed = new AtomicBoolean(false);
		// Only the literal token [jobresult] starts the merge, and the resolver then replaces it
		// with the joined text.
		if (message.contains("[jobresult]")) {
			jobresultUsed.set(true);
			Map<String, String> metaData = new HashMap<>();
			StringBuilder jobresult = new StringBuilder();
			// Only TEXT results are merged, and HTML content is turned into plain text first;
			// results are joined with a blank line, so results A and B give "A\n\nB".
			results.forEach(r -> {
				for (Result result : r.getResults(ResultFlavor.TEXT)) {
					try {
						TextResult textResult = (TextResult) result;
						String resulttext = textResult.getText();
						if (textResult.getTextContentType()
								.startsWith("text/html")) {
							resulttext = HtmlConverter.html2text(resulttext);
						}
						if (jobresult.length() > 0) {
							jobresult.append("\n\n");
						}
						jobresult.append(resulttext);
					} catch (Throwable e) {
						// A failing result is skipped and recorded, so the remaining results still
						// contribute.
						errors.add(e);
					}
				}
			});
			metaData.put("jobresult", jobresult.toString());
			message = new PlaceholderResolver(message).addMetaData(metaData).resolve();
		}

		if (Boolean.parseBoolean(appendattachments)) {
			// Shared by text and file attachments, so every attachment name within one message is
			// unique.
			HashSet<String> attachmentNames = new HashSet<>();
			results.forEach(r -> {
				if (!jobresultUsed.get()) {
					for (Result result : r.getResults(ResultFlavor.TEXT)) {
						try {
							TextResult textResult = (TextResult) result;
							//save as a file
							final String attachmentName;
							// The first text result is named text.txt, the next text (1).txt, then
							// text (2).txt, and the number rises until a name is free.
							int number = 0;
							String basename = "text.txt";
							while (attachmentNames.contains(basename)) {
								number++;
								basename = "text (" + number + ").txt";
							}
							attachmentNames.add(basename);
							attachmentName = basename;
							CoWorkAttachment attachment = CoWorkAttachment.create(null, attachmentName, textResult.getText()
									.length());
							attachments.add(attachment.getId());
							try (InputStream content = textResult.getTextContent()) {
								CoWorkManager.getInstance()
										.saveAttachment(channel.getId(), attachment, content);
							}
						} catch (Throwable e) {
							errors.add(e);
						}
					}
				}
				for (Result result : r.getResults(ResultFlavor.FILE)) {
					try {
						FileResult fileResult = (FileResult) result;
						final String attachmentName;
						String fileName = fileResult.getFileName();
						int number = 0;
						String basename = fileName;
						String postfix = "";
						// Splits at the last dot only when the dot is not the first character; a
						// second report.pdf becomes report (1).pdf, while .profile has an empty
						// postfix and becomes .profile (1).
						int pos = basename.lastIndexOf('.');
						if (pos > 0) {
							basename = fileName.substring(0, pos);
							postfix = fileName.substring(pos);
						}

						while (attachmentNames.contains(fileName)) {
							number++;
							fileName = basename + " (" + number + ")" + postfix;
						}
						attachmentNames.add(fileName);
						attachmentName = fileName;
						//save as a file
						CoWorkAttachment attachment = CoWorkAttachment.create(null, attachmentName, fileResult.getFileSize());
						attachments.add(attachment.getId());
						try (InputStream content = fileResult.getFileContent()) {
							CoWorkManager.getInstance()
									.saveAttachment(channel.getId(), attachment, content);
						}
					} catch (Throwable e) {
						errors.add(e);
					}
				}
			});
		}

		// Posted even when some results failed, together with the attachment ids collected so far.
		CoWorkManager.getInstance().addMessage(null, channel.getId(), null, null, message, attachments);

		// Only the first collected error is reported, and progress is then never set to 100.
		if (!errors.isEmpty()) {
			throw new TaskExecutionException(errors.get(0));
		}
		setProgress(100);
	}

}

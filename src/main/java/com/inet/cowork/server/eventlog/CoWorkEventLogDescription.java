/*
 * Describes the "cowork" event log, the same name CoWorkEvent registers its EventLog under, to the
 * statistics event log view. It supplies the extension name, a localized title and the column set.
 * The columns start from the base class list, drop the generic data column, and add two CoWork
 * columns. The name column links channel entries to the channel page, and the details column shows
 * the remaining value.
 */
package com.inet.cowork.server.eventlog;

import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.CoWorkPermissions;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.shared.statistics.api.table.TableData;
import com.inet.shared.statistics.eventlog.EventLogColumnDescription;
import com.inet.shared.statistics.eventlog.EventLogDescription;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Provides the event log description for the CoWork events.
 *
 */
public class CoWorkEventLogDescription extends EventLogDescription {

    @Override
    public @Nonnull String getExtensionName() {
        return "cowork";
    }

    @Override
    public @Nonnull String getTitle() {
        return CoWorkI18n.MSG_SERVER.getMsg("cowork.eventlog.title");
    }

    @Override
    protected @Nonnull List<EventLogColumnDescription> getColumns() {
        // The list from the superclass is changed in place, so it must accept removeIf and add.
        List<EventLogColumnDescription> columns = super.getColumns();
        // remove unused data column
        columns.removeIf(e -> "statistics.entry.eventlog.data".equals(e.getKey()));

        // add cowork specific columns

        columns.add(new EventLogColumnDescription( //
            CoWorkI18n.MSG_SERVER, "cowork.eventlog.name", 258, 7) {
            // Builds the cell from the raw entry values. The id at index 6 becomes the cell value,
            // index 7 becomes its text, and a link is attached only for channel entries that pass
            // every check below.
            @Override
            public TableData.TableCell<?> getCellValue(String[] values, @Nonnull Map<String, Object> additionalProperties) {
                String operation = values[3];
                String idString = values[6];
                String url = null;
                if (!StringFunctions.isEmpty(idString)) {
                    GUID id = GUID.valueOf(idString);
                    // Only operations starting with "Channel" get a link, matching ChannelCreated,
                    // ChannelUpdated and ChannelDeleted. Team entries never link.
                    if (operation != null && operation.startsWith("Channel")) {
                        CoWorkChannel channel = CoWorkManager.getInstance().getChannel(id);
                        // No link if getChannel returns null, the caller lacks the CoWork
                        // permission, or the channel is not available.
                        if (channel != null && SystemPermissionChecker.checkAccess(CoWorkPermissions.PERMISSION_COWORK) && channel.isAvailable()) {
                            url = SessionStore.getRootURL() + "cowork/channel/" + idString;
                        }
                    }
                }
                // url stays null whenever a check fails, giving a plain cell without a link.
                return new TableData.TableCell<>(idString, values[7], url);
            }
        });

        columns.add(new EventLogColumnDescription(CoWorkI18n.MSG_SERVER, "cowork.eventlog.details", 2, 8));

        return columns;
    }

}

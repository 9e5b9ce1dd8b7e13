package com.inet.cowork.server.eventlog;

import com.inet.cowork.api.CoWorkI18n;
import com.inet.logging.EventLog;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * CoWork specific events that can be logged in the event log.
 */
public enum CoWorkEvent {
    /**
     * The constant names are part of the message keys ("cowork.eventlog." + name()). Renaming a
     * constant breaks its localized message lookup.
     */
    TeamCreated, TeamUpdated, TeamDeleted, ChannelCreated, ChannelUpdated, ChannelDeleted;

    /**
     * This is registered once for the enum under the "cowork" category and shared by all
     * constants.
     */
    private static final EventLog<CoWorkEvent> eventLog = EventLog.register("cowork");

    /**
     * Logs a new event log entry for this event.
     *
     * @param id the first data value of the entry, used as id of the affected team or channel.
     * @param subject the name of the affected team or channel. It is also part of the logged message.
     * @param details the details.
     */
    public void log(@Nonnull String id, @Nonnull String subject, @Nullable String details) {
        // The message is localized with the server's default locale, not the locale of the acting
        // user.
        String msg = CoWorkI18n.MSG_SERVER.getMsg(Locale.getDefault(), "cowork.eventlog." + name(), subject);
        eventLog.log(this, msg, null, id, subject, details);
    }
}

/*
 * Snapshot of one team for the client: its id, display name, modification time, channel list, and
 * flags for admin and predefined. The constructor stores every argument as given, including the
 * list reference, and the class has no getters.
 */
package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.List;

@JsonData
public class TeamDescription {

    private GUID id;

    private String displayName;

    private long lastModified;

    private List<ChannelDescription> channels;

    private boolean admin;

    private boolean predefined;

    public TeamDescription(GUID id, String displayName,
            long lastModified,
            List<ChannelDescription> channels,
            boolean admin, boolean predefined) {
        this.id = id;
        this.displayName = displayName;
        this.lastModified = lastModified;
        this.channels = channels;
        this.admin = admin;
        this.predefined = predefined;
    }

}

package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import javax.annotation.Nonnull;

/**
 * A user or group that can become a member, or a header that separates the kinds in the list.
 */
@JsonData
public class PossibleMember {

    /**
     * False for both groups and header entries; check header first.
     */
    private boolean user;

    /**
     * True for a temporary (external) user.
     */
    private boolean external;

    /**
     * Null for a header entry.
     */
    private GUID id;

    private String displayName;

    /**
     * True for a header entry that has only a display name.
     */
    private boolean header;

    /**
     * Creates a new instance.
     *
     * @param isUser true for a user, false for a group
     * @param isExternal true for an external user
     * @param id the id of the user or group
     * @param displayName the name to show
     */
    public PossibleMember( boolean isUser, boolean isExternal, GUID id, String displayName ) {
        this.user = isUser;
        this.external = isExternal;
        this.id = id;
        this.displayName = displayName;
    }

    /**
     * Creates a header entry which separates the kinds of members in the list.
     *
     * @param label the text of the header
     * @return the header entry
     */
    @Nonnull
    public static PossibleMember createHeader( String label ) {
        // A header is neither user nor external and has no id; the label goes into displayName.
        PossibleMember header = new PossibleMember( false, false, null, label );
        // Set after construction because no constructor takes the header flag.
        header.header = true;
        return header;
    }
}

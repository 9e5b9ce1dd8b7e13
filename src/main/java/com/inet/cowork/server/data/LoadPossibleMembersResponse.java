package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * A chunk of possible members for a {@link LoadPossibleMembersRequest}.
 */
@JsonData
public class LoadPossibleMembersResponse {

    private List<PossibleMember> possibleMembers;

    /**
     * Greater than the loaded size if there are more entries to load.
     */
    private int nextOffset;

    /**
     * Creates a new instance.
     *
     * @param possibleMembers the members of this chunk
     * @param nextOffset the offset after this chunk, one more if there are more entries
     */
    public LoadPossibleMembersResponse( List<PossibleMember> possibleMembers, int nextOffset ) {
        this.possibleMembers = possibleMembers;
        // With 20 loaded and a chunk of 10, this is 31 if more entries follow and 30 if not.
        this.nextOffset = nextOffset;
    }
}

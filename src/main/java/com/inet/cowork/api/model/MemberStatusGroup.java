package com.inet.cowork.api.model;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * The members of a channel that fall into one grouping, e.g. online or offline.
 */
@JsonData
public class MemberStatusGroup
{
    /**
     * Identifies the grouping; the display names are only for showing it.
     */
    private String             key;

    private String             displayName;

    private String             shortDisplayName;

    private List<MemberStatus> members;

    /**
     * for de-serialization
     */
    private MemberStatusGroup()
    {
    }

    /**
     * Creates a new instance.
     * 
     * @param key the extension name of the grouping
     * @param displayName the display name of the grouping
     * @param shortDisplayName the short display name of the grouping
     * @param members the members in this group
     */
    public MemberStatusGroup( String key, String displayName, String shortDisplayName, List<MemberStatus> members )
    {
        this.key = key;
        this.displayName = displayName;
        this.shortDisplayName = shortDisplayName;
        // The list is kept as given, so later changes by the caller show up in this group.
        this.members = members;
    }

    /**
     * @return the extension name of the grouping
     */
    public String getKey()
    {
        return key;
    }

    /**
     * @return the members in this group
     */
    public List<MemberStatus> getMembers()
    {
        return members;
    }
}

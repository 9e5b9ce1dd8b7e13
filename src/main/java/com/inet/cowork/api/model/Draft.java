package com.inet.cowork.api.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A message a user has started to write in a channel but not sent yet.
 */
@JsonData
public class Draft
{
    private String       text;

    /**
     * Null when the draft is a new message rather than an answer.
     */
    private GUID         parentId;

    private List<String> attachments;

    /**
     * for de-serialization
     */
    private Draft()
    {
    }

    /**
     * Creates a new instance.
     * 
     * @param text the text written so far
     * @param parentId the message the draft answers, or null
     * @param attachments the names of the files added so far, or null
     */
    public Draft( String text, @Nullable GUID parentId, @Nullable List<String> attachments )
    {
        this.text = text;
        this.parentId = parentId;
        // The list is kept as given, not copied.
        this.attachments = attachments;
    }

    /**
     * @return the text written so far
     */
    public String getText()
    {
        return text;
    }
}

package com.inet.cowork.api.attachments;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;

import java.util.List;

/**
 * The content of an attachment of type "card": a title with an optional link and a list of fields. The key of a field
 * is its label and the display name its value, both markdown.
 */
@JsonData
public class CardAttachment
{
    /**
     * Always written into the title div of getPreviewHtml, converted as markdown, whether or not a
     * link is set.
     */
    private String             title;

    /**
     * getPreviewHtml turns the title into a markdown link only when this is not empty. Otherwise
     * the title is rendered on its own.
     */
    private String             url;

    /**
     * When this is null or empty, getPreviewHtml writes no field table, only the title.
     */
    private List<LocalizedKey> fields;

    /**
     * For de-serialization.
     */
    private CardAttachment()
    {
    }

    /**
     * Creates a card.
     *
     * @param title the title
     * @param link the link of the title, or null
     * @param fields the fields, or null
     */
    public CardAttachment( String title, String link, List<LocalizedKey> fields )
    {
        this.title = title;
        this.url = link;
        this.fields = fields;
    }

    /**
     * @return the title
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * @return the link of the title, or null
     */
    public String getUrl()
    {
        return url;
    }

    /**
     * @return the fields, or null
     */
    public List<LocalizedKey> getFields()
    {
        return fields;
    }
}

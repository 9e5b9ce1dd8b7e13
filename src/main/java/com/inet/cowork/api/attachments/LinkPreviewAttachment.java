package com.inet.cowork.api.attachments;

import com.inet.annotations.JsonData;

import javax.annotation.Nullable;

/**
 * The content of an attachment of type "linkpreview": what a linked web page says about itself.
 */
@JsonData
public class LinkPreviewAttachment
{
    /**
     * When null or empty, getPreviewHtml writes the title as encoded text without a link.
     */
    private String url;

    private String title;

    private String siteName;

    private String description;

    /**
     * When null or empty, getPreviewHtml writes no image at all.
     */
    private String imageUrl;

    /**
     * Together with imageHeight, both must be above 0 for getPreviewHtml to load the image through
     * the server. Otherwise imageUrl is used directly.
     */
    private int    imageWidth;

    private int    imageHeight;

    /**
     * For de-serialization.
     */
    private LinkPreviewAttachment()
    {
    }

    /**
     * Creates a link preview.
     *
     * @param url the link
     * @param title the title of the page
     * @param siteName the name of the site, or null
     * @param description the description of the page, or null
     * @param imageUrl the address of the preview image, or null
     * @param imageWidth the width of the image, 0 if unknown
     * @param imageHeight the height of the image, 0 if unknown
     */
    public LinkPreviewAttachment( String url, String title, @Nullable String siteName, @Nullable String description, @Nullable String imageUrl,
                                  int imageWidth, int imageHeight )
    {
        this.url = url;
        this.title = title;
        this.siteName = siteName;
        this.description = description;
        this.imageUrl = imageUrl;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    /**
     * @return the link
     */
    public String getUrl()
    {
        return url;
    }

    /**
     * @return the title of the page
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * @return the name of the site, or null
     */
    @Nullable
    public String getSiteName()
    {
        return siteName;
    }

    /**
     * @return the description of the page, or null
     */
    @Nullable
    public String getDescription()
    {
        return description;
    }

    /**
     * @return the address of the preview image, or null
     */
    @Nullable
    public String getImageUrl()
    {
        return imageUrl;
    }

    /**
     * @return the width of the image, 0 if unknown
     */
    public int getImageWidth()
    {
        return imageWidth;
    }

    /**
     * @return the height of the image, 0 if unknown
     */
    public int getImageHeight()
    {
        return imageHeight;
    }
}

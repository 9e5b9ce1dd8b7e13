package com.inet.cowork.server;

import com.inet.cowork.api.attachments.LinkPreviewAttachment;
import com.inet.lib.util.StringFunctions;

import javax.annotation.Nullable;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Loads the preview of a linked web page from its title and Open Graph data.
 */
public final class LinkPreviewLoader
{
    /**
     * Milliseconds, so a page that does not answer within 5 seconds gives no preview.
     */
    private static final int TIMEOUT = 5000;

    private LinkPreviewLoader()
    {
        // static only
    }

    /**
     * Fetches a web page and reads its title, site name, description and image.
     *
     * @param url the address of the page
     * @return the preview, or null if the page can't be read or has no title
     */
    public static @Nullable LinkPreviewAttachment loadPreview( String url )
    {
        try
        {
            // Any failure, such as a malformed URL, an HTTP error, a timeout or content that is
            // not HTML, ends in the catch and yields null.
            Document doc = Jsoup.connect( url ).timeout( TIMEOUT ).get();
            String title = meta( doc, "og:title" );
            if( StringFunctions.isEmpty( title ) )
            {
                // The page's title element is the fallback when no og:title is present.
                title = doc.title();
            }
            if( StringFunctions.isEmpty( title ) )
            {
                return null;
            }
            String description = meta( doc, "og:description" );
            if( StringFunctions.isEmpty( description ) )
            {
                description = doc.select( "meta[name=description]" ).attr( "content" );
            }
            // "abs:" resolves a relative image path against the page's URL, so the client always
            // gets an absolute address.
            String image = doc.select( "meta[property=og:image]" ).attr( "abs:content" );
            return new LinkPreviewAttachment( url, title, meta( doc, "og:site_name" ), description, StringFunctions.isEmpty( image ) ? null : image,
                                              number( meta( doc, "og:image:width" ) ), number( meta( doc, "og:image:height" ) ) );
        }
        catch( Exception e )
        {
            return null;
        }
    }

    /**
     * The content of an Open Graph property, empty if missing.
     */
    private static String meta( Document doc, String property )
    {
        // Takes the content of the first matching tag that has one; missing tags give an empty
        // string, never null.
        return doc.select( "meta[property=" + property + "]" ).attr( "content" );
    }

    /**
     * A positive number, or 0.
     */
    private static int number( String value )
    {
        try
        {
            // Negative values become 0. Empty, non-numeric or out-of-int-range text throws
            // NumberFormatException and also gives 0.
            return Math.max( 0, Integer.parseInt( value.trim() ) );
        }
        catch( NumberFormatException e )
        {
            return 0;
        }
    }
}

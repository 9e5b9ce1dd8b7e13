// Stands in for the host platform (com.inet.http.utils); written from the project's calls, see README.
package com.inet.http.utils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Mime types of files, by name extension or by the first bytes of the content.
 */
public class MimeTypes {
    private static final String              DEFAULT = "application/octet-stream";
    private static final Map<String, String> TYPES   = new HashMap<>();

    static {
        String[] types = { "txt,log,ini,properties,java", "text/plain", "html,htm", "text/html", "css", "text/css", "csv", "text/csv", "md", "text/markdown",
            "js,mjs", "text/javascript", "json", "application/json", "xml", "application/xml", "png", "image/png", "jpg,jpeg,jpe", "image/jpeg",
            "gif", "image/gif", "bmp", "image/bmp", "svg", "image/svg+xml", "webp", "image/webp", "ico", "image/x-icon", "tif,tiff", "image/tiff",
            "pdf", "application/pdf", "zip", "application/zip", "gz,tgz", "application/gzip", "tar", "application/x-tar", "7z", "application/x-7z-compressed",
            "rtf", "application/rtf", "doc", "application/msword", "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "xls", "application/vnd.ms-excel", "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "ppt", "application/vnd.ms-powerpoint", "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "odt", "application/vnd.oasis.opendocument.text", "ods", "application/vnd.oasis.opendocument.spreadsheet",
            "odp", "application/vnd.oasis.opendocument.presentation", "eml", "message/rfc822", "mp3", "audio/mpeg", "wav", "audio/wav",
            "ogg,oga", "audio/ogg", "opus", "audio/opus", "m4a", "audio/mp4", "mp4,m4v", "video/mp4", "webm", "video/webm", "mov", "video/quicktime",
            "avi", "video/x-msvideo", "woff", "font/woff", "woff2", "font/woff2", "ttf", "font/ttf", "otf", "font/otf" };
        for( int i = 0; i < types.length; i += 2 ) {
            for( String ext : types[i].split( "," ) ) {
                TYPES.put( ext, types[i + 1] );
            }
        }
    }

    /**
     * @param fileName the file name
     * @return the mime type of its extension, application/octet-stream if unknown
     */
    public static String getMimeType( String fileName ) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf( '.' );
        return dot < 0 ? DEFAULT : TYPES.getOrDefault( fileName.substring( dot + 1 ).toLowerCase( Locale.ROOT ), DEFAULT );
    }

    /**
     * @param data the content
     * @return the mime type of png, jpeg, gif, bmp, webp, pdf or svg content, else application/octet-stream
     */
    public static String getMimeTypeFromData( byte[] data ) {
        if( data == null ) {
            return DEFAULT;
        }
        String head = new String( data, 0, Math.min( data.length, 256 ), StandardCharsets.ISO_8859_1 );
        if( head.startsWith( "\u0089PNG" ) ) {
            return "image/png";
        }
        if( head.startsWith( "\u00FF\u00D8\u00FF" ) ) {
            return "image/jpeg";
        }
        if( head.startsWith( "GIF8" ) ) {
            return "image/gif";
        }
        if( head.startsWith( "%PDF" ) ) {
            return "application/pdf";
        }
        if( head.startsWith( "RIFF" ) && head.startsWith( "WEBP", 8 ) ) {
            return "image/webp";
        }
        if( head.startsWith( "BM" ) ) {
            return "image/bmp";
        }
        String text = head.stripLeading();
        if( text.startsWith( "<svg" ) || ( text.startsWith( "<?xml" ) && head.contains( "<svg" ) ) ) {
            return "image/svg+xml";
        }
        return DEFAULT;
    }
}

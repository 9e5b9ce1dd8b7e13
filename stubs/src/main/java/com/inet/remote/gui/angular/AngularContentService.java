// Stands in for the host platform (com.inet.remote.gui.angular); written from the project's calls, see README.
package com.inet.remote.gui.angular;

import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.ServerPluginManager;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Serves the pages, combined files and other content of the web client.
 */
public class AngularContentService {

    /**
     * Returns the combined file of a name: the files registered as {@link CombinedFileDescription} under this name,
     * joined by priority.
     * @param name the name, e.g. "cowork.js"
     * @return the file, empty if none is registered
     */
    public static FileCombiner.CombinedFile getCombinedFile( String name ) {
        List<FileCombiner.CombinedFile> files = ServerPluginManager.getInstance().get( CombinedFileDescription.class ).stream() //
                        .filter( d -> name.equals( d.getKey() ) ).sorted( Comparator.comparingInt( CombinedFileDescription::getPriority ) ) //
                        .map( CombinedFileDescription::getFile ).collect( Collectors.toList() );
        String mimeType = files.isEmpty() ? guessMimeType( name ) : files.get( 0 ).getMimeType();
        FileCombiner.CombinedFile combined = new FileCombiner.CombinedFile( mimeType );
        for( FileCombiner.CombinedFile file : files ) {
            combined.addRuntimeData( new FileCombiner.RuntimeData() {
                @Override
                public InputStream getDataStream() {
                    try {
                        return new ByteArrayInputStream( file.getData( ClientLocale.getThreadLocale() ) );
                    } catch( IOException e ) {
                        throw new UncheckedIOException( e );
                    }
                }
            } );
        }
        return combined;
    }

    /**
     * Writes the combined file of a name if one is registered (host-internal, used by the servlets).
     * @param resp the response
     * @param name the name
     * @return false if no file of this name is registered
     * @throws IOException if writing fails
     */
    public static boolean serveCombinedFile( HttpServletResponse resp, String name ) throws IOException {
        if( ServerPluginManager.getInstance().get( CombinedFileDescription.class ).stream().noneMatch( d -> name.equals( d.getKey() ) ) ) {
            return false;
        }
        FileCombiner.CombinedFile file = getCombinedFile( name );
        byte[] data = file.getData( ClientLocale.getThreadLocale() );
        resp.setContentType( file.getMimeType() );
        resp.setHeader( "Cache-Control", "no-cache" );
        resp.setContentLength( data.length );
        resp.getOutputStream().write( data );
        return true;
    }

    /**
     * Writes the page of an application: its template, or a page that loads its scripts if it has none.
     * @param req the request
     * @param resp the response
     * @param arg not used
     * @param meta the page data
     * @throws IOException if reading or writing fails
     */
    public static void serveTemplate( HttpServletRequest req, HttpServletResponse resp, Object arg, ModuleMetaData meta ) throws IOException {
        String html;
        if( meta.getTemplate() != null ) {
            try( InputStream in = meta.getTemplate().openStream() ) {
                html = new String( in.readAllBytes(), StandardCharsets.UTF_8 );
            }
        } else {
            StringBuilder page = new StringBuilder( "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n" );
            page.append( "<base href=\"" ).append( req.getContextPath() ).append( meta.getPath() ).append( "/\">\n" );
            page.append( "<title>" ).append( meta.getName() == null ? "" : meta.getName().replace( "<", "&lt;" ) ).append( "</title>\n" );
            for( String js : meta.getJsPaths() ) {
                page.append( "<script src=\"" ).append( js ).append( "\"></script>\n" );
            }
            html = page.append( "</head>\n<body></body>\n</html>\n" ).toString();
        }
        resp.setContentType( "text/html; charset=utf-8" );
        resp.setHeader( "Cache-Control", "no-cache" );
        resp.getWriter().write( html );
    }

    /**
     * Writes an icon.
     * @param req the request
     * @param resp the response
     * @param image the PNG data
     * @throws IOException if writing fails
     */
    public static void serveIcon( HttpServletRequest req, HttpServletResponse resp, byte[] image ) throws IOException {
        resp.setContentType( "image/png" );
        resp.setContentLength( image.length );
        resp.getOutputStream().write( image );
    }

    /**
     * Writes content that the client should not cache.
     * @param req the request
     * @param resp the response
     * @param data the content
     * @param lastModified the time of the last change, in milliseconds
     * @param mimeType the content type, empty or null for unknown
     * @param inline true to show it in the browser, false to download it (if no Content-Disposition is set yet)
     * @throws IOException if reading or writing fails
     */
    public static void serveStaticContent( HttpServletRequest req, HttpServletResponse resp, InputStream data, long lastModified, String mimeType, boolean inline ) throws IOException {
        if( !resp.containsHeader( "Content-Disposition" ) ) {
            resp.setHeader( "Content-Disposition", inline ? "inline" : "attachment" );
        }
        serve( resp, data, lastModified, mimeType, "no-cache" );
    }

    /**
     * Writes content that the client may cache.
     * @param req the request
     * @param resp the response
     * @param data the content
     * @param lastModified the time of the last change, in milliseconds
     * @param mimeType the content type, empty or null for unknown
     * @param maxAgeMillis how long the client may cache it, in milliseconds
     * @throws IOException if reading or writing fails
     */
    public static void serveStaticContent( HttpServletRequest req, HttpServletResponse resp, InputStream data, long lastModified, String mimeType, long maxAgeMillis ) throws IOException {
        serve( resp, data, lastModified, mimeType, "private, max-age=" + maxAgeMillis / 1000 );
    }

    /**
     * Writes a resource.
     * @param req the request
     * @param resp the response
     * @param resource the resource; null is answered 404
     * @param mimeType the content type, empty or null to take it from the resource's name
     * @param inline true to show it in the browser, false to download it
     * @throws IOException if reading or writing fails
     */
    public static void serveStaticContent( HttpServletRequest req, HttpServletResponse resp, URL resource, String mimeType, boolean inline ) throws IOException {
        if( resource == null ) {
            resp.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        URLConnection connection = resource.openConnection();
        try( InputStream in = connection.getInputStream() ) {
            serveStaticContent( req, resp, in, connection.getLastModified(), mimeType == null || mimeType.isEmpty() ? guessMimeType( resource.getPath() ) : mimeType, inline );
        }
    }

    private static void serve( HttpServletResponse resp, InputStream data, long lastModified, String mimeType, String cacheControl ) throws IOException {
        resp.setContentType( mimeType == null || mimeType.isEmpty() ? "application/octet-stream" : mimeType );
        if( lastModified > 0 ) {
            resp.setDateHeader( "Last-Modified", lastModified );
        }
        resp.setHeader( "Cache-Control", cacheControl );
        data.transferTo( resp.getOutputStream() );
    }

    private static String guessMimeType( String name ) {
        String type = name.endsWith( ".js" ) ? "application/javascript" : name.endsWith( ".css" ) ? "text/css" : URLConnection.guessContentTypeFromName( name );
        return type == null ? "application/octet-stream" : type;
    }
}

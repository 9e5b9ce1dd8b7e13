// Stands in for the GIF search APIs (Klipy's and Tenor's version 2): a search over a small local catalogue of blank GIFs.
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * <code>GET /v2/search?key=…&amp;q=…&amp;limit=…</code> (the entries having every word of <code>q</code> as a tag)
 * and <code>GET /v2/featured?key=…&amp;limit=…</code> (every entry), at most <code>limit</code> (default 20, up to 50), answering <code>{"results": [{"id", "title", "tags",
 * "media_formats": {"gif"|"gifpreview": {"url", "dims"}}}]}</code>; a missing or wrong key is answered 403. The files the
 * entries name, <code>/media/&lt;id&gt;.gif</code> and <code>/media/&lt;id&gt;-preview.gif</code>, are blank GIFs of the
 * entry's size.
 */
class GifSearch implements HttpHandler {

    /** The path of the GIF files. */
    static final String             MEDIA     = "/media/";

    /** The catalogue: id, width, height, tags. */
    private static final String[][] CATALOGUE = { { "cat-sleeping", "480", "270", "cat sleep cute" },
                    { "cat-keyboard", "640", "360", "cat keyboard work" }, { "dog-wave", "320", "320", "dog hello wave" },
                    { "hello-wave", "498", "280", "hello hi wave" }, { "party-confetti", "600", "400", "party celebrate happy" },
                    { "thumbs-up", "300", "300", "thumbs up ok yes" }, { "coffee-morning", "400", "300", "coffee morning" } };

    private final String            key;

    /**
     * Creates the service.
     * @param key the key the service accepts
     */
    GifSearch( String key ) {
        this.key = key;
    }

    @Override
    public void handle( HttpExchange exchange ) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if( path.startsWith( MEDIA ) ) {
            String[] entry = find( path.substring( MEDIA.length() ).replace( "-preview.gif", "" ).replace( ".gif", "" ) );
            if( entry == null ) {
                ReplacementServer.send( exchange, 404, error( 404, "No such file." ) );
                return;
            }
            ByteArrayOutputStream gif = new ByteArrayOutputStream();
            ImageIO.write( new BufferedImage( Integer.parseInt( entry[1] ), Integer.parseInt( entry[2] ), BufferedImage.TYPE_BYTE_INDEXED ), "gif", gif );
            ReplacementServer.send( exchange, 200, "image/gif", gif.toByteArray() );
            return;
        }
        Map<String, String> query = ReplacementServer.query( exchange );
        if( !key.equals( query.get( "key" ) ) ) {
            ReplacementServer.send( exchange, 403, error( 403, "API key not valid." ) );
            return;
        }
        String command = path.substring( "/v2/".length() );
        if( !command.equals( "search" ) && !command.equals( "featured" ) ) {
            ReplacementServer.send( exchange, 404, error( 404, "Not served: " + command ) );
            return;
        }
        int limit;
        try {
            limit = Math.min( 50, Integer.parseInt( query.getOrDefault( "limit", "20" ) ) );
        } catch( NumberFormatException e ) {
            ReplacementServer.send( exchange, 400, error( 400, "Invalid limit." ) );
            return;
        }
        String base = "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + MEDIA;
        String q = command.equals( "search" ) ? query.getOrDefault( "q", "" ).toLowerCase().replaceAll( "[^\\p{L}\\p{N}]+", " " ).trim() : "";
        List<String> words = q.isEmpty() ? List.of() : Arrays.asList( q.split( " " ) );
        List<Object> results = new ArrayList<>();
        for( String[] entry : CATALOGUE ) {
            List<String> tags = Arrays.asList( entry[3].split( " " ) );
            if( results.size() < limit && tags.containsAll( words ) ) {
                List<Integer> dims = List.of( Integer.valueOf( entry[1] ), Integer.valueOf( entry[2] ) );
                Map<String, Object> result = new LinkedHashMap<>();
                result.put( "id", entry[0] );
                result.put( "title", entry[3] );
                result.put( "tags", tags );
                result.put( "media_formats", Map.of( "gif", Map.of( "url", base + entry[0] + ".gif", "dims", dims ), //
                                                     "gifpreview", Map.of( "url", base + entry[0] + "-preview.gif", "dims", dims ) ) );
                results.add( result );
            }
        }
        // Unlike Tenor, there is no "next" position and a "pos" parameter is ignored, so each call
        // gives the first page.
        ReplacementServer.send( exchange, 200, Map.of( "results", results ) );
    }

    private static String[] find( String id ) {
        for( String[] entry : CATALOGUE ) {
            if( entry[0].equals( id ) ) {
                return entry;
            }
        }
        return null;
    }

    private static Map<String, Object> error( int code, String message ) {
        return Map.of( "error", Map.of( "code", code, "message", message ) );
    }
}

// Stands in for the outside services the plugins call (chat completions, GIF search, speech-to-text): one small local HTTP server.
package replacement;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A replacement of the outside services on 127.0.0.1, so that no run sends anything off this machine. Each service is
 * one class of this package, registered at the path its plugin's address setting points at. No real service is behind
 * any of them: the answers are computed here from the requests. Start:
 * <code>ReplacementServer [port [key]]</code>, default port 8098 and key "local-key"; port 0 takes any free port.
 */
public class ReplacementServer {

    /** The port when none is given. */
    public static final int    DEFAULT_PORT = 8098;

    /** The key the services accept when none is given. */
    public static final String DEFAULT_KEY  = "local-key";

    private final HttpServer   server;

    private ReplacementServer( HttpServer server ) {
        this.server = server;
    }

    /**
     * Starts the services and keeps running.
     * @param args optional: the port, then the key the services accept
     * @throws IOException if the port can't be bound
     */
    public static void main( String[] args ) throws IOException {
        String key = args.length > 1 ? args[1] : DEFAULT_KEY;
        ReplacementServer replacement = start( args.length > 0 ? Integer.parseInt( args[0] ) : DEFAULT_PORT, key );
        System.out.println( "Stand-in services (no outside service behind them) on http://127.0.0.1:" + replacement.getPort() + "/, key " + key );
    }

    /**
     * Starts the services on 127.0.0.1.
     * @param port the port, 0 for any free port
     * @param key the key the services accept
     * @return the running server
     * @throws IOException if the port can't be bound
     */
    public static ReplacementServer start( int port, String key ) throws IOException {
        // Unlike the real services, only the loopback address is bound. With no executor set,
        // requests are served one at a time on the thread that start() creates.
        HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
        server.createContext( "/v1/chat/completions", new ChatCompletions( key ) );
        GifSearch gifs = new GifSearch( key );
        server.createContext( "/v2/", gifs );
        server.createContext( GifSearch.MEDIA, gifs );
        server.createContext( "/v1/audio/transcriptions", new SpeechToText( key ) );
        server.createContext( GladiaJobs.PATH, new GladiaJobs( key ) );
        server.start();
        return new ReplacementServer( server );
    }

    /**
     * Returns the port the services listen on.
     * @return the port
     */
    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Stops the services.
     */
    public void stop() {
        server.stop( 0 );
    }

    /**
     * Answers a request with JSON.
     * @param exchange the request
     * @param status the HTTP status
     * @param json the value to write as JSON
     * @throws IOException if the answer can't be sent
     */
    static void send( HttpExchange exchange, int status, Object json ) throws IOException {
        send( exchange, status, "application/json; charset=utf-8", new Gson().toJson( json ).getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * Answers a request.
     * @param exchange the request
     * @param status the HTTP status
     * @param contentType the content type
     * @param body the body
     * @throws IOException if the answer can't be sent
     */
    static void send( HttpExchange exchange, int status, String contentType, byte[] body ) throws IOException {
        exchange.getResponseHeaders().set( "Content-Type", contentType );
        exchange.sendResponseHeaders( status, body.length == 0 ? -1 : body.length );
        try( OutputStream out = exchange.getResponseBody() ) {
            out.write( body );
        }
    }

    /**
     * Returns the decoded parameters of a request's query.
     * @param exchange the request
     * @return name to value
     */
    static Map<String, String> query( HttpExchange exchange ) {
        Map<String, String> parameters = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for( String pair : query == null ? new String[0] : query.split( "&" ) ) {
            int eq = pair.indexOf( '=' );
            String name = eq < 0 ? pair : pair.substring( 0, eq );
            parameters.put( URLDecoder.decode( name, StandardCharsets.UTF_8 ), eq < 0 ? "" : URLDecoder.decode( pair.substring( eq + 1 ), StandardCharsets.UTF_8 ) );
        }
        return parameters;
    }
}

// Stands in for Gladia's pre-recorded speech-to-text API: no speech recognition, the text tells of the audio's sound.
package replacement;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The requests, each with the header <code>x-gladia-key</code>, below {@link #PATH}:
 * <ul>
 * <li><code>POST upload</code>, a multipart form with the WAV file in <code>audio</code>: keeps the file and answers
 * <code>{"audio_url": …}</code>;</li>
 * <li><code>POST pre-recorded</code> with <code>{"audio_url": …, "language": …}</code>: a job for a kept file, answers
 * <code>{"id": …, "result_url": …}</code>;</li>
 * <li><code>GET pre-recorded/&lt;id&gt;</code>: <code>{"id", "status": "done", "result": {"transcription":
 * {"full_transcript": …}}}</code>, the text computed from the audio as by {@link SpeechToText};</li>
 * <li><code>DELETE pre-recorded/&lt;id&gt;</code>: removes the job and its file.</li>
 * </ul>
 */
class GladiaJobs implements HttpHandler {

    /** The path of the service. */
    static final String                    PATH  = "/gladia/v2/";

    private final String                   key;

    private final Map<String, byte[]>      files = new ConcurrentHashMap<>();

    private final Map<String, String>      jobs  = new ConcurrentHashMap<>();

    /**
     * Creates the service.
     * @param key the key the service accepts
     */
    GladiaJobs( String key ) {
        this.key = key;
    }

    @Override
    public void handle( HttpExchange exchange ) throws IOException {
        if( !key.equals( exchange.getRequestHeaders().getFirst( "x-gladia-key" ) ) ) {
            ReplacementServer.send( exchange, 401, error( 401, "Invalid x-gladia-key" ) );
            return;
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst( "Host" ) + PATH;
        String path = exchange.getRequestURI().getPath().substring( PATH.length() );
        String method = exchange.getRequestMethod();
        if( "POST".equals( method ) && "upload".equals( path ) ) {
            Map<String, byte[]> form = SpeechToText.parts( exchange );
            if( form == null || !form.containsKey( "audio" ) ) {
                ReplacementServer.send( exchange, 400, error( 400, "The request needs a multipart form with the audio." ) );
                return;
            }
            String id = UUID.randomUUID().toString();
            files.put( id, form.get( "audio" ) );
            ReplacementServer.send( exchange, 200, Map.of( "audio_url", base + "files/" + id ) );
        } else if( "POST".equals( method ) && "pre-recorded".equals( path ) ) {
            String url;
            try {
                // The "language" member and any other options are ignored, unlike Gladia, which
                // uses them for the transcription.
                url = JsonParser.parseReader( new InputStreamReader( exchange.getRequestBody(), StandardCharsets.UTF_8 ) ).getAsJsonObject().get( "audio_url" ).getAsString();
            } catch( RuntimeException e ) {
                url = "";
            }
            String file = url.startsWith( base + "files/" ) ? url.substring( base.length() + 6 ) : null;
            if( file == null || !files.containsKey( file ) ) {
                ReplacementServer.send( exchange, 400, error( 400, "Unknown audio_url." ) );
                return;
            }
            String id = UUID.randomUUID().toString();
            jobs.put( id, file );
            ReplacementServer.send( exchange, 201, Map.of( "id", id, "result_url", base + "pre-recorded/" + id ) );
        } else if( path.startsWith( "pre-recorded/" ) && jobs.containsKey( path.substring( 13 ) ) ) {
            String id = path.substring( 13 );
            if( "DELETE".equals( method ) ) {
                files.remove( jobs.remove( id ) );
                ReplacementServer.send( exchange, 202, "application/json", new byte[0] );
                return;
            }
            // The job is done at once, unlike Gladia, where it is "queued" and "processing" first,
            // so those states never appear here.
            String text = SpeechToText.describe( files.get( jobs.get( id ) ) );
            ReplacementServer.send( exchange, 200, text == null ? Map.of( "id", id, "status", "error", "error_code", 422 )
                            : Map.of( "id", id, "status", "done", "result", Map.of( "transcription", Map.of( "full_transcript", text ) ) ) );
        } else {
            ReplacementServer.send( exchange, 404, error( 404, "Not found." ) );
        }
    }

    private static Map<String, Object> error( int status, String message ) {
        return Map.of( "statusCode", status, "message", message );
    }
}

// Stands in for an OpenAI-style chat completions service: the answer is computed from the request, no language model.
package replacement;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <code>POST /v1/chat/completions</code> with <code>Authorization: Bearer &lt;key&gt;</code> and
 * <code>{"model": …, "messages": [{"role": "system"|"user", "content": …}, …]}</code>. It answers
 * <code>choices[0].message.content</code> with a text made from the last user message and the system prompt, which
 * says that it comes from this stand-in; errors answer <code>{"error": {"message": …}}</code>.
 */
class ChatCompletions implements HttpHandler {

    private final String     key;

    private final AtomicLong ids = new AtomicLong();

    /**
     * Creates the service.
     * @param key the key the service accepts
     */
    ChatCompletions( String key ) {
        this.key = key;
    }

    @Override
    public void handle( HttpExchange exchange ) throws IOException {
        if( refused( exchange, key ) ) {
            return;
        }
        String model = null, system = "", question = null;
        try {
            JsonObject request = JsonParser.parseReader( new InputStreamReader( exchange.getRequestBody(), StandardCharsets.UTF_8 ) ).getAsJsonObject();
            model = request.get( "model" ).getAsString();
            for( JsonElement element : request.getAsJsonArray( "messages" ) ) {
                JsonObject message = element.getAsJsonObject();
                String role = message.get( "role" ).getAsString();
                if( "system".equals( role ) ) {
                    system = message.get( "content" ).getAsString();
                } else if( "user".equals( role ) ) {
                    // Only the last user message and the last system message are kept. OpenAI
                    // reads the whole conversation, assistant turns included.
                    question = message.get( "content" ).getAsString().trim();
                }
            }
        } catch( RuntimeException e ) {
            // a missing or malformed member is answered below
        }
        if( model == null || question == null ) {
            ReplacementServer.send( exchange, 400, error( "The request needs a model and a user message." ) );
            return;
        }
        int words = question.isEmpty() ? 0 : question.split( "\\s+" ).length;
        String answer = "Local stand-in, no language model: your message \"" + question + "\" has " + words + " word(s) and "
                        + question.length() + " character(s). Instructions: \"" + system + "\"";
        Map<String, Object> choice = Map.of( "index", 0, "finish_reason", "stop", "message", Map.of( "role", "assistant", "content", answer ) );
        // Unlike OpenAI's answer, there is no "usage" member, and a "stream" flag in the request
        // is ignored, so one JSON body always comes back.
        ReplacementServer.send( exchange, 200, Map.of( "id", "chatcmpl-local-" + ids.incrementAndGet(), "object", "chat.completion", "created",
                                                       System.currentTimeMillis() / 1000, "model", model, "choices", List.of( choice ) ) );
    }

    /**
     * Answers a request of the OpenAI-style services that is no POST (405) or lacks the key as bearer token (401).
     * @param exchange the request
     * @param key the key the service accepts
     * @return true if the request was answered so
     * @throws IOException if the answer can't be sent
     */
    static boolean refused( HttpExchange exchange, String key ) throws IOException {
        if( !"POST".equals( exchange.getRequestMethod() ) ) {
            ReplacementServer.send( exchange, 405, error( "Only POST is served." ) );
            return true;
        }
        if( !( "Bearer " + key ).equals( exchange.getRequestHeaders().getFirst( "Authorization" ) ) ) {
            ReplacementServer.send( exchange, 401, error( "Incorrect API key provided." ) );
            return true;
        }
        return false;
    }

    static Map<String, Object> error( String message ) {
        return Map.of( "error", Map.of( "message", message, "type", "invalid_request_error" ) );
    }
}

// Stands in for OpenAI-style speech-to-text services (OpenAI, OVH, Mistral, a custom Whisper server): no speech recognition, the text tells of the audio's sound.
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * <code>POST /v1/audio/transcriptions</code> with <code>Authorization: Bearer &lt;key&gt;</code> and a
 * <code>multipart/form-data</code> body: the field <code>model</code>, optional <code>language</code>,
 * <code>temperature</code>, <code>prompt</code>, <code>response_format</code>, and the WAV file in <code>file</code>.
 * It answers <code>{"text": …}</code>, a text computed from the audio: how long it had sound and how loud that was. No
 * words are recognized; errors answer <code>{"error": {"message": …}}</code>.
 */
class SpeechToText implements HttpHandler {

    private final String key;

    /**
     * Creates the service.
     * @param key the key the service accepts
     */
    SpeechToText( String key ) {
        this.key = key;
    }

    @Override
    public void handle( HttpExchange exchange ) throws IOException {
        if( ChatCompletions.refused( exchange, key ) ) {
            return;
        }
        Map<String, byte[]> form = parts( exchange );
        if( form == null || !form.containsKey( "model" ) || !form.containsKey( "file" ) ) {
            ReplacementServer.send( exchange, 400, ChatCompletions.error( "The request needs a multipart form with a model and a file." ) );
            return;
        }
        // Only 16-bit PCM WAV is read, where OpenAI also takes formats such as MP3 or M4A.
        // Language, prompt, temperature and response_format are ignored, so the answer is always
        // this JSON.
        String text = describe( form.get( "file" ) );
        if( text == null ) {
            ReplacementServer.send( exchange, 400, ChatCompletions.error( "The file is no 16-bit PCM WAV audio." ) );
            return;
        }
        ReplacementServer.send( exchange, 200, Map.of( "text", text ) );
    }

    /**
     * Reads the parts of a multipart form: name to content.
     * @param exchange the request
     * @return the parts, or null if the body is no multipart form
     * @throws IOException if the body can't be read
     */
    static Map<String, byte[]> parts( HttpExchange exchange ) throws IOException {
        String type = exchange.getRequestHeaders().getFirst( "Content-Type" );
        int at = type == null ? -1 : type.indexOf( "boundary=" );
        if( at < 0 || !type.startsWith( "multipart/form-data" ) ) {
            return null;
        }
        // a line break before the body lets the first boundary be found like the others
        byte[] body = ( "\r\n" + new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1 ) ).getBytes( StandardCharsets.ISO_8859_1 );
        byte[] boundary = ( "\r\n--" + type.substring( at + 9 ).trim() ).getBytes( StandardCharsets.ISO_8859_1 );
        Map<String, byte[]> parts = new HashMap<>();
        for( int start = indexOf( body, boundary, 0 ), end; start >= 0 && ( end = indexOf( body, boundary, start += boundary.length ) ) >= 0; start = end ) {
            int content = indexOf( body, "\r\n\r\n".getBytes( StandardCharsets.ISO_8859_1 ), start );
            if( content < 0 || content > end ) {
                return null;
            }
            String headers = new String( body, start, content - start, StandardCharsets.UTF_8 );
            int name = headers.indexOf( "name=\"" );
            if( name >= 0 ) {
                parts.put( headers.substring( name + 6, headers.indexOf( '"', name + 6 ) ), Arrays.copyOfRange( body, content + 4, end ) );
            }
        }
        return parts;
    }

    private static int indexOf( byte[] data, byte[] search, int from ) {
        for( int i = from; i <= data.length - search.length; i++ ) {
            if( Arrays.equals( data, i, i + search.length, search, 0, search.length ) ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Tells of a WAV file's sound: it is cut in 20 ms frames, a frame louder than -50 dBFS counts as sound, and the
     * loudness is the mean power of those frames.
     * @param wav the file
     * @return the text, or null if it is no 16-bit PCM WAV file
     */
    static String describe( byte[] wav ) {
        ByteBuffer in = ByteBuffer.wrap( wav ).order( ByteOrder.LITTLE_ENDIAN );
        if( wav.length < 12 || in.getInt( 0 ) != 0x46464952 || in.getInt( 8 ) != 0x45564157 ) { // RIFF, WAVE
            return null;
        }
        int channels = 0, rate = 0, bits = 0;
        for( int at = 12; at + 8 <= wav.length; ) {
            int id = in.getInt( at ), size = in.getInt( at + 4 );
            if( id == 0x20746d66 && at + 24 <= wav.length ) { // "fmt "
                channels = in.getShort( at + 10 );
                rate = in.getInt( at + 12 );
                bits = in.getShort( at + 22 );
            } else if( id == 0x61746164 && bits == 16 && channels > 0 && rate > 0 ) { // "data"
                int frames = Math.min( size, wav.length - at - 8 ) / 2 / channels;
                int frameSize = rate / 50, sound = 0;
                double soundPower = 0;
                for( int f = 0; f + frameSize <= frames; f += frameSize ) {
                    double power = 0;
                    for( int i = f * channels; i < ( f + frameSize ) * channels; i++ ) {
                        double sample = in.getShort( at + 8 + 2 * i ) / 32768.0;
                        power += sample * sample;
                    }
                    power /= frameSize * channels;
                    if( 10 * Math.log10( power ) > -50 ) {
                        sound++;
                        soundPower += power;
                    }
                }
                String loudness = sound == 0 ? "no sound" : String.format( Locale.ROOT, "%.1f s of sound at %.0f dBFS", sound / 50.0, 10 * Math.log10( soundPower / sound ) );
                return String.format( Locale.ROOT, "Stand-in transcript, no speech recognition: %s in %.1f s of audio", loudness, frames / (double)rate );
            }
            at += 8 + size + ( size & 1 );
        }
        return null;
    }
}

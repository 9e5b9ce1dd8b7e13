// Stands in for the host platform (com.inet.lib.json); written from the project's calls, see README.
package com.inet.lib.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The binary object codec. The stand-in's binary form is the UTF-8 JSON of {@link Json}; a stream
 * holds one value up to its end.
 */
public class Bon {
    /**
     * Creates the codec.
     */
    public Bon() {
    }

    /**
     * Encodes a value into a stream.
     * @param value the value, may be null
     * @param out the stream; it stays open
     * @throws IOException if writing fails
     */
    public void toBinary( Object value, OutputStream out ) throws IOException {
        out.write( toBinary( value ) );
    }

    /**
     * Encodes a value.
     * @param value the value, may be null
     * @return the bytes
     */
    public byte[] toBinary( Object value ) {
        return Json.GSON.toJson( value ).getBytes( StandardCharsets.UTF_8 );
    }

    /**
     * Decodes the value of a stream, read to its end.
     * @param in the stream
     * @param type the type of the value
     * @param cache if not null, receives for every decoded object (of a class, not a map or list) its
     *            raw field map: field name to the plain JSON value (map, list, string, number, boolean)
     * @param arg3 not used by the stand-in
     * @param <T> the type
     * @return the value, null for an empty stream
     * @throws IOException if reading fails
     */
    public <T> T fromBinary( InputStream in, Type type, Map<Object, Map<String, Object>> cache, Object arg3 ) throws IOException {
        Map<Object, Map<String, Object>> before = Json.RAW_FIELDS.get();
        Json.RAW_FIELDS.set( cache );
        try {
            return Json.decode( new InputStreamReader( in, StandardCharsets.UTF_8 ), type );
        } catch( RuntimeException e ) {
            throw new IOException( e );
        } finally {
            if( before == null ) {
                Json.RAW_FIELDS.remove();
            } else {
                Json.RAW_FIELDS.set( before );
            }
        }
    }

    /**
     * Decodes a value.
     * @param data the bytes
     * @param type the type of the value
     * @param <T> the type
     * @return the value
     */
    public <T> T fromBinary( byte[] data, Type type ) {
        return Json.decode( new InputStreamReader( new java.io.ByteArrayInputStream( data ), StandardCharsets.UTF_8 ), type );
    }
}

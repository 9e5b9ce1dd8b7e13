// Stands in for the host platform (com.inet.lib.json); written from the project's calls, see README.
package com.inet.lib.json;

import java.io.InputStream;

/**
 * Stand-in for the host platform type Json.
 */
public class Json {
    public Json() {
    }

    public String toJson( Object value ) {
        return null;
    }

    public <T> T fromJson( String json, Class<T> type ) {
        return null;
    }

    public <T> T fromJson( InputStream json, Class<T> type ) {
        return null;
    }

    public <T> T fromJson( String json, java.lang.reflect.Type type ) {
        return null;
    }

    public <T> T fromJson( String json, Class<?> rawType, Class<?>... typeArguments ) {
        return null;
    }
}

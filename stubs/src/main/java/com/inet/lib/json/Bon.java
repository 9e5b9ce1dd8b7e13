// Stands in for the host platform (com.inet.lib.json); written from the project's calls, see README.
package com.inet.lib.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * Stand-in for the host platform type Bon.
 */
public class Bon {
    public Bon() {
    }

    public void toBinary( Object value, OutputStream out ) throws IOException {
    }

    public byte[] toBinary( Object value ) {
        return null;
    }

    public <T> T fromBinary( InputStream in, java.lang.reflect.Type type, Map<Object, Map<String, Object>> cache, Object arg3 ) throws IOException {
        return null;
    }

    public <T> T fromBinary( byte[] data, java.lang.reflect.Type type ) {
        return null;
    }
}

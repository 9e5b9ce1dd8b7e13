// Stands in for the host platform (com.inet.lib.json); written from the project's calls, see README.
package com.inet.lib.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.inet.annotations.JsonExcludeNull;
import com.inet.id.GUID;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The JSON codec, handed on to Gson: maps, lists, arrays, primitives, enums by name, {@link GUID} as
 * its string, other objects by their non-transient fields (no constructor needed). Null fields are
 * written, except fields marked {@link JsonExcludeNull}. Values of untyped maps and lists (e.g.
 * {@code fromJson( s, HashMap.class )}) decode as {@link LinkedHashMap}, {@link ArrayList}, String,
 * Boolean, and Integer, Long or Double.
 */
public class Json {
    /** The raw field maps of the objects being decoded, while a {@link Bon} decode asks for them. */
    static final ThreadLocal<Map<Object, Map<String, Object>>> RAW_FIELDS = new ThreadLocal<>();

    static final Gson GSON = new GsonBuilder().serializeNulls().serializeSpecialFloatingPointValues() //
                    .setObjectToNumberStrategy( in -> toNumber( in.nextString() ) ) //
                    .registerTypeAdapter( GUID.class, new TypeAdapter<GUID>() {
                        @Override
                        public void write( JsonWriter out, GUID value ) throws IOException {
                            out.value( value.toString() );
                        }

                        @Override
                        public GUID read( JsonReader in ) throws IOException {
                            return GUID.valueOf( in.nextString() );
                        }
                    }.nullSafe() ) //
                    .registerTypeAdapterFactory( new Factory() ).create();

    /**
     * Creates the codec.
     */
    public Json() {
    }

    /**
     * Encodes a value.
     * @param value the value, may be null
     * @return the JSON text
     */
    public String toJson( Object value ) {
        return GSON.toJson( value );
    }

    /**
     * Decodes a value.
     * @param json the JSON text
     * @param type the class of the value
     * @param <T> the type
     * @return the value, null for an empty text
     */
    public <T> T fromJson( String json, Class<T> type ) {
        return decode( new StringReader( json ), type );
    }

    /**
     * Decodes a value from UTF-8 JSON; the stream stays open.
     * @param json the stream
     * @param type the class of the value
     * @param <T> the type
     * @return the value
     */
    public <T> T fromJson( InputStream json, Class<T> type ) {
        return decode( new InputStreamReader( json, StandardCharsets.UTF_8 ), type );
    }

    /**
     * Decodes a value of a generic type.
     * @param json the JSON text
     * @param type the type, e.g. a {@link JsonParameterizedType}
     * @param <T> the type
     * @return the value
     */
    public <T> T fromJson( String json, Type type ) {
        return decode( new StringReader( json ), type );
    }

    /**
     * Decodes a value of a generic type, e.g. {@code fromJson( s, ArrayList.class, String[].class )}.
     * @param json the JSON text
     * @param rawType the generic class
     * @param typeArguments its type arguments
     * @param <T> the type
     * @return the value
     */
    public <T> T fromJson( String json, Class<?> rawType, Class<?>... typeArguments ) {
        return decode( new StringReader( json ), new JsonParameterizedType( rawType, typeArguments ) );
    }

    @SuppressWarnings( "unchecked" )
    static <T> T decode( Reader reader, Type type ) {
        if( type == Object.class ) {
            JsonElement element = JsonParser.parseReader( reader );
            return (T)toJava( element );
        }
        return (T)GSON.fromJson( reader, TypeToken.get( type ) );
    }

    /**
     * Converts a JSON tree to plain Java values.
     * @param element the tree
     * @return LinkedHashMap, ArrayList, String, Boolean, a number or null
     */
    static Object toJava( JsonElement element ) {
        if( element == null || element.isJsonNull() ) {
            return null;
        }
        if( element.isJsonObject() ) {
            Map<String, Object> map = new LinkedHashMap<>();
            for( Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet() ) {
                map.put( e.getKey(), toJava( e.getValue() ) );
            }
            return map;
        }
        if( element.isJsonArray() ) {
            List<Object> list = new ArrayList<>();
            for( JsonElement e : element.getAsJsonArray() ) {
                list.add( toJava( e ) );
            }
            return list;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if( primitive.isBoolean() ) {
            return primitive.getAsBoolean();
        }
        return primitive.isNumber() ? toNumber( primitive.getAsString() ) : primitive.getAsString();
    }

    /**
     * Converts number text: integral values to Integer or Long, others to Double.
     * @param text the number
     * @return the number
     */
    private static Number toNumber( String text ) {
        if( text.indexOf( '.' ) < 0 && text.indexOf( 'e' ) < 0 && text.indexOf( 'E' ) < 0 ) {
            try {
                long value = Long.parseLong( text );
                if( value == (int)value ) {
                    return Integer.valueOf( (int)value );
                }
                return Long.valueOf( value );
            } catch( NumberFormatException e ) {
                return new BigDecimal( text ).doubleValue();
            }
        }
        return Double.valueOf( text );
    }

    /**
     * Decodes untyped maps and lists as plain Java values, leaves out null {@link JsonExcludeNull}
     * fields and records raw field maps for {@link Bon}.
     */
    private static class Factory implements TypeAdapterFactory {
        @Override
        public <T> TypeAdapter<T> create( Gson gson, TypeToken<T> typeToken ) {
            Class<?> raw = typeToken.getRawType();
            Type type = typeToken.getType();
            TypeAdapter<JsonElement> elements = gson.getAdapter( JsonElement.class );
            if( Map.class.isAssignableFrom( raw ) || Collection.class.isAssignableFrom( raw ) ) {
                if( !isUntyped( raw, type ) ) {
                    return null;
                }
                TypeAdapter<T> delegate = gson.getDelegateAdapter( this, typeToken );
                return new TypeAdapter<T>() {
                    @Override
                    public void write( JsonWriter out, T value ) throws IOException {
                        delegate.write( out, value );
                    }

                    @SuppressWarnings( { "unchecked", "rawtypes" } )
                    @Override
                    public T read( JsonReader in ) throws IOException {
                        Object value = toJava( elements.read( in ) );
                        if( value == null || raw.isInstance( value ) ) {
                            return (T)value;
                        }
                        Object container = newContainer( raw );
                        if( container instanceof Map && value instanceof Map ) {
                            ( (Map)container ).putAll( (Map)value );
                        } else if( container instanceof Collection && value instanceof Collection ) {
                            ( (Collection)container ).addAll( (Collection)value );
                        } else {
                            throw new IllegalArgumentException( "Can't decode " + value + " as " + raw.getName() );
                        }
                        return (T)container;
                    }
                };
            }
            if( raw.isPrimitive() || raw.isArray() || raw.isEnum() || raw.isInterface() || raw == GUID.class || raw.getName().startsWith( "java" ) || JsonElement.class.isAssignableFrom( raw ) ) {
                return null;
            }
            Set<String> excludeNull = new HashSet<>();
            for( Class<?> c = raw; c != null && c != Object.class; c = c.getSuperclass() ) {
                for( Field field : c.getDeclaredFields() ) {
                    if( field.isAnnotationPresent( JsonExcludeNull.class ) && !Modifier.isStatic( field.getModifiers() ) ) {
                        excludeNull.add( field.getName() );
                    }
                }
            }
            TypeAdapter<T> delegate = gson.getDelegateAdapter( this, typeToken );
            return new TypeAdapter<T>() {
                @Override
                public void write( JsonWriter out, T value ) throws IOException {
                    if( excludeNull.isEmpty() || value == null ) {
                        delegate.write( out, value );
                        return;
                    }
                    JsonElement tree = delegate.toJsonTree( value );
                    if( tree.isJsonObject() ) {
                        JsonObject object = tree.getAsJsonObject();
                        for( String name : excludeNull ) {
                            if( object.has( name ) && object.get( name ).isJsonNull() ) {
                                object.remove( name );
                            }
                        }
                    }
                    elements.write( out, tree );
                }

                @SuppressWarnings( "unchecked" )
                @Override
                public T read( JsonReader in ) throws IOException {
                    Map<Object, Map<String, Object>> rawFields = RAW_FIELDS.get();
                    if( rawFields == null ) {
                        return delegate.read( in );
                    }
                    JsonElement tree = elements.read( in );
                    T value = delegate.fromJsonTree( tree );
                    if( value != null && tree.isJsonObject() ) {
                        rawFields.put( value, (Map<String, Object>)toJava( tree ) );
                    }
                    return value;
                }
            };
        }

        /**
         * Tells whether a map or collection type has untyped values (and, for maps, String keys).
         */
        private static boolean isUntyped( Class<?> raw, Type type ) {
            if( type instanceof Class ) {
                return raw.getTypeParameters().length > 0;
            }
            if( !( type instanceof ParameterizedType ) ) {
                return false;
            }
            Type[] args = ( (ParameterizedType)type ).getActualTypeArguments();
            if( Map.class.isAssignableFrom( raw ) ) {
                return args.length == 2 && ( args[0] == String.class || isAny( args[0] ) ) && isAny( args[1] );
            }
            return args.length == 1 && isAny( args[0] );
        }

        private static boolean isAny( Type type ) {
            return type == Object.class || type instanceof TypeVariable || type instanceof WildcardType && ( (WildcardType)type ).getUpperBounds()[0] == Object.class && ( (WildcardType)type ).getLowerBounds().length == 0;
        }

        private static Object newContainer( Class<?> raw ) {
            if( !raw.isInterface() && !Modifier.isAbstract( raw.getModifiers() ) ) {
                try {
                    return raw.getDeclaredConstructor().newInstance();
                } catch( ReflectiveOperationException e ) {
                    // use a standard container
                }
            }
            if( Map.class.isAssignableFrom( raw ) ) {
                return SortedMap.class.isAssignableFrom( raw ) ? new TreeMap<>() : new LinkedHashMap<>();
            }
            return Set.class.isAssignableFrom( raw ) ? new LinkedHashSet<>() : new ArrayList<>();
        }
    }
}

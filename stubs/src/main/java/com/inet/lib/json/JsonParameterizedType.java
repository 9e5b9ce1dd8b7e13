// Stands in for the host platform (com.inet.lib.json); written from the project's calls, see README.
package com.inet.lib.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;

/**
 * A generic type for decoding, e.g. {@code new JsonParameterizedType( HashMap.class, GUID.class, Foo.class )}.
 */
public class JsonParameterizedType implements ParameterizedType {
    private final Class<?> rawType;

    private final Type[]   typeArguments;

    /**
     * Creates the type.
     * @param rawType the generic class
     * @param typeArguments its type arguments
     */
    public JsonParameterizedType( Class<?> rawType, Type... typeArguments ) {
        this.rawType = rawType;
        this.typeArguments = Arrays.copyOf( typeArguments, typeArguments.length, Type[].class );
    }

    /**
     * Returns the generic class.
     * @return the class
     */
    @Override
    public Type getRawType() {
        return rawType;
    }

    /**
     * Returns the type arguments.
     * @return a copy of the arguments
     */
    @Override
    public Type[] getActualTypeArguments() {
        return typeArguments.clone();
    }

    /**
     * Returns the class that declares the generic class.
     * @return the declaring class or null for a top level class
     */
    @Override
    public Type getOwnerType() {
        return rawType.getDeclaringClass();
    }

    @Override
    public String toString() {
        return rawType.getName() + Arrays.toString( typeArguments ).replace( '[', '<' ).replace( ']', '>' );
    }
}

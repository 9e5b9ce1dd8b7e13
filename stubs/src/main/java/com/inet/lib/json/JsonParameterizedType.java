// Stands in for the host platform (com.inet.lib.json); written from the project's calls, see README.
package com.inet.lib.json;

import java.lang.reflect.ParameterizedType;

/**
 * Stand-in for the host platform type JsonParameterizedType.
 */
public class JsonParameterizedType implements java.lang.reflect.ParameterizedType {
    public JsonParameterizedType( Class<?> rawType, java.lang.reflect.Type... typeArguments ) {
    }

    public java.lang.reflect.Type getRawType() {
        return null;
    }

    public java.lang.reflect.Type[] getActualTypeArguments() {
        return null;
    }

    public java.lang.reflect.Type getOwnerType() {
        return null;
    }
}

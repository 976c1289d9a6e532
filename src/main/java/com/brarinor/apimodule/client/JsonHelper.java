package com.brarinor.apimodule.client;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Json Helper class.
 * OBJECT_MAPPER is used for deserialization.
 */
public final class JsonHelper {
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    static {
        /*Enable feature to accept an empty array as null object*/
        OBJECT_MAPPER.enable(DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT);
        /*Enable feature to accept single value in the list*/
        OBJECT_MAPPER.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
        /*Disable feature to avoid error if unknown property is found*/
        OBJECT_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        /*Disable feature to use collection getters as setters*/
        OBJECT_MAPPER.configure(MapperFeature.USE_GETTERS_AS_SETTERS, false);
    }
}

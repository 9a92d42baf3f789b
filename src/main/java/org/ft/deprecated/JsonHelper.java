/*
 * Parses JSON text into Jackson 1 trees and writes them back, as the Jackson 2 helper in
 * org.ft.utils does; ConverterTest uses it to build the old-style trees it converts. Failures in
 * either direction surface as a UtilsException of type PARSING wrapping the IOException.
 */
package org.ft.deprecated;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.ft.utils.UtilsException;

/**
 * Jackson 1 (org.codehaus) trees on one shared ObjectMapper.
 */
public class JsonHelper {
    private static final ObjectMapper mapper = new ObjectMapper();

    public static JsonNode parse(String json) throws UtilsException {
        try {
            return mapper.readTree(json);
        } catch (IOException e) {
            throw new UtilsException(UtilsException.Type.PARSING, "unable to parse JSON", e);
        }
    }

    public static String serialize(JsonNode node) throws UtilsException {
        try {
            return mapper.writeValueAsString(node);
        } catch (IOException e) {
            throw new UtilsException(UtilsException.Type.PARSING, "unable to serialize JSON", e);
        }
    }
}

/*
 * Converts between JSON text and Jackson 2 trees and hands out empty array and object nodes, all
 * through one ObjectMapper created when the class loads. Parse and serialize failures both become
 * a UtilsException of type PARSING carrying the Jackson exception as cause. ConfigLoader reads its
 * settings through parse, and the tests use parse to build the trees they compare against.
 */
package org.ft.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Jackson 2 (com.fasterxml) trees on one shared ObjectMapper.
 */
public class JsonHelper {
    private static final ObjectMapper mapper = new ObjectMapper();

    public static JsonNode parse(String json) throws UtilsException {
        try {
            return mapper.readTree(json);
        } catch (JsonProcessingException e) {
            throw new UtilsException(UtilsException.Type.PARSING, "unable to parse JSON", e);
        }
    }

    public static String serialize(JsonNode node) throws UtilsException {
        try {
            return mapper.writeValueAsString(node);
        } catch (JsonProcessingException e) {
            throw new UtilsException(UtilsException.Type.PARSING, "unable to serialize JSON", e);
        }
    }

    public static ArrayNode newArrayNode() {
        return mapper.createArrayNode();
    }

    public static ObjectNode newObjectNode() {
        return mapper.createObjectNode();
    }
}

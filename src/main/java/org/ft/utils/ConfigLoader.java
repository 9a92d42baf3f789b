/*
 * Parses a settings file once into a Jackson tree and answers lookups by exact top-level field
 * name, so a dotted key is never split into a path.
 */
package org.ft.utils;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;

/**
 * Settings held as a JSON object; keys are flat top-level field names, such as "timeout.connect".
 */
public class ConfigLoader {
    private final JsonNode root;

    private ConfigLoader(JsonNode root) {
        this.root = root;
    }

    public static ConfigLoader loadJsonBytes(byte[] bytes) throws UtilsException {
        return new ConfigLoader(JsonHelper.parse(new String(bytes, StandardCharsets.UTF_8)));
    }

    public String getString(String key, boolean required) throws UtilsException {
        JsonNode node = root.get(key);
        if (node == null && required)
            throw new UtilsException(UtilsException.Type.PARAMETERS, "missing key: " + key, null);
        // A JSON value of another kind is turned into text, so 4000 comes back as "4000".
        return node == null ? null : node.asText();
    }

    public int getInteger(String key) throws UtilsException {
        JsonNode node = root.get(key);
        // isInt is false for 4000.0 and for integers beyond int range, which Jackson reads as
        // long, so both are rejected.
        if (node == null || !node.isInt())
            throw new UtilsException(UtilsException.Type.PARAMETERS,
                    "missing or not an integer: " + key, null);
        return node.intValue();
    }

    @Override
    public String toString() {
        return root.toString();
    }
}

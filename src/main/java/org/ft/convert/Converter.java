/*
 * Converts a JSON tree between the org.codehaus.jackson and com.fasterxml.jackson node types by
 * serializing it with one JsonHelper and parsing the text with the other. The plain methods return
 * null for null input and throw UtilsException on failure.
 */
package org.ft.convert;

import com.fasterxml.jackson.databind.JsonNode;

import org.ft.utils.JsonHelper;
import org.ft.utils.UtilsException;

public class Converter {
    public static JsonNode oldToNew(org.codehaus.jackson.JsonNode node) throws UtilsException {
        if (node == null)
            return null;
        return JsonHelper.parse(org.ft.deprecated.JsonHelper.serialize(node));
    }

    /**
     * On failure the stack trace is printed and null returned, so the caller cannot tell failure
     * from a null result.
     */
    public static JsonNode oldToNewSafe(org.codehaus.jackson.JsonNode node) {
        try {
            return JsonHelper.parse(org.ft.deprecated.JsonHelper.serialize(node));
        } catch (UtilsException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static org.codehaus.jackson.JsonNode newToOld(JsonNode node) throws UtilsException {
        if (node == null)
            return null;
        return org.ft.deprecated.JsonHelper.parse(JsonHelper.serialize(node));
    }

    public static org.codehaus.jackson.JsonNode newToOldSafe(JsonNode node) {
        try {
            return org.ft.deprecated.JsonHelper.parse(JsonHelper.serialize(node));
        } catch (UtilsException e) {
            e.printStackTrace();
        }
        return null;
    }
}

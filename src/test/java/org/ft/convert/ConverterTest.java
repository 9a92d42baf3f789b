/*
 * Converts a Jackson 1 tree to Jackson 2 and back, comparing each result with the equal tree
 * parsed from the same text; null maps to null both ways.
 */
package org.ft.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.JsonNode;

import org.ft.utils.JsonHelper;
import org.junit.jupiter.api.Test;

class ConverterTest {
    @Test
    void roundTripsANestedTree() throws Exception {
        // Covers integer, float, text, boolean, null, array and nested object values.
        String json = "{\"a\":1,\"b\":[1.5,\"x\",true,null],\"c\":{\"d\":false}}";
        org.codehaus.jackson.JsonNode old = org.ft.deprecated.JsonHelper.parse(json);
        JsonNode converted = Converter.oldToNew(old);
        assertEquals(JsonHelper.parse(json), converted);
        assertEquals(old, Converter.newToOld(converted));
        assertNull(Converter.oldToNew(null));
        assertNull(Converter.newToOld(null));
    }
}

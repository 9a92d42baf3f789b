/*
 * Checks the custom syntax both through toJsonNode, which yields a Jackson 2 tree, and through
 * parse, which yields typed nodes whose values are read lazily, including PARSING failures on
 * malformed text.
 */
package org.ft.utils.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.ft.utils.JsonHelper;
import org.ft.utils.UtilsException;
import org.junit.jupiter.api.Test;

class CustomNodeTest {
    @Test
    void convertsToJson() throws Exception {
        // Outer spaces, spaces after commas and the newline before c are ignored, while the
        // escaped comma and \n inside e's value become a literal comma and a line break.
        assertEquals(JsonHelper.parse("{\"a\":5,\"b\":[\"x\",\"y\"],\"c\":{\"d\":1.5,"
                        + "\"e\":\"p,q\\nr\"}}"),
                CustomNode.toJsonNode(" {a=i5, b=[x,y],\nc={d=f1.5,e=p\\,q\\nr}} "));
    }

    @Test
    void badTextFailsToParse() {
        // Covers empty text, an unclosed array, mismatched brackets, an extra closing bracket, i
        // followed by a non-number and a key without '='.
        for (String bad : new String[]{"", "[a,", "{a=[x}", "[a]]", "ix", "{a,b=c}"}) {
            UtilsException e = assertThrows(UtilsException.class,
                    () -> CustomNode.toJsonNode(bad), bad);
            assertEquals(UtilsException.Type.PARSING, e.getType(), bad);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void parsesIntoNodes() throws Exception {
        CustomNode top = CustomNode.parse(" [{a=i5, b=f1.5,c=}, x\\,y]");
        assertTrue(top.isArray());
        List<CustomNode> elems = (List<CustomNode>) top.getValue();
        Map<String, CustomNode> obj = (Map<String, CustomNode>) elems.get(0).getValue();
        assertTrue(elems.get(0).isObject());
        assertEquals(Arrays.asList("a", "b", "c"), Arrays.asList(obj.keySet().toArray()));
        assertTrue(obj.get("a").isNumber());
        // assertEquals compares boxed objects, so i5 must give an Integer and f1.5 a Double.
        assertEquals(5, obj.get("a").getValue());
        assertEquals(1.5, obj.get("b").getValue());
        assertEquals("", obj.get("c").getValue());
        assertTrue(elems.get(1).isText());
        assertEquals("x,y", elems.get(1).getValue());
    }

    @Test
    @SuppressWarnings("unchecked")
    void parseIsLazyAndFailsOnBadText() throws Exception {
        // parse accepts [ix]; the bad number surfaces only when that element's value is read.
        List<CustomNode> elems = (List<CustomNode>) CustomNode.parse("[ix]").getValue();
        assertEquals(UtilsException.Type.PARSING,
                assertThrows(UtilsException.class, elems.get(0)::getValue).getType());
        for (String bad : new String[]{"{a,b=c}", "[a, ]", "{a=[x}"}) {
            assertEquals(UtilsException.Type.PARSING, assertThrows(UtilsException.class,
                    () -> CustomNode.parse(bad).getValue(), bad).getType(), bad);
        }
        // Blank text fails in parse itself, before any value is read.
        assertThrows(UtilsException.class, () -> CustomNode.parse(" "));
    }
}

package org.ft.utils.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.ft.utils.JsonHelper;
import org.ft.utils.UtilsException;
import org.junit.jupiter.api.Test;

class CustomNodeTest {
    @Test
    void convertsToJson() throws Exception {
        assertEquals(JsonHelper.parse("{\"a\":5,\"b\":[\"x\",\"y\"],\"c\":{\"d\":1.5,"
                        + "\"e\":\"p,q\\nr\"}}"),
                CustomNode.toJsonNode(" {a=i5, b=[x,y],\nc={d=f1.5,e=p\\,q\\nr}} "));
    }

    @Test
    void badTextFailsToParse() {
        for (String bad : new String[]{"", "[a,", "{a=[x}", "[a]]", "ix", "{a,b=c}"}) {
            UtilsException e = assertThrows(UtilsException.class,
                    () -> CustomNode.toJsonNode(bad), bad);
            assertEquals(UtilsException.Type.PARSING, e.getType(), bad);
        }
    }
}

/*
 * Object node mapping each key to a child parsed from the text after its '='.
 */
package org.ft.utils.config;

import java.util.LinkedHashMap;
import java.util.Map;

import org.ft.utils.UtilsException;

public class CustomObjectNode extends CustomNode<Map<String, CustomNode>> {
    CustomObjectNode(String from, boolean lazy) throws UtilsException {
        super(from, lazy);
    }

    @Override
    protected Map<String, CustomNode> init(String from) throws UtilsException {
        // LinkedHashMap keeps keys in source order; a repeated key replaces the earlier value but
        // keeps its first position.
        Map<String, CustomNode> ret = new LinkedHashMap<>();
        for (String pair : elements(from, OBJECT_END)) {
            int end = pair.length() - 1;
            // When '=' is the last character of the pair, as in c=, the value is an empty text
            // node.
            int pos = equalsAt(pair, 0, end);
            // the value is the part after '='
            ret.put(pair.substring(0, pos).trim(),
                    pos < end ? parse(pair, pos + 1) : new CustomTextNode("", lazy));
        }
        return ret;
    }

    @Override
    public boolean isObject() {
        return true;
    }
}

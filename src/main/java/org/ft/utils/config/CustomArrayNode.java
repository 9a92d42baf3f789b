/*
 * Array node whose value is the list of child nodes that init builds from its bracketed text.
 */
package org.ft.utils.config;

import java.util.ArrayList;
import java.util.List;

import org.ft.utils.UtilsException;

public class CustomArrayNode extends CustomNode<List<CustomNode>> {
    CustomArrayNode(String from, boolean lazy) throws UtilsException {
        super(from, lazy);
    }

    @Override
    protected List<CustomNode> init(String from) throws UtilsException {
        List<CustomNode> ret = new ArrayList<>();
        // An empty array "[]" or an empty element throws here, from elements.
        for (String elem : elements(from, ARRAY_END)) {
            ret.add(parse(elem, 0));
        }
        return ret;
    }

    @Override
    public boolean isArray() {
        return true;
    }
}

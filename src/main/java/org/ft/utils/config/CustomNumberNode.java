/*
 * Leaf node holding the number that leaf reads from its text; the tests expect i5 to yield 5 and
 * f1.5 to yield 1.5.
 */
package org.ft.utils.config;

import org.ft.utils.UtilsException;

public class CustomNumberNode extends CustomNode<Number> {
    CustomNumberNode(String from, boolean lazy) throws UtilsException {
        super(from, lazy);
    }

    @Override
    protected Number init(String from) throws UtilsException {
        return leaf(from).numberValue();
    }

    @Override
    public boolean isNumber() {
        return true;
    }
}

/*
 * Leaf node holding the text that leaf reads; the tests expect an escaped comma and \n to become a
 * comma and a newline.
 */
package org.ft.utils.config;

import org.ft.utils.UtilsException;

public class CustomTextNode extends CustomNode<String> {
    CustomTextNode(String from, boolean lazy) throws UtilsException {
        super(from, lazy);
    }

    @Override
    protected String init(String from) throws UtilsException {
        return leaf(from).textValue();
    }

    @Override
    public boolean isText() {
        return true;
    }
}

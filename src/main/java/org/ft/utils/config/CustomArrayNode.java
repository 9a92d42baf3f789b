package org.ft.utils.config;

import java.util.List;

import org.ft.utils.UtilsException;

public class CustomArrayNode extends CustomNode<List<CustomNode>> {
    CustomArrayNode(String from, boolean lazy) throws UtilsException {
        super(from, lazy);
    }

    @Override
    protected List<CustomNode> init(String from) throws UtilsException {
        return null;
    }

    @Override
    public boolean isArray() {
        return true;
    }
}

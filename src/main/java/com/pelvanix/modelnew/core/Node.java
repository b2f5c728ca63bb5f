package com.pelvanix.modelnew.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * A canonical vendor object of the config store.
 */
public class Node extends BaseDataEntity {
    private Reference server;

    public Reference getServer() {
        return server;
    }

    public void setServer(Reference server) {
        this.server = server;
    }
}

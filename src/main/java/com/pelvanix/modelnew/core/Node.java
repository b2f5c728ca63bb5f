package com.pelvanix.modelnew.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * A canonical vendor object of the config store.
 */
public class Node extends BaseDataEntity {
    private Reference server;
    private String version;

    public Reference getServer() {
        return server;
    }

    public void setServer(Reference server) {
        this.server = server;
    }

    /** @return the software version the node runs */
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}

package com.pelvanix.modelnew.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * A canonical vendor object of the config store.
 */
public class Node extends BaseDataEntity {
    private String server;

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }
}

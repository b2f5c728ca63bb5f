package com.pelvanix.infra;

import com.pelvanix.storage.config.ConfigStore;

/**
 * Names the product's own nodes (platform and collector/proxy nodes): a node reports itself by its
 * instance id (IID), and its objects in the config store have a GUID derived from that id, the
 * same for every customer, so the node's store program and the programs that read its metrics meet
 * on one object.
 */
public class NodeIdService {

    private static final String GUID_PREFIX = "InfraNode:";

    private final ConfigStore configStore;

    public NodeIdService(ConfigStore configStore) {
        this.configStore = configStore;
    }

    /** @return the GUID of the node with the instance id, or null for an empty id */
    public String getGUIDFromIID(int customerId, String iid) {
        if (iid == null || iid.trim().isEmpty()) {
            return null;
        }
        return GUID_PREFIX + iid.trim();
    }

    public ConfigStore getConfigStore() {
        return configStore;
    }
}

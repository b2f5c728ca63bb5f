package com.pelvanix.infra;

import com.pelvanix.common.Clock;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vrni.node.InfraNode;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

/**
 * Maps the instance ids (IIDs) the product's own nodes report with to the guids their node
 * objects are stored under.
 */
public class NodeIdService {

    private static final ObjectType[] NODE_TYPES = {ObjectType.PLATFORM_NODE, ObjectType.PROXY_NODE};

    private final ConfigStore configStore;

    public NodeIdService(ConfigStore configStore) {
        this.configStore = configStore;
    }

    /**
     * @return the guid of the customer's platform or proxy node with the instance id, as stored
     *         now, or null when no such node is stored
     */
    public String getGUIDFromIID(int customerId, String iid) {
        long now = Clock.instance().getCurrentTimeMillis();
        for (ObjectType nodeType : NODE_TYPES) {
            for (InfraNode node : ConfigStoreUtils.retrieveAllLatestAt(configStore,
                    BaseCoreEntity.PropertyName._canonical.name(), nodeType.getNumber(), InfraNode.class, now,
                    customerId)) {
                if (node != null && iid.equals(node.getIid())) {
                    return node.getObjectGuid();
                }
            }
        }
        return null;
    }

    public ConfigStore getConfigStore() {
        return configStore;
    }
}

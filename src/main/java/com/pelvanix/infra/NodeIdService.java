package com.pelvanix.infra;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vrni.node.InfraNode;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

/**
 * Maps the instance id (IID) a platform or collector node reports itself by to the guid of the
 * node's canonical object.
 */
public class NodeIdService {

    private static final ObjectType[] NODE_TYPES = {ObjectType.PROXY_NODE, ObjectType.PLATFORM_NODE};

    private final ConfigStore configStore;

    public NodeIdService(ConfigStore configStore) {
        this.configStore = configStore;
    }

    /**
     * @return the guid of the latest collector or platform node of the customer with the instance
     * id, or null when there is none
     */
    public String getGUIDFromIID(int customerId, String iid) {
        if (iid == null) {
            return null;
        }
        for (ObjectType type : NODE_TYPES) {
            for (InfraNode node : ConfigStoreUtils.retrieveAllLatest(configStore,
                    BaseCoreEntity.PropertyName._canonical.name(), type.getNumber(), InfraNode.class, customerId)) {
                if (iid.equals(node.getIid())) {
                    return node.getObjectGuid();
                }
            }
        }
        return null;
    }
}

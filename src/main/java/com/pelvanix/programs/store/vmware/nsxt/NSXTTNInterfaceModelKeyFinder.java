package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericTag;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.modelnew.core.NSXTFabricNode;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is to get ModelKey for Interface corresponding to a given transport node and interface id
 */
public class NSXTTNInterfaceModelKeyFinder {
    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(NSXTTNInterfaceModelKeyFinder.class.getName());
    private static final long MAX_SIZE = 10000;
    /**
     * 120 * 60 * 1000 = 7,200,000 ms, so an entry is dropped two hours after it was last read.
     */
    private static final int CACHE_EXPIRY_IN_MILLS = 120 * 60 * 1000;
    private static NSXTTNInterfaceModelKeyFinder instance = new NSXTTNInterfaceModelKeyFinder();

    /**
     * Keyed by the GUID built from the interface id and node id, and capped at 10,000 entries.
     */
    private final Cache<String, String> interfaceIdToObjectMK = CacheBuilder.newBuilder()
            .expireAfterAccess(CACHE_EXPIRY_IN_MILLS, TimeUnit.MILLISECONDS)
            .maximumSize(MAX_SIZE)
            .build();

    private NSXTTNInterfaceModelKeyFinder() {
    }

    public static NSXTTNInterfaceModelKeyFinder getInstance() {
        return instance;
    }

    /**
     * Get ModelKey of Interface using TN GUID and interface Id
     *
     * @param nodeId
     * @return
     */
    public String getObjectMK(String nodeId, String interfaceId, String managerId, int customerId, ConfigStore configStore, long sdmTime) {
        String key = VMwareModelUtils.getObjectGuid(interfaceId, nodeId);
        // Only hits are served from the cache. Misses are never cached, so an interface the node
        // lacks always goes back to the store.
        String objectMK = interfaceIdToObjectMK.getIfPresent(key);
        if (objectMK != null) {
            return objectMK;
        }
        return fetchEntityAndGetObjecMK(nodeId, interfaceId, managerId, customerId, configStore, sdmTime);
    }

    /**
     * Fetches the FabricNode from the store and caches its interface model keys
     *
     * @param nodeId FabricNodeId
     * @return model key of the given interface if found
     */
    private String fetchEntityAndGetObjecMK(String nodeId, String interfaceId, String managerId, int customerId, ConfigStore configStore, long sdmTime) {
        try {
            //fetching the corresponding fabric node entity to extract the object references
            String entityGuid = NSXTGuidCreator.createGuid(ObjectType.NSXT_FABRIC_NODE, nodeId, managerId);

            Long objectId = configStore.getObjectId(customerId, entityGuid, true).get();
            // A fabric node with no object id yields null and caches nothing.
            if (objectId == null) {

                logger.warn("Object id is null for the fabric node guid {}", entityGuid);
                return null;
            }

            // Reads only the canonical property as of sdmTime. An entity of another type throws,
            // and the catch below handles it.
            NSXTFabricNode fabricNode = (NSXTFabricNode) getSession(configStore, sdmTime).get(ModelKey.create(customerId, ObjectType.NSXT_FABRIC_NODE_VALUE, objectId), BaseCoreEntity.PropertyName._canonical.name()).get();
            if (fabricNode == null) {
                logger.warn("Fabric node entity is not present for the object id {}", objectId);
                return null;
            }
            List<GenericTag> vmknicsToObjMK = fabricNode.getInterfaceIdToModelKey();
            String interfaceObjModelKey = null;

            // Caches every interface of the node, not just the one requested, so later lookups for
            // sibling interfaces skip the store. Only the first tag value is used, and an empty
            // value list throws and ends in null.
            for (GenericTag tag : vmknicsToObjMK) {
                String key = tag.getKey();
                interfaceIdToObjectMK.put(VMwareModelUtils.getObjectGuid(key, nodeId), tag.getValues().get(0));
                if (interfaceId.equals(key)) {
                    interfaceObjModelKey = tag.getValues().get(0);
                }
            }
            return interfaceObjModelKey;
        } catch (Exception e) {
            logger.error("Unable to fabric node entity {} for the interface {}", nodeId, interfaceId, e);
            return null;
        }
    }

    /**
     * Opens a read session on the config store at the given time
     *
     * @param configStore
     * @param sdmTime
     * @return
     */
    protected IReadSession getSession(ConfigStore configStore, long sdmTime) {
        // Protected so a subclass can supply its own read session.
        return SessionFactory.getInstance().getReadSession(configStore, sdmTime);
    }
}

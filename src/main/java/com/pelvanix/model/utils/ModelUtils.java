package com.pelvanix.model.utils;

import com.google.common.util.concurrent.Futures;
import com.pelvanix.infra.NodeIdService;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vrni.node.InfraNode;
import com.pelvanix.model.vrni.system.NITenantSystem;
import com.pelvanix.modelnew.vrni.system.NISystem;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.Iterator;

/**
 * Lookups of the product's own objects: its system objects of a customer and its infrastructure
 * nodes.
 */
public final class ModelUtils {
    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();

    private ModelUtils() {
    }

    /**
     * @return the customer's system object as stored at the time
     * @throws java.util.NoSuchElementException when the customer has none
     */
    public static NISystem getNISystem(int customerId, long time, ConfigStore configStore) {
        return ConfigStoreUtils.retrieveAllLatestAt(configStore, CANONICAL, ObjectType.NI_SYSTEM.getNumber(),
                NISystem.class, time, customerId).iterator().next();
    }

    /** @return the customer's tenant system object as stored at the time, absent when it has none */
    public static java.util.Optional<NITenantSystem> getTenantSystem(int customerId, long time, ConfigStore configStore) {
        Iterator<NITenantSystem> systems = ConfigStoreUtils.retrieveAllLatestAt(configStore, CANONICAL,
                ObjectType.NI_TENANT_SYSTEM.getNumber(), NITenantSystem.class, time, customerId).iterator();
        return systems.hasNext() ? java.util.Optional.of(systems.next()) : java.util.Optional.empty();
    }

    /** @return the infrastructure node of the key as the session sees it, or null when it is not stored */
    public static InfraNode getInfraNode(IReadSession session, ModelKey nodeMk) {
        IEntity node = Futures.getUnchecked(session.get(nodeMk, CANONICAL));
        return node instanceof InfraNode ? (InfraNode) node : null;
    }

    /**
     * The subtype of a generic device data source (e.g. "CISCOASA", "BIGIP"): a data provider id
     * is the data source name, an underscore and the manager id, and for a generic device the name
     * is its subtype.
     *
     * @return the subtype in upper case, or null for a null id
     */
    public static String getGDDSSubType(String sdmSourceId, String managerId) {
        if (sdmSourceId == null) {
            return null;
        }
        String name;
        if (managerId != null && sdmSourceId.endsWith("_" + managerId)) {
            name = sdmSourceId.substring(0, sdmSourceId.length() - managerId.length() - 1);
        } else {
            int sep = sdmSourceId.indexOf('_');
            name = sep < 0 ? sdmSourceId : sdmSourceId.substring(0, sep);
        }
        return name.toUpperCase(java.util.Locale.ROOT);
    }

    /**
     * @return the key of the customer's object of the GUID and type; the GUID gets an object id
     *         when it has none
     */
    public static ModelKey getModelKey(int customerId, String guid, ObjectType objectType, ConfigStore configStore) {
        long objectId = Futures.getUnchecked(configStore.getOrCreateObjectId(customerId, guid));
        return new ModelKey(customerId, objectType.getNumber(), objectId);
    }

    /**
     * @return the key of the node (of the type) with the instance id among the customer's objects,
     *         or null when the node has no object yet
     */
    public static ModelKey getModelKeyForNode(Integer customerId, NodeIdService nodeIdService, ConfigStore configStore,
                                              String iid, ObjectType nodeType) {
        int cid = customerId == null ? 0 : customerId;
        String guid = nodeIdService.getGUIDFromIID(cid, iid);
        if (guid == null) {
            return null;
        }
        Long objectId = Futures.getUnchecked(configStore.getObjectId(cid, guid));
        return objectId == null ? null : new ModelKey(cid, nodeType.getNumber(), objectId);
    }

    /**
     * @return the platform (system customer's) node of the type with the instance id as the session
     *         sees it, or null when it is not stored
     */
    public static InfraNode getInfraNodeData(NodeIdService nodeIdService, ConfigStore configStore, String iid,
                                             IReadSession session, ObjectType nodeType) {
        ModelKey nodeMk = getModelKeyForNode(0, nodeIdService, configStore, iid, nodeType);
        return nodeMk == null ? null : getInfraNode(session, nodeMk);
    }

    /**
     * @return the kind of data source an SDM's source id (a data provider id such as "NSXT_m1",
     *         the data source name before the first '_') comes from
     * @throws IllegalArgumentException for a source id that names no supported data source
     */
    public static com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum getDSType(String sdmSourceId) {
        if (sdmSourceId == null) {
            throw new IllegalArgumentException("No data source type in a null source id");
        }
        int sep = sdmSourceId.indexOf('_');
        String name = (sep < 0 ? sdmSourceId : sdmSourceId.substring(0, sep)).trim().toUpperCase(java.util.Locale.ROOT);
        return com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum.valueOf(name);
    }

    /**
     * @return the object type of the physical devices (switches) that data sources of the kind
     *         collect, as the store programs of that kind store them: a Nexus switch as the Nexus
     *         program's device, a UCS fabric interconnect as the UCS program's, and the Force10,
     *         Juniper and generic switches as L3 switch devices; null for a kind that collects no
     *         physical devices. The device id does not change the type.
     */
    public static ObjectType getPhysicalDeviceOT(com.pelvanix.saasrpc.interfaces.SupportedDataSourceEnum dsType,
                                                 String deviceId) {
        switch (dsType) {
            case CISCON3K:
            case CISCON6K:
            case CISCON7K:
            case CISCON9K:
                return ObjectType.CISCO_N5K_DEVICE;
            case CISCOUCSFI:
                return ObjectType.CISCO_FABRICINTERCONNECT_DEVICE;
            case FORCE10MXL10:
            case FORCE10S3K:
            case FORCE10S4K:
            case FORCE10S6K:
            case JUNIPERSWITCH:
            case GENERICSWITCH:
                return ObjectType.CISCO_L3SWITCH_DEVICE;
            default:
                return null;
        }
    }
}

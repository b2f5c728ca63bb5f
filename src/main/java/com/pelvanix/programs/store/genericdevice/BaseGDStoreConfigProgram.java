/*
 * Base class for store programs that turn generic-device vendor messages into core entities. It
 * reads the manager ID from the "cprops" field of any vendor message and builds manager references
 * from that ID's hostname. It turns vendor object references into canonical core references by
 * mapping each vendor class name to a core entity type. Vendor entities are never stored
 * themselves: the store hook does nothing and the flag returns false.
 */
package com.pelvanix.programs.store.genericdevice;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.cisco.core.L3SwitchManager;
import com.pelvanix.model.core.BundledSwitchPort;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.RouterGuidUtils;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.genericdevice.CommonProps;
import com.pelvanix.model.genericdevice.L3SwitchDevice;
import com.pelvanix.model.genericdevice.LBDevice;
import com.pelvanix.model.genericdevice.LBPool;
import com.pelvanix.model.genericdevice.LBPoolMember;
import com.pelvanix.model.genericdevice.LBServiceNode;
import com.pelvanix.model.genericdevice.LBVirtualServer;
import com.pelvanix.model.genericdevice.LogicalRouter;
import com.pelvanix.model.genericdevice.ObjectReference;
import com.pelvanix.model.genericdevice.PortChannel;
import com.pelvanix.model.genericdevice.Route;
import com.pelvanix.model.genericdevice.RouterInterface;
import com.pelvanix.model.genericdevice.SwitchPort;
import com.pelvanix.model.genericdevice.core.BaseGDCoreEntity;
import com.pelvanix.programs.store.GenericStoreConfigProgram;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.common.ConfigKey;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public abstract class BaseGDStoreConfigProgram<E extends BaseGDCoreEntity<?>> extends GenericStoreConfigProgram<E> {

    @Override
    protected Reference getManagerRef(E newObj, int customerId) {
        // The hostname extracted from the manager ID is passed to `createCanonicalRef` twice, once
        // in each of two argument positions, with the L3 switch manager entity type.
        String managerHost = getManagerId(newObj);
        return ProgramUtils.createCanonicalRef(configStore, customerId, managerHost, L3SwitchManager.ENTITY_TYPE,
            managerHost);
    }

    protected String getManagerId(BaseGDCoreEntity<?> newObj) {
        // The field is looked up by name on the message's descriptor, so this works for any vendor
        // message type that has a "cprops" field holding `CommonProps`, without a shared Java
        // interface.
        Message vendorObject = newObj.getVendorObject();
        Descriptors.FieldDescriptor cPropsDesc = vendorObject.getDescriptorForType().findFieldByName("cprops");
        CommonProps cProps = (CommonProps) vendorObject.getField(cPropsDesc);
        return CommonUtils.extractHostname(cProps.getManagerId());
    }

    /**
     * Wraps the ID in brackets. For example, "host1" becomes "[host1]".
     */
    String getManagerGuid(String managerId) {
        return String.format("[%s]", managerId);
    }

    /**
     * Left empty on purpose, together with `shouldStoreVendorEntity` returning false below, so the
     * raw vendor entity is never written.
     */
    @Override
    protected void storeVendorEntity(E entity, String modelKey, long inTimestamp, ConfigKey key) {
    }

    protected static String generateGuid(String managerId, String fqdn) {
        return new GenericGuid(fqdn, managerId).getGuid();
    }

    /**
     * The "LB-" prefix means a load-balancer entity passes a different name to `GenericGuid` than
     * `generateGuid` would for the same FQDN and manager.
     */
    protected String generateLBGuid(String managerId, String fqdn) {
        return new GenericGuid("LB-" + fqdn, managerId).getGuid();
    }

    @Override
    protected String getVendorType() {
        return VendorType.unknown.getVendorName();
    }

    @Override
    protected boolean shouldStoreVendorEntity() {
        return false;
    }

    /**
     * Collected into a `HashSet`, so references that are equal collapse into one entry.
     */
    protected Set<Reference> getRefs(Collection<ObjectReference> gdRefs, int customerId, String managerId) {
        Set<Reference> retVal = new HashSet<Reference>();
        for (ObjectReference gdRef : gdRefs) {
            retVal.add(getRef(gdRef, customerId, managerId));
        }
        return retVal;
    }

    /**
     * Picks the core entity type by matching the reference's type string against the full class
     * name of each generic-device model class. Several core types are given as literal type
     * strings rather than constants.
     */
    protected Reference getRef(ObjectReference gdRef, int customerId, String managerId) {
        String entityType = null;
        String entityGuid = null;
        String entityId = gdRef.getFqdn();
        if (RouterInterface.class.getName().equals(gdRef.getType())) {
            entityType = "com.pelvanix.model.core.RouterInterface.config";
        } else if (L3SwitchDevice.class.getName().equals(gdRef.getType())) {
            entityType = "com.pelvanix.model.core.CiscoL3SwitchDevice.config";
        } else if (SwitchPort.class.getName().equals(gdRef.getType())) {
            entityType = com.pelvanix.model.core.SwitchPort.ENTITY_TYPE;
        } else if (PortChannel.class.getName().equals(gdRef.getType())) {
            entityType = BundledSwitchPort.ENTITY_TYPE;
        } else if (LogicalRouter.class.getName().equals(gdRef.getType())) {
            entityType = com.pelvanix.model.core.routing.LogicalRouter.ENTITY_TYPE;
            // Logical routers are the only case that gets a GUID from `RouterGuidUtils`. Every
            // other type falls through to the `GenericGuid` built from the FQDN and manager ID.
            entityGuid = RouterGuidUtils.getLogicalRouterGuid(managerId, entityId);
        } else if (Route.class.getName().equals(gdRef.getType())) {
            entityType = com.pelvanix.model.core.routing.Route.ENTITY_TYPE;
        } else if (LBDevice.class.getName().equals(gdRef.getType())) {
            entityType = "com.pelvanix.model.core.LBCoreDevice.config";
        } else if (LBPool.class.getName().equals(gdRef.getType())) {
            entityType = "com.pelvanix.model.core.LBCorePool.config";
        } else if (LBPoolMember.class.getName().equals(gdRef.getType())) {
            entityType = "com.pelvanix.model.core.LBCorePoolMember.config";
        } else if (LBServiceNode.class.getName().equals(gdRef.getType())) {
            entityType = "com.pelvanix.model.core.LBCoreServiceNode.config";
        } else if (LBVirtualServer.class.getName().equals(gdRef.getType())) {
            entityType = "com.pelvanix.model.core.LBCoreVirtualServer.config";
        } else {
            // An unmatched type is only logged, so `entityType` stays null and a reference is
            // still built with it.
            logger.error("Failure in finding entity type for {}", gdRef.getType());
        }
        // Runs for every type except logical routers, using the reference's FQDN as the entity ID.
        if (null == entityGuid) {
            entityGuid = new GenericGuid(entityId, managerId).getGuid();
        }
        return ProgramUtils.createCanonicalRef(configStore, customerId, entityGuid, entityType);
    }
}

/*
 * Copies transport node status from an incoming vendor entity onto the stored NSXTTransportNode
 * and gathers event messages. transform builds the node GUID from the entity id and the manager's
 * hostname and reads the node as of currentTime, returning an empty list if it is absent. It sets
 * maintenance mode, then hands the status JSON to NSXTTransportNodeStatusStoreUtil as an edge node
 * with a successful edge-cluster fetch.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsxt.KeyValue;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.model.vmware.nsxt.core.NSXTTransportNode;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This program populates transport node status from base core entity to NSXTTransportNode
 */
public class NSXTTransportNodeStatusStoreProgram extends BaseNsxtStoreConfigProgram<BaseNsxtCoreEntity> {

    @Override
    protected List<IEntity> transform(BaseNsxtCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        List<IEntity> ret = new ArrayList<>();

        NSXTEntity nsxtEntity = newObj.getVendorObject();
        try {
            String managerId = CommonUtils.extractHostname(nsxtEntity.getManagerId());
            String tnGuid = NSXTGuidCreator.createGuid(ObjectType.NSXT_TRANSPORT_NODE, nsxtEntity.getEntityId(), managerId);
            Optional<NSXTTransportNode> tnOpt = ConfigStoreUtils.retrieveObject(customerId, configStore, tnGuid, "com.pelvanix.model.vmware.nsxt.core.TransportNode.config", BaseCoreEntity.PropertyName._canonical.name(), NSXTTransportNode.class, currentTime);
            if (tnOpt.isPresent()) {
                NSXTTransportNode tn = tnOpt.get();
                NSXTTransportNodeStatusStoreUtil statusStoreUtil = new NSXTTransportNodeStatusStoreUtil();
                // Extract 'maintenance_mode' key value pair from  nsxtEntity.getAssociatedEntities()
                String maintenanceMode = "";
                // If maintenance_mode appears more than once the last value wins; if it is absent
                // the value stays empty.
                for (KeyValue kv : nsxtEntity.getAssociatedEntities()) {
                    if ("maintenance_mode".equals(kv.getKey())) {
                        maintenanceMode = kv.getValue();
                    }
                }
                tn.setMaintenanceMode(NullOrEmpty.isFalse(maintenanceMode) ? maintenanceMode : "DISABLED");
                // Runs after maintenance mode is set because the util reads it to report statuses
                // as UP while it is ENABLED. A node lacking an edge cluster yields no events and
                // keeps its old status, but is still returned.
                sdms.addAll(statusStoreUtil.setStatusAndRaiseEvents(tn, nsxtEntity.getEntityData(), true, true, currentTime));
                ret.add(tn);
            }
            return ret;
        } catch (Exception e) {
            logger.error("Error in processing Edge node " + nsxtEntity.getEntityId() + " status", e);
            // Throwables.propagate rethrows unchecked exceptions unchanged and wraps checked ones
            // in a RuntimeException.
            throw Throwables.propagate(e);
        }
    }
}

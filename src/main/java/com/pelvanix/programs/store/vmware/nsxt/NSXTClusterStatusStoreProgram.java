/*
 * Applies a collected NSX-T status record to config objects that are already stored. transform
 * decodes the Base64 entity data in one of two ways. A summary record carries cluster status for
 * the NSX-T manager. Any other record carries per-node info, which goes to a controller node or,
 * when the store util judges the version new enough, to a management-plane node and its services.
 * Nodes and the manager are only looked up as of currentTime, so a missing object yields nothing
 * for it. Changed objects go into the returned list, events go into the caller's sdms list, and
 * any failure is logged and rethrown unchecked.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.dp.nsxt.ClusterStatusSummary;
import com.pelvanix.dp.nsxt.NSXTClusterNodeInfo;
import com.pelvanix.dp.nsxt.NSXTMPServiceStatuses;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsxt.KeyValue;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;
import com.pelvanix.model.vmware.nsxt.core.NSXTController;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.model.vmware.nsxt.core.NSXTMPNode;
import com.pelvanix.model.vmware.nsxt.core.NSXTMPService;
import com.pelvanix.model.vmware.nsxt.core.NSXTManager;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

public class NSXTClusterStatusStoreProgram extends BaseNsxtStoreConfigProgram<BaseNsxtCoreEntity> {

    @Override
    protected List<IEntity> transform(BaseNsxtCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        final List<IEntity> ret = new ArrayList<>();
        final NSXTEntity nsxtEntity = newObj.getVendorObject();

        try {
            // Summary records hold a ClusterStatusSummary instead of node info, so they take their
            // own path and return at once. Comparing on the literal side means a null SDM version
            // just falls through to the node path.
            if ("SummaryStatusSDM".equals(nsxtEntity.getSDMVersion())) {
                processSummaryStatus(nsxtEntity, customerId, ret);
                return ret;
            }
            // Only the hostname part of the manager id goes into the node GUIDs built below.
            String managerId= CommonUtils.extractHostname(nsxtEntity.getManagerId());
            NSXTClusterNodeInfo nsxtClusterNodeInfo = NSXTClusterNodeInfo
                .parseFrom(Base64.getDecoder().decode(nsxtEntity.getEntityData()));

            NSXTClusterNodeStoreUtil storeUtil = new NSXTClusterNodeStoreUtil(sessionUtils, session, currentTime);
            NSXTHelper nsxtHelper = new NSXTHelper();

            // The manager reference is used here only by the version check on the management-plane
            // branch.
            Reference managerRef = getManagerRef(newObj, customerId);
            // Node info with control cluster status is treated as a controller. Without it, the
            // node is handled as a management-plane node only if isNsxtFlashOnwards agrees.
            // Otherwise ret comes back empty.
            if (nsxtClusterNodeInfo.hasControlClusterStatus()) {
                final String guid = NSXTGuidCreator.createGuid(ObjectType.NSXT_CONTROLLER, nsxtEntity.getEntityId(), managerId);

                logger.info("Processing status for controller node {}", guid);

                // Reads the canonical controller as of currentTime. If it is absent, no status is
                // mapped and ret stays empty.
                Optional<NSXTController> cnOpt = ConfigStoreUtils.retrieveObject(
                    customerId, configStore, guid, "com.pelvanix.model.vmware.nsxt.core.ClusterNode.config",
                    BaseCoreEntity.PropertyName._canonical.name(), NSXTController.class, currentTime);
                if (cnOpt.isPresent()) {
                    NSXTController controller = cnOpt.get();
                    // The store util may append events to sdms while mapping the node status.
                    storeUtil.mapControllerNodeStatus(controller, nsxtClusterNodeInfo, true, sdms);
                    ret.add(controller);
                }
            } else if (storeUtil.isNsxtFlashOnwards(nsxtClusterNodeInfo, managerRef, nsxtHelper)) {
                final String guid = NSXTGuidCreator.createGuid(ObjectType.NSXT_MP_NODE, nsxtEntity.getEntityId(), managerId);
                logger.info("Processing status for mp node {}", guid);

                List<KeyValue> kvs = nsxtEntity.getAssociatedEntities();
                // Stays null unless a node_services_info entry is found below.
                NSXTMPServiceStatuses serviceStatusList = null;
                Optional<NSXTMPNode> mpOpt = ConfigStoreUtils.retrieveObject(
                    customerId, configStore, guid, "com.pelvanix.model.vmware.nsxt.core.NSXTMPNode.config",
                    BaseCoreEntity.PropertyName._canonical.name(), NSXTMPNode.class, currentTime);
                if (mpOpt.isPresent()) {
                    NSXTMPNode mpNode = mpOpt.get();
                    // This call also receives ret, so it may add entities to the list ahead of the
                    // node itself.
                    storeUtil.mapManagerNodeStatus(mpNode, nsxtClusterNodeInfo, sdms, customerId, ret);

                    // A null associated-entity list becomes an empty loop. Only node_services_info
                    // is read. If that key appears more than once, each later entry replaces the
                    // services set written by the one before.
                    for (KeyValue kv : CollectionUtils.emptyIfNull(kvs)) {
                        String key = kv.getKey();
                        String value = kv.getValue();

                        if ("node_services_info".equals(key)) {
                            serviceStatusList = NSXTMPServiceStatuses
                                .parseFrom(Base64.getDecoder().decode(value));
                            if (serviceStatusList != null) {
                                Set<NSXTMPService> set = storeUtil.processServicesStatus(mpNode, serviceStatusList,
                                                                                         sdms);
                                mpNode.setServices(set);
                            }
                        }
                    }
                    // The node is returned whether or not any service info came with the record.
                    ret.add(mpNode);
                }
            }
            return ret;
        } catch (Exception e) {
            logger.error("Error in processing Edge node " + nsxtEntity.getEntityId() + " status", e);
            // Checked exceptions, such as protobuf parse errors, are wrapped in a
            // RuntimeException, and unchecked ones are rethrown as they are.
            throw Throwables.propagate(e);
        }
    }

    /**
     * Looks up the NSX-T manager by hostname and copies the management and controller cluster
     * status from the summary onto it. If no manager is stored, the payload is never decoded and
     * nothing is added to ret.
     */
    private void processSummaryStatus(NSXTEntity nsxtEntity, int customerId, List<IEntity> ret) throws Exception {
        String managerId= CommonUtils.extractHostname(nsxtEntity.getManagerId());

        Optional<NSXTManager> nsxtManagerOpt = ConfigStoreUtils.retrieveObject(
            customerId, configStore, managerId, NSXTManager.ENTITY_TYPE, BaseCoreEntity.PropertyName._canonical.name(),
            NSXTManager.class, currentTime);

        if (nsxtManagerOpt.isPresent()) {
            ClusterStatusSummary statusSummary = ClusterStatusSummary.
                parseFrom(Base64.getDecoder().decode(nsxtEntity.getEntityData()));
            NSXTManager nsxtManager = nsxtManagerOpt.get();

            logger.info("Processing summary status for manager {}, mgmt {}, cntr {}", nsxtManager.getModelKey(),
                        statusSummary.getMgmtClusterStatus(), statusSummary.getControllerClusterStatus());

            nsxtManager.setMgmtClusterStatus(statusSummary.getMgmtClusterStatus());
            nsxtManager.setControllerClusterStatus(statusSummary.getControllerClusterStatus());

            ret.add(nsxtManager);
        }

    }
}

/*
 * Copies a vCenter cluster compute resource, held as the core object's vendor object, onto the
 * core Cluster data object. doMap sets the name and asset identifier, then builds references to
 * member hosts, datastores and the resource pool, and finally copies CPU and memory totals from
 * the summary. Each managed-object id is turned into a guid together with the vendor object's
 * manager id, and then into a customer-scoped Reference through sessionUtils. Checked exceptions
 * are wrapped in a RuntimeException naming the cluster guid, and runtime exceptions pass through
 * unchanged.
 */
package com.pelvanix.programs.store.vmware.vcenter.mapper;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.vcenter.ClusterComputeResource;
import com.pelvanix.model.vmware.vcenter.ComputeResourceSummary;
import com.pelvanix.model.vmware.vcenter.ManagedObjectReference;
import com.pelvanix.model.vmware.vcenter.core.Cluster;
import com.pelvanix.storage.session.ISession;

import java.util.HashSet;
import java.util.Set;

public class ClusterMapper extends VcObjectMapper<Cluster> {

    public ClusterMapper(
            Cluster coreObj, ISession session, int customerId, boolean dumpMemory, ListeningExecutorService executor) {
        super(coreObj, session, customerId, dumpMemory, executor);
    }

    /**
     * Fields are written in a fixed order, so if a later step throws, the name, hosts and any
     * other fields already assigned stay on the data object when the exception leaves this method.
     */
    public void doMap() {

        logger.info("Mapping data from vendor object {} type {} ", coreObj.getObjectGuid(), coreObj.getEntityType());
        ClusterComputeResource vendorObj = (ClusterComputeResource) coreObj.getVendorObject();

        com.pelvanix.model.core.Cluster dataObj = (com.pelvanix.model.core.Cluster) coreObj.getDataObject();
        dataObj.setName(vendorObj.getName());
        dataObj.setAssetIdentifier(vendorObj.getName());

        try {
            // Hosts are gathered into a fresh set that is assigned only after the loop, so a
            // failure while iterating leaves the data object's hosts untouched.
            Set<Reference> hosts = new HashSet<>();

            for (ManagedObjectReference mref : vendorObj.getHost()) {
                String hostGuid = VMwareModelUtils.getObjectGuid(mref.getValue(), vendorObj.getManagerId());
                logger.debug("Adding host {} to cluster {}", hostGuid, dataObj.getName());
                hosts.add(sessionUtils.createRef(customerId, hostGuid, ObjectType.HOST));
            }
            dataObj.setHosts(hosts);

            Set<Reference> datastores = new HashSet<>();
            for (ManagedObjectReference mref : vendorObj.getDatastore()) {
                String guid = VMwareModelUtils.getObjectGuid(mref.getValue(), vendorObj.getManagerId());
                logger.debug("Adding datastore {} to cluster {}", guid, dataObj.getName());
                datastores.add(sessionUtils.createRef(customerId, guid, ObjectType.DATASTORE));
            }
            dataObj.setDatastores(datastores);

            // A missing resource pool is not an error: it logs a warning, leaves the reference
            // unset, and mapping goes on to the summary.
            if (!objIsNull(vendorObj.getResourcePool(), "resourcePool")) {
                String rpGuid = VMwareModelUtils.getObjectGuid(vendorObj.getResourcePool().getValue(), vendorObj.getManagerId());
                logger.debug("Adding resourcePool {} to cluster {}", rpGuid, dataObj.getName());
                dataObj.setResourcePool(sessionUtils.createRef(customerId, rpGuid, ObjectType.RESOURCE_POOL));
            } else {
                logger.warn("ResourcePool for cluster {} missing ", dataObj.getObjectGuid());
            }

            // Without a summary, the core count and capacity fields keep whatever values the data
            // object already had.
            if (!objIsNull(vendorObj.getSummary(), "summary")) {
                ComputeResourceSummary summary = vendorObj.getSummary();
                dataObj.setNumCpuCores(summary.getNumCpuCores());
                dataObj.setTotalCpu(summary.getTotalCpu());
                dataObj.setTotalMemory(summary.getTotalMemory());
            }
        } catch (Exception e) {
            // Runtime exceptions are rethrown as they are, so only checked ones reach the wrap
            // below, which adds the cluster guid and the cause's message.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            String message = String.format("Error in processing Cluster [%s] Error [%s] ",
                    dataObj.getObjectGuid(), e.getMessage());
            throw new RuntimeException(message, e);
        }
    }
}

/*
 * Stores which NSX clusters run PAN services and under which PAN manager. transform finds the
 * vCenter manager paired with the NSX manager and keeps only deployed services whose name is a
 * known PAN service. It turns each matching deployment's cluster into a CLUSTER reference. The
 * combined cluster set is written onto the PAN manager, which is returned for storage. Per
 * service, updatePANServiceClusterAssociation then brings the stored cluster associations in line
 * with the current set by adding and removing differences. Vendor entities are not stored.
 */
package com.pelvanix.programs.store.vmware.nsx;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.pan.core.PANManager;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.DeployedServicesCoreEntity;
import com.pelvanix.model.vmware.nsx.v4_0.DeployedService;
import com.pelvanix.model.vmware.nsx.v4_0.DeployedServices;
import com.pelvanix.model.vmware.nsx.v4_0.DeployedServicesEntity;
import com.pelvanix.model.vmware.nsx.v4_0.Member;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.programs.store.GenericStoreConfigProgram;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.storage.common.ConfigKey;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.NotImplementedException;

public class DeployedServiceInfoStoreConfigProgram extends GenericStoreConfigProgram<DeployedServicesCoreEntity> {

    @Override
    protected boolean shouldStoreVendorEntity() {
        // Returning false means this program does not ask the base class to store the raw
        // deployed-services vendor entity.
        return false;
    }

    /**
     * All clusters mapped to single PanManager
     * PanManager
     *  cluster1
     *  Cluster2
     *  Cluster3
     */
    @Override
    protected List<IEntity> transform(DeployedServicesCoreEntity newObj, int customerId,
        List<SelfDescribingMessageDO> sdms) {
        // The returned list holds at most one entity, the PAN manager, and is empty when no
        // vCenter, PAN manager or matching cluster is found.
        List<IEntity> ret = new ArrayList<>();
        DeployedServicesEntity deployedServicesEntity = newObj.getVendorObject();
        DeployedServices deployedServices = deployedServicesEntity.getEntity();
        String nsxManagerId = deployedServicesEntity.getManagerId();
        VmwareUtils vmwareUtils = new VmwareUtils(session);
        try {
            Optional<VCManager> vcManagerOp = vmwareUtils.getVCForNSX(customerId, nsxManagerId);
            // Without a vCenter manager no cluster guid can be built, so the method stops early
            // with an empty result instead of failing.
            if (!vcManagerOp.isPresent()) {
                logger.error("Failed to find the vc manager for nsx {} at time {}", nsxManagerId, currentTime);
                return ret;
            }
            VCManager vcManager = vcManagerOp.get();
            Set<Reference> clusters = new HashSet<>();
            // Service names are matched against this list by exact string equality; deployments
            // with a null service name are skipped.
            List<String> panServices = vmwareUtils.getPANService(nsxManagerId, customerId);
            /**
             * Which service maps which cluster
             */
            SetMultimap<String, Reference> serviceClusterMap = HashMultimap.create();
            // The HashSet and the multimap both collapse equal references, so a cluster that
            // appears in two deployments of the same service is counted once.
            for (DeployedService deployedService : deployedServices.getDeployedService()) {
                String serviceName = deployedService.getServiceName();
                if (serviceName != null && panServices.contains(serviceName)) {
                    Member cluster = deployedService.getCluster();
                    String objectId = cluster.getObjectId();
                    logger.info("creating ref for cluster id {} corresponding service {}", objectId, serviceName);
                    // The cluster guid combines the NSX cluster's object id with the vCenter
                    // manager id, so cluster references resolve in the vCenter namespace rather
                    // than the NSX one.
                    Reference clusterReference = sessionUtils
                        .createRefWithName(customerId, VMwareModelUtils.getObjectGuid(objectId, vcManager.getManagerId()), ObjectType.CLUSTER, cluster.getName());
                    clusters.add(clusterReference);
                    serviceClusterMap.put(serviceName, clusterReference);
                }
            }
            // The PAN manager is looked up independently of the vCenter result; when it is null,
            // nothing is stored and no association is synced.
            PANManager panManager = vmwareUtils.getPANManagerByNSXManagerId(customerId, nsxManagerId);
            if (panManager != null) {
                Reference panManagerRef = Reference.createCanonicalRef(panManager);
                // The manager is emitted only when at least one cluster matched, so an empty match
                // leaves its stored cluster set unchanged.
                if (clusters.size() > 0) {
                    panManager.setClusters(clusters);
                    ret.add(panManager);
                }
                // Only services with at least one matching deployment are keys here, so a PAN
                // service with no matching deployment keeps whatever associations it already had.
                for (String panService : serviceClusterMap.keySet()) {
                    Set<Reference> clusterReferences = serviceClusterMap.get(panService);
                    updatePANServiceClusterAssociation(customerId, panService, panManager.getManagerId(), panManagerRef, clusterReferences);
                }
            }
        } catch(Exception e) {
            logger.error("Error in setting clusters for PAN manager", e);
            // Throwables.propagate rethrows the exception, unchecked when needed, so the failure
            // reaches the caller; the return below runs only on success.
            Throwables.propagate(e);
        }
        return ret;
    }

    /**
     * Associations are keyed by customer, service name, CLUSTER type and PAN manager id. For
     * example, if the store holds clusters {A, B} and the current set is {B, C}, A is removed and
     * C is added, while B is left alone.
     */
    private void updatePANServiceClusterAssociation(int customerId, String serviceName, String panManagerId, Reference panManagerRef, Set<Reference> clusterReferences) {
        IEntityAssociationService idEntityAssociateService = new EntityAssociationService(session);

        try {
            // Comparison is on model keys, not whole references, so a changed cluster name alone
            // does not trigger any update.
            Set<ModelKey> clusterMks = Reference.toModelKeys(clusterReferences);
            Set<Reference> associatedClusterReferences = idEntityAssociateService
                .getAssociatedReferences(customerId, serviceName, ObjectType.CLUSTER, panManagerId);
            Set<ModelKey> assocClusterMks = Reference.toModelKeys(associatedClusterReferences);
            if (!clusterMks.equals(assocClusterMks)) {

                // Sets.difference returns a live view; neither input set is modified while it is
                // iterated.
                Set<ModelKey> deletedClusterMks = Sets.difference(assocClusterMks, clusterMks);
                logger.info("deleted cluster for service {} are {}", serviceName, deletedClusterMks);
                deletedClusterMks.forEach(deletedMk -> {
                    try {
                        idEntityAssociateService.remove(customerId, deletedMk, panManagerId, serviceName);
                    } catch (Exception e1) {
                        // A failed removal is logged and the loop continues, so the other deleted
                        // keys are still processed.
                        logger.info("Error while removing mk association {}", deletedMk, e1);
                    }
                });

                Set<ModelKey> addedClusterMks = Sets.difference(clusterMks, assocClusterMks);
                logger.info("added cluster for service {} are {}", serviceName, addedClusterMks);
                addedClusterMks.forEach(addedMk -> {
                    try {
                        idEntityAssociateService.add(customerId, addedMk, panManagerRef, panManagerId, serviceName);
                    } catch (Exception e1) {
                        // A failed add is logged and skipped in the same way; the next run will
                        // see the key as missing again and retry it.
                        logger.info("Error while adding mk association {}", addedMk, e1);
                    }
                });
            }
        } catch(Exception e) {
            // Failures in the lookup are logged and swallowed, so one service's failed sync never
            // aborts the caller's loop or transform's result.
            logger.error("Error while getting associated cluster refs for service {}", serviceName, e);
        }
    }

    @Override
    protected DeployedServicesCoreEntity createCoreEntityInstance() {
        return new DeployedServicesCoreEntity();
    }

    @Override
    protected void storeVendorEntity(DeployedServicesCoreEntity entity, String propertyName, long timestamp,
        ConfigKey key) {

    }

    @Override
    protected String getVendorType() {
        // The vendor type reported is PAN's, not VMware's, even though the input comes from NSX.
        return VendorType.pan.getVendorName();
    }

    @Override
    protected Reference getManagerRef(DeployedServicesCoreEntity newObj, int customerId) {
        throw new NotImplementedException();
    }
}

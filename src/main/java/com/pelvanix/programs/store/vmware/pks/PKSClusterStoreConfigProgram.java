/*
 * Turns a stored PKS cluster vendor record into the core PKS cluster entity for a customer.
 * transform decodes the Base64 protobuf payload and fetches or creates the canonical entity by the
 * record's guid. It then fills in the API server, manager reference, name and the set of
 * Kubernetes cluster references. The Kubernetes cluster set the entity held before the call is
 * compared with the newly built one, and any inventory change message this yields is appended to
 * the caller's sdms list. Any failure is logged and rethrown unchecked.
 */
package com.pelvanix.programs.store.vmware.pks;

import com.google.common.base.Throwables;
import com.pelvanix.container.k8s.PKSCluster;
import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.common.core.BaseCoreEntity;
import com.pelvanix.programs.store.vmware.kubernetes.BaseK8SStoreConfigProgram;
import com.pelvanix.storage.session.InventoryUtils;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PKSClusterStoreConfigProgram extends BaseK8SStoreConfigProgram {


    @Override
    protected List<IEntity> transform(BaseCoreEntity newObj, int customerId,
            List<SelfDescribingMessageDO> sdms) {

        List<IEntity> ret = new ArrayList<>();

        BaseEntity pksEntity = newObj.getVendorObject();
        logger.info("Starting transform for {} customerId {}", pksEntity.getEntityId(), customerId);
        try {
            // The entity data is Base64 text of a serialized PKSCluster protobuf; bad Base64 or a
            // bad message throws and ends in the catch below.
            PKSCluster pksCluster =
                PKSCluster.parseFrom(Base64.getDecoder().decode(pksEntity.getEntityData()));
            String guid = newObj.getObjectGuid();
            com.pelvanix.model.core.pks.PKSCluster entity =
                (com.pelvanix.model.core.pks.PKSCluster) sessionUtils.getOrCreateObject(customerId,
                    guid, ObjectType.PKS_CLUSTER,
                    com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name());


            entity.setApiServer(pksCluster.getApiServer());
            entity.setManager(getManagerRef(newObj, customerId));
            // Guid built from the cluster name and the vendor manager id, the same way each
            // Kubernetes cluster guid is built in the loop below; it is stored as the entity's
            // manager id further down.
            String key = VMwareModelUtils.getObjectGuid(pksCluster.getName(), pksEntity
                    .getManagerId());

            // Read before setK8sClusters replaces it, so the change message compares the previous
            // references with the new ones; reversing that order would compare the new set with
            // itself.
            Set<Reference> oldK8sClusters = entity.getK8sClusters();
            Set<Reference> newK8sClusters = new HashSet<>();
            for (String k8sCluster : pksCluster.getK8SclusterList()) {
                logger.info("k8sCluster Name {}", k8sCluster);
                newK8sClusters.add(sessionUtils
                    .createRef(customerId, VMwareModelUtils.getObjectGuid(k8sCluster,
                        pksEntity.getManagerId()), ObjectType.KUBERNETES_CLUSTER));
            }
            InventoryUtils inventoryUtils = new InventoryUtils(session);
            // May return null, in which case nothing is added to sdms.
            SelfDescribingMessageDO deleteSdm = inventoryUtils.getInventoryChangeSDMForMks(
                    Reference.toModelKeys(oldK8sClusters), Reference.toModelKeys(newK8sClusters),
                    getClass().getName());
            if (deleteSdm != null) {
                sdms.add(deleteSdm);
            }

            entity.setK8sClusters(newK8sClusters);
            entity.setManagerId(key);
            entity.setName(pksCluster.getName());
            ret.add(entity);

            return (ret);
        } catch (Exception e) {
            logger.error("Error in mapping PKS Cluster entity", e);
            // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked
            // ones in a RuntimeException, so callers see an unchecked failure.
            throw Throwables.propagate(e);
        }
    }
}

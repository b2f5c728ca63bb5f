/*
 * Attaches a Kubernetes endpoint record to its pod by setting the pod's service, namespace and
 * node references. It first checks that the pod, service, namespace and node each already have an
 * object ID in the config store. The checks run in that order, and the first one missing ends the
 * transform with an empty list and no change to the pod.
 */
package com.pelvanix.programs.store.vmware.kubernetes;

import com.google.common.base.Throwables;
import com.pelvanix.container.k8s.Endpoint;
import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.kubernetes.KubernetesPod;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.common.core.BaseCoreEntity;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class K8SPodServiceMapStoreConfigProgram extends BaseK8SStoreConfigProgram {

    @Override
    protected List<IEntity> transform(BaseCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {

        final List<IEntity> ret = new ArrayList<>();
        BaseEntity k8SEntity = newObj.getVendorObject();
        logger.info("Starting transform for {} customerId {} hashKey {}",
                k8SEntity.getEntityId(),
                customerId, k8SEntity.getHashKey());
        try {
            final String guid = newObj.getObjectGuid();
            // The endpoint's GUID is the pod's GUID, so an endpoint for a pod not yet stored is
            // dropped rather than creating a bare pod.
            final Long podObjId = (Long)configStore.getObjectId(customerId, guid,true).get();
            if (podObjId == null) {
                logger.info("Discarding the endpoint for the pod {} due to the entity not exist in DB", guid);
                return ret;
            }

            final Endpoint endpoint = Endpoint.parseFrom(
                    Base64.getDecoder().decode(newObj.getVendorObject().getEntityData()));
            final KubernetesPod entity =  (KubernetesPod)sessionUtils.getOrCreateObject(customerId,
                    guid, ObjectType.KUBERNETES_POD, com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name());

            // The service, namespace and node GUIDs are built from the endpoint's fields and the
            // manager ID, the same way those entities are keyed elsewhere.
            String serviceGuid = VMwareModelUtils.getObjectGuid(endpoint.getServiceUID(), k8SEntity.getManagerId());
            Long serviceObjId = (Long)configStore.getObjectId(customerId, serviceGuid,true).get();
            if (serviceObjId == null) {
                logger.info("Discarding the endpoint for the pod {} due to the svc entity {} not exist in DB", guid, serviceGuid);
                return ret;
            }

            String nsGuid = VMwareModelUtils.getObjectGuid(endpoint.getNamespace(), k8SEntity.getManagerId());
            Long nsObjId = (Long)configStore.getObjectId(customerId, nsGuid,true).get();
            if (nsObjId == null) {
                logger.info("Discarding the endpoint for the pod {} due to the namespace entity {} not exist in DB", guid, nsGuid);
                return ret;
            }

            String nodeGuid =  VMwareModelUtils.getObjectGuid(endpoint.getNode(), k8SEntity.getManagerId());
            Long nodeObjId = (Long)configStore.getObjectId(customerId, nodeGuid,true).get();
            if (nodeObjId == null) {
                logger.info("Discarding the endpoint for the pod {} due to the node entity {} not exist in DB", guid, nodeGuid);
                return ret;
            }

            // References are built directly from the looked-up object IDs, for example service
            // object ID 42 becomes a KUBERNETES_SERVICE key of 42 for this customer, so the
            // related entities are not loaded.
            Reference svcRef = Reference.createRef(ModelKey.create(customerId,
                    ObjectType.KUBERNETES_SERVICE_VALUE, serviceObjId.longValue()),
                    serviceGuid, com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name(), null);
            Reference nsRef = Reference.createRef(ModelKey.create(customerId,
                    ObjectType.KUBERNETES_NAMESPACE_VALUE, nsObjId.longValue()),
                    nsGuid, com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name(), null);
            Reference nodeRef = Reference.createRef(ModelKey.create(customerId,
                    ObjectType.KUBERNETES_NODE_VALUE, nodeObjId.longValue()),
                    nodeGuid, com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name(), null);

            // The service is added, while the namespace and node are set and replace any earlier
            // value.
            entity.addService(svcRef);
            entity.setNamespace(nsRef);
            entity.setNodeRef(nodeRef);

            ret.add(entity);

            return ret;
        } catch (Exception e) {
            logger.error("Error in mapping K8S Endpoint entity", e);
            // Checked exceptions are wrapped unchecked; runtime exceptions are rethrown as they
            // are.
            throw Throwables.propagate(e);
        }
    }
}

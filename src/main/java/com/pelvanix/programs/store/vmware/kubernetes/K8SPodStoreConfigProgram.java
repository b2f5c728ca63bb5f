/*
 * Decodes a Base64 vendor payload into a Kubernetes Pod message and maps it onto a stored pod
 * entity and one container entity per pod container, all fetched or created through the inherited
 * sessionUtils. transform fills in the pod's shared metadata, ready status, hash key, IP and node
 * link, then hands the container list to processContainers, which also records the containers'
 * canonical references on the pod. When the node is not stored yet, the link is deferred by
 * appending a generic-reference message to the caller's sdms list instead of setting it. Any
 * failure is logged and rethrown unchecked.
 */
package com.pelvanix.programs.store.vmware.kubernetes;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.pelvanix.container.k8s.ObjectMeta;
import com.pelvanix.container.k8s.Pod;
import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.kubernetes.KubernetesPod;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.common.core.BaseCoreEntity;
import com.pelvanix.programs.store.vmware.GenericReferenceUtils;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class K8SPodStoreConfigProgram extends BaseK8SStoreConfigProgram {

    /**
     * Property name under which a deferred pod-to-node reference is recorded in the
     * generic-reference message built in transform.
     */
    private static final String NODE_KEY = "nodeRef";

    @Override
    protected List<IEntity> transform(BaseCoreEntity newObj, int customerId,
        List<SelfDescribingMessageDO> sdms) {
        // Containers are added first and the pod last, so the caller receives children before
        // their parent.
        List<IEntity> ret = new ArrayList<>();

        // VMware K8S entity
        BaseEntity k8SEntity = (BaseEntity) newObj.getVendorObject();

        logger.info("Starting transform for {} customerId {}", k8SEntity.getEntityId(), customerId);
        try {
            // Deserialize Kubernetes object
            Pod pod = Pod.parseFrom((Base64.getDecoder().decode(newObj.getVendorObject().getEntityData())));
            ObjectMeta objectMeta = pod.getMetaData();
            // This guid keys the pod entity and is also the parent part of every container guid
            // built in processContainers.
            String guid = newObj.getObjectGuid();
            // Returns the stored pod for this guid if one exists, otherwise a new one, so repeated
            // runs update the same entity; the cast relies on the KUBERNETES_POD type passed here.
            KubernetesPod entity = (KubernetesPod) sessionUtils
                .getOrCreateObject(customerId, guid, ObjectType.KUBERNETES_POD,
                    com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name());

            // Set object meta data
            setObjectMetaData(objectMeta, k8SEntity.getManagerId(), customerId, entity, ObjectType.KUBERNETES_POD,
                newObj, sdms, k8SEntity.getHashKey());

            // Set ready status
            entity.setReadyStatus(pod.getReadyStatus());

            // update hashKey
            entity.setHashKey(k8SEntity.getHashKey());

            //set Node ref
            Reference nodeRef = sessionUtils.createRef(customerId, VMwareModelUtils
                    .getObjectGuid(pod.getNodeName(), k8SEntity.getManagerId()),
                ObjectType.KUBERNETES_NODE);

            // The node guid is built from the pod's node name and the manager id; the reference is
            // set directly only when that node entity already exists.
            if (sessionUtils.checkEntityExistence(nodeRef)) {
                entity.setNodeRef(nodeRef);
            } else {
                // The pod's own model key becomes the source of the deferred reference, so the
                // link can be resolved once the node is stored.
                ModelKey srcMK = sessionUtils
                    .getOrCreateModelKey(customerId, guid, ObjectType.KUBERNETES_POD);
                // The message carries the node's model key as the single target, the NODE_KEY
                // property, the hash key and currentTime; it is queued in the caller-owned sdms
                // list rather than returned.
                SelfDescribingMessageDO sdm = GenericReferenceUtils
                    .createGenericReferenceSDM(srcMK.getKey(),
                        Lists.newArrayList(nodeRef.getModelKey().getKey()), NODE_KEY, customerId,
                        k8SEntity.getHashKey(), currentTime);
                sdms.add(sdm);
            }
            entity.setIpAddress(createEndpointIP(pod.getPodIp()));

            // Set Containers
            List<IEntity> containers = processContainers(pod.getContainersList(), guid, customerId, entity);
            // Container entities are built after the pod metadata because processContainers also
            // writes the container references onto this pod.
            ret.addAll(containers);

            // Add pod
            ret.add(entity);
            return ret;
        } catch (Exception e) {
            logger.error("Error in mapping K8S Pod entity", e);
            // Throwables.propagate rethrows runtime exceptions as they are and wraps checked ones,
            // such as a parse failure, in a RuntimeException.
            throw Throwables.propagate(e);
        }
    }

    /**
     * Process list of k8s container and pod can be used to create corresponding model entities
     * @param containerList list of k8s containers
     * @param podGuid guid of pod to which the container belongs to
     * @param customerId customer id
     * @param pod pod entity
     * @return list of entities for containers
     */
    private List<IEntity> processContainers(List<com.pelvanix.container.k8s.Container> containerList,
                                            String podGuid,
                                            int customerId,
                                            KubernetesPod pod) throws Exception {
        List<IEntity> entities = new ArrayList<>();
        // A set, so two containers that resolve to the same canonical reference are recorded on
        // the pod only once.
        Set<Reference> contRef = new HashSet<>();
        for (com.pelvanix.container.k8s.Container ct : containerList) {
            // The guid combines the container name with the pod guid, so same-named containers in
            // different pods get separate entities, while two entries with one name in the same
            // pod map to one entity.
            String guid = VMwareModelUtils.getObjectGuid(ct.getName(), podGuid);
            com.pelvanix.model.core.kubernetes.Container container =
                    (com.pelvanix.model.core.kubernetes.Container)
                            sessionUtils.getOrCreateObject(customerId, guid,
                                    ObjectType.CONTAINER,
                                    com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name());
            container.setContainerId(ct.getContainerId());
            container.setImageId(ct.getImageId());
            container.setName(ct.getName());
            container.setImageName(ct.getImageName());
            // The state is stored as the text of the source message's state value.
            container.setState(ct.getState().toString());

            // set model key for the container
            if (container.getModelKey() == null) {
                // Only a container without a model key, such as a newly created one, gets one
                // here; existing keys are kept.
                ModelKey modelKey = sessionUtils.getOrCreateModelKey(customerId, guid, ObjectType.CONTAINER);
                container.setModelKey(modelKey);
            }
            entities.add(container);
            contRef.add(Reference.createCanonicalRef(container));
        }
        // The pod is given exactly the references collected in this call, one per distinct
        // container entity.
        pod.setContainers(contRef);
        return entities;
    }
}

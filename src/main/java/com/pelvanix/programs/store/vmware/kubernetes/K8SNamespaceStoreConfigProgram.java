/*
 * Converts a Kubernetes namespace record into a KubernetesNamespace entity. It decodes the Base64
 * protobuf payload, loads or creates the entity by its GUID, applies the metadata and status, and
 * returns the entity in a one-element list.
 */
package com.pelvanix.programs.store.vmware.kubernetes;

import com.pelvanix.container.k8s.Namespace;
import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.kubernetes.KubernetesNamespace;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.common.core.BaseCoreEntity;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class K8SNamespaceStoreConfigProgram extends BaseK8SStoreConfigProgram {

    @Override
    protected List<IEntity> transform(BaseCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {

        final List<IEntity> ret = new ArrayList<>();
        BaseEntity k8SEntity = newObj.getVendorObject();
        logger.info("Starting transform for {} customerId {}", k8SEntity.getEntityId(),
                customerId);
        try {
            // The vendor entity data is Base64 text that holds a serialized Namespace message.
            Namespace nameSpace = Namespace.parseFrom(Base64.getDecoder().decode(k8SEntity.getEntityData()));
            final String guid = newObj.getObjectGuid();
            // Reusing the existing entity means a repeated record updates it rather than adding a
            // new one.
            final KubernetesNamespace entity = (KubernetesNamespace)sessionUtils.getOrCreateObject(customerId,
                    guid, ObjectType.KUBERNETES_NAMESPACE,
                    com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name());

            setObjectMetaData(nameSpace.getMetaData(), k8SEntity.getManagerId(),
                    customerId, entity, ObjectType.KUBERNETES_NAMESPACE, newObj, sdms, k8SEntity.getHashKey());
            entity.setStatus(nameSpace.getStatus());

            ret.add(entity);

            return ret;
        } catch (Exception e) {
            logger.error("Error in mapping K8SNamespace", e);
            throw new RuntimeException(e);
        }
    }
}

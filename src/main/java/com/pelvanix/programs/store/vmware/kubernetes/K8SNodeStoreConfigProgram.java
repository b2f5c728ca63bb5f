/*
 * Converts a Kubernetes node record into a KubernetesNode entity. It decodes the Base64 protobuf,
 * loads or creates the entity by its GUID, and copies metadata, addresses, conditions and versions
 * onto it. It derives the node types from the role labels. When the node is an infra node, it
 * marks its cluster as OPENSHIFT through a reference message in sdms.
 */
package com.pelvanix.programs.store.vmware.kubernetes;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.container.k8s.Label;
import com.pelvanix.container.k8s.Node;
import com.pelvanix.model.common.BaseEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.kubernetes.Condition;
import com.pelvanix.model.core.kubernetes.KubernetesCluster;
import com.pelvanix.model.core.kubernetes.KubernetesNode;
import com.pelvanix.model.core.system.ModelConstants;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.common.core.BaseCoreEntity;
import com.pelvanix.programs.store.vmware.GenericReferenceUtils;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class K8SNodeStoreConfigProgram extends BaseK8SStoreConfigProgram {

    @Override
    protected List<IEntity> transform(BaseCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        final List<IEntity> ret = new ArrayList<>();
        BaseEntity k8SEntity = newObj.getVendorObject();
        logger.info("Starting transform for {} customerId {}", k8SEntity.getEntityId(),
                customerId);
        try {
            final Node node = Node.parseFrom(Base64.getDecoder().decode(k8SEntity.getEntityData()));
            final String guid = newObj.getObjectGuid();
            // Loading before creating keeps fields set by other programs, such as the cluster
            // reference and the logical ports.
            final KubernetesNode entity = (KubernetesNode)sessionUtils.getOrCreateObject(customerId,
                    guid, ObjectType.KUBERNETES_NODE,
                    com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name());

            setObjectMetaData(node.getMetaData(), k8SEntity.getManagerId(),
                    customerId, entity, ObjectType.KUBERNETES_NODE, newObj, sdms, k8SEntity.getHashKey());
            // The IP address from the payload is wrapped in an endpoint IP object.
            entity.setIpAddress(createEndpointIP(node.getIpAddress()));
            entity.setHostName(node.getHostName());
            entity.setHashKey(k8SEntity.getHashKey());
            // Each protobuf condition is copied into a model Condition, and the whole list
            // replaces any earlier conditions.
            List<Condition> conditions = new ArrayList<>();
            for (final com.pelvanix.container.k8s.Condition condition: node.getNodeConditionsList()) {
                final Condition nodeCondition = new Condition();
                nodeCondition.setMessage(condition.getMessage());
                nodeCondition.setReason(condition.getReason());
                nodeCondition.setStatus(condition.getStatus());
                nodeCondition.setType(condition.getType());
                conditions.add(nodeCondition);
            }
            entity.setConditions(conditions);
            entity.setOsImage(node.getOsImage());
            entity.setKubeletVersion(node.getKubeletVersion());
            entity.setKubeProxyVersion(node.getKubeProxyVersion());
            // Mapping Node Type
            Set<String> nodeTypes = new HashSet<>();
            boolean isInfraNode = false;
            // Keys are matched by substring, so any key containing the role name counts. For
            // example, a node labelled with both master and infra gets {K8S_Master, K8S_Infra}.
            for (final Label label: CollectionUtils.emptyIfNull(node.getMetaData().getLabelsList())) {
                if (label.getKey().contains("node-role.kubernetes.io/master")) {
                    nodeTypes.add("K8S_Master");
                }
                if (label.getKey().contains("node-role.kubernetes.io/infra")) {
                    nodeTypes.add("K8S_Infra");
                    isInfraNode = true;
                }
            }
            // A node with neither role label is a worker.
            if (nodeTypes.size() == 0) {
                nodeTypes.add("K8S_Worker");
            }
            entity.setNodeType(nodeTypes);
            // The cluster is read only for infra nodes that already have a cluster reference.
            if (isInfraNode && entity.getCluster() != null) {
                final KubernetesCluster cluster = (KubernetesCluster) session.get(entity.getCluster().getModelKey(),
                        com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical.name()).get();
                // The message is skipped when the cluster is already OPENSHIFT. The cluster API
                // server's host name is passed as its key, the same key that K8SMapperUtils uses
                // for cluster messages.
                if (cluster != null && !ModelConstants.KubernetesConstants.RunningAs.OPENSHIFT.toString().equals(cluster.getRunningAs())) {
                    final String clusterAPIServer = CommonUtils.extractHostname(cluster.getApiServer());
                    sdms.add(GenericReferenceUtils.createGenericReferenceSDM(
                            entity.getCluster().getModelKey().toString(),
                            Lists.newArrayList(ModelConstants.KubernetesConstants.RunningAs.OPENSHIFT.toString()),
                            "runningAs", customerId, clusterAPIServer, currentTime));
                }
            }
            ret.add(entity);

            return ret;
        } catch (Exception e) {
            logger.error("Error in mapping K8S node entity", e);
            // Checked exceptions are wrapped unchecked; runtime exceptions are rethrown as they
            // are.
            throw Throwables.propagate(e);
        }
    }
}

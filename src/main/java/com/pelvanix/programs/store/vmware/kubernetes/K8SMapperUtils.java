/*
 * Turns the NSX-T tags on logical ports and on other NSX-T entities into Kubernetes relations,
 * each emitted as a generic reference message appended to the caller's sdms list.
 * getK8SPodOrNodeEntity reads the port tags through getClusterUID and then follows one of two
 * paths. If a pod_uid tag is present, it links the port to that pod. If a node_name or bosh/id tag
 * is present, it resolves the node and the cluster, and links the port to the node. The key-value
 * store in ConfigStore is shared state: the node path writes a cluster UID to cluster-key mapping
 * there, and mapNsxtToK8SNamespaceMapper reads that mapping to link NSX-T entities to namespaces.
 * isMasterVM decides whether a VM is added to a cluster's master nodes.
 */
package com.pelvanix.programs.store.vmware.kubernetes;

import com.google.common.collect.Lists;
import com.vmware.nsx.model.Tag;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericTag;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.kubernetes.K8SDataEntity;
import com.pelvanix.model.core.kubernetes.KubernetesCluster;
import com.pelvanix.model.core.kubernetes.KubernetesNode;
import com.pelvanix.model.core.kubernetes.KubernetesPod;
import com.pelvanix.model.core.system.ModelConstants;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsxt.core.NSXTLayer2Network;
import com.pelvanix.programs.store.vmware.GenericReferenceUtils;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class K8SMapperUtils {
    /**
     * Prefix removed from ncp/cluster values before the key-value lookup, so "pks-abc" is looked
     * up as "abc".
     */
    public final static String PKS_PREFIX = "pks-";

    protected static final Logger logger = LoggerFactory.getLogger(K8SMapperUtils.class);

    /**
     * The tag key and the value that isMasterVM looks for, with the value compared without regard
     * to case.
     */
    private static final String JOB = "job";
    private static final String MASTER = "master";

    /**
     * Links an NSX-T entity, given by its model key, to a Kubernetes namespace under fieldName. It
     * does this only when the tags carry both a project UID and a cluster UID, and the key-value
     * store already holds a cluster key for that cluster UID.
     */
    static public void mapNsxtToK8SNamespaceMapper(final List<GenericTag> tagList, String nsxtEntityModelKey,
                                                   int customerId, String managerId, long currentTime,
                                                   String fieldName, SessionUtils sessionUtils,
                                                   ConfigStore configStore,
                                                   List<SelfDescribingMessageDO> sdms)
            throws ExecutionException, InterruptedException {
        String clusterUID = null;
        String namespaceUID = null;
        // If a key appears more than once, the last matching tag wins; only the first value of
        // each tag is read.
        for (GenericTag tag : tagList) {
            if ("ncp/project_uid".equals(tag.getKey())) {
                namespaceUID = tag.getValues().get(0);
            }
            if ("ncp/cluster".equals(tag.getKey())) {
                clusterUID = tag.getValues().get(0);
            }
        }
        // Without both identifiers no namespace can be resolved, so nothing is added to sdms.
        if (NullOrEmpty.isFalse(namespaceUID) &&
                NullOrEmpty.isFalse(clusterUID)) {
            if (clusterUID.startsWith(PKS_PREFIX)) {
                clusterUID = clusterUID.substring(PKS_PREFIX.length());
            }
            // This value is the one the node path stores at the set call below, the host name
            // taken from the cluster's API server. If it has not been stored yet, no reference is
            // emitted.
            String clusterName = configStore.getKeyValStore().get(customerId, clusterUID).get();
            if (NullOrEmpty.isFalse(clusterName)) {
                logger.info("Cluster name {} mapping from the nsxtEntity {} to the namespace {}",
                        clusterName, nsxtEntityModelKey, namespaceUID);

                // The namespace GUID is built from the namespace UID and the manager ID, the same
                // way the namespace entities are keyed elsewhere.
                Reference namespaceRef = sessionUtils.createRef(customerId,
                        VMwareModelUtils.getObjectGuid(namespaceUID,
                                managerId),
                        ObjectType.KUBERNETES_NAMESPACE);

                sdms.add(GenericReferenceUtils.createGenericReferenceSDM(namespaceRef.getModelKey().getKey(),
                        Lists.newArrayList(nsxtEntityModelKey), fieldName, customerId, clusterName, currentTime));
            }
        }
    }

    /**
     * Copies the tags whose scope is one of five NCP/BOSH scopes into the caller's map, keyed by
     * scope, and returns the ncp/cluster value. It returns null when no such tag exists, and also
     * when the matching tags do not include ncp/cluster. The filled map is what the caller uses to
     * decide between the pod and node cases.
     */
    public static String getClusterUID(List<Tag> lpTags,
                                       int customerId,
                                       ConfigStore configStore,
                                       Map<String, String> tags) throws Exception {
        for (final Tag tag : CollectionUtils.emptyIfNull(lpTags)) {
            final String tagScope = tag.getScope();
            if ("ncp/project".equals(tagScope) ||
                    "ncp/pod_uid".equals(tagScope) ||
                    "ncp/cluster".equals(tagScope) ||
                    "ncp/node_name".equals(tagScope) ||
                    "bosh/id".equals(tagScope)) {
                // A repeated scope overwrites the earlier value.
                tags.put(tagScope, tag.getTag());
            }
        };

        if (tags.size() == 0) {
            return null;
        }
        // The ncp/cluster tag is the identifier for the cluster ID
        return tags.get("ncp/cluster");
    }

    /**
     * Relates a logical port to a Kubernetes pod or node, adds any needed reference messages to
     * sdms, and returns the pod or node entity. It returns null when the tags match neither case,
     * when the entity is not found, or when no cluster key can be found for a node.
     */
    public static K8SDataEntity getK8SPodOrNodeEntity(List<Tag> lpTags,
                                                      int customerId,
                                                      String lpGuid,
                                                      String managerId,
                                                      String vendorId,
                                                      Reference virtualMachine, // VM reference for the logical port
                                                      Reference l2nRef, // Layer 2 network reference for the logical port
                                                      SessionUtils sessionUtils,
                                                      ISession session,
                                                      ConfigStore configStore,
                                                      long currentTime,
                                                      List<SelfDescribingMessageDO> sdms) throws Exception {
        // Logical port only have the refs to the VirtualMachine.
        // We will try pick the best tagScope to relate the cluster related nodes
        // Getting the cluster relation by following the logic below, again
        // the scope and tags is a pairs on every logical port
        // 1. Kubernetes Pods: ncp/pod_uid = <pod_guid>(for Pods we need to create a relation by reference with logical port)
        // 2. Kubernetes Node: ncp/node_name or bosh/id
        Map<String, String> tags = new HashMap<>();
        String clusterUID = getClusterUID(lpTags, customerId, configStore, tags);
        // No relevant tag means the port is not Kubernetes-related.
        if (tags.size() == 0) {
            return null;
        }

        // For the k8s pod
        Reference logicalPortRef = sessionUtils.createRef(customerId,
                lpGuid,
                ObjectType.NSXT_LOGICAL_PORT);

        // The pod case is checked first, so a port carrying both pod and node tags is treated as a
        // pod.
        if (tags.containsKey("ncp/pod_uid")) {
            // Case 1 where it's k8s pod
            KubernetesPod k8SDataEntity =
                    (KubernetesPod)sessionUtils.get(customerId,
                            VMwareModelUtils.getObjectGuid(tags.get("ncp/pod_uid"),
                                    managerId),
                            ObjectType.KUBERNETES_POD, BaseCoreEntity.PropertyName._canonical.name()).get();

            // The pod must already exist; this path never creates one.
            if (k8SDataEntity == null) {
                return null;
            }

            return mapPortToK8SEntity(k8SDataEntity, logicalPortRef, customerId, currentTime, sdms);
        } else if (tags.containsKey("ncp/node_name") ||
                tags.containsKey("bosh/id")) {
            // Case 2 where it's k8s node
            String nodeName = tags.get("ncp/node_name");

            // runningAs starts as NATIVE and changes to TKGI only when the layer 2 network carries
            // a pks/cluster tag.
            VirtualMachineData vmEntity = null;
            String runningAs = ModelConstants.KubernetesConstants.RunningAs.NATIVE.toString();
            if (virtualMachine != null) {
                vmEntity = session.<VirtualMachineData>get(virtualMachine.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            }
            // This check is for the PCF self managed k8s cluster
            if (tags.containsKey("bosh/id") && virtualMachine != null) {
                // The node name is the OS host name of the VM,
                // and the cluster UID comes from the pks/cluster tag of the layer 2 network
                if (vmEntity != null) {
                    // For BOSH-managed VMs, the OS host name replaces any ncp/node_name value as
                    // the node name.
                    nodeName = vmEntity.getOSHostName();
                }

                // The layer 2 network is read only after checking that it exists.
                if (NullOrEmpty.isFalse(nodeName) &&
                        sessionUtils.checkEntityExistence(l2nRef)) {
                    NSXTLayer2Network l2nEntity =
                            session.<NSXTLayer2Network>get(l2nRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                    logger.info("Cluster name mapping from the logical port {} and l2n {}",
                            vendorId, l2nEntity.getName());
                    for (final GenericTag tag : CollectionUtils.emptyIfNull(l2nEntity.getTags())) {
                        if ("pks/cluster".equals(tag.getKey())) {
                            // The pks/cluster value replaces the ncp/cluster UID, so the key-value
                            // lookup and the later set both use it.
                            clusterUID = tag.getValues().get(0);
                            runningAs = ModelConstants.KubernetesConstants.RunningAs.TKGI.toString();
                        }
                    };
                }
            }

            String clusterKey = null;
            if (NullOrEmpty.isFalse(clusterUID)) {
                // The stored value maps a cluster UID to a cluster key; it is empty until this
                // method has stored it once, further down.
                clusterKey = configStore.getKeyValStore().get(customerId, clusterUID).get();
            }

            // A VM whose tags contain job=master is appended to the cluster's masterNodes. This
            // happens only when the cluster key is already known and the cluster entity exists.
            if (vmEntity != null && NullOrEmpty.isFalse(clusterKey) && isMasterVM(vmEntity)) {
                String guid = VMwareModelUtils.getObjectGuid(clusterKey, managerId);
                Reference clusterRef =
                        sessionUtils.createRef(customerId,
                        guid,
                        ObjectType.KUBERNETES_CLUSTER);
                if (sessionUtils.checkEntityExistence(clusterRef)) {
                    sdms.add(GenericReferenceUtils.createGenericReferenceSDM(
                            clusterRef.getModelKey().getKey(),
                            Lists.newArrayList(vmEntity.getModelKey().getKey()),
                            "masterNodes", customerId, clusterKey, currentTime));
                }
            }

            // The node GUID comes from nodeName and the manager ID, so a node name that differs
            // from the stored node's name finds nothing and the method returns null.
            KubernetesNode k8SDataEntity =
                    (KubernetesNode)sessionUtils.get(customerId,
                            VMwareModelUtils.getObjectGuid(nodeName, managerId),
                            ObjectType.KUBERNETES_NODE, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (k8SDataEntity == null) {
                return null;
            }

            if (NullOrEmpty.isFalse(nodeName) && NullOrEmpty.isFalse(clusterUID)) {
                // On first sight of a cluster UID, the cluster key is taken from the host name of
                // the cluster's API server, for example "api.k8s.local" from its URL.
                if (NullOrEmpty.isTrue(clusterKey)) {
                    final KubernetesCluster cluster = (KubernetesCluster) session.get(k8SDataEntity.getCluster().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                    clusterKey = CommonUtils.extractHostname(cluster.getApiServer());
                    if (NullOrEmpty.isFalse(clusterKey)) {
                        logger.info("Cluster name {} mapping from the logical port tags {}, storing into the store {}",
                                VMwareModelUtils.getObjectGuid(clusterKey, managerId),
                                tags.toString(), clusterUID);
                        final String clusterType = cluster.getRunningAs();
                        // Clusters already marked OPENSHIFT keep that value. Any other cluster,
                        // including one with no runningAs yet, gets NATIVE or TKGI.
                        if (NullOrEmpty.isTrue(clusterType) || !ModelConstants.KubernetesConstants.RunningAs.OPENSHIFT.toString().equals(clusterType)) {
                            sdms.add(GenericReferenceUtils.createGenericReferenceSDM(
                                    k8SDataEntity.getCluster().getModelKey().toString(),
                                    Lists.newArrayList(runningAs),
                                    "runningAs", customerId, clusterKey, currentTime));
                        }
                        sdms.add(GenericReferenceUtils.createGenericReferenceSDM(
                                k8SDataEntity.getCluster().getModelKey().toString(),
                                Lists.newArrayList(clusterUID),
                                "vendorId", customerId, clusterKey, currentTime));

                        // Storing the mapping lets later ports and mapNsxtToK8SNamespaceMapper
                        // find the cluster key with a single lookup. The largest long value is
                        // passed as the last argument.
                        configStore.getKeyValStore().set(customerId, clusterUID, clusterKey, Long.MAX_VALUE).get();
                    }
                }

                // Still empty when the API server host name could not be extracted, so the port is
                // not mapped.
                if (NullOrEmpty.isTrue(clusterKey)) {
                    return null;
                }
                return mapPortToK8SEntity(k8SDataEntity, logicalPortRef, customerId, currentTime, sdms);
            }
        }

        // Reached when there are node tags but no node name or cluster UID.
        return null;
    }

    /**
     * Emits a port reference for the pod or node unless the same reference is already there. This
     * keeps repeated calls for the same port from producing duplicate messages.
     */
    private static K8SDataEntity mapPortToK8SEntity(K8SDataEntity k8SDataEntity,
                                                    Reference logicalPortRef,
                                                    int customerId,
                                                    long currentTime,
                                                    List<SelfDescribingMessageDO> sdms) {
        logger.info("Adding the port ref {} to Kubernetes Pod {}", logicalPortRef, k8SDataEntity.getVendorId());
        // A reference is built from the entity's model key so its object type can be checked.
        Reference k8sEntityRef = Reference.createRef(k8SDataEntity.getModelKey(), null);

        String fieldName = "logicalPort";
        boolean portRefExist = false;
        // Nodes hold a list of ports under "logicalPorts"; anything else is cast to a pod, which
        // holds a single "logicalPort".
        if (ObjectType.KUBERNETES_NODE_VALUE == k8sEntityRef.getModelKey().getObjectType()) {
            fieldName = "logicalPorts";
            KubernetesNode node = (KubernetesNode)k8SDataEntity;
            // An empty or null port list counts as not present.
            portRefExist = NullOrEmpty.isFalse(node.getLogicalPorts()) &&
                    node.getLogicalPorts().contains(logicalPortRef);
        } else {
            KubernetesPod pod = (KubernetesPod) k8SDataEntity;
            portRefExist = logicalPortRef.equals(pod.getLogicalPort());
        }

        logger.info("Adding the port ref {} to Kubernetes Pod {} and portRefExist {}",
                logicalPortRef, k8SDataEntity.getVendorId(), portRefExist);
        if (!portRefExist) {
            sdms.add(GenericReferenceUtils.createGenericReferenceSDM(k8sEntityRef.getModelKey().getKey(),
                    Lists.newArrayList(logicalPortRef.getModelKey().getKey()),
                    fieldName, customerId, k8SDataEntity.getHashKey(), currentTime));
        }

        return k8SDataEntity;
    }

    /**
     * Returns true when any tag with key "job" has a value equal to "master" ignoring case, for
     * example job=["Master"]. It returns false for null or empty tags.
     */
    public static boolean isMasterVM(VirtualMachineData vmEntity) {
        List<GenericTag> genericTags = vmEntity.getTags();
        // An AtomicBoolean is used because the lambdas below cannot assign to a local variable.
        AtomicBoolean isMasterVM = new AtomicBoolean(false);

        if (genericTags == null || genericTags.size() == 0) {
            return isMasterVM.get();
        }

        genericTags.forEach(genericTag -> {
            if (JOB.equals(genericTag.getKey())) {
                List<String> values = genericTag.getValues();
                values.forEach(value -> {
                    if (MASTER.equalsIgnoreCase(value)) {
                        isMasterVM.set(true);
                    }
                });
            }
        });

        return isMasterVM.get();
    }

}

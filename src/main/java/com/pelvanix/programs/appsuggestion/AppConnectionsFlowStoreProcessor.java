/*
 * Collects the entities that exchange flows with a given set of member IPs, Kubernetes services
 * and VMs, keyed by direction and entity type. The flow store calls process on each batch, and
 * each call fills and returns its own multimap. endWave then merges a wave's batch results into
 * globalMemberMap. getMemberOfType reads one category from that merged map, so it reflects only
 * waves already ended.
 */
package com.pelvanix.programs.appsuggestion;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.flowstore.FlowStore;
import com.pelvanix.storage.flowstore.model.MinFlowInfo;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppConnectionsFlowStoreProcessor implements FlowStore.ConcurrentProcessor<Multimap<String, String>> {
    private static final Logger logger = LoggerFactory.getLogger(AppConnectionsFlowStoreProcessor.class);

    private final int customerId;
    /**
     * HashMultimap stores each key/value pair once, so a peer seen in many flows or batches
     * appears once.
     */
    private final Multimap<String, String> globalMemberMap = HashMultimap.create();
    final Set<Long> memberIps;
    final Set<Long> memberK8s;
    final Set<Long> memberVms;

    private static final String SOURCE_KEY = "SOURCE";
    private static final String DEST_KEY = "DEST";
    public static final String SEPARATOR = "_";
    /**
     * Keys join a direction prefix, the separator and the object type; SOURCE keys hold flow
     * sources talking to a member, DEST keys hold destinations reached from a member.
     */
    public static final String SRC_IP_KEY = SOURCE_KEY + SEPARATOR + ObjectType.ENDPOINT_IP_ENTITY;
    public static final String DST_IP_KEY = DEST_KEY + SEPARATOR + ObjectType.ENDPOINT_IP_ENTITY;
    public static final String SRC_K8S_KEY = SOURCE_KEY + SEPARATOR + ObjectType.KUBERNETES_SERVICE;
    public static final String DST_K8S_KEY = DEST_KEY + SEPARATOR + ObjectType.KUBERNETES_SERVICE;
    public static final String SRC_VM_KEY = SOURCE_KEY + SEPARATOR + ObjectType.VM;
    public static final String DST_VM_KEY = DEST_KEY + SEPARATOR + ObjectType.VM;

    public AppConnectionsFlowStoreProcessor(int customerId, Set<Long> memberIps, Set<Long> memberK8s, Set<Long> memberVms) {
        this.customerId = customerId;
        this.memberIps = memberIps;
        this.memberK8s = memberK8s;
        this.memberVms = memberVms;
    }

    @Override
    public Multimap<String, String> process(List<MinFlowInfo> flows) {
        logger.info("Processing connection flow batch of size {}",flows.size());
        Multimap<String, String> memberMap = HashMultimap.create();
        // -1 marks an absent entity in the flow
        flows.forEach(flow -> {
            // A source is recorded under SOURCE when the flow's destination is a member; the next
            // check mirrors this for destinations.
            if (flow.srcIpEntity != -1L && memberIps.contains(flow.dstIpEntity)) {
                memberMap.put(SRC_IP_KEY, ModelKey.createKey(customerId, ObjectType.ENDPOINT_IP_ENTITY_VALUE, flow.srcIpEntity));
            }
            if (flow.dstIpEntity != -1L && memberIps.contains(flow.srcIpEntity)) {
                memberMap.put(DST_IP_KEY, ModelKey.createKey(customerId, ObjectType.ENDPOINT_IP_ENTITY_VALUE, flow.dstIpEntity));
            }
            if (flow.srcK8sService != -1L && memberK8s.contains(flow.dstK8sService)) {
                memberMap.put(SRC_K8S_KEY, ModelKey.createKey(customerId, ObjectType.KUBERNETES_SERVICE_VALUE, flow.srcK8sService));
            }
            if (flow.dstK8sService != -1L && memberK8s.contains(flow.srcK8sService)) {
                memberMap.put(DST_K8S_KEY, ModelKey.createKey(customerId, ObjectType.KUBERNETES_SERVICE_VALUE, flow.dstK8sService));
            }
            // VM keys take the object type from the flow itself, so both the id and its type must
            // be present.
            if (flow.srcVm != -1L && flow.srcVmOt != -1L && memberVms.contains(flow.dstVm)) {
                memberMap.put(SRC_VM_KEY, ModelKey.createKey(customerId, flow.srcVmOt, flow.srcVm));
            }
            if (flow.dstVm != -1L && flow.dstVmOt != -1L && memberVms.contains(flow.srcVm)) {
                memberMap.put(DST_VM_KEY, ModelKey.createKey(customerId, flow.dstVmOt, flow.dstVm));
            }
        });
        return memberMap;
    }

    public void endWave(Collection<Multimap<String, String>> batchOut) {
        batchOut.forEach(batch -> globalMemberMap.putAll(batch));
    }

    public Set<String> getMemberOfType (String memberType) {
        // Returns a copy, so later endWave calls do not change a set already handed out; an
        // unknown type gives an empty set.
        return new HashSet<>(globalMemberMap.get(memberType));
    }
}

package com.pelvanix.storage.flowstore;

import com.google.common.collect.ImmutableMap;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.flowstore.model.MinFlowInfo;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Reads flow properties, named as flow searches name them (srcVm, dstIpEntity, port, ...), from the
 * compact form of a flow: an entity as its model key, a port or protocol as itself, an address as
 * its dotted text. A property the flow does not have gives an empty set.
 */
public final class MinFlowHelper {

    private static final Map<String, Function<MinFlowInfo, Set<Object>>> PROPERTIES =
            ImmutableMap.<String, Function<MinFlowInfo, Set<Object>>>builder()
                    .put("srcVm", f -> key(f, f.srcVmOt, f.srcVm))
                    .put("dstVm", f -> key(f, f.dstVmOt, f.dstVm))
                    .put("srcNic", f -> key(f, f.srcNicOt, f.srcNic))
                    .put("dstNic", f -> key(f, f.dstNicOt, f.dstNic))
                    .put("srcL2Network", f -> key(f, f.srcL2Ot, f.srcL2))
                    .put("dstL2Network", f -> key(f, f.dstL2Ot, f.dstL2))
                    .put("srcCluster", f -> key(f, 66, f.srcCluster))
                    .put("dstCluster", f -> key(f, 66, f.dstCluster))
                    .put("srcIpEntity", f -> key(f, ObjectType.ENDPOINT_IP_ENTITY_VALUE, f.srcIpEntity))
                    .put("dstIpEntity", f -> key(f, ObjectType.ENDPOINT_IP_ENTITY_VALUE, f.dstIpEntity))
                    .put("srcK8sService", f -> key(f, ObjectType.KUBERNETES_SERVICE_VALUE, f.srcK8sService))
                    .put("dstK8sService", f -> key(f, ObjectType.KUBERNETES_SERVICE_VALUE, f.dstK8sService))
                    .put("srcSecurityGroups", f -> keys(f, f.srcSg))
                    .put("dstSecurityGroups", f -> keys(f, f.dstSg))
                    .put("srcIpSets", f -> keys(f, f.srcIpSet))
                    .put("dstIpSets", f -> keys(f, f.dstIpSet))
                    .put("srcIP", f -> ip(f.srcIp))
                    .put("dstIP", f -> ip(f.dstIp))
                    .put("protocol", f -> f.protocol == null ? Collections.emptySet() : Collections.singleton(f.protocol))
                    .put("port", f -> f.portSt < 0 ? Collections.emptySet()
                            : Collections.singleton(f.portSt == f.portEnd ? (Object) f.portSt : f.portSt + "-" + f.portEnd))
                    .build();

    private MinFlowHelper() {
    }

    /** @return whether the property is one this helper reads */
    public static boolean isSupported(String property) {
        return PROPERTIES.containsKey(property);
    }

    /**
     * @return the values the flow has for the property
     * @throws IllegalArgumentException when the property is not supported
     */
    public static Set<Object> getRawValues(MinFlowInfo flow, String property) {
        Function<MinFlowInfo, Set<Object>> reader = PROPERTIES.get(property);
        if (reader == null) {
            throw new IllegalArgumentException("Unsupported flow property " + property);
        }
        return reader.apply(flow);
    }

    private static Set<Object> key(MinFlowInfo flow, int objectType, long objectId) {
        return objectType == MinFlowInfo.UNSET_OT || objectId == MinFlowInfo.UNSET ? Collections.emptySet()
                : Collections.singleton(new ModelKey(flow.cid, objectType, objectId));
    }

    private static Set<Object> keys(MinFlowInfo flow, long[] otOids) {
        Set<Object> keys = new LinkedHashSet<>();
        for (int i = 0; i + 1 < otOids.length; i += 2) {
            keys.add(new ModelKey(flow.cid, (int) otOids[i], otOids[i + 1]));
        }
        return keys;
    }

    private static Set<Object> ip(int ip) {
        return ip == 0 ? Collections.emptySet() : Collections.singleton(
                ((ip >>> 24) & 0xff) + "." + ((ip >>> 16) & 0xff) + "." + ((ip >>> 8) & 0xff) + "." + (ip & 0xff));
    }
}

package com.pelvanix.storage.flowstore;

import com.pelvanix.model.protobufs.ObjectType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Names of the flow document's properties (the fields of the denormalized flow, FlowInfoDO) that
 * hold each side's object of a type, and the field of those properties that identifies the
 * object. Application and tier properties are not stored in the document: they are filled in while
 * reading, from the group definitions, by a missing-property handler.
 */
public final class FlowConstants {

    public static final String SRC_PREFIX = "src";
    public static final String DST_PREFIX = "dst";
    public static final String MODEL_KEY = "modelKey";
    public static final String NAME = "name";

    /** Which flows a query takes, by their firewall action or protection status. */
    public enum FlowFilters {
        ACTION_ALLOW,
        ACTION_DROP,
        STATUS_UNPROTECTED,
        STATUS_PROTECTED
    }

    /** (object type, source side) to the flow property holding that side's object of the type. */
    public static final Map<Pair<ObjectType, Boolean>, String> typePropertyMap;

    /** Object type to the field of its flow property that identifies the object. */
    public static final Map<ObjectType, String> propertyFieldMap;

    /** Properties of a member (VM) of a group, as written in a membership query, to their flow field suffix. */
    private static final Map<String, String> MEMBER_FIELDS;

    static {
        Map<Pair<ObjectType, Boolean>, String> types = new HashMap<>();
        Map<ObjectType, String> fields = new HashMap<>();
        put(types, fields, ObjectType.VM, "srcVm", "dstVm", MODEL_KEY);
        put(types, fields, ObjectType.MICRO_SEG_ENDPOINT, "srcVm", "dstVm", MODEL_KEY);
        put(types, fields, ObjectType.ENDPOINT_IP_ENTITY, "srcIpEntity", "dstIPEntity", MODEL_KEY);
        put(types, fields, ObjectType.HOST, "srcHost", "dstHost", MODEL_KEY);
        put(types, fields, ObjectType.CLUSTER, "srcCluster", "dstCluster", MODEL_KEY);
        put(types, fields, ObjectType.L2_NETWORK, "srcL2Net", "dstL2Net", MODEL_KEY);
        put(types, fields, ObjectType.SECURITY_GROUP, "srcSg", "dstSg", MODEL_KEY);
        put(types, fields, ObjectType.IPSET, "srcIpSet", "dstIpSet", MODEL_KEY);
        put(types, fields, ObjectType.SECURITY_TAG, "srcSt", "dstSt", MODEL_KEY);
        put(types, fields, ObjectType.DVPG, "srcDvpg", "dstDvpg", MODEL_KEY);
        put(types, fields, ObjectType.VC_DATACENTER, "srcDc", "dstDc", MODEL_KEY);
        put(types, fields, ObjectType.AWS_VPC, "srcVpc", "dstVpc", MODEL_KEY);
        put(types, fields, ObjectType.AWS_TGW_ATTACHMENT, "srcTgwAttachment", "dstTgwAttachment", MODEL_KEY);
        put(types, fields, ObjectType.AZURE_NETWORK_SECURITY_GROUP, "srcAzureNetworkSecurityGroup",
                "dstAzureNetworkSecurityGroup", MODEL_KEY);
        put(types, fields, ObjectType.VNIC, "srcNic", "dstNic", MODEL_KEY);
        put(types, fields, ObjectType.RESOURCE_POOL, "srcRp", "dstRp", MODEL_KEY);
        put(types, fields, ObjectType.MANAGER, "srcManagers", "dstManagers", MODEL_KEY);
        put(types, fields, ObjectType.VELOCLOUD_EDGE, "srcSdwanEdge", "dstSdwanEdge", MODEL_KEY);
        put(types, fields, ObjectType.KUBERNETES_SERVICE, "srcK8SInfo.k8SService", "dstK8SInfo.k8SService", MODEL_KEY);
        put(types, fields, ObjectType.ARKIN_APPLICATION, "srcApplication", "dstApplication", MODEL_KEY);
        put(types, fields, ObjectType.ARKIN_TIER, "srcTier", "dstTier", MODEL_KEY);
        typePropertyMap = Collections.unmodifiableMap(types);
        propertyFieldMap = Collections.unmodifiableMap(fields);

        Map<String, String> members = new HashMap<>();
        members.put(MODEL_KEY, "Vm.modelKey");
        members.put(NAME, "Vm.name");
        members.put("ipAddresses", "IP");
        members.put("securityGroups", "Sg.modelKey");
        members.put("securityTags", "St.modelKey");
        members.put("ipSets", "IpSet.modelKey");
        members.put("cluster", "Cluster.modelKey");
        members.put("host", "Host.modelKey");
        members.put("tags", "VmTags");
        MEMBER_FIELDS = Collections.unmodifiableMap(members);
    }

    private FlowConstants() {
    }

    private static void put(Map<Pair<ObjectType, Boolean>, String> types, Map<ObjectType, String> fields,
                            ObjectType type, String src, String dst, String field) {
        types.put(Pair.of(type, true), src);
        types.put(Pair.of(type, false), dst);
        fields.put(type, field);
    }

    /** @return the flow property holding the side's object of the type, or null when flows have none */
    public static String getProperty(Pair<ObjectType, Boolean> typeAndSide) {
        return typePropertyMap.get(typeAndSide);
    }

    /**
     * @return the property of a group's member (VM), as a membership query names it, that holds the
     * member's object of the type: modelKey for a VM, securityGroups for a security group (the member
     * property whose flow field is the type's); null when members have none
     */
    public static String getMemberProperty(ObjectType objectType) {
        String property = typePropertyMap.get(Pair.of(objectType, true));
        if (property == null) {
            return null;
        }
        String field = propertyFieldMap.get(objectType);
        String flowField = (field == null ? property : property + "." + field).substring(SRC_PREFIX.length());
        for (Map.Entry<String, String> member : MEMBER_FIELDS.entrySet()) {
            if (member.getValue().equals(flowField)) {
                return member.getKey();
            }
        }
        return null;
    }

    /** @return the path of the model key of the side's VM */
    public static String vmFullPath(boolean src) {
        return typePropertyMap.get(Pair.of(ObjectType.VM, src)) + "." + MODEL_KEY;
    }

    /** @return the path of the model key of the side's Kubernetes service */
    public static String k8sServiceFullPath(boolean src) {
        return typePropertyMap.get(Pair.of(ObjectType.KUBERNETES_SERVICE, src)) + "." + MODEL_KEY;
    }

    /** @return the flow properties that hold the side's groups of the type (application or tier) */
    public static List<String> getExpandedMetaProp(ObjectType objectType, boolean src) {
        List<String> props = new ArrayList<>();
        String property = typePropertyMap.get(Pair.of(objectType, src));
        if (property != null) {
            props.add(property);
        }
        return props;
    }

    /** @return whether the property path is a source-side application or tier property */
    public static boolean isSrcGroupProperty(String property) {
        return property.startsWith(typePropertyMap.get(Pair.of(ObjectType.ARKIN_APPLICATION, true)))
                || property.startsWith(typePropertyMap.get(Pair.of(ObjectType.ARKIN_TIER, true)));
    }

    /** @return the group type (application or tier) of the property path, or null for other paths */
    public static ObjectType getGroupType(String property) {
        for (ObjectType type : new ObjectType[] {ObjectType.ARKIN_APPLICATION, ObjectType.ARKIN_TIER}) {
            for (boolean src : new boolean[] {true, false}) {
                if (property.startsWith(typePropertyMap.get(Pair.of(type, src)))) {
                    return type;
                }
            }
        }
        return null;
    }

    /** @return whether the property path reads the model key of its object */
    public static boolean isModelKeyProperty(String property) {
        return property.endsWith("." + MODEL_KEY);
    }

    /** @return whether the property path reads the name of its object */
    public static boolean isNameProperty(String property) {
        return property.endsWith("." + NAME);
    }

    /**
     * @return the mapping of the properties of a group's members (VMs), as a membership query names
     * them, to the fields of the flow on the side; with flowScope, the group's own property paths
     * (model key and name) map to the flow's too
     */
    public static Map<String, String> getFieldMapping(ObjectType groupType, boolean src, boolean flowScope) {
        String prefix = src ? SRC_PREFIX : DST_PREFIX;
        Map<String, String> mapping = new HashMap<>();
        for (Map.Entry<String, String> e : MEMBER_FIELDS.entrySet()) {
            mapping.put(e.getKey(), prefix + e.getValue());
        }
        if (flowScope) {
            String groupProperty = typePropertyMap.get(Pair.of(groupType, src));
            if (groupProperty != null) {
                mapping.put(MODEL_KEY, groupProperty + "." + MODEL_KEY);
                mapping.put(NAME, groupProperty + "." + NAME);
            }
        }
        return mapping;
    }
}

/*
 * Shared string, set and enum constants for plan building: group and rule names, query clause
 * fragments, applet and property identifiers, metric names, file names and export messages. Most
 * are literals, but DC_VIRTUAL, DC_PHYSICAL, the two Others rule names and
 * PLANNING_INCLUSION_CLAUSE are computed when the class is initialized, from PlanUtils and
 * FlowTag.
 */
package com.pelvanix.programs.plan;

import com.google.common.collect.ImmutableSet;
import com.pelvanix.model.denormalized.FlowTag;

import java.util.Set;

/**
 * Various Plan related constants.
 */
public final class PlanConstants {

    public static final String TAG_SPLIT_CHAR = "~";
    public static final String ID_SEP = "@@";
    public static final String SHARED = "Shared";
    /**
     * Computed through PlanUtils when the class is initialized, so these are not compile-time
     * constants. Fields that use them must stay declared below them: static fields initialize in
     * textual order, and an earlier reference would read null.
     */
    public static final String DC_VIRTUAL = PlanUtils.DC_VIRTUAL_GROUP_ID_FN.apply(false);
    public static final String DC_PHYSICAL = PlanUtils.DC_PHYSICAL_GROUP_ID_FN.apply(false);
    public static final String DC = "DC";
    public static final String ALL_INTERNAL = "ALL_INTERNAL";
    public static final String INTERNAL = "Internal";
    public static final String PHYSICAL = "Physical";
    public static final String VIRTUAL = "Virtual";
    public static final String CLIENT = "Client";
    public static final String SERVER = "Server";
    /**
     * Single-element immutable sets typed as Object, each holding one group id.
     */
    public static final Set<Object> OTHERS_GROUP_ID = ImmutableSet.<Object>of("Others");
    public static final String INTERNET = "Internet";
    public static final Set<Object> OTHERS_DC_VIRTUAL_GROUP_ID = ImmutableSet.<Object>of("Others" + ID_SEP + DC_VIRTUAL);
    public static final Set<Object> OTHERS_DC_PHYSICAL_GROUP_ID = ImmutableSet.<Object>of("Others" + ID_SEP + DC_PHYSICAL);
    public static final Set<Object> OTHERS_INTERNET_GROUP_ID = ImmutableSet.<Object>of("Others" + ID_SEP + INTERNET);
    public static final String OTHERS = "Others";
    /**
     * All three alias OTHERS, so comparing a value against them cannot tell physical, virtual and
     * internet apart.
     */
    public static final String OTHERS_PHYSICAL = OTHERS;
    public static final String OTHERS_VIRTUAL = OTHERS;
    public static final String OTHERS_INTERNET = OTHERS;
    public static final String SHARED_PHYSICAL = "Shared Physical";
    public static final String SHARED_VIRTUAL = "Shared Virtual";
    public static final String VM_ASSOCIATED = "VM_ASSOCIATED";
    public static final String PODS_ASSOCIATED = "PODS_ASSOCIATED";
    public static final String P2P = "P2P";
    public static final String PUBLIC_VMS = "Public VMs";
    public static final String IS_NOT_SET = "is not set";
    public static final String IS_SET = "is set";
    public static final String PORT_ATTRIBUTE = "PORT_ATTRIBUTE";
    public static final String PARENT_GROUP_ID = "PARENT_GROUP_ID";
    public static final String QUERY = "query";
    public static final String PROTECTION_STATUS = "protection_status";
    public static final long ARKIN_GROUP_STORE_TIME = 0L;
    public static final long ARKIN_GROUP_DELETE_TIME = 1L;

    /**
     * FlowQueryBuilder wraps this in parentheses before joining it with "and", since the embedded
     * "or" would otherwise mix with the preceding conditions.
     */
    public static final String FIREWALL_ACTION_CLAUSE = "flowaction = allow or flowaction is not set";
    public static final String FIREWALL_DROPPED_ACTION_CLAUSE = "flowaction = deny and typeTag !=  'TAG_SRC_IP_INTERNET'";

    /**
     * The P2P and VM-associated clauses are logical complements: neither side has a VM, versus at
     * least one side has one.
     */
    public static final String FLOW_TYPE_P2P_CLAUSE = "(Source Vm is not set and Destination Vm is not set)";
    public static final String FLOW_TYPE_VM_ASSOCIATED_CLAUSE = "(Source Vm is set or Destination Vm is set)";
    public static final String FLOW_TYPE_VIRTUAL_ASSOCIATED_CLAUSE  = "(srcMicroSegGroupMembers is set or dstMicroSegGroupMembers is set)";
    public static final String FLOW_PROTECTED_STATUS_UNPROTECTED = "protectionStatus = 'UN_PROTECTED'";
    /**
     * Protected requires both the status and an allowed action, while unprotected checks the
     * status alone.
     */
    public static final String FLOW_PROTECTED_STATUS_PROTECTED = "protectionStatus = 'PROTECTED' and flowaction = allow";
    /**
     * Reads the single element of each Others set, such as "Others" + ID_SEP + DC_PHYSICAL, and
     * passes it to PlanUtils.nameWithoutIDSeparator; these lines must stay below the sets they
     * read.
     */
    public static final String OTHERS_PHYSICAL_RULE_NAME =  PlanUtils.nameWithoutIDSeparator(OTHERS_DC_PHYSICAL_GROUP_ID.iterator().next().toString());
    public static final String OTHERS_VIRTUAL_RULE_NAME = PlanUtils.nameWithoutIDSeparator(OTHERS_DC_VIRTUAL_GROUP_ID.iterator().next().toString());

    public static final String LOWER_BOUND_PROPERTY = "lowerBound";
    public static final String UPPER_BOUND_PROPERTY = "upperBound";
    public static final String EXTERNAL_PROPERTY = "external";
    public static final String APPLET_PLAN_WEDGE_APP_ID = "PLAN_WEDGE_APP";
    public static final String APPLET_PLAN_ALL_WEDGE_APP_ID = "PLAN_ALL_WEDGE_APP";

    public static final String GROUP_CRITERIA_DEFINITION_FILE = "group-criteria.txt";
    public static final String METRICS_GROUP_CRITERIA_DEFINITION_FILE = "metrics-def.txt";

    public static final String APPLET_APP_PAGE_TIER = "APP_PAGE_TIER_APP";
    public static final String APPLET_APP_PAGE_TIER_WITH_K8S = "APP_PAGE_TIER_APP_WITH_K8S";

    public static final String APPLET_SD_WAN_GATEWAY = "APPLET_SD_WAN_GATEWAY";

    public static final String APPLET_SD_WAN_EDGES = "APPLET_SD_WAN_EDGES";

    public static final String APPLET_SD_WAN_EDGE_INTERNET = "APPLET_SD_WAN_EDGE_INTERNET";

    public static final String SCOPE_PROPERTY = "SCOPE_PROPERTY";
    public static final String SCOPE_KEY = "SCOPE_KEY";
    public static final String GROUP_PROPERTY = "GROUP_PROPERTY";
    public static final String GROUP_KEY = "GROUP_KEY";

    public static final String GROUP_TYPE = "GROUP_TYPE";
    public static final String MICRO_SEG_ENDPOINT_PROPERTY = "MICRO_SEG_ENDPOINT_PROPERTY";
    public static final String VM_SCOPE = "VM_SCOPE";
    public static final String OPERATOR = "OPERATOR";

    public static final String NO_MATCH = "NO_MATCH";
    /**
     * A private constructor, so the class is never instantiated and only holds constants.
     */
    private PlanConstants() {
          }
    /**
     * A String.format template with one slot for a document id; it returns at most 100 ports,
     * grouped by port and ordered by summed Bytes.
     */
    public static final String PORT_APPLET_QUERY = "flows where __document_id in ('%s') group by port order by sum(Bytes) limit 100";

    public static final String NO_MODEL_KEY = "noModelKey";

    public static final String NETWORK_INTERFACE_NOT_SET_CLAUSE = "Network Interface is not set";

    /**
     * Takes one format argument, the limit.
     */
    public static final String TOTAL_MEMBER_IPS_P2P_EXPORT_LIMIT_MSG_TEMPLATE = "Warning, limit exceeded. Member IPs may be truncated to %s";

    /**
     * Takes three format arguments in order: the group name, the truncated count and the original
     * count.
     */
    public static final String  MEMBER_IPS_P2P_EXPORT_LIMIT_MSG_TEMPLATE = "Warning, limit exceeded. Number of Member IPs of \"%s\" are be truncated to %s from %s";

    public static final String IN_P2P_RULE = "APPEARS_IN_P2P_RULE";

    public static final String EMPTY_MEMBER_SYMBOL_EXPORT = "-";

    public static final String FLOW_TOTAL_BYTES_METRIC = "flow.totalBytes.delta.summation.bytes";
    public static final String FLOW_TOTAL_BYTES_RATE_METRIC = "flow.totalBytesRate.rate.average.bitsPerSecond";
    public static final String FLOW_ALLOWED_SESSION_COUNT_METRIC = "flow.allowedSessionCount.delta.summation.number";
    public static final String RELATED_FLOWS = "relatedFlows";
    public static final String CSV_FILE = "tableData";
    public static final String APPS_CSV_FILE = "appsTableData";
    public static final String RULES_FILE = "nsx-rules";
    public static final String APP_EXTERNAL = "app_external";
    public static final String EXTERNAL_APP_ID = "Other Apps";
    public static final String DISCOVERY_SOURCE_MK ="discoveryInfo.sourceGroup.modelKey";
    public static final String DISCOVERY_SOURCE_MANAGER_MK = "discoveryInfo.source.source.modelKey";
    public static final String DISCOVERY_SOURCE_MODELKEY ="modelKey";

    public static final String DISCOVERY_APP_COUNT = "count";

    public static final String OTHERS_APP_ID = "Others@App";
    public static final String APP_OTHERS = "app_others";
    public static final String FLOW_APP_TAG = "discoveryInfo.flowProp.tag";
    public static final String GROUP_BY_ENTITY_PLAN_DASHBOARD = "GROUP_BY_ENTITY_PLAN_DASHBOARD";
    public static final String VM_SCOPE_ENTITY_PLAN_DASHBOARD = "VM_SCOPE_ENTITY_PLAN_DASHBOARD";
    public static final String FLOW_SCOPE_ENTITY_PLAN_DASHBOARD = "FLOW_SCOPE_ENTITY_PLAN_DASHBOARD";

    /**
     * Three levels of coverage, from fully protected down to unprotected.
     */
    public enum PROTECTION_STATUS_MODE {
        FULLY_PROTECTED,
        PARTIALLY_PROTECTED,
        UNPROTECTED
    }

    /**
     * Excludes six flow tags from planning, written as lowercased enum names; FlowQueryBuilder
     * adds this clause to every query it builds.
     */
    public static final String PLANNING_INCLUSION_CLAUSE = String.format("(typeTag not in ('%s', '%s', '%s', '%s', '%s', '%s'))",
            FlowTag.TAG_NOT_ANALYZED.name().toLowerCase(),
            FlowTag.TAG_SNAT_DNAT_FLOW.name().toLowerCase(),
            FlowTag.TAG_SRC_IP_VMKNIC.name().toLowerCase(),
            FlowTag.TAG_DST_IP_VMKNIC.name().toLowerCase(),
            FlowTag.TAG_SRC_IP_ROUTER_INT.name().toLowerCase(),
            FlowTag.TAG_DST_IP_ROUTER_INT.name().toLowerCase());

    public static final String UNSUPPORTED_NAMING_CONVENTION = "id has to be present to extract name";
    public static final String PORTS = "PORTS";
    /**
     * The set is immutable, but the field is not final and can be replaced.
     */
    public static Set<String> ruleGenSkipProps = ImmutableSet.of(QUERY, PORTS, "port_protocol");
    public static final ImmutableSet<String> RELATION_PROPERTIES =
            ImmutableSet.of("port.ianaPortDisplay", "port_protocol");
    /**
     * Model-key paths of a flow's source and destination VM and IP entity.
     */
    public static final ImmutableSet<String> MEMBER_AGG_PROPERTIES =
            ImmutableSet.of("dstIPEntity.modelKey",
                            "dstVm.modelKey",
                            "srcIpEntity.modelKey",
                            "srcVm.modelKey");

    public static final String FLOWS = "flows";
    public static final String UNPROTECTED_MEMBERS = "unprotectedMembers";
}

package com.pelvanix.model.firewall.core.util;

import com.pelvanix.model.firewall.core.GenericFirewallAddressData;
import com.pelvanix.model.firewall.core.GenericFirewallConfigData;
import com.pelvanix.model.firewall.core.GenericFirewallSectionData;
import com.pelvanix.model.firewall.core.GenericFirewallServiceData;
import com.pelvanix.model.firewall.core.GenericFirewallServiceGroupData;
import com.pelvanix.model.firewall.core.GenericFirewallDeviceData;
import com.pelvanix.model.firewall.core.GenericFirewallDeviceGroupData;
import com.pelvanix.model.firewall.core.GenericFirewallDynamicGroupData;
import com.pelvanix.model.firewall.core.GenericFirewallGroupData;
import com.pelvanix.model.firewall.core.GenericFirewallManagerData;
import com.pelvanix.model.firewall.core.GenericFirewallPolicyData;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.vcenter.core.RuleSetType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps the object kinds of the firewall managers that the generic firewall programs read (Check
 * Point, Fortinet) to the object types and entity types of their canonical objects. A kind is
 * named "vendor:type" with the vendor in capitals and the type as the vendor's API writes it,
 * e.g. "CHECKPOINT:simple-gateway".
 *
 * Every vendor kind is stored as the generic data class of its base kind (an address as
 * GenericFirewallAddressData, a gateway as GenericFirewallDeviceData, ...), under the entity type
 * "com.pelvanix.model.firewall.VENDOR.type.config".
 */
public final class GenericFirewallVendorTypeObjectTypeMapper {

    /** One vendor kind: its object type and the base entity type of its data class. */
    public static final class Kind {
        private final ObjectType objectType;
        private final String baseEntityType;

        Kind(ObjectType objectType, String baseEntityType) {
            this.objectType = objectType;
            this.baseEntityType = baseEntityType;
        }

        public ObjectType getObjectType() {
            return objectType;
        }

        public String getBaseEntityType() {
            return baseEntityType;
        }
    }

    private static final Map<String, Kind> KINDS = new LinkedHashMap<>();
    /** vendor:base entity type -> the vendor's type for objects that do not name one */
    private static final Map<String, String> DEFAULT_TYPES = new LinkedHashMap<>();
    /** vendor:rule set type -> the canonical rule set type */
    private static final Map<String, RuleSetType> RULE_SET_TYPES = new LinkedHashMap<>();

    static {
        String address = GenericFirewallAddressData.BASE_ENTITY_TYPE;
        String group = GenericFirewallGroupData.BASE_ENTITY_TYPE;
        String device = GenericFirewallDeviceData.BASE_ENTITY_TYPE;
        String cluster = GenericFirewallDeviceGroupData.BASE_ENTITY_TYPE;
        String manager = GenericFirewallManagerData.BASE_ENTITY_TYPE;
        String policy = GenericFirewallPolicyData.BASE_ENTITY_TYPE;
        String firewall = GenericFirewallConfigData.BASE_ENTITY_TYPE;
        String section = GenericFirewallSectionData.BASE_ENTITY_TYPE;
        String serviceGroup = GenericFirewallServiceGroupData.BASE_ENTITY_TYPE;
        String service = GenericFirewallServiceData.BASE_ENTITY_TYPE;
        String dynamicGroup = GenericFirewallDynamicGroupData.BASE_ENTITY_TYPE;

        kind("CHECKPOINT", "host", ObjectType.CHECKPOINT_HOST, address);
        kind("CHECKPOINT", "network", ObjectType.CHECKPOINT_NETWORK, address);
        kind("CHECKPOINT", "address-range", ObjectType.CHECKPOINT_ADDRESS, address);
        kind("CHECKPOINT", "group", ObjectType.CHECKPOINT_GROUP, group);
        kind("CHECKPOINT", "simple-gateway", ObjectType.CHECKPOINT_GATEWAY, device);
        kind("CHECKPOINT", "device", ObjectType.CHECKPOINT_GATEWAY, device);
        kind("CHECKPOINT", "simple-cluster", ObjectType.CHECKPOINT_GATEWAY_CLUSTER, cluster);
        kind("CHECKPOINT", "CpmiGatewayCluster", ObjectType.CHECKPOINT_GATEWAY_CLUSTER, cluster);
        kind("CHECKPOINT", "checkpoint-host", ObjectType.CHECKPOINT_MANAGER, manager);
        kind("CHECKPOINT", "management-server", ObjectType.CHECKPOINT_MANAGER, manager);
        kind("CHECKPOINT", "domain", ObjectType.CHECKPOINT_DOMAIN_MANAGER, manager);
        kind("CHECKPOINT", "mds", ObjectType.CHECKPOINT_MDS_MANAGER, manager);
        kind("CHECKPOINT", "access-rule", ObjectType.CHECKPOINT_POLICY, policy);
        kind("CHECKPOINT", "access-section", ObjectType.CHECKPOINT_FIREWALL, null);
        kind("CHECKPOINT", "access-layer", ObjectType.CHECKPOINT_FIREWALL, null);
        kind("CHECKPOINT", "nat-rule", ObjectType.CHECKPOINT_NAT_RULE, null);
        kind("CHECKPOINT", "router", ObjectType.CHECKPOINT_ROUTER, null);
        kind("CHECKPOINT", "interface", ObjectType.ROUTER_INTERFACE, null);
        kind("CHECKPOINT", "firewall", ObjectType.CHECKPOINT_FIREWALL, firewall);
        kind("CHECKPOINT", "section", ObjectType.CHECKPOINT_SECTION, section);
        kind("CHECKPOINT", "service-group", ObjectType.CHECKPOINT_SERVICE_GROUP, serviceGroup);
        kind("CHECKPOINT", "service-tcp", ObjectType.CHECKPOINT_SERVICE, service);
        kind("CHECKPOINT", "service-udp", ObjectType.CHECKPOINT_SERVICE, service);
        kind("CHECKPOINT", "service-icmp", ObjectType.CHECKPOINT_SERVICE, service);
        kind("CHECKPOINT", "service-icmp6", ObjectType.CHECKPOINT_SERVICE, service);
        kind("CHECKPOINT", "service-sctp", ObjectType.CHECKPOINT_SERVICE, service);
        kind("CHECKPOINT", "service-other", ObjectType.CHECKPOINT_SERVICE, service);
        kind("CHECKPOINT", "service-dce-rpc", ObjectType.CHECKPOINT_SERVICE, service);
        kind("CHECKPOINT", "service-rpc", ObjectType.CHECKPOINT_SERVICE, service);
        kind("CHECKPOINT", "dynamic-object", ObjectType.CHECKPOINT_DYNAMIC_OBJECT, dynamicGroup);

        kind("FORTINET", "address", ObjectType.FORTINET_ADDRESS, address);
        kind("FORTINET", "addrgrp", ObjectType.FORTINET_ADDRESS_GROUP, group);
        kind("FORTINET", "adom", ObjectType.FORTINET_ADOM, manager);
        kind("FORTINET", "fortimanager", ObjectType.FORTINET_MANAGER, manager);
        kind("FORTINET", "policy", ObjectType.FORTINET_POLICY, policy);
        kind("FORTINET", "pkg", ObjectType.FORTINET_POLICY_PACKAGE, null);
        kind("FORTINET", "nat-rule", ObjectType.FORTINET_NAT_RULE, null);
        kind("FORTINET", "router", ObjectType.FORTINET_ROUTER, null);
        kind("FORTINET", "interface", ObjectType.ROUTER_INTERFACE, null);
        kind("FORTINET", "firewall", ObjectType.FORTINET_POLICY_PACKAGE, firewall);
        kind("FORTINET", "section", ObjectType.FORTINET_SECTION, section);
        kind("FORTINET", "service-group", ObjectType.FORTINET_SERVICE_GROUP, serviceGroup);

        DEFAULT_TYPES.put("CHECKPOINT:" + manager, "checkpoint-host");
        DEFAULT_TYPES.put("FORTINET:" + manager, "fortimanager");

        RULE_SET_TYPES.put("CHECKPOINT:access-layer", RuleSetType.ACCESS_RULE);
        RULE_SET_TYPES.put("CHECKPOINT:nat", RuleSetType.NAT_RULE);
        RULE_SET_TYPES.put("FORTINET:firewall-policy", RuleSetType.ACCESS_RULE);
        RULE_SET_TYPES.put("FORTINET:central-snat-map", RuleSetType.NAT_RULE);
    }

    private GenericFirewallVendorTypeObjectTypeMapper() {
    }

    private static void kind(String vendor, String type, ObjectType objectType, String baseEntityType) {
        KINDS.put(key(vendor, type), new Kind(objectType, baseEntityType));
    }

    private static String key(String vendor, String type) {
        return vendor.toUpperCase(Locale.ROOT) + ":" + type;
    }

    /**
     * @return the object type of a vendor kind "vendor:type", e.g. "CHECKPOINT:host" gives
     *         CHECKPOINT_HOST; the vendor may be written in any case
     * @throws IllegalArgumentException for a kind that is not known
     */
    public static ObjectType getObjectTypeForVendorType(String vendorType) {
        int colon = vendorType.indexOf(':');
        String key = colon < 0 ? vendorType : key(vendorType.substring(0, colon), vendorType.substring(colon + 1));
        Kind kind = KINDS.get(key);
        if (kind == null) {
            throw new IllegalArgumentException("No object type known for firewall object kind " + vendorType);
        }
        return kind.getObjectType();
    }

    /**
     * The entity type of the canonical object of a vendor's object of the given type, e.g.
     * ("CHECKPOINT", "host", GenericFirewallAddressData.BASE_ENTITY_TYPE) gives
     * "com.pelvanix.model.firewall.CHECKPOINT.host.config". A type that is not known (or that is
     * known as a kind of another base) gives the base entity type.
     */
    public static String getConfigEntityType(String vendor, String type, String baseEntityType) {
        if (vendor == null || type == null) {
            return baseEntityType;
        }
        Kind kind = KINDS.get(key(vendor, type));
        if (kind == null || (kind.getBaseEntityType() != null && !kind.getBaseEntityType().equals(baseEntityType))) {
            return baseEntityType;
        }
        return configEntityType(vendor, type);
    }

    /**
     * The vendor's type for objects of a base kind that come without one, e.g. a Check Point
     * manager without a manager type is a "checkpoint-host"; null when the vendor has none.
     */
    public static String getDefaultType(String vendor, String baseEntityType) {
        return vendor == null ? null : DEFAULT_TYPES.get(key(vendor, baseEntityType));
    }

    /**
     * The canonical type of a vendor's rule set, e.g. ("CHECKPOINT", "access-layer") gives
     * ACCESS_RULE; a rule set type that is not known gives DEFAULT_TYPE.
     */
    public static RuleSetType getRuleSetType(String vendor, String ruleSetType) {
        if (vendor == null || ruleSetType == null) {
            return RuleSetType.DEFAULT_TYPE;
        }
        return RULE_SET_TYPES.getOrDefault(key(vendor, ruleSetType), RuleSetType.DEFAULT_TYPE);
    }

    /**
     * @return every vendor entity type "com.pelvanix.model.firewall.VENDOR.type.config" whose
     *         objects are stored as a generic data class, with its kind
     */
    public static Map<String, Kind> getConfigEntityTypes() {
        Map<String, Kind> result = new LinkedHashMap<>();
        KINDS.forEach((key, kind) -> {
            if (kind.getBaseEntityType() != null) {
                int colon = key.indexOf(':');
                result.put(configEntityType(key.substring(0, colon), key.substring(colon + 1)), kind);
            }
        });
        return Collections.unmodifiableMap(result);
    }

    private static String configEntityType(String vendor, String type) {
        return "com.pelvanix.model.firewall." + vendor.toUpperCase(Locale.ROOT) + "." + type + ".config";
    }
}

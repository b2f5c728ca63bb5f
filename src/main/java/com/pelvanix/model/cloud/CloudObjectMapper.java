package com.pelvanix.model.cloud;

import com.pelvanix.model.protobufs.ObjectType;

/**
 * Maps the generic cloud object types to the object types a cloud vendor stores them as.
 */
public class CloudObjectMapper {

    private static final java.util.Map<String, ObjectType> VENDOR_TYPES = new java.util.HashMap<>();

    static {
        String azure = CloudVendorType.AZURE.name() + ":";
        VENDOR_TYPES.put(azure + ObjectType.CLOUD_FLOW_CONTEXT.name(), ObjectType.AZURE_FLOW_CONTEXT);
        VENDOR_TYPES.put(azure + ObjectType.CLOUD_NETWORK_INTERFACE.name(), ObjectType.AZURE_NETWORK_INTERFACE);
        VENDOR_TYPES.put(azure + ObjectType.CLOUD_SECURITY_GROUP.name(), ObjectType.AZURE_NETWORK_SECURITY_GROUP);
        VENDOR_TYPES.put(azure + ObjectType.CLOUD_VIRTUAL_MACHINE.name(), ObjectType.AZURE_VIRTUAL_MACHINE);
        VENDOR_TYPES.put(azure + ObjectType.CLOUD_FIREWALL_RULE.name(), ObjectType.AZURE_FIREWALL_RULE);
        VENDOR_TYPES.put(azure + ObjectType.CLOUD_IPSET.name(), ObjectType.AZURE_IPSET);
    }

    /**
     * The object type a vendor stores objects of a generic cloud object type as, e.g.
     * (CLOUD_VIRTUAL_MACHINE, "AZURE") gives AZURE_VIRTUAL_MACHINE; a type the vendor keeps
     * generic (a network, subnet, route table, ...) is returned as it is.
     */
    public ObjectType getCloudVendorOT(ObjectType cloudObjectType, String vendorType) {
        return VENDOR_TYPES.getOrDefault(vendorType + ":" + cloudObjectType.name(), cloudObjectType);
    }
}

package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.protobufs.ObjectType;

/**
 * Guids of the NSX-T model. An object known by its id within a manager (or other scope) has the
 * guid of a {@link GenericGuid}, "scope:id": the store programs store NSX-T objects under that
 * guid (GenericGuid, or the vendor id at its manager) and reference them through
 * {@link #createGuid}, so both must give the same guid. Objects of two types that share an id
 * share the guid, and with it the object id; their model keys differ by type.
 */
public class NSXTGuidCreator {

    private static final String SEPARATOR = "|";

    /**
     * @return the guid of an object of the given type with this id within a scope, usually the
     *         NSX-T manager id
     */
    public static String createGuid(ObjectType objectType, String id, String scope) {
        return new GenericGuid(id, scope).getGuid();
    }

    /**
     * @return the id part of a guid made by {@link #createGuid}, e.g. the neighbor IP of a BGP
     *         neighbor guid
     */
    public static String getBGPNeighborIpFromGuid(String guid) {
        // the id part, with the ':' of an IPv6 address that GenericGuid wrote as '_' given back
        return com.pelvanix.model.vmware.VMwareModelUtils.getVendorIdFromObjectGuid(guid).replace('_', ':');
    }

    /**
     * @return the guid of the BGP connection between a service router and a BGP neighbor; given
     *         their names it makes the connection's display name
     */
    public static String getBgpConnectionGuid(String serviceRouter, String neighbor) {
        return serviceRouter + "-" + neighbor;
    }

    /**
     * @return the guid of a host switch of a transport node
     */
    public static String getHostSwitchGuid(String transportNodeId, String managerGuid, String hostSwitchName) {
        return managerGuid + SEPARATOR + transportNodeId + SEPARATOR + hostSwitchName;
    }

    /**
     * @return the id of the AWS manager an NSX cloud manager manages AWS through: the server that
     *         manages it and the NSX-T manager id
     */
    public static String getNSXCloudAwsManager(String managedByServer, String nsxtManagerId) {
        return managedByServer + "_" + nsxtManagerId;
    }

    /**
     * @return the guid of an object known only within a parent object, e.g. a service written in a rule
     */
    public static String getRawGuid(String parentGuid, String value) {
        return parentGuid + SEPARATOR + value;
    }
}

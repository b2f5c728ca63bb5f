/*
 * Holds a firewall manager in the config store. Managers extend BaseManager rather than
 * BaseGenericFirewallData, so this class implements GenericFirewallData itself. It keeps its own
 * association and feature maps beside the manager fields: NSX and vCenter manager references,
 * service name, type, vendor string, version, IP address and vendor info. Apart from the
 * accessors, resetPrimaryData is the only method with behaviour. It empties the snapshot-derived
 * state so a stored object can be refilled.
 */
package com.pelvanix.model.firewall.core;

import com.pelvanix.model.core.BaseManager;
import java.util.LinkedHashMap;
import java.util.Map;
import com.pelvanix.model.core.VendorInfo;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical firewall manager object of the config store.
 */
public class GenericFirewallManagerData extends BaseManager implements GenericFirewallData {
    /**
     * Both maps start empty and keep keys in insertion order. resetPrimaryData swaps in new empty
     * maps rather than clearing the old ones, so a map a caller still holds from an earlier getter
     * call is left untouched.
     */
    private Map<String, Set<Reference>> associations = new LinkedHashMap<>();
    private Map<String, Set<String>> features = new LinkedHashMap<>();

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.GenericFirewallManagerData.config";
    private Reference nsxManager;
    private String serviceName;
    private String type;
    private Reference vcManager;
    private String vendorString;
    private String version;
    /**
     * The address is a structured IpAddress here, whereas the device classes hold it as a String.
     */
    private IpAddress ipAddress;
    private VendorInfo managerInfo;

    public Reference getNsxManager() {
        return nsxManager;
    }

    public void setNsxManager(Reference nsxManager) {
        this.nsxManager = nsxManager;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Reference getVcManager() {
        return vcManager;
    }

    public void setVcManager(Reference vcManager) {
        this.vcManager = vcManager;
    }

    public String getVendorString() {
        return vendorString;
    }

    public void setVendorString(String vendorString) {
        this.vendorString = vendorString;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Clears the data the store program fills from the vendor snapshot (every field of this class;
     * the identity of the entity stays), so that a reused stored object keeps nothing stale.
     */
    public void resetPrimaryData() {
        // The inventory set and manager id belong to BaseManager and are cleared through its
        // setters. The inventory becomes an empty HashSet rather than null, while the plain fields
        // below become null and the two maps become empty.
        setInventorySet(new HashSet<>());
        setManagerId(null);
        nsxManager = null;
        serviceName = null;
        type = null;
        vcManager = null;
        vendorString = null;
        version = null;
        ipAddress = null;
        managerInfo = null;
        associations = new LinkedHashMap<>();
        features = new LinkedHashMap<>();
    }

    /** The entity type of objects of this class whose vendor kind is not known. */
    public static final String BASE_ENTITY_TYPE = ENTITY_TYPE;

    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(IpAddress ipAddress) {
        this.ipAddress = ipAddress;
    }

    public VendorInfo getManagerInfo() {
        return managerInfo;
    }

    public void setManagerInfo(VendorInfo managerInfo) {
        this.managerInfo = managerInfo;
    }

    @Override
    public Map<String, Set<Reference>> getAssociations() {
        return associations;
    }

    @Override
    public void setAssociations(Map<String, Set<Reference>> associations) {
        this.associations = associations;
    }

    @Override
    public Map<String, Set<String>> getFeatures() {
        return features;
    }

    @Override
    public void setFeatures(Map<String, Set<String>> features) {
        this.features = features;
    }
}

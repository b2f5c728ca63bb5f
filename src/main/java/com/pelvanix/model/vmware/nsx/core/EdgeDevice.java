/*
 * Holds the canonical form of an edge device: plain fields filled by whichever program builds it,
 * with no logic beyond accessors and one helper that appends to the server set.
 * DistributedRouterEntity and GatewayServicesEdgeEntity name it as the data they build, and
 * DeviceDistributedRouter extends it, so every field here is also carried by a per-host router
 * instance.
 */
package com.pelvanix.model.vmware.nsx.core;

import com.pelvanix.model.core.BaseDeviceEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.VendorType;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical edge device as the programs store it in the config store.
 */
public class EdgeDevice extends BaseDeviceEntity {

    /**
     * Type key of the stored config object; unlike the payload entity types in this package, it
     * ends in .config.
     */
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.EdgeDevice.config";
    private Reference activeDevice;
    private boolean edgeSplitBrain;
    private String edgeState;
    private String ipsecVpn;
    private String model;
    private Reference routerDevice;
    /**
     * Both sets start empty and are HashSets, so order is not kept and a Reference already present
     * (by its equals and hashCode) is not added twice.
     */
    private Set<Reference> servers = new HashSet<>();
    private Set<Reference> services = new HashSet<>();
    private String status;
    private VendorType vendorType;
    private String version;

    public Reference getActiveDevice() {
        return activeDevice;
    }

    public void setActiveDevice(Reference activeDevice) {
        this.activeDevice = activeDevice;
    }

    public boolean isEdgeSplitBrain() {
        return edgeSplitBrain;
    }

    public void setEdgeSplitBrain(boolean edgeSplitBrain) {
        this.edgeSplitBrain = edgeSplitBrain;
    }

    public String getEdgeState() {
        return edgeState;
    }

    public void setEdgeState(String edgeState) {
        this.edgeState = edgeState;
    }

    public String getIpsecVpn() {
        return ipsecVpn;
    }

    public void setIpsecVpn(String ipsecVpn) {
        this.ipsecVpn = ipsecVpn;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public Reference getRouterDevice() {
        return routerDevice;
    }

    public void setRouterDevice(Reference routerDevice) {
        this.routerDevice = routerDevice;
    }

    public Set<Reference> getServers() {
        return servers;
    }

    public void setServers(Set<Reference> servers) {
        this.servers = servers;
    }

    public Set<Reference> getServices() {
        return services;
    }

    public void setServices(Set<Reference> services) {
        this.services = services;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public VendorType getVendorType() {
        return vendorType;
    }

    public void setVendorType(VendorType vendorType) {
        this.vendorType = vendorType;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Appends to whatever set getServers returns, so after setServers it writes into the caller's
     * own set; a null set given to setServers makes this throw NullPointerException.
     */
    public void addServer(Reference value) {
        getServers().add(value);
    }
}

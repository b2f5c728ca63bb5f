/*
 * Data entity for an NSXALB server pool: operational status, load-balancing and hash algorithms,
 * an enable flag, a default server port, a per-server connection cap, and references to a cloud, a
 * load-balancer device, a tenant and its pool members. Members are held as references, and
 * NSXALBPoolMember is its own entity. NSXALBServerPoolGroup keeps its members as ServerPoolInfo
 * entries rather than as pool references.
 */
package com.pelvanix.model.core.nsxalb;

import com.pelvanix.model.vmware.nsxalb.NSXALBOperationalStatus;
import com.pelvanix.model.vmware.nsxalb.NSXALBAlgorithmHash;
import com.pelvanix.model.vmware.nsxalb.NSXALBAlgorithm;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: NSXALB server pool.
 */
public class NSXALBServerPool extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.nsxalb.NSXALBServerPool.config";
    private NSXALBOperationalStatus operationStatus;
    private int maxConnsPerServer;
    /**
     * The hash algorithm is stored apart from lbAlgorithm; the class does not tie one to the
     * other, so it may be set whatever lbAlgorithm holds.
     */
    private NSXALBAlgorithmHash lbHashAlgorithm;
    private NSXALBAlgorithm lbAlgorithm;
    /**
     * False until set, and read through isEnable.
     */
    private boolean enable;
    /**
     * 0 until set; like maxConnsPerServer, a primitive int with no range check, so a port above
     * 65535 is kept as given.
     */
    private int defaultServerPort;

    private Reference cloudRef;
    private Reference lbDevice;
    /**
     * Starts empty, keeps insertion order and drops a reference equal to one already held; the
     * setter stores the caller's set itself.
     */
    private Set<Reference> poolMembers = new LinkedHashSet<>();
    private Reference tenantRef;
    private String vendor;

    public Reference getCloudRef() {
        return cloudRef;
    }

    public void setCloudRef(Reference cloudRef) {
        this.cloudRef = cloudRef;
    }

    public Reference getLbDevice() {
        return lbDevice;
    }

    public void setLbDevice(Reference lbDevice) {
        this.lbDevice = lbDevice;
    }

    public Set<Reference> getPoolMembers() {
        return poolMembers;
    }

    public void setPoolMembers(Set<Reference> poolMembers) {
        this.poolMembers = poolMembers;
    }

    public Reference getTenantRef() {
        return tenantRef;
    }

    public void setTenantRef(Reference tenantRef) {
        this.tenantRef = tenantRef;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public int getDefaultServerPort() {
        return defaultServerPort;
    }

    public void setDefaultServerPort(int defaultServerPort) {
        this.defaultServerPort = defaultServerPort;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public NSXALBAlgorithm getLbAlgorithm() {
        return lbAlgorithm;
    }

    public void setLbAlgorithm(NSXALBAlgorithm lbAlgorithm) {
        this.lbAlgorithm = lbAlgorithm;
    }

    public NSXALBAlgorithmHash getLbHashAlgorithm() {
        return lbHashAlgorithm;
    }

    public void setLbHashAlgorithm(NSXALBAlgorithmHash lbHashAlgorithm) {
        this.lbHashAlgorithm = lbHashAlgorithm;
    }

    public int getMaxConnsPerServer() {
        return maxConnsPerServer;
    }

    public void setMaxConnsPerServer(int maxConnsPerServer) {
        this.maxConnsPerServer = maxConnsPerServer;
    }

    public NSXALBOperationalStatus getOperationStatus() {
        return operationStatus;
    }

    public void setOperationStatus(NSXALBOperationalStatus operationStatus) {
        this.operationStatus = operationStatus;
    }
}

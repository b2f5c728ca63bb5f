/*
 * Holds one pool member for the config store: its address, service port, connection limit, state
 * and description, with separate references to the device, the pool and the service node it is
 * tied to.
 */
package com.pelvanix.model.genericlb.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;

/**
 * A canonical load-balancer object of the config store.
 */
public class LBCorePoolMember extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.LBCorePoolMember.config";
    /**
     * Boxed, like servicePort, so that null can stand for a limit that was never set. Unboxing it
     * without a null check throws NullPointerException.
     */
    private Integer connectionLimit;
    private IpAddress ipAddress;
    private Reference lbDevice;
    /**
     * The member links to its pool, its service node and its device separately. Nothing here keeps
     * these in step with the pool's poolMembers set or the service node's members set.
     */
    private Reference lbPool;
    private Reference lbServiceNode;
    private String model;
    private String serial;
    private Integer servicePort;
    /**
     * GLBSEPState.getType maps a name it does not know to UNKNOWN_SEPSTATE, so a stored null means
     * no state was set rather than an unknown one.
     */
    private GLBSEPState state;
    private String vendor;

    public Integer getConnectionLimit() {
        return connectionLimit;
    }

    public void setConnectionLimit(Integer connectionLimit) {
        this.connectionLimit = connectionLimit;
    }

    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(IpAddress ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Reference getLbDevice() {
        return lbDevice;
    }

    public void setLbDevice(Reference lbDevice) {
        this.lbDevice = lbDevice;
    }

    public Reference getLbPool() {
        return lbPool;
    }

    public void setLbPool(Reference lbPool) {
        this.lbPool = lbPool;
    }

    public Reference getLbServiceNode() {
        return lbServiceNode;
    }

    public void setLbServiceNode(Reference lbServiceNode) {
        this.lbServiceNode = lbServiceNode;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public Integer getServicePort() {
        return servicePort;
    }

    public void setServicePort(Integer servicePort) {
        this.servicePort = servicePort;
    }

    public GLBSEPState getState() {
        return state;
    }

    public void setState(GLBSEPState state) {
        this.state = state;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    /** The description the load balancer gives the pool member. */
    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

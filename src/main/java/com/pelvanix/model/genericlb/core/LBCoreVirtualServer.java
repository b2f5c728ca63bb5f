/*
 * Holds one load-balancer virtual server for the config store: its destination and source
 * addresses, service port, protocol type, state and device type, flags for address and port
 * translation, references to its device, pool and NIC, and an ordered list of VLANs. Unlike the
 * other load-balancer objects here, its collection is a list and its connection limit is text
 * rather than a number.
 */
package com.pelvanix.model.genericlb.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.Vlan;
import java.util.ArrayList;
import java.util.List;

/**
 * A canonical load-balancer object of the config store.
 */
public class LBCoreVirtualServer extends com.pelvanix.model.core.BaseDeviceEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.LBCoreVirtualServer.config";
    /**
     * Held as text, like portTransEnabled, so the reported value is kept as it stands. Nothing
     * here checks that it reads as true or false.
     */
    private String addressTransEnabled;
    /**
     * A String here, while LBCorePoolMember keeps its connection limit as an Integer, so code
     * moving a limit between the two must convert it.
     */
    private String connectionLimit;
    private IpAddress destIP;
    private Reference lbDevice;
    /**
     * One of F5, NSXT or NSXV. GLBDeviceType has no unknown value, unlike GLBVSType, whose getType
     * maps a name it does not know to UNKNOWN.
     */
    private GLBDeviceType lbDeviceType;
    private GLBVSType lbType;
    private String model;
    private Reference pool;
    private String portTransEnabled;
    private String serial;
    private Integer servicePort;
    private IpAddress sourceIP;
    private GLBSEPState state;
    private List<Vlan> vlans = new ArrayList<>();
    private Reference vsNic;

    public String getAddressTransEnabled() {
        return addressTransEnabled;
    }

    public void setAddressTransEnabled(String addressTransEnabled) {
        this.addressTransEnabled = addressTransEnabled;
    }

    public String getConnectionLimit() {
        return connectionLimit;
    }

    public void setConnectionLimit(String connectionLimit) {
        this.connectionLimit = connectionLimit;
    }

    public IpAddress getDestIP() {
        return destIP;
    }

    public void setDestIP(IpAddress destIP) {
        this.destIP = destIP;
    }

    public Reference getLbDevice() {
        return lbDevice;
    }

    public void setLbDevice(Reference lbDevice) {
        this.lbDevice = lbDevice;
    }

    public GLBDeviceType getLbDeviceType() {
        return lbDeviceType;
    }

    public void setLbDeviceType(GLBDeviceType lbDeviceType) {
        this.lbDeviceType = lbDeviceType;
    }

    public GLBVSType getLbType() {
        return lbType;
    }

    public void setLbType(GLBVSType lbType) {
        this.lbType = lbType;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public Reference getPool() {
        return pool;
    }

    public void setPool(Reference pool) {
        this.pool = pool;
    }

    public String getPortTransEnabled() {
        return portTransEnabled;
    }

    public void setPortTransEnabled(String portTransEnabled) {
        this.portTransEnabled = portTransEnabled;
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

    public IpAddress getSourceIP() {
        return sourceIP;
    }

    public void setSourceIP(IpAddress sourceIP) {
        this.sourceIP = sourceIP;
    }

    public GLBSEPState getState() {
        return state;
    }

    public void setState(GLBSEPState state) {
        this.state = state;
    }

    public List<Vlan> getVlans() {
        return vlans;
    }

    public void setVlans(List<Vlan> vlans) {
        this.vlans = vlans;
    }

    public Reference getVsNic() {
        return vsNic;
    }

    public void setVsNic(Reference vsNic) {
        this.vsNic = vsNic;
    }

    /**
     * A list keeps the VLANs in the order they were added and keeps duplicates. A null list left
     * by setVlans is recreated first.
     */
    public void addVlan(Vlan value) {
        if (vlans == null) {
            vlans = new ArrayList<>();
        }
        vlans.add(value);
    }
}

/*
 * Holds one load-balancer service node for the config store: its address, state, make, serial and
 * description, a reference to its device and one to a VM, and a set of member references.
 */
package com.pelvanix.model.genericlb.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical load-balancer object of the config store.
 */
public class LBCoreServiceNode extends com.pelvanix.model.core.BaseDeviceEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.LBCoreServiceNode.config";
    private IpAddress ipAddress;
    private Reference lbDevice;
    /**
     * Starts empty. getMembers hands out this live set, and setMembers keeps the given set, which
     * may be null until addMember recreates it.
     */
    private Set<Reference> members = new HashSet<>();
    private String model;
    private String serial;
    /**
     * Shares GLBSEPState with pool members and virtual servers, so all three use the same ENABLED,
     * DISABLED and FORCED_OFFLINE values.
     */
    private GLBSEPState state;
    private Reference vmRef;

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

    public Set<Reference> getMembers() {
        return members;
    }

    public void setMembers(Set<Reference> members) {
        this.members = members;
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

    public GLBSEPState getState() {
        return state;
    }

    public void setState(GLBSEPState state) {
        this.state = state;
    }

    public Reference getVmRef() {
        return vmRef;
    }

    public void setVmRef(Reference vmRef) {
        this.vmRef = vmRef;
    }

    /**
     * A reference equal to one already held, by Reference's equals and hashCode, is not added
     * again, so adding the same member twice keeps one entry.
     */
    public void addMember(Reference value) {
        if (members == null) {
            members = new HashSet<>();
        }
        members.add(value);
    }

    /** The description the load balancer gives the service node. */
    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

/*
 * Holds one load-balancer pool for the config store: the device it belongs to, its balancing
 * method, make and serial, and sets of references to pool members and to virtual servers.
 */
package com.pelvanix.model.genericlb.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical load-balancer object of the config store.
 */
public class LBCorePool extends com.pelvanix.model.core.BaseDeviceEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.LBCorePool.config";
    private Reference lbDevice;
    /**
     * GLBMethod.getType turns a name it does not know into UNKNOWN rather than null, so null here
     * means no method was set.
     */
    private GLBMethod lbMethod;
    private String model;
    private Set<Reference> poolMembers = new HashSet<>();
    private String serial;
    private Set<Reference> virtServers = new HashSet<>();

    public Reference getLbDevice() {
        return lbDevice;
    }

    public void setLbDevice(Reference lbDevice) {
        this.lbDevice = lbDevice;
    }

    public GLBMethod getLbMethod() {
        return lbMethod;
    }

    public void setLbMethod(GLBMethod lbMethod) {
        this.lbMethod = lbMethod;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public Set<Reference> getPoolMembers() {
        return poolMembers;
    }

    public void setPoolMembers(Set<Reference> poolMembers) {
        this.poolMembers = poolMembers;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public Set<Reference> getVirtServers() {
        return virtServers;
    }

    public void setVirtServers(Set<Reference> virtServers) {
        this.virtServers = virtServers;
    }

    /**
     * Only pool members have an add method here, so virtServers changes go through its getter's
     * live set or its setter. A null set is recreated first, and an equal reference is not added
     * twice.
     */
    public void addPoolMember(Reference value) {
        if (poolMembers == null) {
            poolMembers = new HashSet<>();
        }
        poolMembers.add(value);
    }
}

package com.pelvanix.model.cisco.core.ucs;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;
import com.pelvanix.model.cisco.core.ISwitchPortsParent;

/**
 * A canonical Cisco UCS object of the config store.
 */
public class CiscoFex extends BaseDataEntity implements ISwitchPortsParent {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.CiscoFex.config";
    private String model;
    private String serial;
    private Set<Reference> switchPorts = new LinkedHashSet<>();
    private String vendor;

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

    public Set<Reference> getSwitchPorts() {
        return switchPorts;
    }

    public void setSwitchPorts(Set<Reference> switchPorts) {
        this.switchPorts = switchPorts;
    }

    /** @return how many switch ports the device holds */
    @com.fasterxml.jackson.annotation.JsonIgnore
    public int getNumOfSwitchPorts() {
        return switchPorts == null ? 0 : switchPorts.size();
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    /** Adds a switch port of the fabric extender; one already there is not added again. */
    public void addSwitchport(Reference switchPort) {
        if (!switchPorts.contains(switchPort)) {
            switchPorts.add(switchPort);
        }
    }
}

package com.pelvanix.model.cisco.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CiscoN2KDevice extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.CiscoN2KDevice.config";
    private String chassisNumber;
    private String fexNumber;
    private String model;
    private String serial;
    private List<Reference> switchPorts = new ArrayList<>();
    private List<Reference> uplinkPorts = new ArrayList<>();
    private Set<Reference> uplinkSwitches = new HashSet<>();
    private String vendor;

    public String getChassisNumber() {
        return chassisNumber;
    }

    public void setChassisNumber(String chassisNumber) {
        this.chassisNumber = chassisNumber;
    }

    public String getFexNumber() {
        return fexNumber;
    }

    public void setFexNumber(String fexNumber) {
        this.fexNumber = fexNumber;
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

    public List<Reference> getSwitchPorts() {
        return switchPorts;
    }

    public void setSwitchPorts(List<Reference> switchPorts) {
        this.switchPorts = switchPorts;
    }

    public List<Reference> getUplinkPorts() {
        return uplinkPorts;
    }

    public void setUplinkPorts(List<Reference> uplinkPorts) {
        this.uplinkPorts = uplinkPorts;
    }

    public Set<Reference> getUplinkSwitches() {
        return uplinkSwitches;
    }

    public void setUplinkSwitches(Set<Reference> uplinkSwitches) {
        this.uplinkSwitches = uplinkSwitches;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void addSwitchPort(Reference value) {
        if (switchPorts == null) {
            switchPorts = new ArrayList<>();
        }
        switchPorts.add(value);
    }

    public void addUplinkPort(Reference value) {
        if (uplinkPorts == null) {
            uplinkPorts = new ArrayList<>();
        }
        uplinkPorts.add(value);
    }

    public void addUplinkSwitch(Reference value) {
        if (uplinkSwitches == null) {
            uplinkSwitches = new HashSet<>();
        }
        uplinkSwitches.add(value);
    }
}

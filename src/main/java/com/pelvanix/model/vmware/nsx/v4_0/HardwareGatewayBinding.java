/*
 * A flat record that binds a hardware gateway's switch and port to a VLAN and a VNI, with an id
 * for the binding itself; all six fields are set and read as given, with no validation.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX hardware gateway binding object as the collector sends it, read from JSON.
 */
public class HardwareGatewayBinding {
    private String hardwareGatewayId;
    private String id;
    private String portName;
    private String switchName;
    /**
     * Both numbers are boxed and null until set. Neither is range-checked here, so callers must
     * handle null and out-of-range values themselves.
     */
    private Integer vlan;
    private Integer vni;

    public String getHardwareGatewayId() {
        return hardwareGatewayId;
    }

    public void setHardwareGatewayId(String hardwareGatewayId) {
        this.hardwareGatewayId = hardwareGatewayId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPortName() {
        return portName;
    }

    public void setPortName(String portName) {
        this.portName = portName;
    }

    public String getSwitchName() {
        return switchName;
    }

    public void setSwitchName(String switchName) {
        this.switchName = switchName;
    }

    public Integer getVlan() {
        return vlan;
    }

    public void setVlan(Integer vlan) {
        this.vlan = vlan;
    }

    public Integer getVni() {
        return vni;
    }

    public void setVni(Integer vni) {
        this.vni = vni;
    }
}

/*
 * Describes one virtual circuit with text fields and a boxed Long border port id; FabricPath holds
 * a list of these. The accessors store and return values unchanged.
 */
package com.pelvanix.model.cisco.ucs;

/**
 * A Cisco UCS object as the collector sends it (read from JSON).
 */
public class DcxVc {
    /**
     * The id is text here while DcxVIf keeps its id as a Long, so the two cannot be compared
     * directly without conversion.
     */
    private String id;
    /**
     * The port id is a boxed Long, so it stays null when never set; unboxing it into a long while
     * it is null throws NullPointerException.
     */
    private Long operBorderPortId;
    private String role;
    private String switchId;
    private String transport;
    private String vnic;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getOperBorderPortId() {
        return operBorderPortId;
    }

    public void setOperBorderPortId(Long operBorderPortId) {
        this.operBorderPortId = operBorderPortId;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getSwitchId() {
        return switchId;
    }

    public void setSwitchId(String switchId) {
        this.switchId = switchId;
    }

    public String getTransport() {
        return transport;
    }

    public void setTransport(String transport) {
        this.transport = transport;
    }

    public String getVnic() {
        return vnic;
    }

    public void setVnic(String vnic) {
        this.vnic = vnic;
    }
}

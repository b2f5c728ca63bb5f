/*
 * Holds one endpoint's id, interface id, IP and MAC as plain strings, and each field stays null
 * until set. Unlike most classes here it does not extend ACIBase, so it carries no manager id or
 * name.
 */
package com.pelvanix.model.cisco.aci;

/**
 * A Cisco ACI object as the collector sends it (read from JSON).
 */
public class ACIEndpoint {
    private String id;
    private String ifId;
    private String ip;
    private String mac;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIfId() {
        return ifId;
    }

    public void setIfId(String ifId) {
        this.ifId = ifId;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}

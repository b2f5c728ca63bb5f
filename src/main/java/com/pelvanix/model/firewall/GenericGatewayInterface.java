package com.pelvanix.model.firewall;

/**
 * A firewall manager object as the collector sends it (read from JSON).
 */
public class GenericGatewayInterface {
    private String ipCidr;
    private String name;
    private long vlanId;

    public String getIpCidr() {
        return ipCidr;
    }

    public void setIpCidr(String ipCidr) {
        this.ipCidr = ipCidr;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getVlanId() {
        return vlanId;
    }

    public void setVlanId(long vlanId) {
        this.vlanId = vlanId;
    }
}

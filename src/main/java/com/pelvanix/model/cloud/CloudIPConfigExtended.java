package com.pelvanix.model.cloud;

import java.util.ArrayList;
import java.util.List;

/**
 * One IP configuration of a public-cloud network interface as the collector sends it (read from
 * JSON): its private address, its public address when it has one, and the security groups
 * applied to it.
 */
public class CloudIPConfigExtended {
    private String privateIp;
    private String publicIp;
    private List<String> securityGroupsList = new ArrayList<>();

    public String getPrivateIp() {
        return privateIp;
    }

    public void setPrivateIp(String privateIp) {
        this.privateIp = privateIp;
    }

    public String getPublicIp() {
        return publicIp;
    }

    public void setPublicIp(String publicIp) {
        this.publicIp = publicIp;
    }

    /** @return whether the configuration has a public address */
    public boolean hasPublicIp() {
        return publicIp != null && !publicIp.isEmpty();
    }

    public List<String> getSecurityGroupsList() {
        return securityGroupsList;
    }

    public void setSecurityGroupsList(List<String> securityGroupsList) {
        this.securityGroupsList = securityGroupsList;
    }
}

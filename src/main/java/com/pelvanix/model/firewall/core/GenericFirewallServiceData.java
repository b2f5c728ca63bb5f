package com.pelvanix.model.firewall.core;

import com.pelvanix.model.core.BaseDataEntity;

public class GenericFirewallServiceData extends BaseDataEntity {

    public static final String BASE_ENTITY_TYPE = "base_entity_type";
    private String creator;
    private String portRange;
    private String portSet;
    private String protocol;
    private String protocolType;
    private String srcPortRange;
    private String srcPortSet;
    private String srcProtocolType;
    private String type;
    private String vendor;

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getPortRange() {
        return portRange;
    }

    public void setPortRange(String portRange) {
        this.portRange = portRange;
    }

    public String getPortSet() {
        return portSet;
    }

    public void setPortSet(String portSet) {
        this.portSet = portSet;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(String protocolType) {
        this.protocolType = protocolType;
    }

    public String getSrcPortRange() {
        return srcPortRange;
    }

    public void setSrcPortRange(String srcPortRange) {
        this.srcPortRange = srcPortRange;
    }

    public String getSrcPortSet() {
        return srcPortSet;
    }

    public void setSrcPortSet(String srcPortSet) {
        this.srcPortSet = srcPortSet;
    }

    public String getSrcProtocolType() {
        return srcProtocolType;
    }

    public void setSrcProtocolType(String srcProtocolType) {
        this.srcProtocolType = srcProtocolType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }
}

package com.pelvanix.model.core;

/**
 * A ip address, as part of the model.
 */
public class IpAddress {
    private boolean broadCast;
    private IpAddress cidr;
    private boolean defaultValue;
    private DhcpClientConfig dhcpClientConfig;
    private String ipAddress;
    private String ipAddressType;
    private boolean linkLocal;
    private boolean multicast;
    private String networkAddress;
    private int prefixLength;
    private boolean self;
    private String source;

    public boolean isBroadCast() {
        return broadCast;
    }

    public void setBroadCast(boolean broadCast) {
        this.broadCast = broadCast;
    }

    public IpAddress getCidr() {
        return cidr;
    }

    public void setCidr(IpAddress cidr) {
        this.cidr = cidr;
    }

    public boolean isDefault() {
        return defaultValue;
    }

    public void setDefault(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }

    public DhcpClientConfig getDhcpClientConfig() {
        return dhcpClientConfig;
    }

    public void setDhcpClientConfig(DhcpClientConfig dhcpClientConfig) {
        this.dhcpClientConfig = dhcpClientConfig;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getIpAddressType() {
        return ipAddressType;
    }

    public void setIpAddressType(String ipAddressType) {
        this.ipAddressType = ipAddressType;
    }

    public boolean isLinkLocal() {
        return linkLocal;
    }

    public void setLinkLocal(boolean linkLocal) {
        this.linkLocal = linkLocal;
    }

    public boolean isMulticast() {
        return multicast;
    }

    public void setMulticast(boolean multicast) {
        this.multicast = multicast;
    }

    public String getNetworkAddress() {
        return networkAddress;
    }

    public void setNetworkAddress(String networkAddress) {
        this.networkAddress = networkAddress;
    }

    public int getPrefixLength() {
        return prefixLength;
    }

    public void setPrefixLength(int prefixLength) {
        this.prefixLength = prefixLength;
    }

    public boolean isSelf() {
        return self;
    }

    public void setSelf(boolean self) {
        this.self = self;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public enum IpAddressSource {
        ;
    }
}

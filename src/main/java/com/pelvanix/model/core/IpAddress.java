package com.pelvanix.model.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.net.InetAddresses;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.IPAddressType;
import java.util.Objects;
import org.apache.commons.lang3.tuple.Pair;

/**
 * An IP address with its prefix length, as entities carry them (interface addresses, subnets,
 * endpoints). Equal when address and prefix length are.
 */
public class IpAddress {
    private boolean broadCast;
    private boolean defaultValue;
    private DhcpClientConfig dhcpClientConfig;
    private String ipAddress;
    private IPAddressType ipAddressType;
    private boolean linkLocal;
    private boolean multicast;
    private String networkAddress;
    private int prefixLength;
    private boolean self;
    private IpAddress.IpAddressSource source;

    public boolean isBroadCast() {
        return broadCast;
    }

    public void setBroadCast(boolean broadCast) {
        this.broadCast = broadCast;
    }

    /**
     * @return the address with its prefix length in CIDR form, e.g. "10.0.0.7/24"
     */
    @JsonIgnore
    public String getCidr() {
        return ipAddress + "/" + prefixLength;
    }

    /**
     * @return the first address of the IPv4 network as a number (what searches compare ranges by),
     *         or null for other addresses
     */
    @JsonIgnore
    public Long getStart() {
        return isIpV4(ipAddress) ? IpAddressUtils.getRange(this).getLeft() : null;
    }

    /**
     * @return the last address of the IPv4 network as a number, or null for other addresses
     */
    @JsonIgnore
    public Long getEnd() {
        return isIpV4(ipAddress) ? IpAddressUtils.getRange(this).getRight() : null;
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

    public IPAddressType getIpAddressType() {
        return ipAddressType;
    }

    public void setIpAddressType(IPAddressType ipAddressType) {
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

    public IpAddress.IpAddressSource getSource() {
        return source;
    }

    public void setSource(IpAddress.IpAddressSource source) {
        this.source = source;
    }

    /**
     * An address with its prefix length: ENDPOINT when the prefix covers the whole address (32 for
     * IPv4, 128 for IPv6), SUBNET otherwise.
     */
    public static IpAddress create(String ipAddress, int prefixLength) {
        return create(ipAddress, prefixLength, defaultType(ipAddress, prefixLength));
    }

    public static IpAddress create(String ipAddress, int prefixLength, IPAddressType type) {
        // an IPv4 address is an IpV4Address, as the path programs cast it
        IpAddress ip = isIpV4(ipAddress) ? new IpV4Address() : new IpAddress();
        ip.init(ipAddress, prefixLength, type);
        return ip;
    }

    /**
     * Parses "10.0.0.0/24"; an address without a prefix length is taken as a single endpoint.
     */
    public static IpAddress createFromCidr(String cidr) {
        String[] parts = cidr.trim().split("/");
        if (parts.length == 2) {
            return create(parts[0], Integer.parseInt(parts[1]));
        }
        return create(parts[0], isIpV6(parts[0]) ? 128 : 32);
    }

    /**
     * Parses "10.0.0.0/24" (an address without a prefix length is a single address) and gives it the type.
     */
    public static IpAddress createFromCidr(String cidr, IPAddressType type) {
        IpAddress ip = createFromCidr(cidr);
        ip.setIpAddressType(type);
        return ip;
    }

    /**
     * An address with a netmask, given dotted ("255.255.255.0") or as a prefix length ("24").
     */
    public static IpAddress create(String ipAddress, String netmask) {
        return create(ipAddress, Integer.parseInt(IpAddressUtils.getPrefixLengthFromIpMask(ipAddress, netmask)));
    }

    protected static IPAddressType defaultType(String ipAddress, int prefixLength) {
        int full = isIpV6(ipAddress) ? 128 : 32;
        return prefixLength >= full ? IPAddressType.ENDPOINT : IPAddressType.SUBNET;
    }

    /** Two addresses are equal when address and prefix length are. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IpAddress)) {
            return false;
        }
        IpAddress other = (IpAddress) o;
        return prefixLength == other.prefixLength && Objects.equals(ipAddress, other.ipAddress);
    }

    /**
     * @return the network of the address in CIDR form, e.g. "10.0.0.0/24" for 10.0.0.7/24
     */
    public static String getNetworkAddressCidr(IpAddress ip) {
        if (isIpV4(ip.getIpAddress())) {
            return IpAddressUtils.getNetworkAddress(ip).getIpAddress() + "/" + ip.getPrefixLength();
        }
        return ip.getIpAddress() + "/" + ip.getPrefixLength();
    }

    @Override
    public int hashCode() {
        return Objects.hash(ipAddress, prefixLength);
    }

    /**
     * Sets the address, prefix length and type, whether it is the default route (prefix length 0),
     * and derives the network address and the link-local, multicast and broadcast flags of IPv4
     * addresses.
     */
    protected void init(String address, int prefix, IPAddressType type) {
        this.ipAddress = address;
        this.prefixLength = prefix;
        this.ipAddressType = type;
        this.defaultValue = prefix == 0;
        if (isIpV4(address)) {
            Pair<Long, Long> range = IpAddressUtils.getRange(this);
            this.networkAddress = IpAddressUtils.longToIp(range.getLeft());
            this.linkLocal = IpAddressUtils.isLinkLocal(address);
            this.multicast = IpAddressUtils.isMulticastIPAddress(address);
            this.broadCast = prefix < 31 && IpAddressUtils.ipToLong(address) == range.getRight();
        } else if (isIpV6(address)) {
            this.linkLocal = IpAddressUtils.isLinkLocal(address);
            this.multicast = IpAddressUtils.isMulticastIPAddress(address);
        }
    }

    public static boolean isIpV4(String ipAddress) {
        return IpAddressUtils.isIPv4Address(ipAddress);
    }

    public static boolean isIpV6(String ipAddress) {
        if (ipAddress == null || !ipAddress.contains(":")) {
            return false;
        }
        String address = ipAddress.trim().split("/")[0];
        return InetAddresses.isInetAddress(address);
    }

    @Override
    public String toString() {
        return ipAddress + "/" + prefixLength;
    }

    public enum IpAddressSource {
        ipfix,
        vifNsxt,
        l2network,
        config,
        arp,
        dhcp;

        /**
         * @return the source of an address whose origin the vendor writes as the given value: the
         *         constant of that name, ignoring case; any other origin (e.g. "manual") is config
         */
        public static IpAddressSource fromValue(String value) {
            for (IpAddressSource source : values()) {
                if (source.name().equalsIgnoreCase(value)) {
                    return source;
                }
            }
            return config;
        }
    }
}

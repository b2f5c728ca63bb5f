/*
 * Describes one manager record by adding to the shared NSXEntity fields its fqdn, its IPv4 and
 * IPv6 addresses, the vcHostname value, its version, its cluster membership and its segment
 * ranges.
 */
package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX nsx manager object as the collector sends it, read from JSON.
 */
public class NSXManager extends NSXEntity<Object> {
    private String fqdn;
    /**
     * The IPv4 form is plain text with no parsing or check, while the IPv6 form is a separate
     * IpV6Address object, so either can be set without the other and either can be null.
     */
    private String ipAddress;
    private IpV6Address ipV6Address;
    /**
     * Null until set, so a chain such as getNsxClusterInfo().getSecondayNSXList() needs a null
     * check on the first call; the list inside starts empty.
     */
    private NSXClusterInfo nsxClusterInfo;
    private SegmentRanges segmentRanges;
    private String vcHostname;
    /**
     * Kept as the raw text; nothing here parses or compares versions.
     */
    private String version;

    public String getFqdn() {
        return fqdn;
    }

    public void setFqdn(String fqdn) {
        this.fqdn = fqdn;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public IpV6Address getIpV6Address() {
        return ipV6Address;
    }

    public void setIpV6Address(IpV6Address ipV6Address) {
        this.ipV6Address = ipV6Address;
    }

    public NSXClusterInfo getNsxClusterInfo() {
        return nsxClusterInfo;
    }

    public void setNsxClusterInfo(NSXClusterInfo nsxClusterInfo) {
        this.nsxClusterInfo = nsxClusterInfo;
    }

    public SegmentRanges getSegmentRanges() {
        return segmentRanges;
    }

    public void setSegmentRanges(SegmentRanges segmentRanges) {
        this.segmentRanges = segmentRanges;
    }

    public String getVcHostname() {
        return vcHostname;
    }

    public void setVcHostname(String vcHostname) {
        this.vcHostname = vcHostname;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}

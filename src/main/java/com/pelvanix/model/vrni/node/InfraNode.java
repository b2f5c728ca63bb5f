/*
 * Holds what a platform or collector node reports about itself, for storage as an entity:
 * identity, times, memory and disk sizes, addresses, proxy and time servers, DNS, CPU and route
 * settings, build and size. Most properties are plain fields behind a getter and setter; only the
 * data disk size is converted, from the text given to the setter into the number the getter
 * returns.
 */
package com.pelvanix.model.vrni.node;

import com.pelvanix.deployment.BrickSize;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.CPUInfo;
import com.pelvanix.model.core.DnsConfig;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpRouteConfig;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A node of the product's own infrastructure (a platform or a collector node) as it reports
 * itself: its instance id, when it was registered and last rebooted, its memory, disks, CPU,
 * addresses, network settings, build and size.
 */
public class InfraNode extends BaseDataEntity {
    private String iid;
    /**
     * Starts at 0 until set, as do lastRebootTime and memoryMB.
     */
    private long registeredTimestamp;
    private long lastRebootTime;
    private int memoryMB;
    /**
     * Kept as text exactly as reported, unlike totalDataDiskInMB below, which is parsed into a
     * number.
     */
    private String totalDiskInMB;
    private long totalDataDiskInMB;
    private String netMask;
    private String webProxyIP;
    /**
     * An Integer rather than an int, so a node without a web proxy can leave the port null instead
     * of 0.
     */
    private Integer webProxyPort;
    /**
     * Starts empty and keeps insertion order; ntpServers below has no initial set and stays null
     * until set.
     */
    private Set<IpAddress> ipAddresses = new LinkedHashSet<>();
    private Set<String> ntpServers;
    private String buildInfo;
    private DnsConfig dnsConfig;
    private CPUInfo cpuInfo;
    private IpRouteConfig routeConfig;
    private BrickSize brickSize;

    public String getIid() {
        return iid;
    }

    public void setIid(String iid) {
        this.iid = iid;
    }

    /** @return when the node was registered, in ms since epoch */
    public long getRegisteredTimestamp() {
        return registeredTimestamp;
    }

    public void setRegisteredTimestamp(long registeredTimestamp) {
        this.registeredTimestamp = registeredTimestamp;
    }

    public long getLastRebootTime() {
        return lastRebootTime;
    }

    public void setLastRebootTime(long lastRebootTime) {
        this.lastRebootTime = lastRebootTime;
    }

    public int getMemoryMB() {
        return memoryMB;
    }

    public void setMemoryMB(int memoryMB) {
        this.memoryMB = memoryMB;
    }

    /** @return the total disk size in MB, as the node reports it */
    public String getTotalDiskInMB() {
        return totalDiskInMB;
    }

    public void setTotalDiskInMB(String totalDiskInMB) {
        this.totalDiskInMB = totalDiskInMB;
    }

    /**
     * Returns a long while the setter takes a String, so the getter and setter do not share one
     * type.
     */
    public long getTotalDataDiskInMB() {
        return totalDataDiskInMB;
    }

    /** @param totalDataDiskInMB the data disk size in MB as the node reports it (text); none gives 0 */
    public void setTotalDataDiskInMB(String totalDataDiskInMB) {
        // Null, empty or blank text gives 0; otherwise the trimmed text is parsed, so " 2048 "
        // stores 2048, while text that is not a whole number, such as "2.5G", makes Long.parseLong
        // throw NumberFormatException and leaves the field unchanged.
        this.totalDataDiskInMB = totalDataDiskInMB == null || totalDataDiskInMB.trim().isEmpty() ? 0
                : Long.parseLong(totalDataDiskInMB.trim());
    }

    public String getNetMask() {
        return netMask;
    }

    public void setNetMask(String netMask) {
        this.netMask = netMask;
    }

    public String getWebProxyIP() {
        return webProxyIP;
    }

    public void setWebProxyIP(String webProxyIP) {
        this.webProxyIP = webProxyIP;
    }

    public Integer getWebProxyPort() {
        return webProxyPort;
    }

    public void setWebProxyPort(Integer webProxyPort) {
        this.webProxyPort = webProxyPort;
    }

    public Set<IpAddress> getIpAddresses() {
        return ipAddresses;
    }

    public void setIpAddresses(Set<IpAddress> ipAddresses) {
        this.ipAddresses = ipAddresses;
    }

    public Set<String> getNtpServers() {
        return ntpServers;
    }

    public void setNtpServers(Set<String> ntpServers) {
        this.ntpServers = ntpServers;
    }

    public String getBuildInfo() {
        return buildInfo;
    }

    public void setBuildInfo(String buildInfo) {
        this.buildInfo = buildInfo;
    }

    public DnsConfig getDnsConfig() {
        return dnsConfig;
    }

    public void setDnsConfig(DnsConfig dnsConfig) {
        this.dnsConfig = dnsConfig;
    }

    public CPUInfo getCpuInfo() {
        return cpuInfo;
    }

    public void setCpuInfo(CPUInfo cpuInfo) {
        this.cpuInfo = cpuInfo;
    }

    public IpRouteConfig getRouteConfig() {
        return routeConfig;
    }

    public void setRouteConfig(IpRouteConfig routeConfig) {
        this.routeConfig = routeConfig;
    }

    public BrickSize getBrickSize() {
        return brickSize;
    }

    public void setBrickSize(BrickSize brickSize) {
        this.brickSize = brickSize;
    }
}

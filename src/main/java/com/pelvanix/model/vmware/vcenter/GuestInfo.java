/*
 * Holds what a vCenter guest reports about itself, as read from JSON: host name, IP address, guest
 * full name, and tools state and version as plain strings, plus the entries in net and ipStack.
 * The two lists start empty and keep the JSON order; each string stays null when the JSON lacks
 * it.
 */
package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The vCenter guest info object as the collector sends it, read from JSON.
 */
public class GuestInfo {
    private String guestFullName;
    private String hostName;
    /**
     * A single string kept as given; it is not parsed, and nothing here ties it to the entries in
     * net or ipStack.
     */
    private String ipAddress;
    private List<GuestStackInfo> ipStack = new ArrayList<>();
    private List<GuestNicInfo> net = new ArrayList<>();
    /**
     * toolsRunningStatus, toolsVersion and toolsVersionStatus2 are stored as given, with no
     * mapping to an enum, so comparisons are made on the raw strings.
     */
    private String toolsRunningStatus;
    private String toolsVersion;
    private String toolsVersionStatus2;

    public String getGuestFullName() {
        return guestFullName;
    }

    public void setGuestFullName(String guestFullName) {
        this.guestFullName = guestFullName;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public List<GuestStackInfo> getIpStack() {
        return ipStack;
    }

    public void setIpStack(List<GuestStackInfo> ipStack) {
        this.ipStack = ipStack;
    }

    public List<GuestNicInfo> getNet() {
        return net;
    }

    public void setNet(List<GuestNicInfo> net) {
        this.net = net;
    }

    public String getToolsRunningStatus() {
        return toolsRunningStatus;
    }

    public void setToolsRunningStatus(String toolsRunningStatus) {
        this.toolsRunningStatus = toolsRunningStatus;
    }

    public String getToolsVersion() {
        return toolsVersion;
    }

    public void setToolsVersion(String toolsVersion) {
        this.toolsVersion = toolsVersion;
    }

    public String getToolsVersionStatus2() {
        return toolsVersionStatus2;
    }

    public void setToolsVersionStatus2(String toolsVersionStatus2) {
        this.toolsVersionStatus2 = toolsVersionStatus2;
    }
}

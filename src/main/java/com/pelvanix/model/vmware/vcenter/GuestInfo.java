package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;

public class GuestInfo {
    private String guestFullName;
    private String hostName;
    private String ipAddress;
    private List<GuestStackInfo> ipStack = new ArrayList<>();
    private String net;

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

    public String getNet() {
        return net;
    }

    public void setNet(String net) {
        this.net = net;
    }
}

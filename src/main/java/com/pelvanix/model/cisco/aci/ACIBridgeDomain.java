package com.pelvanix.model.cisco.aci;

import java.util.ArrayList;
import java.util.List;

public class ACIBridgeDomain extends ACIBase {
    private String context;
    private String epgs;
    private String name;
    private String routerInterfaces;
    private String seg;
    private List<ACISubnet> subnets = new ArrayList<>();
    private String tenant;
    private String vlans;

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getEpgs() {
        return epgs;
    }

    public void setEpgs(String epgs) {
        this.epgs = epgs;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRouterInterfaces() {
        return routerInterfaces;
    }

    public void setRouterInterfaces(String routerInterfaces) {
        this.routerInterfaces = routerInterfaces;
    }

    public String getSeg() {
        return seg;
    }

    public void setSeg(String seg) {
        this.seg = seg;
    }

    public List<ACISubnet> getSubnets() {
        return subnets;
    }

    public void setSubnets(List<ACISubnet> subnets) {
        this.subnets = subnets;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getVlans() {
        return vlans;
    }

    public void setVlans(String vlans) {
        this.vlans = vlans;
    }
}

/*
 * Holds one bridge domain's fields as plain getters and setters on top of ACIBase's id, manager id
 * and name. The related context, endpoint groups, router interfaces and tenant are kept as
 * ACIReference links, while subnets are kept as full ACISubnet objects. The getters return the
 * stored collections themselves, so a caller that adds to one changes this object.
 */
package com.pelvanix.model.cisco.aci;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A Cisco ACI object as the collector sends it (read from JSON).
 */
public class ACIBridgeDomain extends ACIBase {
    private ACIReference context;
    private Collection<ACIReference> epgs = new ArrayList<>();
    private Collection<ACIReference> routerInterfaces = new ArrayList<>();
    private String seg;
    private List<ACISubnet> subnets = new ArrayList<>();
    private ACIReference tenant;
    /**
     * The default LinkedHashSet drops repeated VLAN strings and keeps first-insertion order.
     * setVlans replaces it with whatever Set the caller passes, so those two rules hold only for
     * the default.
     */
    private Set<String> vlans = new LinkedHashSet<>();

    public ACIReference getContext() {
        return context;
    }

    public void setContext(ACIReference context) {
        this.context = context;
    }

    public Collection<ACIReference> getEpgs() {
        return epgs;
    }

    public void setEpgs(Collection<ACIReference> epgs) {
        this.epgs = epgs;
    }

    public Collection<ACIReference> getRouterInterfaces() {
        return routerInterfaces;
    }

    public void setRouterInterfaces(Collection<ACIReference> routerInterfaces) {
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

    public ACIReference getTenant() {
        return tenant;
    }

    public void setTenant(ACIReference tenant) {
        this.tenant = tenant;
    }

    public Set<String> getVlans() {
        return vlans;
    }

    public void setVlans(Set<String> vlans) {
        this.vlans = vlans;
    }
}

/*
 * Carries one VLAN interface record: an address and the state and MAC values as text, plus
 * bandwidth and MTU as primitive ints. The accessors store and return values unchanged.
 */
package com.pelvanix.model.cisco.n5k;

/**
 * A Cisco Nexus object as the collector sends it (read from JSON).
 */
public class InterfaceVlan {
    private String cidr;
    /**
     * The field has a trailing underscore because interface is a reserved word in Java, while the
     * accessors are still named getInterface and setInterface.
     */
    private String interface_;
    private String sviAdminState;
    /**
     * sviBw and sviMtu are primitive ints, so they read 0 when never set, and an unset bandwidth
     * or MTU cannot be told apart from an explicit 0.
     */
    private int sviBw;
    private String sviLineProto;
    private String sviMac;
    private int sviMtu;

    public String getCidr() {
        return cidr;
    }

    public void setCidr(String cidr) {
        this.cidr = cidr;
    }

    public String getInterface() {
        return interface_;
    }

    public void setInterface(String interface_) {
        this.interface_ = interface_;
    }

    public String getSviAdminState() {
        return sviAdminState;
    }

    public void setSviAdminState(String sviAdminState) {
        this.sviAdminState = sviAdminState;
    }

    public int getSviBw() {
        return sviBw;
    }

    public void setSviBw(int sviBw) {
        this.sviBw = sviBw;
    }

    public String getSviLineProto() {
        return sviLineProto;
    }

    public void setSviLineProto(String sviLineProto) {
        this.sviLineProto = sviLineProto;
    }

    public String getSviMac() {
        return sviMac;
    }

    public void setSviMac(String sviMac) {
        this.sviMac = sviMac;
    }

    public int getSviMtu() {
        return sviMtu;
    }

    public void setSviMtu(int sviMtu) {
        this.sviMtu = sviMtu;
    }
}

/*
 * Holds one router interface. Admin and operational status, speed, MTU and physical address are
 * kept as unparsed strings. It also holds links to its bridge domain and context, its IP addresses
 * and VLANs as string lists, and a flag read through isTEP. These are added to ACIBase's id,
 * manager id and name, and each setter stores its argument unchanged.
 */
package com.pelvanix.model.cisco.aci;

import java.util.ArrayList;
import java.util.List;

/**
 * A Cisco ACI object as the collector sends it (read from JSON).
 */
public class ACIRouterInterface extends ACIBase {
    private String administrativeStatus;
    private ACIReference bridgeDomain;
    private ACIReference context;
    private String ifSpeed;
    /**
     * Both string lists start empty and are returned live by their getters. As plain lists they
     * keep duplicates and order, unlike the LinkedHashSet that a bridge domain uses for its VLANs.
     */
    private List<String> ipAddresses = new ArrayList<>();
    /**
     * Speed and MTU are strings, so any numeric use needs parsing by the caller.
     */
    private String mtu;
    private String operationalStatus;
    private String physicalAddress;
    /**
     * This is a primitive boolean, so it reads false when never set and cannot tell an absent
     * value from an explicit false.
     */
    private boolean tEP;
    private List<String> vlans = new ArrayList<>();

    public String getAdministrativeStatus() {
        return administrativeStatus;
    }

    public void setAdministrativeStatus(String administrativeStatus) {
        this.administrativeStatus = administrativeStatus;
    }

    public ACIReference getBridgeDomain() {
        return bridgeDomain;
    }

    public void setBridgeDomain(ACIReference bridgeDomain) {
        this.bridgeDomain = bridgeDomain;
    }

    public ACIReference getContext() {
        return context;
    }

    public void setContext(ACIReference context) {
        this.context = context;
    }

    public String getIfSpeed() {
        return ifSpeed;
    }

    public void setIfSpeed(String ifSpeed) {
        this.ifSpeed = ifSpeed;
    }

    public List<String> getIpAddresses() {
        return ipAddresses;
    }

    public void setIpAddresses(List<String> ipAddresses) {
        this.ipAddresses = ipAddresses;
    }

    public String getMtu() {
        return mtu;
    }

    public void setMtu(String mtu) {
        this.mtu = mtu;
    }

    public String getOperationalStatus() {
        return operationalStatus;
    }

    public void setOperationalStatus(String operationalStatus) {
        this.operationalStatus = operationalStatus;
    }

    public String getPhysicalAddress() {
        return physicalAddress;
    }

    public void setPhysicalAddress(String physicalAddress) {
        this.physicalAddress = physicalAddress;
    }

    public boolean isTEP() {
        return tEP;
    }

    public void setTEP(boolean tEP) {
        this.tEP = tEP;
    }

    public List<String> getVlans() {
        return vlans;
    }

    public void setVlans(List<String> vlans) {
        this.vlans = vlans;
    }
}

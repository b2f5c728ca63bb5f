/*
 * Models one host Ethernet interface of an adaptor: state and identity strings plus a list of
 * DcxVIf children. The accessors copy nothing, so callers share the objects the instance holds.
 */
package com.pelvanix.model.cisco.ucs;

import java.util.ArrayList;
import java.util.List;

/**
 * A Cisco UCS object as the collector sends it (read from JSON).
 */
public class AdaptorHostEthIf {
    private String adminState;
    /**
     * The list starts as an empty ArrayList, so a fresh instance returns an empty list, not null;
     * setDcxVIf replaces the reference and can leave it null.
     */
    private List<DcxVIf> dcxVIf = new ArrayList<>();
    private String ifRole;
    private String ifType;
    private String linkState;
    private String mac;
    /**
     * The MTU is text here, unlike the int MTU on the Nexus interface records, so numeric use
     * needs parsing: Integer.parseInt("9000") gives 9000, but it throws NumberFormatException on
     * null or on non-digits.
     */
    private String mtu;
    private String name;
    private String operState;
    private String peerDn;

    public String getAdminState() {
        return adminState;
    }

    public void setAdminState(String adminState) {
        this.adminState = adminState;
    }

    /**
     * Returns the live list, so adding to or clearing the result changes this object.
     */
    public List<DcxVIf> getDcxVIf() {
        return dcxVIf;
    }

    public void setDcxVIf(List<DcxVIf> dcxVIf) {
        this.dcxVIf = dcxVIf;
    }

    public String getIfRole() {
        return ifRole;
    }

    public void setIfRole(String ifRole) {
        this.ifRole = ifRole;
    }

    public String getIfType() {
        return ifType;
    }

    public void setIfType(String ifType) {
        this.ifType = ifType;
    }

    public String getLinkState() {
        return linkState;
    }

    public void setLinkState(String linkState) {
        this.linkState = linkState;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getMtu() {
        return mtu;
    }

    public void setMtu(String mtu) {
        this.mtu = mtu;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOperState() {
        return operState;
    }

    public void setOperState(String operState) {
        this.operState = operState;
    }

    public String getPeerDn() {
        return peerDn;
    }

    public void setPeerDn(String peerDn) {
        this.peerDn = peerDn;
    }
}

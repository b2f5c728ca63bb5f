/*
 * Holds one record with dn, admin and operational state, peer dn and switch id as strings, plus a
 * list of FabricDceSwSrvPcEp children that each hold an epDn.
 */
package com.pelvanix.model.cisco.ucs;

import java.util.ArrayList;
import java.util.List;

/**
 * A Cisco UCS object as the collector sends it (read from JSON).
 */
public class FabricDceSwSrvPc {
    private String adminState;
    private String dn;
    /**
     * The list starts as an empty ArrayList, so a fresh instance yields an empty list. The getter
     * returns that same list, and the setter replaces the reference, null included.
     */
    private List<FabricDceSwSrvPcEp> fabricDceSwSrvPcEp = new ArrayList<>();
    private String operState;
    private String peerDn;
    /**
     * switchId is text, like the switchId on DcxVc and FabricPath, so equality between them is a
     * plain String comparison.
     */
    private String switchId;

    public String getAdminState() {
        return adminState;
    }

    public void setAdminState(String adminState) {
        this.adminState = adminState;
    }

    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    public List<FabricDceSwSrvPcEp> getFabricDceSwSrvPcEp() {
        return fabricDceSwSrvPcEp;
    }

    public void setFabricDceSwSrvPcEp(List<FabricDceSwSrvPcEp> fabricDceSwSrvPcEp) {
        this.fabricDceSwSrvPcEp = fabricDceSwSrvPcEp;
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

    public String getSwitchId() {
        return switchId;
    }

    public void setSwitchId(String switchId) {
        this.switchId = switchId;
    }
}

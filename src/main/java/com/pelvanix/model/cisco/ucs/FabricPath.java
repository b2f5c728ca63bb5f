/*
 * Groups two child lists under one switch id: DcxVc circuits and FabricPathEp endpoints, each
 * starting empty.
 */
package com.pelvanix.model.cisco.ucs;

import java.util.ArrayList;
import java.util.List;

/**
 * A Cisco UCS object as the collector sends it (read from JSON).
 */
public class FabricPath {
    /**
     * Both lists begin as empty ArrayLists and their getters return them live, so callers can add
     * to them in place; the setters replace the references, null included.
     */
    private List<DcxVc> dcxVc = new ArrayList<>();
    private List<FabricPathEp> fabricPathEp = new ArrayList<>();
    private String switchId;

    public List<DcxVc> getDcxVc() {
        return dcxVc;
    }

    public void setDcxVc(List<DcxVc> dcxVc) {
        this.dcxVc = dcxVc;
    }

    public List<FabricPathEp> getFabricPathEp() {
        return fabricPathEp;
    }

    public void setFabricPathEp(List<FabricPathEp> fabricPathEp) {
        this.fabricPathEp = fabricPathEp;
    }

    public String getSwitchId() {
        return switchId;
    }

    public void setSwitchId(String switchId) {
        this.switchId = switchId;
    }
}

package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The vCenter host proxy switch object as the collector sends it, read from JSON.
 */
public class HostProxySwitch {
    private String dvsUuid;
    private Integer mtu;
    private List<String> pnic = new ArrayList<>();
    private Spec spec;

    public String getDvsUuid() {
        return dvsUuid;
    }

    public void setDvsUuid(String dvsUuid) {
        this.dvsUuid = dvsUuid;
    }

    public Integer getMtu() {
        return mtu;
    }

    public void setMtu(Integer mtu) {
        this.mtu = mtu;
    }

    public List<String> getPnic() {
        return pnic;
    }

    public void setPnic(List<String> pnic) {
        this.pnic = pnic;
    }

    public Spec getSpec() {
        return spec;
    }

    public void setSpec(Spec spec) {
        this.spec = spec;
    }

    /**
     * The vCenter spec object as the collector sends it, read from JSON.
     */
    public static class Spec {
        private DistributedVirtualSwitchHostMemberBacking backing;

        public DistributedVirtualSwitchHostMemberBacking getBacking() {
            return backing;
        }

        public void setBacking(DistributedVirtualSwitchHostMemberBacking backing) {
            this.backing = backing;
        }
    }
}

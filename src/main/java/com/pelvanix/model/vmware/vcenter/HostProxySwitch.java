package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;

public class HostProxySwitch {
    private String dvsUuid;
    private Integer mtu;
    private List<String> pnic = new ArrayList<>();
    private boolean spec;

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

    public boolean getSpec() {
        return spec;
    }

    public void setSpec(boolean spec) {
        this.spec = spec;
    }
}

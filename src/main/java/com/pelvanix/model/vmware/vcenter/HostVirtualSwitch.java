package com.pelvanix.model.vmware.vcenter;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.ArrayList;
import java.util.List;

/**
 * The canonical host virtual switch as the programs store it in the config store.
 */
public class HostVirtualSwitch extends BaseDataEntity {
    private List<String> pnic = new ArrayList<>();
    private List<String> portgroup = new ArrayList<>();

    public List<String> getPnic() {
        return pnic;
    }

    public void setPnic(List<String> pnic) {
        this.pnic = pnic;
    }

    public List<String> getPortgroup() {
        return portgroup;
    }

    public void setPortgroup(List<String> portgroup) {
        this.portgroup = portgroup;
    }
}

package com.pelvanix.model.vmware.vcenter;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * The canonical virtual machine file layout ex file info as the programs store it in the config store.
 */
public class VirtualMachineFileLayoutExFileInfo extends BaseDataEntity {
    private Integer key;

    public Integer getKey() {
        return key;
    }

    public void setKey(Integer key) {
        this.key = key;
    }
}

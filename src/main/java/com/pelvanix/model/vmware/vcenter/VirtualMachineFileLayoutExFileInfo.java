package com.pelvanix.model.vmware.vcenter;

import com.pelvanix.model.core.BaseDataEntity;

public class VirtualMachineFileLayoutExFileInfo extends BaseDataEntity {
    private Integer key;

    public Integer getKey() {
        return key;
    }

    public void setKey(Integer key) {
        this.key = key;
    }
}

package com.pelvanix.model.cisco.core.ucs;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

public class CiscoServerDevice extends BaseDataEntity {
    private Reference chassis;

    public Reference getChassis() {
        return chassis;
    }

    public void setChassis(Reference chassis) {
        this.chassis = chassis;
    }
}

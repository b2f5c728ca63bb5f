package com.pelvanix.model.cisco.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * A canonical physical switch object of the config store.
 */
public class ISwitchPortsParent extends BaseDataEntity {
    private List<Reference> switchPorts = new ArrayList<>();

    public List<Reference> getSwitchPorts() {
        return switchPorts;
    }

    public void setSwitchPorts(List<Reference> switchPorts) {
        this.switchPorts = switchPorts;
    }
}

package com.pelvanix.model.vrni.datasource;

import com.pelvanix.model.vrni.datasource.core.SwitchDataSource;

/**
 * A Cisco switch or router data source, with the WAN types of its interfaces where the user gave
 * them.
 */
public class CiscoSwitchDataSource extends SwitchDataSource {
    private InterfaceTypeMapping interfaceTypeMapping;

    /** @return the WAN types of the interfaces, or null when none were given */
    public InterfaceTypeMapping getInterfaceTypeMapping() {
        return interfaceTypeMapping;
    }

    public void setInterfaceTypeMapping(InterfaceTypeMapping interfaceTypeMapping) {
        this.interfaceTypeMapping = interfaceTypeMapping;
    }
}

package com.pelvanix.model.vmware.nsx.v4_0;

public class VshieldAppConfiguration {
    private ExcludeListConfiguration excludeListConfiguration;

    public ExcludeListConfiguration getExcludeListConfiguration() {
        return excludeListConfiguration;
    }

    public void setExcludeListConfiguration(ExcludeListConfiguration excludeListConfiguration) {
        this.excludeListConfiguration = excludeListConfiguration;
    }
}

package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX vshield app configuration object as the collector sends it, read from JSON.
 */
public class VshieldAppConfiguration {
    private ExcludeListConfiguration excludeListConfiguration;

    public ExcludeListConfiguration getExcludeListConfiguration() {
        return excludeListConfiguration;
    }

    public void setExcludeListConfiguration(ExcludeListConfiguration excludeListConfiguration) {
        this.excludeListConfiguration = excludeListConfiguration;
    }
}

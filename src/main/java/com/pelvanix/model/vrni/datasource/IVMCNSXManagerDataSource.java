package com.pelvanix.model.vrni.datasource;

/**
 * A data source of an NSX manager that may run in a cloud SDDC.
 */
public interface IVMCNSXManagerDataSource {

    /** The clouds an SDDC's NSX manager can run in. */
    enum CloudProviderType {
        VMC
    }

    /** @return the cloud the manager runs in, or null for one on premises */
    CloudProviderType getCloudProviderType();
}

/*
 * Data holder for an AWS manager that links it back to its account manager by reference and
 * carries vendor information about the manager.
 */
package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.VendorInfo;
import com.pelvanix.model.core.BaseManager;
import com.pelvanix.model.core.Reference;

/**
 * A canonical AWS object of the config store.
 */
public class AWSManager extends BaseManager {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSManager.config";
    /**
     * This is the reverse of the account manager's awsManagers set, and nothing here keeps the two
     * in step.
     */
    private Reference accountManager;
    private VendorInfo managerInfo;

    public Reference getAccountManager() {
        return accountManager;
    }

    public void setAccountManager(Reference accountManager) {
        this.accountManager = accountManager;
    }

    public VendorInfo getManagerInfo() {
        return managerInfo;
    }

    public void setManagerInfo(VendorInfo managerInfo) {
        this.managerInfo = managerInfo;
    }
}

package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * A canonical AWS object of the config store.
 */
public class AWSManager extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSManager.config";
    private Reference accountManager;
    private String managerId;

    public Reference getAccountManager() {
        return accountManager;
    }

    public void setAccountManager(Reference accountManager) {
        this.accountManager = accountManager;
    }



    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }

}

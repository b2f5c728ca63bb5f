package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * A canonical AWS object of the config store.
 */
public class AWSManager extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSManager.config";
    private Reference accountManager;
    private List<Reference> associatedManagers = new ArrayList<>();
    private String managerId;

    public Reference getAccountManager() {
        return accountManager;
    }

    public void setAccountManager(Reference accountManager) {
        this.accountManager = accountManager;
    }

    public List<Reference> getAssociatedManagers() {
        return associatedManagers;
    }

    public void setAssociatedManagers(List<Reference> associatedManagers) {
        this.associatedManagers = associatedManagers;
    }

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }

    public void addAssociatedManager(Reference value) {
        if (associatedManagers == null) {
            associatedManagers = new ArrayList<>();
        }
        associatedManagers.add(value);
    }
}

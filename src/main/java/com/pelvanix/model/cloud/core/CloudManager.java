/*
 * A base manager with one extra text field, secondaryId, which is stored and returned as is with
 * no check and is null until set.
 */
package com.pelvanix.model.cloud.core;

import com.pelvanix.model.core.BaseManager;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical public-cloud object of the config store.
 */
public class CloudManager extends BaseManager {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.CloudManager.config";
    private String secondaryId;

    public String getSecondaryId() {
        return secondaryId;
    }

    public void setSecondaryId(String secondaryId) {
        this.secondaryId = secondaryId;
    }
}

/*
 * Keeps the references to the AWS managers of one account manager as a set in insertion order,
 * which callers either replace whole or add to one at a time.
 */
package com.pelvanix.model.aws.core;

import java.util.Set;
import java.util.LinkedHashSet;
import com.pelvanix.model.core.BaseManager;
import com.pelvanix.model.core.Reference;

import java.util.ArrayList;
import java.util.List;

/**
 * A canonical AWS object of the config store.
 */
public class AWSAccountManager extends BaseManager {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSAccountManager.config";
    private Set<Reference> awsManagers = new LinkedHashSet<>();

    public Set<Reference> getAwsManagers() {
        return awsManagers;
    }

    public void setAwsManagers(Set<Reference> awsManagers) {
        this.awsManagers = awsManagers;
    }

    public void addAwsManager(Reference value) {
        // The setter may have stored null, so a new set is made here before adding, and a
        // reference equal to one already held is not added twice.
        if (awsManagers == null) {
            awsManagers = new LinkedHashSet<>();
        }
        awsManagers.add(value);
    }
}

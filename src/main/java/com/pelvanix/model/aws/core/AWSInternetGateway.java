/*
 * Records the VPC references an internet gateway is attached to, in a HashSet that does not keep
 * order and that the getter returns as is.
 */
package com.pelvanix.model.aws.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A canonical AWS object of the config store.
 */
public class AWSInternetGateway extends BaseDataEntity {

    public static final String ENTITY_TYPE = "com.pelvanix.model.core.AWSInternetGateway.config";
    private Set<Reference> vpcs = new HashSet<>();

    public Set<Reference> getVpcs() {
        return vpcs;
    }

    public void setVpcs(Set<Reference> vpcs) {
        this.vpcs = vpcs;
    }
}

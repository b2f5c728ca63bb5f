package com.pelvanix.model.hybridity.vmware.hcx;

import com.pelvanix.model.protobufs.ObjectType;

public class HcxGuidCreator {

    private static final String SEPARATOR = "|";

    /**
     * @return the guid of an HCX object of the given type with this id at an HCX manager
     */
    public String getGuid(ObjectType objectType, String managerId, String id) {
        return managerId + SEPARATOR + objectType.name() + SEPARATOR + id;
    }
}

package com.pelvanix.model.core;

/**
 * An address domain that flows are seen in (an IP domain, a VPC, a transport zone, ...). Each
 * domain of a customer gets a one-char unique identity, by which flows name their domain.
 */
public abstract class FlowContext extends BaseDataEntity {

    /** The domain's short id; '\u0001' and '\u0002' are reserved for the default and invalid domains. */
    private Character uniqueIdentity;

    public Character getUniqueIdentity() {
        return uniqueIdentity;
    }

    public void setUniqueIdentity(Character uniqueIdentity) {
        this.uniqueIdentity = uniqueIdentity;
    }
}

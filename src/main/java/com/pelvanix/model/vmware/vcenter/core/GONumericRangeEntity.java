/*
 * Pairs the reference sgRef with the set of numeric IP ranges stored for it; the class has plain
 * accessors and derives no values.
 */
package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.denormalized.IPNumericRange;
import java.util.LinkedHashSet;
import java.util.Set;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.denormalized.IPNumericRange;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The canonical go numeric range entity as the programs store it in the config store.
 */
public class GONumericRangeEntity extends BaseDataEntity {
    /**
     * A LinkedHashSet, so ranges keep the order they were added in, while a range equal to one
     * already held, as IPNumericRange's equals decides, is kept once.
     */
    private Set<IPNumericRange> ipRanges = new LinkedHashSet<>();
    private Reference sgRef;

    public Set<IPNumericRange> getIpRanges() {
        return ipRanges;
    }

    public void setIpRanges(Set<IPNumericRange> ipRanges) {
        this.ipRanges = ipRanges;
    }

    public Reference getSgRef() {
        return sgRef;
    }

    public void setSgRef(Reference sgRef) {
        this.sgRef = sgRef;
    }
}

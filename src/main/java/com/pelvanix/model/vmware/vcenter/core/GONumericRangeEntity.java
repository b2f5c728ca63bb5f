package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * The canonical go numeric range entity as the programs store it in the config store.
 */
public class GONumericRangeEntity extends BaseDataEntity {
    private List<String> ipRanges = new ArrayList<>();
    private Reference sgRef;

    public List<String> getIpRanges() {
        return ipRanges;
    }

    public void setIpRanges(List<String> ipRanges) {
        this.ipRanges = ipRanges;
    }

    public Reference getSgRef() {
        return sgRef;
    }

    public void setSgRef(Reference sgRef) {
        this.sgRef = sgRef;
    }
}

package com.pelvanix.model.genericlb.core;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.HashSet;
import java.util.Set;

public class VirtualServerNIC extends BaseDataEntity {
    private Set<Integer> subTypes = new HashSet<>();
    private String vsRef;

    public Set<Integer> getSubTypes() {
        return subTypes;
    }

    public void setSubTypes(Set<Integer> subTypes) {
        this.subTypes = subTypes;
    }

    public String getVsRef() {
        return vsRef;
    }

    public void setVsRef(String vsRef) {
        this.vsRef = vsRef;
    }
}

package com.pelvanix.model.vmware.vcenter;

import java.util.ArrayList;
import java.util.List;

/**
 * The vCenter virtual machine summary object as the collector sends it, read from JSON.
 */
public class VirtualMachineSummary {
    private List<CustomFieldStringValue> customValue = new ArrayList<>();

    public List<CustomFieldStringValue> getCustomValue() {
        return customValue;
    }

    public void setCustomValue(List<CustomFieldStringValue> customValue) {
        this.customValue = customValue;
    }
}

package com.pelvanix.model.vmware.policymanager.core;

import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SecurityGroupRuntime;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpAddressRange;
import com.pelvanix.model.core.ScopeType;
import com.pelvanix.model.core.system.ModelKey;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical policy groups runtime as the programs store it in the config store.
 */
public class PolicyGroupsRuntime extends SecurityGroupRuntime {

    public void addIp(IpAddress value) {
        getIps().add(value);
    }

    public void addIpRange(IpAddressRange value) {
        getIpRanges().add(value);
    }
}

/*
 * Resolves a flow's source and destination lookup domains from the workload domain ids that the
 * flow's context data already carries, mapping each id through the layer 3 helper.
 */
package com.pelvanix.programs.flow.lookup;

import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.programs.utils.Layer3DomainHelper;

import javax.annotation.Nullable;

public final class FlowAttributeBasedLookupDomainFinder implements LookupDomainFinder {

    private final Layer3DomainHelper l3DomainHelper;

    public FlowAttributeBasedLookupDomainFinder(Layer3DomainHelper l3DomainHelper) {
        this.l3DomainHelper = l3DomainHelper;
    }

    /**
     * Returns null instead of a partial pair when either id is missing or zero, which is why the
     * result is marked nullable.
     */
    @Override
    @Nullable
    public final WorkloadLookupDomain getLookupDomain(int cid, long ts, FlowContextData contextData) {
        if (contextData.workloadDomain == null || !contextData.workloadDomain.hasSrcWorkloadDomain()
            || !contextData.workloadDomain.hasDstWorkloadDomain()) {
            return null;
        }
        if (contextData.workloadDomain.getSrcWorkloadDomain() == 0 || contextData.workloadDomain.getDstWorkloadDomain() == 0) {
            return null;
        }

        // Each id is cast to char before the lookup, and the two lookups do not depend on each
        // other.
        ModelKey srcLookupDomain = l3DomainHelper.getL3ForUniqueIdentity(cid, ts, (char) contextData.workloadDomain.getSrcWorkloadDomain());
        ModelKey dstLookupDomain = l3DomainHelper.getL3ForUniqueIdentity(cid, ts, (char) contextData.workloadDomain.getDstWorkloadDomain());
        return new WorkloadLookupDomain(srcLookupDomain, dstLookupDomain);
    }
}

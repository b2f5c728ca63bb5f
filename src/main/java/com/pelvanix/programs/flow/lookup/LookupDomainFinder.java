/*
 * Declares how a flow's source and destination lookup domains are resolved, together with the
 * value types passed in and returned. An implementation receives the customer id, a timestamp and
 * a FlowContextData, and returns a WorkloadLookupDomain pair. One implementation reads domain ids
 * carried in the flow, and another searches the context domain's hierarchy for each IP.
 */
package com.pelvanix.programs.flow.lookup;

import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.flow.base.WorkloadDomain;

import java.util.Objects;

public interface LookupDomainFinder {
    WorkloadLookupDomain getLookupDomain(int cid, long ts, FlowContextData contextData) throws Exception;

    /**
     * An immutable pair with value equality on both keys. Either key may be null, since
     * Objects.equals and Objects.hash accept nulls.
     */
    final class WorkloadLookupDomain {
        public final ModelKey srcLookupDomain;
        public final ModelKey dstLookupDomain;

        public WorkloadLookupDomain(ModelKey srcLookupDomain, ModelKey dstLookupDomain) {
            this.srcLookupDomain = srcLookupDomain;
            this.dstLookupDomain = dstLookupDomain;
        }

        @Override
        public String toString() {
            return "WorkloadLookupDomain{" +
                "srcLookupDomain=" + srcLookupDomain +
                ", dstLookupDomain=" + dstLookupDomain +
                '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            WorkloadLookupDomain that = (WorkloadLookupDomain) o;
            return Objects.equals(srcLookupDomain, that.srcLookupDomain) &&
                Objects.equals(dstLookupDomain, that.dstLookupDomain);
        }

        @Override
        public int hashCode() {
            return Objects.hash(srcLookupDomain, dstLookupDomain);
        }
    }

    /**
     * The fields are package-private, so only classes in this package read them. srcIp and dstIp
     * hold IPv4 addresses in the int form that IpAddressUtils.intToIp converts.
     */
    final class FlowContextData {
        final WorkloadDomain workloadDomain;
        final ModelKey context;
        final int srcIp;
        final int dstIp;

        public FlowContextData(WorkloadDomain workloadDomain, ModelKey context, int srcIp, int dstIp) {
            this.workloadDomain = workloadDomain;
            this.context = context;
            this.srcIp = srcIp;
            this.dstIp = dstIp;
        }
    }
}

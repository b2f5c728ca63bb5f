/*
 * Contract for finding a hybrid domain's peer domains and the local and peered subnets reachable
 * through one domain's connection.
 */
package com.pelvanix.programs.layer3;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.system.ModelKey;

import java.util.HashSet;
import java.util.Set;

public interface IHybridDomainSubnetsProvider {

    Set<ModelKey> getPeers(ModelKey domainMk) throws Exception;

    Result getDomainSubnets(final ModelKey domainMk) throws Exception;

    class Result {
        public final ModelKey flowContext;
        public final String connectionId;
        public final Set<IpAddress> localSubnets = new HashSet<>();
        public final Set<IpAddress> peeredSubnets = new HashSet<>();

        /**
         * Null or empty subnet arguments are ignored. Otherwise their elements are copied into
         * this result's own sets, so both sets are never null and are independent of the caller's
         * collections.
         */
        public Result(final ModelKey flowContext,
                final String connectionId,
                final Set<IpAddress> localSubnets,
                final Set<IpAddress> peeredSubnets) {
            this.flowContext = flowContext;
            this.connectionId = connectionId;
            if (NullOrEmpty.isFalse(localSubnets)) {
                this.localSubnets.addAll(localSubnets);
            }

            if (NullOrEmpty.isFalse(peeredSubnets)) {
                this.peeredSubnets.addAll(peeredSubnets);
            }
        }

    }
}

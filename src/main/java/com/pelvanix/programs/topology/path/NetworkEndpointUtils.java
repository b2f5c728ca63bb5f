/*
 * Resolves the NAT domain reference for an interface, or the customer's global NAT domain when no
 * specific one is found. Both lookups go through the EPSelectorFacade, so the helper keeps no
 * state of its own. It also holds a model-key suffix constant.
 */
package com.pelvanix.programs.topology.path;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.Reference;

/* Common NE functions
 */

public class NetworkEndpointUtils {

    public static final String L2_MK_SUFFIX = "_l2_mk";

    /**
     *
     * @param nic nic
     * @param selectorContext selectorContext
     * @return resolved natDomain
     * @throws Exception Exception
     */
    public Reference getNatDomain(NumberedNetworkInterface nic, EPSelectorFacade selectorContext) throws Exception {
        if (null != nic && null != nic.getLayer2Network()) {
            Reference natRef = nic.getLayer2Network();
            Layer2Network l2Network = (Layer2Network) selectorContext.getSession()
                    .get(natRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
                    .get();
            if (null != l2Network && null != l2Network.getNatDomain()) {
                return l2Network.getNatDomain();
            }

        }
        return new Reference(selectorContext.getL3DomainHelper().getGlobalNatDomain(nic.getModelKey().getCustomerId()));
    }

    /**
     *
     * @param customerId customer id
     * @param selectorContext selectorContext
     * @return natdomain
     */
    public Reference getGlobalNatDomain(int customerId, EPSelectorFacade selectorContext) {
        return new Reference(selectorContext.getL3DomainHelper().getGlobalNatDomain(customerId));
    }
}

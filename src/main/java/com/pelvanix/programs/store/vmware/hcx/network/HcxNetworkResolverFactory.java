/*
 * Picks the network resolver for an HCX network type and hands it the factory's customer id and
 * session. A new resolver is built on every call, so no resolver is shared between calls.
 */
package com.pelvanix.programs.store.vmware.hcx.network;

import com.pelvanix.model.hybridity.vmware.hcx.NetworkType;
import com.pelvanix.storage.session.ISession;

public class HcxNetworkResolverFactory {
  private final int customerId;
  private final ISession session;

  public HcxNetworkResolverFactory(final int customerId, final ISession session) {
    this.customerId = customerId;
    this.session = session;
  }

  public IHcxNetworkResolver getHcxNetworkResolver(final NetworkType networkType) {
    switch (networkType) {
      case dvpg:
        return new HcxDVPGNetworkResolver(customerId, session);

      case NsxtSegment:
        return new HcxNsxtSegmentNetworkResolver(customerId, session);

      case VirtualWire:
      case virtualNetwork:
        return new HcxVirtualWireNetworkResolver(customerId, session);

      // Any other network type throws IllegalArgumentException; a null networkType fails earlier
      // with a NullPointerException from the switch.
      default:
        throw new IllegalArgumentException(
            String.format(
                "Network Resolver is not present for networkType = %s", networkType.toString()));
    }
  }
}

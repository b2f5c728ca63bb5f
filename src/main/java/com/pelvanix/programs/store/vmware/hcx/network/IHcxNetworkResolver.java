/*
 * Turns an HCX network id and layer-2 id under a compute manager into a network reference.
 */
package com.pelvanix.programs.store.vmware.hcx.network;

import com.pelvanix.model.core.Reference;

public interface IHcxNetworkResolver {
  Reference resolveNetwork(String networkId, String layer2Id, Reference computeManagerRef)
      throws Exception;
}

/*
 * Maps an HCX network of type NsxtSegment to a reference for a policy manager segment. It finds
 * the NSX policy manager tied to the given compute manager, builds the segment GUID from that
 * policy manager's object GUID and the HCX network id, and wraps the GUID in a reference. A
 * missing policy manager stops resolution with a RuntimeException.
 */
package com.pelvanix.programs.store.vmware.hcx.network;

import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.hybridity.vmware.hcx.NetworkType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.policymanager.core.NSXPolicyManager;
import com.pelvanix.programs.layer2.Layer2Utils;
import com.pelvanix.programs.store.vmware.vcpolicymanagermappings.PolicyManagerMappingFunctions;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

public class HcxNsxtSegmentNetworkResolver implements IHcxNetworkResolver {
  private final int customerId;
  private final ISession session;
  private final SessionUtils sessionUtils;

  public HcxNsxtSegmentNetworkResolver(final int customerId, final ISession session) {
    this.customerId = customerId;
    this.session = session;
    sessionUtils = new SessionUtils(session);
  }

  @Override
  public Reference resolveNetwork(
      final String networkId, final String layer2Id, final Reference computeManagerRef)
      throws Exception {
    final PolicyManagerMappingFunctions managerMappingFunctions =
        new PolicyManagerMappingFunctions(session);
    final NSXPolicyManager policyManager =
        managerMappingFunctions.getPolicyManagerForVMCVCenter(customerId, computeManagerRef);
    if (policyManager == null) {
      throw new RuntimeException(
          String.format(
              "Cannot get network for type=%s and id=%s as policymanager is null for computeManager modelKey=%s",
              NetworkType.NsxtSegment, networkId, computeManagerRef.getModelKey()));
    }
    // Unlike the DVPG and virtual wire resolvers, the GUID takes networkId as the segment id,
    // scoped by the policy manager's object GUID.
    String policySegmentGuid =
        Layer2Utils.getLayer2NetworkGuid(
            policyManager.getObjectGuid(),
            ILayer2Network.BackingNetworkType.POLICYSEGMENT,
            networkId); // Reference Guid
    // The customer id is taken from the compute manager's model key, not from the constructor's
    // customerId field, so the segment reference is placed under the same customer as the compute
    // manager.
    return sessionUtils.createRef(
        computeManagerRef.getModelKey().getCustomerId(),
        policySegmentGuid,
        ObjectType.POLICYMANAGER_SEGMENT);
  }
}

/*
 * Maps an HCX network of type VirtualWire or virtualNetwork to a VxLAN layer-2 network reference.
 * It loads the compute manager named by computeManagerRef, takes its manager id, and builds the
 * virtual wire GUID from that id and layer2Id.
 */
package com.pelvanix.programs.store.vmware.hcx.network;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseManager;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.hybridity.vmware.hcx.NetworkType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.layer2.Layer2Utils;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

public class HcxVirtualWireNetworkResolver implements IHcxNetworkResolver {
  private final int customerId;
  private final ISession session;
  private final SessionUtils sessionUtils;

  public HcxVirtualWireNetworkResolver(final int customerId, final ISession session) {
    this.customerId = customerId;
    this.session = session;
    sessionUtils = new SessionUtils(session);
  }

  @Override
  public Reference resolveNetwork(
      final String networkId, final String layer2Id, final Reference computeManagerRef)
      throws Exception {
    // The manager is read through its canonical property; a null result is reported below as a
    // RuntimeException carrying the model key.
    final BaseManager computeManager =
        (BaseManager)
            session
                .get(computeManagerRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
                .get();
    if (computeManager == null) {
      throw new RuntimeException(
          String.format(
              "Cannot get network for type=%s and id=%s as compute manager is null for modelKey=%s",
              NetworkType.VirtualWire, networkId, computeManagerRef.getModelKey()));
    }
    final String computeManagerId = computeManager.getManagerId();
    // networkId appears only in the error message; the GUID depends on the manager id and
    // layer2Id, so the same layer2Id under two managers yields two different GUID inputs.
    return sessionUtils.createRef(
        customerId,
        Layer2Utils.getLayer2NetworkGuid(
            computeManagerId, ILayer2Network.BackingNetworkType.VIRTUAL_WIRE, layer2Id),
        ObjectType.VXLAN_L2_NETWORK);
  }
}

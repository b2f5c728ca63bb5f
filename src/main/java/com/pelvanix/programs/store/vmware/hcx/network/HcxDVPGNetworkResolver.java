/*
 * Maps an HCX network of type dvpg to a reference for the layer-2 network that backs its
 * distributed virtual portgroup. resolveNetwork loads the compute manager from the session and
 * looks up the DVPG associated with networkId under that manager's id. It then loads the DVPG and
 * picks the layer-2 object type and GUID from the DVPG's backing network type. Each missing piece
 * stops resolution with an exception naming the network id and the key that failed.
 */
package com.pelvanix.programs.store.vmware.hcx.network;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseManager;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.hybridity.vmware.hcx.NetworkType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.layer2.Layer2Utils;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.Set;

public class HcxDVPGNetworkResolver implements IHcxNetworkResolver {
  private final int customerId;
  private final ISession session;
  private final SessionUtils sessionUtils;
  /**
   * Built from the same session as the resolver; used only to find the DVPG linked to the HCX
   * network id.
   */
  private final EntityAssociationService entityAssociationService;

  public HcxDVPGNetworkResolver(final int customerId, final ISession session) {
    this.customerId = customerId;
    this.session = session;
    sessionUtils = new SessionUtils(session);
    entityAssociationService = new EntityAssociationService(session);
  }

  @Override
  public Reference resolveNetwork(
      final String networkId, final String layer2Id, final Reference computeManagerRef)
      throws Exception {
    // The compute manager is needed for its manager id, which scopes the association lookup and,
    // for VxLAN backing, also forms the layer-2 GUID.
    final BaseManager computeManager =
        (BaseManager)
            session
                .get(computeManagerRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
                .get();
    if (computeManager == null) {
      throw new RuntimeException(
          String.format(
              "Cannot get network for type=%s and id=%s as compute manager is null for modelKey=%s",
              NetworkType.dvpg, networkId, computeManagerRef.getModelKey()));
    }

    final String computeManagerId = computeManager.getManagerId();
    // The association lookup is keyed by customer, HCX network id, DVPG type and manager id; a
    // null or empty result means no DVPG is linked to this network.
    final Set<Reference> dvpgRef =
        entityAssociationService.getAssociatedReferences(
            customerId, networkId, ObjectType.DVPG, computeManagerId);
    if (NullOrEmpty.isTrue(dvpgRef)) {
      throw new RuntimeException(
          String.format(
              "Cannot get network for type=%s and id=%s with  managerId=%s as DVPG is not found for it. ",
              NetworkType.dvpg, networkId, computeManagerId));
    }

    // When the association returns more than one reference, only the first one the set's iterator
    // yields is loaded and used.
    final DistributedVirtualPortgroupData dvpg =
        (DistributedVirtualPortgroupData)
            session
                .get(
                    dvpgRef.iterator().next().getModelKey(),
                    BaseCoreEntity.PropertyName._canonical.name())
                .get();

    if (dvpg == null) {
      throw new RuntimeException(
          String.format(
              "Cannot get network for type=%s and id=%s as dvpg is null for modelKey=%s",
              NetworkType.dvpg, networkId, dvpgRef.iterator().next().getModelKey()));
    }
    // Get the backing network GUID and type
    switch (dvpg.getPortgroupBackingNetworkType()) {
      // For VLAN backing, the GUID inputs are a fixed fabric name, the VLAN type and layer2Id, so
      // the compute manager does not take part; two managers reporting the same layer2Id give the
      // same inputs.
      case VLAN:
        return sessionUtils.createRef(
            customerId,
            Layer2Utils.getLayer2NetworkGuid(
                "default-layer2-fabric",
                ILayer2Network.BackingNetworkType.VLAN,
                layer2Id),
            ObjectType.VLAN_L2_NETWORK);
      // VxLAN backing is resolved as a virtual wire scoped by the compute manager id, with the
      // same GUID inputs and object type that HcxVirtualWireNetworkResolver uses.
      case VxLAN:
        return sessionUtils.createRef(
            customerId,
            Layer2Utils.getLayer2NetworkGuid(
                computeManagerId, ILayer2Network.BackingNetworkType.VIRTUAL_WIRE, layer2Id),
            ObjectType.VXLAN_L2_NETWORK);
      // Any other backing type is rejected with IllegalArgumentException rather than returning a
      // reference.
      default:
        throw new IllegalArgumentException(
            String.format(
                "Cannot get network for type=%s and id=%s as dvpg  has unsupported backing network for modelKey=%s",
                NetworkType.dvpg, networkId, dvpgRef.iterator().next().getModelKey()));
    }
  }
}

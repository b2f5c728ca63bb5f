/*
 * Converts one NSX VirtualInterface record into an AWS DX tunnel entity and a BGP peering config
 * entity, and links them to the tier-0 router, the VMC DX connection and the manager. transform
 * parses the JSON and fills the tunnel. It then calls updateVmcAWSDxConnection to attach the
 * tunnel to its connection and report the connection's tunnel count to the limits event service.
 * Next, createPeeringConfigEntity builds the local peering config, its neighbor link and
 * inventory-change messages. Messages go into the caller's shared sdms list, and the entities are
 * returned as connection, tunnel, then peering config.
 */
package com.pelvanix.programs.store.vmware.policymanager.directconnect;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.vmware.nsx_vmc_app.model.VirtualInterface;
import com.pelvanix.events.EntityLimitsBasedEventGeneratorService;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.hybridconnect.AWSDxTunnelState;
import com.pelvanix.model.core.hybridconnect.PeeringState;
import com.pelvanix.model.core.hybridconnect.aws.AWSDxTunnel;
import com.pelvanix.model.core.hybridconnect.aws.GenericRouterDxPeeringConfig;
import com.pelvanix.model.core.hybridconnect.aws.VmcAWSDxConnection;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.CustomEventInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.policymanager.KeyValue;
import com.pelvanix.model.vmware.policymanager.PolicyManagerEntity;
import com.pelvanix.model.vmware.policymanager.core.BasePolicyCoreEntity;
import com.pelvanix.model.vmware.policymanager.core.NSXPolicyManager;
import com.pelvanix.programs.store.common.hybridconnection.GenericDxPeeringConfigService;
import com.pelvanix.programs.store.vmware.policymanager.BaseNsxPolicyStoreConfigProgram;
import com.pelvanix.programs.store.vmware.policymanager.deserializers.PolicyManagerCustomObjectMapper;
import com.pelvanix.storage.session.InventoryUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Store program transforming the entity: VirtualInterface.
 */
public class VmcAWSVifConfigStoreProgram extends BaseNsxPolicyStoreConfigProgram {

  /**
   * Returns the DX connection, tunnel and peering config in that order, and appends to sdms the
   * inventory-change, limits, colo-router and BGP-down event messages; any exception is logged and
   * rethrown unchecked.
   */
  @Override
  protected List<IEntity> transform(
      BasePolicyCoreEntity bvo, int customerId, List<SelfDescribingMessageDO> sdms) {
    List<IEntity> ret = new ArrayList<>();
    PolicyManagerEntity policyManagerEntity = bvo.getVendorObject();

    logger.info("Starting transform for {} customerId {}",
        policyManagerEntity.getEntityId(), customerId);

    Reference managerRef = getManagerRef(bvo, customerId);
    try {
      VirtualInterface vifObj =
          PolicyManagerCustomObjectMapper.SINGLETON_INSTANCE.readValue(
              bvo.getVendorObject().getEntityData(),
              VirtualInterface.class);
      List<KeyValue> associatedEntities = policyManagerEntity.getAssociatedEntities();

      // The tunnel GUID is built from the object type, manager id and VIF id, so a repeated
      // transform of the same VIF on the same manager asks getOrCreateObject for the same GUID.
      String dxTunnelGuid = getGuidCreator().createGuid(ObjectType.AWS_DX_TUNNEL,
          bvo.getVendorObject().getManagerId(), vifObj.getId());

      AWSDxTunnel oldDxTunnel = sessionUtils.<AWSDxTunnel>get(customerId, dxTunnelGuid,
          ObjectType.AWS_DX_TUNNEL, BaseCoreEntity.PropertyName._canonical.name()).get();

      AWSDxTunnel dxTunnel = sessionUtils.getOrCreateObject(customerId, dxTunnelGuid,
          ObjectType.AWS_DX_TUNNEL, BaseCoreEntity.PropertyName._canonical.name());

      // iterator().next() throws NoSuchElementException when no associated entry has key tier0Id,
      // which the catch below rethrows; with several such entries only the first is used.
      KeyValue tier0Kv = associatedEntities.stream().filter(kv -> "tier0Id".equals(kv.getKey()))
          .iterator().next();

      String tier0Guid = getGuidCreator().createGuid(ObjectType.LOGICAL_ROUTER,
          bvo.getVendorObject().getManagerId(), tier0Kv.getValue());
      Reference t0ref = sessionUtils.createRef(customerId, tier0Guid, ObjectType.LOGICAL_ROUTER);

      dxTunnel.setVendorId(vifObj.getId());
      dxTunnel.setName(vifObj.getName());
      if (vifObj.getMtu() != null) {
        dxTunnel.setMtu(vifObj.getMtu().intValue());
      }
      dxTunnel.setDxConnectionId(vifObj.getDirectConnectId());

      // Enum valueOf needs the VIF state string to match a constant name exactly, otherwise it
      // throws IllegalArgumentException and the whole transform fails.
      dxTunnel.setDxTunnelState(AWSDxTunnelState.valueOf(vifObj.getState()));

      // As with tier0Id, a missing VMC_ASN entry makes next() throw; the same value later becomes
      // the local ASN of the peering config.
      KeyValue asnKv = associatedEntities.stream().filter(kv -> "VMC_ASN".equals(kv.getKey()))
          .iterator().next();

      // The connection is keyed by the VMC_ASN value, not by the VIF's DirectConnectId, so all
      // VIFs sharing that ASN on a manager attach to one connection.
      String dxConnectionGuid = getGuidCreator().createGuid(ObjectType.VMC_AWS_DX_CONNECTION,
          bvo.getVendorObject().getManagerId(), asnKv.getValue());
      Reference dxConnectionRef = sessionUtils.createRef(customerId, dxConnectionGuid,
          ObjectType.VMC_AWS_DX_CONNECTION);

      dxTunnel.setDxConnection(dxConnectionRef);

      dxTunnel.setManager(getManagerRef(bvo, customerId));

      dxTunnel.setGatewayRouter(t0ref);

      // Needs the tunnel GUID to exist, and puts the connection into ret before the tunnel and
      // peering config are added.
      updateVmcAWSDxConnection(dxConnectionRef, dxTunnel, ret, sdms, managerRef);

      // Integer.valueOf throws NumberFormatException on a non-numeric remote ASN; the remote IP is
      // stored as a single /32 endpoint.
      dxTunnel.setRemoteAsn(Integer.valueOf(vifObj.getRemoteAsn()));
      dxTunnel.setRemoteIp(IpAddress.create(vifObj.getRemoteIp(), 32,
          IPAddressType.ENDPOINT));

      GenericRouterDxPeeringConfig peeringConfig = createPeeringConfigEntity(bvo, customerId,
          vifObj, dxTunnel, Integer.valueOf(asnKv.getValue()), sdms);

      // once object creation is done, we create an sdm to open or close the bgp status down event
      CustomEventInfo.OperationType operationType = (peeringConfig.getPeeringStatus() == PeeringState.DOWN) ?
          CustomEventInfo.OperationType.OPEN : CustomEventInfo.OperationType.CLOSE;

      // The open or close event is keyed on the tunnel, so each run either raises or clears the
      // BGP-down event for this one tunnel.
      generateCustomEventSdm(dxTunnel, customerId, ObjectType.AWS_DX_TUNNEL,
          ObjectType.HybridConnectBgpStatusDownEvent, operationType, sdms);

      ret.add(dxTunnel);
      ret.add(peeringConfig);

      return ret;
    } catch (Exception ex) {
      logger.error("Error transforming VMC AWS DX  VIF Configuration for customer {} ", customerId,
          ex);
      // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked ones in a
      // RuntimeException.
      throw Throwables.propagate(ex);
    }
  }

  /**
   * Builds the local peering config for the VIF, points it at the tunnel and at the remote peer,
   * and swaps the tunnel's config link while recording the change as a message.
   */
  private GenericRouterDxPeeringConfig createPeeringConfigEntity(BasePolicyCoreEntity bvo,
                                                                 int customerId, VirtualInterface
                                                                     vifObj, AWSDxTunnel dxTunnel,
                                                                 int localAsn,
                                                                 List<SelfDescribingMessageDO> sdms)
      throws Exception {
    // The GUID comes from local ASN and local IP only, so two VIFs with the same pair share one
    // peering config entity.
    String peeringConfigGuid = GuidUtils
        .getPeeringConfigGuid(localAsn, vifObj.getLocalIp());

    GenericRouterDxPeeringConfig peeringConfig = sessionUtils
        .getOrCreateObject(customerId, peeringConfigGuid, ObjectType.GENERIC_ROUTER_DX_PEERING_CONFIG, BaseCoreEntity.PropertyName._canonical.name());

    peeringConfig.setManager(getManagerRef(bvo, customerId));
    peeringConfig.setName(String.format("%s-%s", Integer.toString(localAsn), vifObj.getLocalIp()));
    peeringConfig.setAsn(localAsn);
    peeringConfig.setIp(IpAddress.create(vifObj.getLocalIp(), 32, IPAddressType.ENDPOINT));
    // BGP status must match a PeeringState constant name exactly, or valueOf throws.
    peeringConfig.setPeeringStatus(PeeringState.valueOf(vifObj.getBgpStatus()));

    Reference dxTunnelRef = sessionUtils.createRef(customerId, dxTunnel.getObjectGuid(),
        ObjectType.AWS_DX_TUNNEL);

    peeringConfig.setRoutingEntity(dxTunnelRef);

    // The neighbor GUID is derived the same way from the remote ASN and IP, and the same pair is
    // passed to the colo-router service below.
    String peerGuid = GuidUtils
        .getPeeringConfigGuid(Integer.valueOf(vifObj.getRemoteAsn()), vifObj.getRemoteIp());
    Reference neighborRef = sessionUtils
        .createRef(customerId, peerGuid, ObjectType.GENERIC_ROUTER_DX_PEERING_CONFIG);

    // Copies the existing neighbors into a new set before adding, so neighbors added earlier are
    // kept and an equal reference is not stored twice.
    Set<Reference> neighbors = new HashSet<>(peeringConfig.getNeighborConfig());
    neighbors.add(neighborRef);
    peeringConfig.setNeighborConfig(neighbors);

    Reference peeringConfigRef = sessionUtils
        .createRef(customerId, peeringConfigGuid, ObjectType.GENERIC_ROUTER_DX_PEERING_CONFIG);

    Set<ModelKey> oldTunnelConfigMk = new HashSet<>();
    if (dxTunnel.getDxTunnelConfig() != null) {
      oldTunnelConfigMk.add(dxTunnel.getDxTunnelConfig().getModelKey());
    }
    // Reports the move from the tunnel's previous config key to this peering config's key as an
    // inventory change message.
    sdms.add(new InventoryUtils(this.session)
        .getInventoryChangeSDMForMks(oldTunnelConfigMk, Collections
        .singleton(peeringConfigRef.getModelKey()), this.getClass().getName()));

    dxTunnel.setDxTunnelConfig(peeringConfigRef);

    // create the peering config of the remote colo router and add its sdm to sdms
    GenericDxPeeringConfigService peeringConfigService = new GenericDxPeeringConfigService(customerId, session);
    SelfDescribingMessageDO coloPeeringConfigSdm = peeringConfigService.getPeeringConfigSdmForRemoteColoRouter(
        localAsn, vifObj.getLocalIp(), Integer.valueOf(vifObj.getRemoteAsn()), vifObj.getRemoteIp());

    // add coloPeeringConfigSdm to sdms
    if (coloPeeringConfigSdm != null) {
      // The colo-router message is only queued when the service returns one.
      sdms.add(coloPeeringConfigSdm);
    }
    return peeringConfig;
  }

  /**
   * Adds the tunnel to the connection's tunnel set and emits the limits event for the resulting
   * count; the connection is loaded from the session, so this fails if it is not stored yet.
   */
  private void updateVmcAWSDxConnection(Reference dxConnectionRef, AWSDxTunnel dxTunnel,
                                        List<IEntity> ret, List<SelfDescribingMessageDO> sdms,
                                        Reference managerRef)
      throws Exception {

    // The customer id comes from the connection reference's model key; the session result is then
    // cast to VmcAWSDxConnection and unwrapped with get().
    Reference dxTunnelRef = sessionUtils.createRef(dxConnectionRef.getModelKey().getCustomerId(),
        dxTunnel.getObjectGuid(), ObjectType.AWS_DX_TUNNEL);
    // get the corresponding dxConnection for this dxTunnel being updated
    VmcAWSDxConnection dxConnection = (VmcAWSDxConnection) session.get(dxConnectionRef.getModelKey(),
        BaseCoreEntity.PropertyName._canonical.name()).get();

    // add dxTunnelRef to the tunnels of the dxConnection
    dxConnection.getDxTunnels().add(dxTunnelRef);

    // generate limits exceeding event sdm based on count of dx Tunnels
    generateEntityLimitExceededEvent(sdms, managerRef, dxConnection.getDxTunnels().size());

    // The updated connection is returned so it is stored along with the tunnel.
    ret.add(dxConnection);
  }

  /**
   * Identify all the related entities for the given DX Tunnel entities.
   *
   * @return List of related entities if exists any.
   */
  @Override
  public List<ModelKey> getRelatedEntitiesMk(BaseDataEntity baseDataEntity,
                                             NSXPolicyManager nsxPolicyManager) throws Exception {
    // Fails with IllegalArgumentException for any entity that is not an AWSDxTunnel.
    Preconditions.checkArgument((baseDataEntity instanceof AWSDxTunnel),
        "entity is not a AWS DX tunnel");
    List<ModelKey> relatedEntitiesMk = new ArrayList<>();
    AWSDxTunnel dxTunnel = (AWSDxTunnel) baseDataEntity;

    // add the dxConnection obj as it is a dependency
    relatedEntitiesMk.add(dxTunnel.getDxConnection().getModelKey());

    // add the Sddc for the VMC NSX Manager
    relatedEntitiesMk.addAll(getSddcFromVmcNsxManager(nsxPolicyManager));

    // Holds the tunnel's connection key first, followed by the SDDC keys for the manager.
    return relatedEntitiesMk;
  }


  /**
   * Generate a sdm for Limits exceeded events.
   */
  private void generateEntityLimitExceededEvent(List<SelfDescribingMessageDO> sdms,
                                                Reference managerRef,
                                                int entityCount) throws Exception {
    // The count passed is the connection's tunnel set size after the add, e.g. a fifth distinct
    // tunnel reports 5, measured against the AWS_DX_TUNNEL limit for this manager.
    EntityLimitsBasedEventGeneratorService eventGeneratorService = EntityLimitsBasedEventGeneratorService
        .getDefaultInstance(session);

    eventGeneratorService.processEntityCount(managerRef.getModelKey(), entityCount,
        ObjectType.AWS_DX_TUNNEL, sdms);
  }

}

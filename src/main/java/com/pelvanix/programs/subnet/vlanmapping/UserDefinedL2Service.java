/*
 * Keeps user defined subnets linked to VLAN layer 2 network entities, matched by the subnet's
 * backing network id, for one customer through one session. Each of create, update and delete
 * first adjusts a "UserDefinedLayer2" id association between the backing id and the subnet's model
 * key, then attaches the subnet to its VLAN entity or detaches it. A VLAN entity that is not user
 * defined only is left untouched. Attaching stores the VLAN and the subnet directly. Detaching the
 * last subnet from a user defined only VLAN does not store it; instead a delete message is added
 * to the list returned to the caller.
 */
package com.pelvanix.programs.subnet.vlanmapping;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.NetworkEntityDiscoverySource;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.UserDefinedSubnet;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.VlanLayer2Network;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.layer2.Layer2Utils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.InventoryUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserDefinedL2Service {

  private final static Logger logger=
      LoggerFactory.getLogger(UserDefinedL2Service.class.getName());
  private final ISession session;
  private final int customerId;
  private final InventoryUtils inventoryUtils;

  /**
   * The inventory utilities share this session; they build the delete messages that delete and
   * update return.
   */
  public UserDefinedL2Service(int customerId, ISession session) {
    this.customerId = customerId;
    this.session = session;
    this.inventoryUtils = new InventoryUtils(session);
  }

  /**
   * The association is added before the VLAN step, so it exists even when that step returns null
   * (backing id 0 or a discovered VLAN). In that case the subnet is not stored again and null is
   * returned.
   */
  public final Reference create(UserDefinedSubnet userDefinedSubnet) throws Exception {
    createUserDefinedSubnetIdAssociation(userDefinedSubnet);
    Reference r = createVlanForUserDefinedSubnet(userDefinedSubnet);
    if (r != null) {
      userDefinedSubnet.setL2Network(r);
      session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(),
          userDefinedSubnet, getDebugContext());
    }
    return r;
  }

  /**
   * Returns the delete messages produced when the old VLAN loses its last user defined subnet. The
   * list is empty when the update is skipped or no VLAN was emptied.
   */
  public final List<SelfDescribingMessageDO> update(UserDefinedSubnet old,
      UserDefinedSubnet updated) throws Exception {
    List<SelfDescribingMessageDO> retSdms = Lists.newArrayList();
    if (!shouldProcessUpdate(old, updated)) {
      logger.info("Nothing to update for user defined subnet {} for customer id {}",
            old.getModelKey(), customerId);
      return retSdms;
    }
    updateUserDefinedSubnetIdAssociation(old, updated);
    updateVlanForUserDefinedSubnet(old, updated, retSdms);
    return retSdms;
  }

  /**
   * Returns false only when the backing id is unchanged and the current subnet already points at
   * the VLAN entity derived from that id. Example: old and current both have id 100, and the
   * current L2 key equals the key for the guid built from "default-layer2-fabric", VLAN and "100",
   * so nothing is done. A subnet with no L2 network is always processed.
   */
  private boolean shouldProcessUpdate(UserDefinedSubnet old, UserDefinedSubnet current)
      throws Exception {
    if (old.getBackingNetworkId() == current.getBackingNetworkId()) {
      if (current.getL2Network() != null) {
        // This builds the same guid that createVlanForUserDefinedSubnet gives a new VLAN entity,
        // so the comparison matches entities created there.
        String l2Guid = Layer2Utils.getLayer2NetworkGuid("default-layer2-fabric",
            ILayer2Network.BackingNetworkType.VLAN, Integer.toString(current.getBackingNetworkId()));
        // The object id for the guid is taken from the left value of the returned pair.
        long l2Id = (Long) ((Pair) session.getConfigStore()
            .getOrCreateObjectIdWithStatus(customerId, l2Guid).get()).getLeft();
        //Update only if the user defined entity of the L2 has gotten changed
        ModelKey mk = ModelKey.create(customerId, ObjectType.VLAN_L2_NETWORK_VALUE, l2Id);
        if (current.getL2Network()
            .getModelKey()
            .equals(mk)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * The association is removed before the subnet is detached from its VLAN. The returned list
   * holds a delete message only when the VLAN is left with no user defined subnets.
   */
  public final List<SelfDescribingMessageDO> delete(UserDefinedSubnet userDefinedSubnet)
      throws Exception {
    List<SelfDescribingMessageDO> retSdms = Lists.newArrayList();
    removeUserDefinedSubnetIdAssocation(userDefinedSubnet);
    deleteUserDefinedSubnetFromVlan(userDefinedSubnet, retSdms);
    return retSdms;
  }

  @VisibleForTesting
  final IdAssociationEntity getUserDefinedSubnetIdAssociation(int networkId) throws Exception {
    return getUserDefinedSubnetIdAssociation(Integer.toString(networkId));
  }

  /**
   * Looks up the association stored under the backing id string for the USER_SUBNET type and the
   * "UserDefinedLayer2" name. A null id fails in checkNotNull with a NullPointerException.
   */
  private IdAssociationEntity getUserDefinedSubnetIdAssociation(String networkId)
      throws Exception {
    Preconditions.checkNotNull(networkId);
    EntityAssociationService entityAssocSvc = new EntityAssociationService(session);
    return entityAssocSvc.get(customerId, networkId, ObjectType.USER_SUBNET,
        "UserDefinedLayer2");
  }

  private Reference createUserDefinedSubnetIdAssociation(UserDefinedSubnet userDefinedSubnet)
      throws Exception {
    // Backing id 0 is not checked here, so a subnet without a VLAN is still associated under the
    // key "0".
    int networkId = userDefinedSubnet.getBackingNetworkId();
    EntityAssociationService entityAssocSvc = new EntityAssociationService(session);
    Reference assocEntityRef = entityAssocSvc.add(customerId, userDefinedSubnet.getModelKey(),
        "UserDefinedLayer2", Integer.toString(networkId));
    logger.info("Added association for user defined subnet instance with id {}", assocEntityRef);
    return assocEntityRef;
  }

  private void removeUserDefinedSubnetIdAssocation(UserDefinedSubnet userDefinedSubnet)
      throws Exception {
    EntityAssociationService entityAssocSvc = new EntityAssociationService(session);
    String uuid = Integer.toString(userDefinedSubnet.getBackingNetworkId());
    Reference idAssocRef = entityAssocSvc.remove(customerId, userDefinedSubnet.getModelKey(),
        "UserDefinedLayer2",
        Integer.toString(userDefinedSubnet.getBackingNetworkId()));

    // When remove returns null, safeDelete is skipped and only a warning is logged.
    if (idAssocRef == null) {
      logger.warn("There is no user defined subnet id association for the specified subnet reference {}",
          new Reference(userDefinedSubnet.getModelKey()));
      return;
    }
    entityAssocSvc.safeDelete(customerId, userDefinedSubnet.getModelKey(),
        "UserDefinedLayer2", uuid);
  }

  @VisibleForTesting
  public final Iterable<Reference> getUserDefinedSubnetsForNetworkId(String networkId)
      throws Exception {
    // Returns an empty set when no association exists for the id, so callers can iterate without a
    // null check.
    IdAssociationEntity idAssocEntity = getUserDefinedSubnetIdAssociation(networkId);
    if (idAssocEntity == null) {
      return Collections.<Reference>emptySet();
    }
    return idAssocEntity.getAssociatedEntities();
  }

  private Reference updateUserDefinedSubnetIdAssociation(UserDefinedSubnet old,
      UserDefinedSubnet updated) throws Exception {
    // The new association is added first; if it yields null, the old one is kept as well.
    Reference idAssocRef = createUserDefinedSubnetIdAssociation(updated);
    if (idAssocRef == null) {
      return null;
    }

    // With an unchanged id, the old and new entries use the same association key, so removing the
    // old one could drop what was just added.
    if (old.getBackingNetworkId() != updated.getBackingNetworkId()) {
      logger.info("Removing id association for subnet {}", old.getModelKey());
      removeUserDefinedSubnetIdAssocation(old);
    } else {
      logger.info("Retaining  id association for subnet {} since it already exists",
          old.getModelKey());
    }
    return idAssocRef;
  }

  private Reference createVlanForUserDefinedSubnet(UserDefinedSubnet userDefinedSubnet) throws Exception {
    // Backing id 0 means no VLAN. Nothing is stored, and the null return leaves the subnet's L2
    // network unset.
    if (userDefinedSubnet.getBackingNetworkId() == 0) {
      logger.warn("No VLAN id specified for user defined subnet with CIDR {}. Skipping VLAN creation",
          userDefinedSubnet.getCidr());
      return null;
    }

    VlanLayer2Network vlanL2 = Layer2Utils.getVlanLayer2NetworkForId(customerId,
        userDefinedSubnet.getBackingNetworkId(), session);

    if (vlanL2 != null) {
      // A VLAN that is also known from discovery is not modified, and null is returned.
      if (!Layer2Utils.isLayer2UserDefinedOnly(vlanL2)) {
        logger.info(
            "No VLAN would be created/updated for user defined subnet {} having same network id {}"
                + " as a discovered VLAN {}.",
            userDefinedSubnet.getModelKey(), userDefinedSubnet.getBackingNetworkId(),
            vlanL2.getModelKey());
        return null;
      }
    }
    else {
      logger.info(" Creating VLAN L2 entity for user defined subnet {} since it does not exist",
          userDefinedSubnet.getObjectGuid());
      // A new VLAN spans a single id. Example: backing id 100 gives start 100, end 100, and a guid
      // from the default fabric, the VLAN type and "100".
      Vlan vlan = new Vlan();
      vlan.setStart(userDefinedSubnet.getBackingNetworkId());
      vlan.setEnd(userDefinedSubnet.getBackingNetworkId());
      String vlanLayer2Guid=Layer2Utils.getLayer2NetworkGuid("default-layer2-fabric",
      ILayer2Network.BackingNetworkType.VLAN, Integer.toString(userDefinedSubnet.getBackingNetworkId()));
      vlanL2 = Layer2Utils.createVlanLayer2NetworkWithPrefix(vlan,vlanLayer2Guid);
    }

    // Each set is read, changed and written back through its setter. For an existing VLAN the
    // subnet and CIDR join the sets already there, and a repeat add leaves a set unchanged.
    Set<Reference> userDefinedSubnets = vlanL2.getUserDefinedSubnets();
    userDefinedSubnets.add(new Reference(userDefinedSubnet.getModelKey()));
    vlanL2.setUserDefinedSubnets(userDefinedSubnets);

    Set<NetworkEntityDiscoverySource> discoverySrcs = vlanL2.getL2NetworkDiscoverySource();
    discoverySrcs.add(NetworkEntityDiscoverySource.USER_DEFINED);
    vlanL2.setL2NetworkDiscoverySource(discoverySrcs);

    // The CIDR goes into both the general and the user defined address sets. On delete, it leaves
    // the general set only if discovery does not also report it.
    Set<IpAddress> networkAddrs = vlanL2.getNetworkAddresses();
    networkAddrs.add(userDefinedSubnet.getCidr());
    vlanL2.setNetworkAddresses(networkAddrs);

    Set<IpAddress> udNetworkAddrs = vlanL2.getUserDefinedNetworkAddresses();
    udNetworkAddrs.add(userDefinedSubnet.getCidr());
    vlanL2.setUserDefinedNetworkAddresses(udNetworkAddrs);

    // This is the only store of the VLAN on this path. The returned reference becomes the subnet's
    // L2 network in create and update.
    session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), vlanL2, getDebugContext());

    return new Reference(vlanL2.getModelKey());
  }

  /**
   * The VLAN is found by this subnet's backing id. A discovered VLAN is left alone, and a missing
   * one only logs an error.
   */
  private void deleteUserDefinedSubnetFromVlan(UserDefinedSubnet userDefinedSubnet,
      List<SelfDescribingMessageDO> retSdms) throws Exception {

    VlanLayer2Network vlanL2 = Layer2Utils.getVlanLayer2NetworkForId(customerId,
        userDefinedSubnet.getBackingNetworkId(), session);
    Reference udsRef = new Reference(userDefinedSubnet.getModelKey());
    if (vlanL2 != null) {
      if (!Layer2Utils.isLayer2UserDefinedOnly(vlanL2)) {
        logger.info(
            "No VLAN would be deleted/updated for user defined subnet {} having same network id {}"
                + " as a discovered VLAN {}.",
            userDefinedSubnet.getModelKey(), userDefinedSubnet.getBackingNetworkId(),
            vlanL2.getModelKey());
        return;
      }

      logger.info(
          "VLAN would be deleted/updated for user defined subnet {} having  network id {} since"
              + " it is only user defined. {}",
          userDefinedSubnet.getModelKey(), userDefinedSubnet.getBackingNetworkId(),
          vlanL2.getModelKey());

      Set<Reference> userDefinedSubnets = vlanL2.getUserDefinedSubnets();
      userDefinedSubnets.remove(udsRef);
      // This must run before the CIDR is removed from the user defined addresses, because it
      // checks that set.
      removeFromNetworkAddrsInL2(userDefinedSubnet, vlanL2);
      Set<IpAddress> udNetworkAddrs = vlanL2.getUserDefinedNetworkAddresses();
      udNetworkAddrs.remove(userDefinedSubnet.getCidr());
      vlanL2.setUserDefinedNetworkAddresses(udNetworkAddrs);
      // While other subnets remain, the trimmed VLAN is stored. When none remain, the VLAN is not
      // stored and a delete message is returned instead.
      if (userDefinedSubnets.size() > 0) {
        vlanL2.setUserDefinedSubnets(userDefinedSubnets);
        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), vlanL2, getDebugContext());
      } else {
        logger.info(
            "Deleting true User defined VLAN Layer2 {} since there are no user defined subnets"
                + " associated.",
            vlanL2.getObjectGuid());
        SelfDescribingMessageDO sdm = inventoryUtils.generateDeleteSDM(vlanL2.getModelKey(),
            UserDefinedL2Service.class.getName());
        retSdms.add(sdm);

      }
      return;
    }
    logger.error("There is no user defined VLAN entity associated with the subnet {}", udsRef);
  }

  private void removeFromNetworkAddrsInL2(UserDefinedSubnet userDefinedSubnet,
      VlanLayer2Network vlanL2) {
    Set<IpAddress> discNetworkAddr = vlanL2.getDiscoveredNetworkAddresses();
    Set<IpAddress> udNetworkAddr = vlanL2.getUserDefinedNetworkAddresses();

    Set<IpAddress> diff = Sets.difference(udNetworkAddr, discNetworkAddr);
    if (diff.contains(userDefinedSubnet.getCidr())) {
      logger.info("Removing network addresses from VLAN  : {}", diff);
      Set<IpAddress> networkAddresses = vlanL2.getNetworkAddresses();
      networkAddresses.remove(userDefinedSubnet.getCidr());
      vlanL2.setNetworkAddresses(networkAddresses);
    }
  }

  private void updateVlanForUserDefinedSubnet(UserDefinedSubnet old, UserDefinedSubnet updated,
      List<SelfDescribingMessageDO> retSdms) throws Exception {
    // The updated subnet is attached before the old one is detached, and the old one is detached
    // only when the backing id changed. If the attach returns null, the old VLAN is still cleaned
    // up.
    Reference r = createVlanForUserDefinedSubnet(updated);
    if (r != null) {
      updated.setL2Network(r);
      session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), updated, getDebugContext());
    }
    // With an unchanged id, the attach above already covers the VLAN, so detaching would remove
    // the subnet just added.
    if (old.getBackingNetworkId() != updated.getBackingNetworkId()) {
      deleteUserDefinedSubnetFromVlan(old, retSdms);
    }
  }

  /**
   * Each store call gets a new context tagged with the runtime class name.
   */
  private DebugContext getDebugContext() {
    return DebugContext.create(this.getClass().getName());
  }
}

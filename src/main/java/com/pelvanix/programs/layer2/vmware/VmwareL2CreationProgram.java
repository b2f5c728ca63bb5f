/*
 * Handles a message carrying one portgroup key and links that portgroup's device L2 switches to a
 * single Layer2 network. The portgroup is loaded from a session versioned at the message
 * timestamp. Its switch type, taken from its first device L2 switch that can be loaded, picks
 * either a VXLAN network or a VLAN/native network to get or create. The network's switch set is
 * then merged and stored, and each of the portgroup's switches is repointed to that network alone
 * and removed from the other networks it referenced. execute sets currentCustomerId and
 * sessionUtils per message, and the helpers read them, so they only work when called from execute.
 */
package com.pelvanix.programs.layer2.vmware;

import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.BaseCoreEntity.PropertyName;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.ManagerRoleType;
import com.pelvanix.model.core.NetworkEntityDiscoverySource;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchType;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.PortgroupBackingNetworkType;
import com.pelvanix.model.vmware.vcenter.core.PortgroupBase;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.model.vmware.vcenter.core.VlanSource;
import com.pelvanix.model.vmware.vcenter.core.VmwareHostDeviceL2Switch;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.programs.layer2.Layer2Utils;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 *         <p>
 *         For a given porgroup create associate DL2s with L2 Networks.
 *         </p>
 */
public class VmwareL2CreationProgram extends BaseSDMProcessor {

  /**
   * Customer id of the message being handled, copied from its model key in execute; store and
   * every Layer2Utils call use it.
   */
  private int currentCustomerId = 0;
  /**
   * Wraps the current message's session; the VXLAN path uses it to build the network's reference.
   */
  private SessionUtils sessionUtils;

  /**
   * Returns absent on every path, or throws; results are written through store calls rather than
   * returned messages.
   */
  @Override
  protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull final SelfDescribingMessageDO inputSDM) {
    logger.info("L2 Computation Message Type {}", inputSDM.getType());
    // Exactly one payload is accepted; zero or several are logged and the message is dropped.
    if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
      logger.error("Payloads size unexpected {}", inputSDM.getPayloadsCount());
      return Optional.absent();
    }

    final ByteString payload = inputSDM.getPayloads(0);
    try {
      final Stopwatch stopwatch = Stopwatch.createStarted();
      final KeyMessage keyMessage = KeyMessage.parseFrom(payload);
      final ModelKey modelKey = ModelKey.create(keyMessage.getKey());
      this.currentCustomerId = modelKey.getCustomerId();
      logger.info("Processing DVPG/StandardPG message key {} ts {}", modelKey.getKey(), keyMessage.getTimeinstant());
      // The session reads the latest data version up to the input timestamp, so every later get
      // and store works against that view.
      final ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(this.configStore, this.dataModel, inputSDM.getTimestamp(), this.changeEventQueue);
      this.sessionUtils = new SessionUtils(session);
      // session.get returns a future, and get() blocks until the entity is loaded; a missing
      // entity yields null, handled below.
      PortgroupBase pg = (PortgroupBase) session.get(modelKey, PropertyName._canonical.name()).get();
      if (pg == null) {
        logger.error("No PG {} found", modelKey);
        return Optional.absent();
      }

      // Null when the portgroup has no device L2 switch that can be loaded, in which case nothing
      // is created.
      SwitchType pgType = getSwitchType(session, pg);
      if (pgType == null) {
        logger.error("No DL2S in pg {}", pg.getModelKey());
        return Optional.absent();
      }

      Layer2Network l2 = null;
      // Logical switches map to VXLAN networks, DVS and standard switches to VLAN or native
      // networks; any other type leaves l2 null and ends the message below.
      switch (pgType) {
      case VMWARE_SWITCH_LOGICAL_SWITCH:
        l2 = getOrCreateVxlanLayer2Network(pg, session);
        break;
      case VMWARE_SWITCH_DVS:
      case VMWARE_SWITCH_STANDARD:
        l2 = getOrCreateVlanBasedL2(pg, session);
        break;
      default:
        logger.error("Unknown switch Type {} for pg {}", pgType, pg.getModelKey());
        break;
      }

      if (l2 == null) {
        logger.info("Falied to create L2 for pg {}", pg.getModelKey());
        return Optional.absent();
      }

      // if l2 already contains same deviceL2switches, then no need to update.
      if (Reference.toModelKeys(l2.getDeviceL2Switches()).containsAll(Reference.toModelKeys(pg.getDeviceL2Switches()))) {
        logger.info("PG {} deviceL2Switches are already associated with l2 {}", pg.getModelKey(), l2.getModelKey());
        store(session, l2);
        return Optional.absent();
      }

      // update the new L2 Network with DeviceL2Switches
      Set<Reference> oldVmwDL2SForL2AndPG = getOldDeviceL2SwitchesForL2AndPG(session, pg, l2);
      // Example: l2 holds {A,B,X}, X was earlier linked through this same portgroup, and the
      // portgroup now lists {A,C}; removing {X} and adding {A,C} gives {A,B,C}.
      final Set<Reference> newDL2Switches = new HashSet<>(l2.getDeviceL2Switches());
      newDL2Switches.removeAll(oldVmwDL2SForL2AndPG);
      newDL2Switches.addAll(pg.getDeviceL2Switches());
      l2.setDeviceL2Switches(newDL2Switches);
      
      store(session, l2);

      // clear their references to old l2 network and add new l2
      for (Reference dl2sRef : pg.getDeviceL2Switches()) {
        // Switches that cannot be loaded are skipped and keep whatever networks they reference.
        VmwareHostDeviceL2Switch deviceL2Switch = (VmwareHostDeviceL2Switch) session.get(dl2sRef.getModelKey(), PropertyName._canonical.name()).get();
        if (deviceL2Switch != null) {
          // Runs before the overwrite on the next line, because it reads the switch's current
          // network list to find the networks to clean.
          clearDL2SFromOldL2(deviceL2Switch, l2, session);
          // Replaces the whole set, so afterwards the switch references only this network.
          deviceL2Switch.setLayer2Networks(Sets.newHashSet(Reference.createCanonicalRef(l2)));
          this.store(session, deviceL2Switch);
        }
      }

      logger.info("Time taken for processing DVPG {} {} ms", modelKey.getKey(), stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
    } catch (Exception e) {
      // Any failure, including a failed load inside a helper, is rethrown unchecked to the caller.
      throw Throwables.propagate(e);
    }
    return Optional.absent();
  }

  /**
   * Loads every VMware device L2 switch of l2 concurrently and sorts it: a switch that cannot be
   * loaded counts as an orphan, and a switch whose DVPG or standard portgroup (chosen by the
   * portgroup's object type) equals pg counts as old. Orphans are removed from l2 in place, and
   * the old references are returned.
   */
  private Set<Reference> getOldDeviceL2SwitchesForL2AndPG(ISession session, PortgroupBase pg, Layer2Network l2) throws Exception {
    // Concurrent sets, because the transform callbacks run on whichever thread completes each
    // load.
    Set<Reference> oldDL2Refs = Sets.newConcurrentHashSet();
    Set<Reference> orphanDL2s = Sets.newConcurrentHashSet();
    
    final List<ListenableFuture<VmwareHostDeviceL2Switch>> list = new ArrayList<>();
    // Caps loads in flight at 1000: each iteration takes a permit before starting a load and
    // blocks when none are left.
    final Semaphore permits = new Semaphore(1000);
    final Set<Reference> vmwDL2Switches = l2.getVmwareDeviceL2Switches();
    logger.info("# of deviceL2Switches in L2 = {} is {}", l2.getModelKey(), vmwDL2Switches.size());
    for(final Reference l2VmwareDl2sRef:vmwDL2Switches){
      permits.acquire(1);
      final ListenableFuture<VmwareHostDeviceL2Switch> f = session.get(l2VmwareDl2sRef.getModelKey(), PropertyName._canonical.name());
      final ListenableFuture<Void> ff = Futures.transform(f, vmwDL2S -> {
        if(vmwDL2S == null) {
          orphanDL2s.add(l2VmwareDl2sRef);
          return null;
        }
        if (pg.getModelKey().getObjectType() == ObjectType.DVPG.getNumber() && 
            vmwDL2S.getDistributedVirtualPortgroup() != null &&
            pg.getModelKey().equals(vmwDL2S.getDistributedVirtualPortgroup().getModelKey())) {
          oldDL2Refs.add(l2VmwareDl2sRef);
        } else if (pg.getModelKey().getObjectType() == ObjectType.STANDARD_PORT_GROUP.getNumber() &&
            vmwDL2S.getStandardPortgroup() != null &&
            pg.getModelKey().equals(vmwDL2S.getStandardPortgroup().getModelKey())) {
          oldDL2Refs.add(l2VmwareDl2sRef);
          }
        return null;
      }, MoreExecutors.directExecutor());
      // The listener is on the transformed future, so the permit is released whether
      // classification succeeds or fails.
      ff.addListener(()-> permits.release(1), MoreExecutors.directExecutor());
      list.add(f);
    }

    // Blocks until all loads finish; a failed load makes get throw, and the orphans are then left
    // in l2.
    Futures.allAsList(list).get();
    logger.info("# of orphan deviceL2Switches in L2 = {} is {}", l2.getModelKey(), orphanDL2s.size());
    orphanDL2s.forEach(l2::removeDeviceL2Switch);
    return oldDL2Refs;
  }

  /**
   * Null entries are dropped first; only the first switch that loads decides the type, and the
   * others are not checked.
   */
  private SwitchType getSwitchType(ISession session, PortgroupBase pg) throws Exception {
    for (Reference dl2sRef : CommonUtils.removeNulls(pg.getDeviceL2Switches())) {
      VmwareHostDeviceL2Switch dl2s = (VmwareHostDeviceL2Switch) session.get(dl2sRef.getModelKey(), PropertyName._canonical.name()).get();
      if (dl2s != null) {
        return dl2s.getType();
      }
    }
    return null;
  }

  /**
   * Follows the portgroup's VC manager to its NSX manager reference; null when the VC manager
   * cannot be loaded or has none.
   */
  private Reference getNSXManagerReference(PortgroupBase pg, ISession session) throws Exception {
    ModelKey vcMK = pg.getManager().getModelKey();
    VCManager vcManager = (VCManager) session.get(vcMK, PropertyName._canonical.name()).get();

    if (vcManager != null && vcManager.getNsxManager() != null) {
      return vcManager.getNsxManager();
    } else {
      logger.error("Failed to find NSX manager for VC {}", vcMK.getKey());
    }

    return null;
  }

  /**
   * The network GUID comes from the manager's native switch key under the "default-layer2-fabric"
   * name with backing NONE, so every call for one manager resolves to the same native network.
   */
  private Layer2Network createL2ForNative(Reference manager, ISession session) throws Exception {
    String nativeL2SwitchKey = ProgramFunctions.getNativeDeviceL2SwitchKey(manager.getObjectGuid());
    String nativeL2Guid = Layer2Utils.getLayer2NetworkGuid("default-layer2-fabric", ILayer2Network.BackingNetworkType.NONE, nativeL2SwitchKey);
    return Layer2Utils.getOrCreateNativeVlanL2(currentCustomerId, nativeL2Guid, session);
  }

  private Layer2Network getOrCreateVlanBasedL2(PortgroupBase dvpg, ISession session) throws Exception {
    PortgroupBackingNetworkType portgroupBackingNetworkType = dvpg.getPortgroupBackingNetworkType();
    Layer2Network newL2 = null;
    // NATIVE backing with TOR-assigned VLANs and exactly one VLAN uses that VLAN's network, and
    // any other NATIVE case falls back to the manager's native network. VLAN backing needs exactly
    // one VLAN; any other count returns null, as do MULTIPLE_VLANS and UNKNOWN.
    switch (portgroupBackingNetworkType) {
    case NATIVE:
      if (VlanSource.TOR.equals(dvpg.getVlanSource()) && (dvpg.getVlans().size() == 1)) {
        // covers native dvs, dvpgs with TOR assigned
        newL2 = Layer2Utils.getOrCreateVlanBasedL2(currentCustomerId, dvpg.getVlans().iterator().next(), session);
      } else {
        newL2 = createL2ForNative(dvpg.getManager(), session);
      }
      break;
    case VLAN:
      if (dvpg.getVlans().size() == 1) {
        newL2 = Layer2Utils.getOrCreateVlanBasedL2(currentCustomerId, dvpg.getVlans().iterator().next(), session);
      } else {
        logger.error("More than 1 vlan for a VLAN based dvpg {}", dvpg.getModelKey());
      }
      break;
    case MULTIPLE_VLANS:
      logger.info("Portgroup backing is Multiple Vlans, skipping l2 creation");
      break;
    case UNKNOWN:
      logger.info("Portgroup backing is not known, skipping l2 creation");
      break;
    default:
      logger.error("Error :: dvpg {} type {} not supported in Vlan ", dvpg.getModelKey(), portgroupBackingNetworkType);
    }
    // For each network returned, VIRTUAL is added to the discovery sources, the set is written
    // back, and user-defined subnets are applied before the caller stores it.
    if (newL2 != null) {
      Set<NetworkEntityDiscoverySource> discoverySrcs = newL2.getL2NetworkDiscoverySource();
      discoverySrcs.add(NetworkEntityDiscoverySource.VIRTUAL);
      newL2.setL2NetworkDiscoverySource(discoverySrcs);
      Layer2Utils.setUserDefinedSubnetsIntoLayer2(currentCustomerId, session, newL2);
    }
    return newL2;
  }

  /**
   * Removes the switch from every other network it references that still lists it; only VLAN and
   * custom L2 networks are stored after the change.
   */
  private void clearDL2SFromOldL2(VmwareHostDeviceL2Switch deviceL2Switch, Layer2Network newL2, ISession session) throws Exception {
    Set<ModelKey> oldL2MKs = Reference.toModelKeys(deviceL2Switch.getLayer2Networks());
    // The target network is excluded so the caller's merge is not undone.
    oldL2MKs.remove(newL2.getModelKey());
    for (ModelKey oldL2MK : oldL2MKs) {
    	Layer2Network layer2Network = (Layer2Network) session.get(oldL2MK, PropertyName._canonical.name()).get();
      if (layer2Network != null && Reference.toModelKeys(layer2Network.getDeviceL2Switches()).contains(deviceL2Switch.getModelKey())) {
                                // remove this DeviceL2Switch
    	  layer2Network.removeDeviceL2Switch(Reference.createCanonicalRef(deviceL2Switch));
        if (layer2Network.getModelKey().getObjectType() == ObjectType.VLAN_L2_NETWORK_VALUE) {
          this.store(session, layer2Network);
        } else if (layer2Network.getModelKey().getObjectType() == ObjectType.CUSTOM_L2_NETWORK_VALUE) {
          this.store(session, layer2Network);
        }
      }
    }
  }

  private Layer2Network getOrCreateVxlanLayer2Network(PortgroupBase pg, ISession session) throws Exception {
    // Logical-switch portgroups are cast to DVPG data to read the VXLAN id and virtual wire.
    DistributedVirtualPortgroupData dvpg = (DistributedVirtualPortgroupData) pg;

    int vxLanId = dvpg.getVxLanId();
    // A VXLAN id of 0 means it is unset, so no network is made.
    if (vxLanId == 0) {
      logger.warn("VXLanID starts from 5000. 0 means vxlanId is not set.");
      return null;
    }

    String managerId = VMwareModelUtils.getManagerIdFromObjectGuid(dvpg.getObjectGuid());
    boolean isUniversal = VMwareModelUtils.isUniversalWireMoRef(dvpg.getVirtualwireMoref());

    ManagerRoleType nsxManagerRole = ManagerRoleType.STANDALONE;

    Reference nsxManagerRef = getNSXManagerReference(pg, session);
    
    // Universal wires need a loadable NSX manager. For a SECONDARY manager, managerId becomes the
    // GUID of the VC found by the primary NSX manager's VC host name, so both sites resolve the
    // same network.
    if (isUniversal) {
      if (nsxManagerRef == null) {
        logger.info("NSX Manager is not present skipping universal VXLAN creation for pg {}", pg.getModelKey());
        return null;
      }

      NSXManager nsxManager = (NSXManager) session.get(nsxManagerRef.getModelKey(), PropertyName._canonical.name()).get();
      if (nsxManager == null) {
        logger.error("NSX Manager is not present in canonical skip {}", nsxManagerRef.getModelKey());
        return null;
      }

      nsxManagerRole = nsxManager.getRole();

      if (nsxManagerRole == ManagerRoleType.SECONDARY) {
        VmwareUtils vmwareUtils = new VmwareUtils(session);
        NSXManager primaryNSXManager = vmwareUtils.getPrimaryNSXManager(nsxManager);
        if (primaryNSXManager == null) {
          logger.warn("Primary NSX Manager entity not found skipping DL2S and L2 Creation {}", nsxManager.getModelKey());
          return null;
        }
        Optional<VCManager> vcManagerOptional = vmwareUtils.getVCByIPorFQDN(currentCustomerId, primaryNSXManager.getVcHostname());

        if (!vcManagerOptional.isPresent()) {
          logger.warn("Primary VC Manager entity not found skipping DL2S and L2 Creation {}", primaryNSXManager.getModelKey());
          return null;
        }
        managerId = vcManagerOptional.get().getObjectGuid();
      }
    }

    String logicalSwitchName = dvpg.getLogicalSwitchName();

    // A secondary manager only looks up the network created under the primary and never creates
    // one; null here leaves the portgroup unlinked until the primary side has created it.
    if (isUniversal && nsxManagerRole == ManagerRoleType.SECONDARY) {
      Layer2Network l2 = Layer2Utils.getVxlanLayer2Network(currentCustomerId, vxLanId, managerId, session);
      if (l2 == null) {
        logger.info("VXLAN L2 is not yet created from primary VC manager {} skipping for secondary nsx manager {}", managerId,
            nsxManagerRef.getModelKey());
      }
      return l2;
    } else {
      Layer2Network l2 = Layer2Utils.getOrCreateVxlanBasedL2(currentCustomerId, vxLanId, logicalSwitchName, managerId, session, isUniversal);
      // nsxManagerRef may be null here for non-universal wires, because its null check is only in
      // the universal branch.
      l2.setManager(nsxManagerRef);
      String vwGuid = VMwareModelUtils.getObjectGuid(dvpg.getVirtualwireMoref(), managerId);

      Reference l2Ref = sessionUtils.createRef(currentCustomerId, l2.getObjectGuid(), ObjectType.VXLAN_L2_NETWORK);
      // Maps the virtual wire GUID to the network's object id in the config store, blocking until
      // the write completes.
      this.configStore.associateGUIDWithId(currentCustomerId, vwGuid, l2Ref.getModelKey().getObjectId()).get();
      return l2;
    }
  }

  /**
   * Every write goes to the canonical property of the current customer, with the class name as
   * debug context.
   */
  protected void store(ISession session, IEntity entity) throws Exception {
    session.store(this.currentCustomerId, PropertyName._canonical.name(), entity, DebugContext.create(this.getClass().getCanonicalName()));
  }
}

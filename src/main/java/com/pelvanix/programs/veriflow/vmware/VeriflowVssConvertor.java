/*
 * Converts a standard virtual switch with a single host into Veriflow model objects.
 * processStandardSwitch creates a VirtualHostSwitch and a Device named from the switch and host
 * moref, then gives each port group's physical uplinks, VM vnics and vmkernel nics a
 * VirtualSwitchPort through the inherited handle*Port helpers. Each port's name is mapped to its
 * interface model key in one map shared across the switch, and that map feeds the per-group uplink
 * MAC entries. NIC teaming order from the host vendor object overrides the default of all uplinks
 * active. At the end the NSX-T nodes, the devices and the switch are stored, and delete messages
 * are added to deleteSdms.
 */
package com.pelvanix.programs.veriflow.vmware;

import com.google.common.base.Optional;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.VendorWrapperObject;
import com.pelvanix.model.core.VirtualSwitchPort;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.veriflow.core.Device;
import com.pelvanix.model.veriflow.core.IdRange;
import com.pelvanix.model.vmware.nsxt.core.NSXTMPNode;
import com.pelvanix.model.vmware.vcenter.HostPortGroup;
import com.pelvanix.model.vmware.vcenter.HostSystem;
import com.pelvanix.model.vmware.vcenter.core.HostVirtualSwitchData;
import com.pelvanix.model.vmware.vcenter.core.PortgroupBackingNetworkType;
import com.pelvanix.model.vmware.vcenter.core.StandardPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.VirtualHostSwitch;
import com.pelvanix.model.vmware.vcenter.core.Vmknic;
import com.pelvanix.model.vmware.vcenter.core.VmwareHostDeviceL2Switch;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;
import com.pelvanix.storage.utils.VfConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class converts vendor objects belonging to Standard switches and their child objects into
 * their corresponding Veriflow objects.
 */
public class VeriflowVssConvertor extends VeriflowVsphereBaseConverter {
  private static final Logger logger = LoggerFactory.getLogger(VeriflowVssConvertor.class);

  /**
   * This debug context is passed to every session.store call in this class.
   */
  private final DebugContext debugContext = DebugContext.create(this.getClass().getSimpleName());

  public VeriflowVssConvertor(ConfigStore configStore, ChangeEventQueue changeEventQueue) {
    super(configStore, changeEventQueue);
  }

  /**
   * Computes VLAN ranges for a port group, based on the vendor backing for a port group.
   *
   * @param portgroupData port group
   */
  private Pair<Integer, List<IdRange>> getVlans(StandardPortgroupData portgroupData) {
    List<IdRange> vlanRanges = new ArrayList<>();
    for (Vlan vlan : portgroupData.getVlans()) {
      vlanRanges.add(new IdRange(vlan.getStart(), vlan.getEnd()));
    }

    boolean isTrunk = portgroupData.getPortgroupBackingNetworkType()
        .equals(PortgroupBackingNetworkType.MULTIPLE_VLANS);
    // The native VLAN is 1 for trunk (MULTIPLE_VLANS) backing, and also when the group has zero
    // ranges or several. Only a single range on a non-trunk group supplies its start, so one range
    // 100-100 gives 100, while ranges 10-20 and 30-40 give 1.
    int nativeVlan = isTrunk || vlanRanges.size() != 1 ? 1 : vlanRanges.get(0).getStart();
    return Pair.of(nativeVlan, vlanRanges);
  }


  /**
   * Returns the uplink ports of the first device L2 switch whose canonical object exists, and
   * consults no later L2 switch once one is found. It returns null when none resolve, and the
   * caller turns that into an empty loop through emptyIfNull.
   */
  private Set<Reference> getPnicReferences(StandardPortgroupData standardPortgroupData,
      IReadSession session) throws ExecutionException, InterruptedException {
    for (Reference deviceL2SwitchRef : standardPortgroupData.getDeviceL2Switches()) {
      VmwareHostDeviceL2Switch deviceL2Switch = session
          .<VmwareHostDeviceL2Switch>get(deviceL2SwitchRef.getModelKey(), _can)
          .get();
      if (deviceL2Switch == null) {
        logger.error("Skipping PNIC for standard PG {} as the canonical model for device " +
            "L2 Switch {} doesn't exist", standardPortgroupData.getModelKey(),
            deviceL2SwitchRef.getModelKey());
        continue;
      }
      return deviceL2Switch.getUplinkPorts();
    }
    return null;
  }

  /**
   * Maps each port group name to its active and standby NIC order, read from the host's vmware
   * vendor object. Groups without a computed teaming policy are left out. An exception while
   * walking the vendor object is logged, and the entries collected so far are returned. The vendor
   * lookup itself is outside the try, so its failures reach the caller.
   */
  private Map<String, PortGroup> getPortGroupNicTeamPolicy(
      ModelKey hostMK,
      IReadSession session) throws Exception {
    Map<String, PortGroup> portGroupData = new HashMap<>();
    Optional<VendorWrapperObject> op = ConfigStoreUtils.retrieveVendorObject(session.getConfigStore(),
        hostMK, VendorWrapperObject.class, session.getSessionInitTime());
    if (op.isPresent()) {
      try {
        VendorWrapperObject host = op.get();
        HostSystem hostSystem = (HostSystem) host.getVmware();
        for (HostPortGroup hostPortGroup : hostSystem.getConfig().getNetwork().getPortgroup()) {
          // For example, the key "key-vim.host.PortGroup-VM Network" becomes "VM Network".
          // processStandardSwitch looks these names up by network label.
          String pgName = hostPortGroup.getKey().replace("key-vim.host.PortGroup-", "");
          if (hostPortGroup.getComputedPolicy() != null && hostPortGroup.getComputedPolicy().getNicTeaming() != null) {
            List<String> activePorts = hostPortGroup.getComputedPolicy().getNicTeaming().getNicOrder().getActiveNic();
            List<String> standbyPorts = hostPortGroup.getComputedPolicy().getNicTeaming().getNicOrder().getStandbyNic();

            PortGroup pg = new PortGroup(pgName, activePorts, standbyPorts);
            portGroupData.put(pgName, pg);
          }
        }
      } catch (Exception e) {
        CommonUtils.logException(logger, e, "Error happened in fetching host vendor object");
      }
    }
    return portGroupData;
  }

  private void handleVssVmknicPort(
      Vmknic vmknic,
      int customerId,
      String managerId,
      String vssMoref,
      VirtualHostSwitch hostSwitch,
      Device vssDevice,
      HostData host,
      StandardPortgroupData portgroupData,
      ISession session,
      SessionUtils sessionUtils,
      Map<String, String> portNameToContextMkMap)
      throws Exception {
    // For a vmknic, the nic id is passed for all three port identity arguments.
    VirtualSwitchPort vsp = createVirtualSwitchPort(customerId,
        vssMoref,
        managerId,
        hostSwitch,
        vmknic.getNicId(),
        vmknic.getNicId(),
        vmknic.getNicId(),
        sessionUtils);

    Pair<Integer, List<IdRange>> vlans = getVlans(portgroupData);

    // An empty VLAN range list is passed on as null rather than as an empty list.
    handleVmknicPort(vmknic, vsp, null, host, vssDevice, hostSwitch,
        vsp.getName(), vlans.getLeft(), true, false,
        portgroupData.getName(), vlans.getRight().isEmpty() ? null : vlans.getRight(),
        customerId, session);
    // This entry lets addUplinkMacEntries in processStandardSwitch resolve the port name to its
    // interface key.
    portNameToContextMkMap.put(vsp.getName(), getMkString(vsp.getNumberedInterface()));
  }

  private String handleVssPnicPort(
      SwitchPort pnic,
      int customerId,
      String managerId,
      String vssMoref,
      VirtualHostSwitch hostSwitch,
      Device vssDevice,
      StandardPortgroupData portgroupData,
      ISession session,
      SessionUtils sessionUtils,
      Map<String, String> portNameToContextMkMap) throws Exception {
    // PNIC names are split into a manager and vendor-id pair, and only the vendor-id part is used.
    // That same name is returned, and it becomes the default active uplink list for the port
    // group.
    String pnicName = VfConfigStoreUtils.getManagerVendorIdPair(pnic.getName()).getRight();
    VirtualSwitchPort vsp = createVirtualSwitchPort(customerId,
        vssMoref,
        managerId,
        hostSwitch,
        pnicName,
        pnicName,
        pnicName,
        sessionUtils);
    // Uplinks are modelled as carrying the full range 1-4094 with native VLAN 1, whatever VLANs
    // the port group itself has.
    List<IdRange> ranges = new ArrayList<>();
    ranges.add(new IdRange(1, 4094));

    Pair<Integer, List<IdRange>> vlans = Pair.of(1, ranges);
    handlePnicPort(pnic, vsp, null, vssDevice, hostSwitch, vsp.getName(), vlans.getLeft(), true, true,
        portgroupData.getName(), vlans.getRight().isEmpty() ? null : vlans.getRight(),
        customerId, null, session, new HashSet<>());
    portNameToContextMkMap.put(vsp.getName(), getMkString(vsp.getNumberedInterface()));
    return pnicName;
  }

  private void handleVssVnicPort(
      Vnic vnic,
      int customerId,
      String managerId,
      String vssMoref,
      VirtualHostSwitch hostSwitch,
      Device vssDevice,
      String hostMor,
      StandardPortgroupData portgroupData,
      @Nullable VeriflowNsxTMpNodesData.DvsNsxNodesData data,
      Set<NSXTMPNode> mpNodesToUpdate,
      ISession session,
      SessionUtils sessionUtils,
      Map<String, String> portNameToContextMkMap) throws Exception {
    // A vnic port is named from the VM's vendor id combined with the nic id, whereas pnic and
    // vmknic ports use bare names.
    String vmName = VfConfigStoreUtils
        .getManagerVendorIdPair(vnic.getVirtualMachine().getObjectGuid()).getRight();
    String vnicId = ProgramFunctions
        .getServerNetworkInterfaceName(vmName, vnic.getNicId());

    VirtualSwitchPort vsp = createVirtualSwitchPort(customerId,
        vssMoref,
        managerId,
        hostSwitch,
        vnicId,
        vnic.getNicId(),
        vnic.getName(),
        sessionUtils);

    Pair<Integer, List<IdRange>> vlans = getVlans(portgroupData);
    // Unlike the vmknic path, the VLAN list is passed as is even when empty, and data may be null.
    handleVnicPort(vnic, vsp, null, data, vssDevice, hostSwitch,
        hostMor, vlans.getLeft(), true, false,
        portgroupData.getName(), vlans.getRight(), mpNodesToUpdate, null, customerId,
        session);
    portNameToContextMkMap.put(vsp.getName(), getMkString(vsp.getNumberedInterface()));
  }

  // TODO Enhance function to handle multiple hosts?
  public void processStandardSwitch(
      @Nonnull HostVirtualSwitchData standardSwitch,
      int customerId,
      List<SelfDescribingMessageDO> deleteSdms,
      @Nullable VeriflowNsxTMpNodesData.DvsNsxNodesData data,
      ISession session) throws Exception {
    if (NullOrEmpty.isTrue(standardSwitch.getStandardPortgroups())) {
      logger.info("No standard port groups defined for VSS {}", standardSwitch.getModelKey().getKey());
      return;
    }
    // Only switches with exactly one host are converted. A null or empty host set, or more than
    // one host, returns before any object is created.
    if (NullOrEmpty.isTrue(standardSwitch.getHosts()) || standardSwitch.getHosts().size() > 1) {
      logger.info("Not handling VSS object {} with non-singular hosts", standardSwitch.getModelKey().getKey());
      return;
    }
    logger.info("Start processing for standard switch {}", standardSwitch.getObjectGuid());
    String managerId = standardSwitch.getManager().getObjectGuid();
    Reference hostRef = standardSwitch.getHosts().iterator().next();
    HostData host = session.<HostData>get(hostRef.getModelKey(), _can).get();
    if (host == null) {
      logger.info("Not processing the host {} as host canonical object not present.", hostRef.getModelKey().getKey());
      return;
    }
    // The teaming policy is fetched once per switch and reused for every port group.
    Map<String, PortGroup> nicTeamingPolicy = getPortGroupNicTeamPolicy(host.getModelKey(), session);
    SessionUtils sessionUtils = new SessionUtils(session);

    String hostMoref = host.getVendorId();
    // Construct device IDs.
    String vssDeviceVendorId = String.format("[%s]-[%s]", standardSwitch.getName(), hostMoref);

    Pair<VirtualHostSwitch, Device> devices = getOrCreateDevices(vssDeviceVendorId, managerId,
        standardSwitch.getName(), standardSwitch.getModelKey(), host, ObjectType.HVS, customerId,
        session.getSessionInitTime(), sessionUtils);
    VirtualHostSwitch hostSwitch = devices.getLeft();
    Device vssDevice = devices.getRight();

    Set<NSXTMPNode> mpNodesToUpdate = new HashSet<>();
    // One map serves all port groups, so a port name seen in several groups keeps the key written
    // last.
    Map<String, String> portNameToContextMkMap = new HashMap<>();
    for (Reference pgRef : CollectionUtils.emptyIfNull(standardSwitch.getStandardPortgroups())) {
      StandardPortgroupData standardPortgroupData = session.<StandardPortgroupData>get(pgRef.getModelKey(), _can).get();
      if (standardPortgroupData == null) {
        logger.error("Skipping standard PG: {} as the canonical model doesn't exist", pgRef.getModelKey());
        continue;
      }

      // Uplink names are collected in visit order and become the active list when no teaming
      // policy applies.
      List<String> pnicInterfaceNames = new ArrayList<>();
      for (Reference pnicRef : CollectionUtils.emptyIfNull(getPnicReferences(standardPortgroupData, session))) {
        SwitchPort pnic = session.<SwitchPort>get(pnicRef.getModelKey(), _can).get();
        if (pnic == null) {
          logger.error("Skipping PNIC: {} as the canonical model doesn't exist", pnicRef.getModelKey());
          continue;
        }

        String pnicInterfaceName = handleVssPnicPort(pnic, customerId,
            managerId, standardSwitch.getName(), hostSwitch, vssDevice, standardPortgroupData,
            session, sessionUtils, portNameToContextMkMap);

        pnicInterfaceNames.add(pnicInterfaceName);
      }

      for (Reference vnicRef : CollectionUtils.emptyIfNull(standardPortgroupData.getVnics())) {
        Vnic vnic = session
            .<Vnic>get(vnicRef.getModelKey(), _can).get();
        if (vnic == null) {
          logger.error("Skipping VNIC: {} as the canonical model doesn't exist", vnicRef.getModelKey());
          continue;
        }


        handleVssVnicPort(vnic, customerId,
            managerId, standardSwitch.getName(), hostSwitch, vssDevice, hostMoref, standardPortgroupData,
            data, mpNodesToUpdate, session, sessionUtils, portNameToContextMkMap);
      }

      for (Reference vmknicRef : CollectionUtils.emptyIfNull(standardPortgroupData.getVmknics())) {
        Vmknic vmknic = session.<Vmknic>get(vmknicRef.getModelKey(), _can).get();
        if (vmknic == null) {
          logger.error("Skipping VMKNIC: {} as the canonical model doesn't exist", vmknicRef.getModelKey());
          continue;
        }

        handleVssVmknicPort(vmknic, customerId,
            managerId, standardSwitch.getName(), hostSwitch, vssDevice, host, standardPortgroupData, session,
            sessionUtils, portNameToContextMkMap);
      }
      // The teaming map is keyed by the name derived from the port group key but looked up here by
      // network label. If there is no entry, or both of its lists are empty, every uplink of this
      // group is active and none is standby.
      PortGroup pg = nicTeamingPolicy.get(standardPortgroupData.getNetworkLabel());
      List<String> activePorts = pnicInterfaceNames;
      List<String> standbyPorts = new ArrayList<>();
      if (pg != null && (!pg.getActivePorts().isEmpty() || !pg.getStandbyPorts().isEmpty())) {
        activePorts = pg.getActivePorts();
        standbyPorts = pg.getStandbyPorts();
      }
      // Add uplink mac entries for each port group.
      VeriflowVmwareConverterUtils.addUplinkMacEntries(vssDevice, standardPortgroupData.getName(), activePorts,
          standbyPorts, portNameToContextMkMap);
    }
    // NSX-T nodes collected while handling vnics are stored once each, after all port groups have
    // been processed.
    for (NSXTMPNode nsxtmpNode : mpNodesToUpdate) {
      session.store(customerId, _can, nsxtmpNode, debugContext);
    }

    // This runs after every port group's ports have been created on vssDevice and hostSwitch.
    updateStatisticsAndStoreDeviceObjects(vssDevice, hostSwitch, customerId, session);
    // Update correlated object, and write it to Canonical DB.
    standardSwitch.setVeriflowVirtualHostSwitch(new Reference(hostSwitch.getModelKey()));
    // The standard switch is stored again so that it carries the reference to the host switch
    // model key.
    session.store(customerId, _can, standardSwitch, debugContext);
    createSwitchPortDeleteSdms(hostSwitch.getModelKey(), hostMoref, session, deleteSdms);

    logger.info("Done Processing for dvs {}, host {}, manager {}", standardSwitch.getName(), hostMoref, managerId);
  }
}

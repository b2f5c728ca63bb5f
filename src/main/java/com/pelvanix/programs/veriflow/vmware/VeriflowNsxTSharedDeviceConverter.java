package com.pelvanix.programs.veriflow.vmware;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.BatchOperation;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.veriflow.core.DdmApi;
import com.pelvanix.model.veriflow.core.Device;
import com.pelvanix.model.veriflow.core.MacTableEntry;
import com.pelvanix.model.veriflow.core.Util;
import com.pelvanix.model.veriflow.core.enums.DeviceType;
import com.pelvanix.programs.vf.HostLogicalRouter;
import com.pelvanix.programs.vf.HostVirtualSwitch;
import com.pelvanix.programs.vf.Port;
import com.pelvanix.programs.vf.SharedDevice;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.utils.VfConfigStoreUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Class to create shared devices from host ports */
public class VeriflowNsxTSharedDeviceConverter {
  /**
   * Collects host switch and router ports into per-logical-switch builders, then writes one shared
   * device per builder. All process* calls must finish before createSharedDevices().
   */
  private static final Logger logger =
      LoggerFactory.getLogger(VeriflowNsxTSharedDeviceConverter.class);
  /**
   * Wraps the vendor or portgroup name, e.g. "PG1" becomes "[PG1]-[VF-Shared-Device]".
   */
  private static final String GUID_FORMAT = "[%s]-[VF-Shared-Device]";

  private final ISession session;
  private final ConfigStore configStore;
  private final String managerId;

  // map of shared device model key -> shared device builder
  private final Map<ModelKey, SharedDevice.Builder> deviceBuilderMap = new ConcurrentHashMap<>();

  // map of host ID -> set of VTEP IP addresses on the host
  private final Map<String, Set<String>> hostVtepIpMap = new ConcurrentHashMap<>();

  public VeriflowNsxTSharedDeviceConverter(String managerId, ISession session) {
    this.session = session;
    this.configStore = session.getConfigStore();
    this.managerId = managerId;
  }

  // Add ARP entries (and VTEP addresses) for port NICs of the given host switch.
  // Must be called before createSharedDevices().
  public void processHostSwitch(HostVirtualSwitch hostSwitch) throws Exception {
    processHostDevicePorts(hostSwitch.getPortsList(), hostSwitch.getNode().getName());
  }

  // Add ARP entries (and VTEP addresses) for port NICs of the given host router.
  // Must be called before createSharedDevices().
  public void processHostRouter(HostLogicalRouter hostRouter) throws Exception {
    processHostDevicePorts(hostRouter.getPortsList(), hostRouter.getNode().getName());
  }

  // Create shared devices from shared device builders.
  // This should be called after processing all host routers/switches.
  public Set<ModelKey> createSharedDevices(ListeningExecutorService executor) {
    BatchOperation batchOperation = new BatchOperation(executor, logger);
    Set<ModelKey> deviceMks = new HashSet<>();
    for (SharedDevice.Builder deviceBuilder : deviceBuilderMap.values()) {
      // Builds run on the executor. Keys are added to the plain HashSet only on this thread.
      batchOperation.submit(() -> createSharedDevice(deviceBuilder));
      deviceMks.add(ModelKey.create(deviceBuilder.getDeviceMk()));
    }
    batchOperation.complete();
    return deviceMks;
  }

  /**
   * Generate the model key within a tenant for this shared L2 device identified by the given port
   * @param port the port from which the model key is deterministically generated.
   * @param managerId the NSX-T manager ID
   * @param configStore configStore
   * @return model key for shared device
   * @throws Exception if an error occurs while looking up the MK by the ID
   */
  public static ModelKey getSharedDeviceMk(Port port, String managerId, ConfigStore configStore)
      throws Exception {
    // A logical switch model key takes precedence. A name is used only for VLAN ports. All other
    // cases return null, and only non-trunk ports log an error.
    if (port.hasLogicalSwitchModelKey()) {
      // the manager ID is looked up from the LS model key
      return getSharedDeviceMkForLogicalSwitch(
          ModelKey.create(port.getLogicalSwitchModelKey()), configStore);
    } else if (port.hasLogicalSwitchName() && port.getNetworkType() == Port.NetworkType.VLAN) {
      // VLAN port: use the port group name with the given manager ID
      ModelKey portMk = ModelKey.create(port.getModelKey());
      return getSharedDeviceMkForVlanPortGroup(
          port.getLogicalSwitchName(), portMk.getCustomerId(), managerId, configStore);
    } else if (port.getNetworkType() != Port.NetworkType.TRUNK) {
      // trunk ports without a logical switch are skipped without an error
      logger.error(
          "LS switch modelKey or name not set in port {} of type {}",
          port.getName(),
          port.getType());
    }
    return null;
  }

  // Return a shared device model key generated from a logical switch (either overlay or VLAN)
  public static ModelKey getSharedDeviceMkForLogicalSwitch(ModelKey lsMk, ConfigStore configStore)
      throws Exception {
    Pair<String, String> pair = VfConfigStoreUtils.getManagerVendorIdPair(lsMk, configStore);
    String managerId = pair.getLeft();
    // Manager and vendor ids both come from the logical switch lookup, so the same logical switch
    // always yields the same key.
    String vendorId = String.format(GUID_FORMAT, pair.getRight());
    String guid = new GenericGuid(vendorId, managerId).getGuid();
    String mkStr =
        VfConfigStoreUtils.getModelKey(lsMk.getCustomerId(), guid, ObjectType.VF_SHARED_DEVICE, true, configStore);
    return ModelKey.create(mkStr);
  }

  public static ModelKey getSharedDeviceMkForVlanPortGroup(
      String portGroupName, int customerId, String managerId, ConfigStore configStore)
      throws Exception {
    // VLAN devices are identified by portgroup name and manager ID. Every VLAN port with the same
    // portgroup name under one manager lands on the same shared device.
    String vendorId = String.format(GUID_FORMAT, portGroupName);
    String guid = new GenericGuid(vendorId, managerId).getGuid();
    String mkStr =
        VfConfigStoreUtils.getModelKey(customerId, guid, ObjectType.VF_SHARED_DEVICE, true, configStore);
    return ModelKey.create(mkStr);
  }

  // Update host ARP and VTEP information from all the given host switch or router ports.
  private void processHostDevicePorts(List<Port> ports, String hostId) throws Exception {
    for (Port port : ports) {
      Port.PortType pType = port.getType();

      // Skip ports with no IP address or of unsupported type.
      if (!port.hasNetworkAddress() || pType == Port.PortType.PT_LP || pType == Port.PortType.PT_VMNIC) {
        continue;
      }

      // A lookup exception propagates and stops processing of the remaining ports.
      ModelKey deviceMk = getSharedDeviceMk(port, managerId, configStore);
      if (deviceMk == null) {
        continue;
      }

      // Only the address part of the port's network address is used as the endpoint IP.
      String portIp = Util.cidrPrefixToAddressAndMask(port.getNetworkAddress())[0];
      String deviceName = port.hasLogicalSwitchName() ? port.getLogicalSwitchName() : deviceMk.toString();

      // compute() is atomic per key, so endpoints from concurrent callers are appended without
      // loss. The first port for a device fixes its name, network type and isolation id.
      // getIsolation(0) requires the port to carry at least one isolation range.
      deviceBuilderMap.compute(
          deviceMk,
          (k, device) -> {
            if (device == null) {
              device =
                  SharedDevice.newBuilder()
                      .setDeviceMk(deviceMk.getKey())
                      .setName(deviceName)
                      .setNetworkType(port.getNetworkType())
                      .setIsolationId(port.getIsolation(0).getStart());
            }

            SharedDevice.Endpoint.Builder newEp =
                device
                    .addEndpointsBuilder()
                    .setMacAddr(port.getHardwareAddress())
                    .setNetworkAddr(portIp);
            // DR LIF endpoints are not bound to a host
            if (pType != Port.PortType.PT_LIF_DR) {
              newEp.setHostId(hostId);
            }

            logger.debug(
                "[{}] Added ARP entry for port='{}', IP='{}', LS='{}', type='{}', hostId='{}'",
                deviceName,
                port.getName(),
                portIp,
                port.getLogicalSwitchName(),
                pType,
                hostId);

            return device;
          });

      // VMKNIC ports also record their IP as a VTEP of this host. createSharedDevice() uses these
      // VTEPs for overlay MAC entries.
      if (pType == Port.PortType.PT_VMKNIC) {
        // The inner HashSet is only mutated inside compute(), which keeps per-host updates atomic.
        hostVtepIpMap.compute(
            hostId,
            (k, vtepIps) -> {
              if (vtepIps == null) {
                vtepIps = new HashSet<>();
              }
              vtepIps.add(portIp);
              return vtepIps;
            });

        logger.debug(
            "[{}] Added VTEP entry for port '{}', IP='{}', hostId='{}'",
            deviceName,
            port.getName(),
            portIp,
            hostId);
      }
    }
  }

  /**
   * Reads hostVtepIpMap, so it relies on every host port having been processed first. The session
   * init time is used as the device timestamp.
   */
  private void createSharedDevice(SharedDevice.Builder deviceBuilder) throws Exception {
    ModelKey deviceMk = new ModelKey(deviceBuilder.getDeviceMk());
    Pair<String, String> managerVendorIdPair = VfConfigStoreUtils.getManagerVendorIdPair(deviceMk, configStore);
    long ts = session.getSessionInitTime();
    Device device =
        new Device(
            deviceMk.getKey(),
            Device.generateDeterministicUuid(String.valueOf(deviceMk.getCustomerId())),
            deviceMk.getKey(),
            managerVendorIdPair.getLeft(),
            DeviceType.DT_SHARED_DEVICE,
            VendorType.vmware.name(),
            deviceBuilder.getName(),
            null,
            String.valueOf(ts));

    DdmApi.setVendorIdOverride(device, managerVendorIdPair.getRight());
    // L2 broadcast is disabled on the shared device.
    DdmApi.setL2BroadcastEnabled(device.getDetails(), false);

    // Add shared device's MAC address table and ARP table entries.
    int isolationId = deviceBuilder.getIsolationId();
    boolean isOverlay = (deviceBuilder.getNetworkType() == Port.NetworkType.OVERLAY);

    for (SharedDevice.Endpoint endpoint : deviceBuilder.getEndpointsList()) {
      // Endpoints without a host id, or on a host with no recorded VTEP, get only the ARP entry.
      // Otherwise there is one MAC entry per VTEP IP of the host.
      if (isOverlay && endpoint.hasHostId() && hostVtepIpMap.containsKey(endpoint.getHostId())) {
        // For overlay networks: Add a MAC address table entry (with vtep=TRUE) for every VTEP IP
        // on the endpoint's host.
        for (String vtepIp : hostVtepIpMap.get(endpoint.getHostId())) {
          MacTableEntry macEntry = new MacTableEntry(endpoint.getMacAddr(), "local", 0, isolationId, vtepIp, true);
          DdmApi.addMacTableEntry(device, macEntry, null);
        }
      }
      // In all cases add an ARP table entry for the endpoint.
      DdmApi.addArpTableEntry(device, endpoint.getNetworkAddr(), endpoint.getMacAddr(), "local", 0, true,
          false, null, null, 0, "default", null
      );
    }

    // Registers the "default" VRF that the ARP entries above refer to.
    DdmApi.addOrUpdateVrf(device, "default", null);
    device.inferAndUpdateSupplementaryInformationAndValidate(false, false);
    VfConfigStoreUtils.storeDeviceAsVendorObject(deviceMk.getCustomerId(), device, ts, configStore);
    logger.info(
        "Stored shared device for LS '{}' with mac-table size {} and arp-table size {}",
        deviceMk,
        device.getMacTableEntries().size(),
        device.getArpTableEntries().size());
  }
}

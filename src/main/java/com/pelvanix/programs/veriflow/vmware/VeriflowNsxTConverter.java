/*
 * Converts NSX-T host virtual switches and host logical routers into Veriflow Device models and
 * stores each one through the config store. getVeriflowDevice builds a bare DT_HOST_VDS device
 * that carries identity and host metadata. processHostDvs fills a given switch device from the
 * switch's ports, adding interfaces, MAC entries, tunnel endpoint settings and uplink forwarding
 * entries. processHostRouter builds and fills a router device itself, with interfaces, ARP entries
 * and routes. Both process methods tie interfaces to shared devices through setSharedDeviceId,
 * validate the device, store it and return the model key of its id. The config store is the only
 * state the methods share.
 */
package com.pelvanix.programs.veriflow.vmware;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.veriflow.core.ContextEntry;
import com.pelvanix.model.veriflow.core.DdmApi;
import com.pelvanix.model.veriflow.core.Device;
import com.pelvanix.model.veriflow.core.IdRange;
import com.pelvanix.model.veriflow.core.Interface;
import com.pelvanix.model.veriflow.core.MacTableEntry;
import com.pelvanix.model.veriflow.core.Neighbor;
import com.pelvanix.model.veriflow.core.Util;
import com.pelvanix.model.veriflow.core.enums.DeviceType;
import com.pelvanix.programs.vf.ArpEntry;
import com.pelvanix.programs.vf.HostLogicalRouter;
import com.pelvanix.programs.vf.HostVirtualSwitch;
import com.pelvanix.programs.vf.IsolationRange;
import com.pelvanix.programs.vf.Port;
import com.pelvanix.programs.vf.UplinkTeamingPolicy;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.VfConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VeriflowNsxTConverter {
    private static final Logger logger = LoggerFactory.getLogger(VeriflowNsxTConverter.class.getName());
    /**
     * Used to look up manager and vendor id pairs, resolve model keys for new ports, find shared
     * devices and store finished devices.
     */
    private final ConfigStore configStore;

    public VeriflowNsxTConverter(ConfigStore configStore) {
        this.configStore = configStore;
    }

    /**
     * This looks for overlay port groups that are used by vNic ports of the virtual switch but for which no logical
     * port has been added yet, and creates a logical port for each of them.
     * @param virtualSwitch virtual switch whose ports are inspected
     * @return Additional ports to be added to the given virtual switch
     */
    @VisibleForTesting
    protected List<Port> getAdditionalPorts(HostVirtualSwitch virtualSwitch) throws ExecutionException, InterruptedException {
        // Holds the logical switch names that already have an overlay logical port, so that at
        // most one port is added per logical switch name and none for names already present.
        Set<String> createdOverlayPortGroups = new HashSet<>();
        for (Port port : virtualSwitch.getPortsList()) {
            if (port.getType().equals(Port.PortType.PT_LP) && port.getNetworkType() == Port.NetworkType.OVERLAY) {
                createdOverlayPortGroups.add(port.getLogicalSwitchName());
            }
        }

        List<Port> portsToAdd = new ArrayList<>();
        ModelKey switchMk = new ModelKey(virtualSwitch.getModelKey());
        // Only the left element of the pair, the manager id, is used, to seed the GUID of each new
        // port; the same port name and manager give the same GUID.
        String managerId = VfConfigStoreUtils.getManagerVendorIdPair(switchMk, configStore).getLeft();
        for (Port vNicPort : virtualSwitch.getPortsList()) {
            if (vNicPort.getType().equals(Port.PortType.PT_VNIC) &&
                    (vNicPort.getNetworkType() == Port.NetworkType.OVERLAY) &&
                            !createdOverlayPortGroups.contains(vNicPort.getLogicalSwitchName())) {
                String logicalSwitchName = vNicPort.getLogicalSwitchName();
                // The VNI is the start of the vNic's first isolation range, so a qualifying vNic
                // needs at least one isolation range; reading index 0 of an empty protobuf
                // repeated field throws.
                int vni = vNicPort.getIsolation(0).getStart();
                // The name combines the logical switch name with the host node name, so the same
                // logical switch on different hosts gives different port names and GUIDs.
                String portName = VeriflowVmwareConverterUtils.buildName(logicalSwitchName,
                        virtualSwitch.getNode().getName());
                String portGuid = new GenericGuid(portName, managerId).getGuid();
                // The port's model key is resolved from the switch's customer id and the GUID
                // built above.
                String portModelKey = VfConfigStoreUtils.getModelKey(switchMk.getCustomerId(), portGuid,
                        ObjectType.VIRTUAL_SWITCH_PORT, true, configStore);
                Port.Builder portBuilder = Port.newBuilder();
                portBuilder.setName(portName)
                        .setType(Port.PortType.PT_LP)
                        .setModelKey(portModelKey)
                        .setNetworkType(Port.NetworkType.OVERLAY)
                        .setLogicalSwitchName(logicalSwitchName)
                        .setLogicalSwitchModelKey(vNicPort.getLogicalSwitchModelKey())
                        .addIsolation(VeriflowVmwareConverterUtils.getIsolationRange(String.valueOf(vni)));
                // Records the name so later vNics on the same logical switch in this loop do not
                // create a second port.
                createdOverlayPortGroups.add(vNicPort.getLogicalSwitchName());
                portsToAdd.add(portBuilder.build());
                logger.info("Created additional Logical Port {}, MK {}, on NVDS {}", portBuilder.getName(),
                        portModelKey, virtualSwitch.getName());
            }
        }
        // The returned ports have no hardware address, so processHostDvs adds no MAC table entry
        // for them.
        return portsToAdd;
    }

    /**
     * Fills dvsDevice in place from the switch's ports plus any extra logical ports from
     * getAdditionalPorts. It then adds uplink forwarding entries, validates the device, turns
     * Geneve on and stores the device. Interface creation must finish before
     * addUplinkForwardingMacEntries runs, because that step needs the collected VLAN port groups
     * and context map.
     */
    public ModelKey processHostDvs(HostVirtualSwitch virtualSwitch, Device dvsDevice, long timestamp) throws Exception {
        String dvsMor = virtualSwitch.getName();
        String hostMoref = virtualSwitch.getNode().getName();
        int cid = new ModelKey(virtualSwitch.getModelKey()).getCustomerId();
        logger.info("Start processing for dvs {}, host {}, mk {}", dvsMor, hostMoref, virtualSwitch.getModelKey());
        Pair<String, String> ids = VfConfigStoreUtils.getManagerVendorIdPair(new ModelKey(virtualSwitch.getModelKey()), configStore);
        String managerId = ids.getLeft();
        String vmkNicPortGroup = null;
        Set<String> vlanPortGroups = new HashSet<>();
        // Copies the protobuf port list, which cannot be modified, so extra ports can be appended
        // without touching virtualSwitch.
        List<Port> portsToBeProcessed = new ArrayList<>(virtualSwitch.getPortsList());
        //Add logical ports for overlay port groups that have none yet
        portsToBeProcessed.addAll(getAdditionalPorts(virtualSwitch));
        //Use this map in addUplinkForwardingMacEntries
        Map<String, String> portNameToContextMkMap = new HashMap<>();
        for (Port port : portsToBeProcessed) {
            String portName = port.getName();
            boolean isTrunk = port.getNetworkType().equals(Port.NetworkType.TRUNK);
            List<IdRange> vlanRanges = new ArrayList<>();
            for(IsolationRange isolationRange : port.getIsolationList()) {
                vlanRanges.add(new IdRange(isolationRange.getStart(), isolationRange.getEnd()));
            }
            //NOTE: For simplicity, currently all non-isolated traffic is presumed to be native VLAN 1 for trunks
            int nativeVlan = !isTrunk && vlanRanges.size() == 1 ? vlanRanges.get(0).getStart() : 1;
            // Encodes the native id together with whether the port is overlay. The result is the
            // VLAN used for MAC entries and for the interface.
            int maskedVlan = VeriflowVmwareConverterUtils.createIsolationId(nativeVlan,
                    port.getNetworkType() == Port.NetworkType.OVERLAY);
            // trimToNull turns blank next-hop names into null.
            Neighbor neighbor = new Neighbor(StringUtils.trimToNull(port.getNextHopDeviceName()),
                    StringUtils.trimToNull(port.getNextHopInterfaceName()));
            String ipAddress = null;
            String macAddress = null;
            boolean isVmknic = false;
            ContextEntry contextEntry = VeriflowVmwareConverterUtils.createMkContextEntry(port.getContextModelKey());
            // A vmknic gets its IP and MAC, and default routing and consume behavior are set up
            // from its gateway. A nativeVlan of 0 is passed on as 1.
            if (port.getType().equals(Port.PortType.PT_VMKNIC)) {
                String defaultGatewayIpAddress = port.getDefaultGatewayIP();
                String defaultGatewayMacAddress = port.getDefaultGatewayMac();
                ipAddress = port.getNetworkAddress();
                macAddress = port.getHardwareAddress();
                VeriflowVmwareConverterUtils.updateDefaultRoutingAndConsumeBehavior(dvsDevice, defaultGatewayIpAddress,
                        defaultGatewayMacAddress, portName, nativeVlan == 0 ? 1 : nativeVlan, ipAddress, null,
                        macAddress, true, true, port.getContextModelKey());
                isVmknic = true;
            } else if (port.getType().equals(Port.PortType.PT_VMNIC)) {
                macAddress = port.getHardwareAddress();
            } else if (port.getType().equals(Port.PortType.PT_VNIC)) {
                // Add the vNic mac address to the native VLAN MAC table.
                MacTableEntry macTableEntry = new MacTableEntry(port.getHardwareAddress(), portName, maskedVlan);
                DdmApi.addMacTableEntry(dvsDevice, macTableEntry, contextEntry);
            } else if (port.getType().equals(Port.PortType.PT_LP) && StringUtils.isNotEmpty(port.getHardwareAddress())) {
                // Add the logical port's mac address to the native VLAN MAC table if present
                MacTableEntry macTableEntry = new MacTableEntry(port.getHardwareAddress(), portName, maskedVlan);
                DdmApi.addMacTableEntry(dvsDevice, macTableEntry, contextEntry);
            }
            // A vmknic uses its own port name as its port group. That name is later passed as a
            // logical consume interface and matched by vmknic teaming policies.
            String portGroupName = isVmknic ? port.getName() : VeriflowVmwareConverterUtils.getPortGroupName(port);
            if (isVmknic) {
                // If several vmknics exist, only the last one's port group name is kept.
                vmkNicPortGroup = portGroupName;
            }

            Interface intf = VeriflowVmwareConverterUtils.createInterface(dvsDevice, port.getModelKey(), portName,
                    macAddress, ipAddress, null, port.getIsLinkUp(),
                    isTrunk, maskedVlan, vlanRanges, portGroupName, neighbor, port.getNextHopDeviceModelKey(),
                    port.getNextHopInterfaceModelKey(), isVmknic, null, null, StringUtils.trimToNull(port.getContextModelKey()));

            // Only ports with a context model key are mapped. The map lets uplink MAC entries
            // carry the right context.
            if(port.hasContextModelKey()) {
                portNameToContextMkMap.put(portName, port.getContextModelKey());
            }
            // Associate the interface with its shared device if it exists
            setSharedDeviceId(intf, port, managerId);
            // VLAN and trunk port groups, except vmknics, are collected. Those not covered by a
            // named teaming policy later receive entries from the default teaming policy.
            if ((port.getNetworkType() == Port.NetworkType.VLAN || port.getNetworkType() == Port.NetworkType.TRUNK) && port.getType() != Port.PortType.PT_VMKNIC) {
                vlanPortGroups.add(portGroupName);
            }
            if (isVmknic) {
                // Configure the vmkNic as a tunnel endpoint.
                DdmApi.setTunnelEndpointSourceAddress(intf, Util.cidrPrefixToAddressAndMask(ipAddress)[0]);
                DdmApi.setTunnelEndpoint(intf, true);
            }
            if (port.getType().equals(Port.PortType.PT_LP) && port.getNetworkType() == Port.NetworkType.OVERLAY) {
                // For an overlay logical port, nativeVlan is the VNI from its single isolation
                // range.
                DdmApi.addGeneveTunnelIsolation(intf, nativeVlan);
            }
            // vNic interfaces are linked to their logical switch and connected logical port model
            // keys. A missing key is logged and left out, so the set can be empty.
            if (port.getType().equals(Port.PortType.PT_VNIC)) {
                Set<ModelKey> associatedMks = new HashSet<>();
                if (port.hasLogicalSwitchModelKey()) {
                    associatedMks.add(ModelKey.create(port.getLogicalSwitchModelKey()));
                } else {
                    logger.error("LS modelKey not set in port {}", portName);
                }
                if (port.hasConnectedPortModelKey()) {
                    associatedMks.add(ModelKey.create(port.getConnectedPortModelKey()));
                } else {
                    logger.error("LP modelKey not set in port {}", portName);
                }
                DdmApi.setInterfaceAssociatedEntities(intf, associatedMks);
                VeriflowVmwareConverterUtils.createInterfaceAcls(dvsDevice, intf, port);
            }
        }
        // Add static forwarding entries.
        addUplinkForwardingMacEntries(virtualSwitch, dvsDevice, vlanPortGroups, portNameToContextMkMap);

        // Indicate that vmknic traffic is consumed from the kernel.
        dvsDevice.addLogicalConsumeInterfaces(vmkNicPortGroup);
        VeriflowVmwareConverterUtils.updateInPortBehavior(dvsDevice);

        // Runs only after every interface, MAC entry and behavior has been added, so inference and
        // validation see the full device.
        dvsDevice.inferAndUpdateSupplementaryInformationAndValidate(true, false);
        DdmApi.setGeneveEnabled(dvsDevice, true);

        // Persists the device under the switch's customer id with the given timestamp.
        VfConfigStoreUtils.storeDeviceAsVendorObject(cid, dvsDevice, timestamp, configStore);
        logger.info("Done Processing for dvs {}, host {}, manager {}", dvsMor, hostMoref, managerId);
        return ModelKey.create(dvsDevice.getId());
    }

    /**
     * Adds uplink forwarding entries.
     * Logical switches covered by "namedTeamingPolicies" use those policies, remaining VLAN port groups use the
     * "defaultTeamingPolicy", and vmknic teaming policies are applied to their vmknics. Uplinks flagged to ignore
     * uplink MAC entries are left out.
     */
    private void addUplinkForwardingMacEntries(HostVirtualSwitch virtualSwitch, Device dvsDevice,
                                               Set<String> vlanPortGroups, Map<String, String> portNameToContextMkMap) {
        // Collects the names of uplink ports flagged to skip uplink MAC entries. These names are
        // removed from the active and standby lists in all three passes below.
        Set<String> ignoreUplinkMacEntry = virtualSwitch.getPortsList().stream()
                .filter(Port::getIgnoreUplinkMacEntry)
                .map(Port::getName)
                .collect(Collectors.toSet());
        // Logs only when at least one uplink is flagged.
        if (NullOrEmpty.isFalse(ignoreUplinkMacEntry)) {
            logger.info("Feature flag enableNAVCiscoUCSFEX is on, not adding add uplink mac entries {} to mac table",
                    ignoreUplinkMacEntry.toString());
        }
        Set<String> processedVlanPortGroups = new HashSet<>();
        for (UplinkTeamingPolicy namedTeamingPolicy : virtualSwitch.getNamedTeamingPoliciesList()) {
            List<String> activePorts = new ArrayList<>(namedTeamingPolicy.getActiveUplinksList());
            // Works on copies so the policy's protobuf lists stay unchanged.
            activePorts.removeAll(ignoreUplinkMacEntry);
            List<String> standbyPorts = new ArrayList<>(namedTeamingPolicy.getStandbyUplinksList());
            standbyPorts.removeAll(ignoreUplinkMacEntry);
            for(String lsMk : namedTeamingPolicy.getLogicalSwitchModelKeysList()) {
                processedVlanPortGroups.add(lsMk);
                VeriflowVmwareConverterUtils.addUplinkMacEntries(dvsDevice, lsMk, activePorts, standbyPorts,
                        portNameToContextMkMap);
            }
        }

        // Get port groups that don't have a static entry and add uplink MAC entries for them
        Set<String> unprocessedVlanPortGroups = Sets.difference(vlanPortGroups, processedVlanPortGroups);
        if (unprocessedVlanPortGroups.size() > 0) {
            UplinkTeamingPolicy defaultTeamingPolicy = virtualSwitch.getDefaultTeamingPolicy();
            for (String unprocessedVlanPortGroup : unprocessedVlanPortGroups) {
                // Rebuilds the same filtered lists for each port group, so addUplinkMacEntries
                // receives a fresh list every time.
                List<String> activePorts = new ArrayList<>(defaultTeamingPolicy.getActiveUplinksList());
                activePorts.removeAll(ignoreUplinkMacEntry);
                List<String> standbyPorts = new ArrayList<>(defaultTeamingPolicy.getStandbyUplinksList());
                standbyPorts.removeAll(ignoreUplinkMacEntry);
                VeriflowVmwareConverterUtils.addUplinkMacEntries(dvsDevice, unprocessedVlanPortGroup, activePorts,
                        standbyPorts, portNameToContextMkMap);
            }
        }

        // Process uplink policy overrides for vmknics.
        for (UplinkTeamingPolicy vmknicToUplinkMapping : virtualSwitch.getVmknicTeamingPoliciesList()) {
            // Vmknic overrides run last and are keyed by vmknic name, which matches the vmknic
            // port group name set in processHostDvs.
            List<String> activePorts = new ArrayList<>(vmknicToUplinkMapping.getActiveUplinksList());
            activePorts.removeAll(ignoreUplinkMacEntry);
            List<String> standbyPorts = new ArrayList<>(vmknicToUplinkMapping.getStandbyUplinksList());
            standbyPorts.removeAll(ignoreUplinkMacEntry);
            VeriflowVmwareConverterUtils.addUplinkMacEntries(dvsDevice, vmknicToUplinkMapping.getVmknicName(),
                    activePorts, standbyPorts, portNameToContextMkMap);
        }
    }

    /**
     * Builds an unpopulated host VDS device. Its id is the switch model key, its UUID is derived
     * deterministically from the customer id, and it carries the switch name, the manager id,
     * vendor vmware, "NSX" and the timestamp as a string. Host and domain names are set only when
     * present.
     */
    public Device getVeriflowDevice(HostVirtualSwitch virtualSwitch, long timestamp, int cid) {
        String dvsMor = virtualSwitch.getName();
        String hostMoref = virtualSwitch.getNode().getName();

        Pair<String, String> ids = VfConfigStoreUtils.getManagerVendorIdPair(new ModelKey(virtualSwitch.getModelKey()), configStore);
        String managerId = ids.getLeft();
        String dvsHostDeviceVendorId = ids.getRight();
        Device dvsDevice = new Device(virtualSwitch.getModelKey(), Device.generateDeterministicUuid(String.valueOf(cid)),
                dvsMor, managerId, DeviceType.DT_HOST_VDS, VendorType.vmware.name(), "NSX", null, String.valueOf(timestamp));
        // The right element of the manager/vendor pair overrides the device's vendor id.
        DdmApi.setVendorIdOverride(dvsDevice, dvsHostDeviceVendorId);
        // Set the hypervisor to the underlying host.
        DdmApi.setHypervisor(dvsDevice, hostMoref);

        // Store host system name and network domain name variables on devices to support variable device names.
        if (virtualSwitch.hasHostName()) {
            DdmApi.setSystemHostName(dvsDevice, virtualSwitch.getHostName());
        }
        if (virtualSwitch.hasDomainName()) {
            // Set the domain name.
            DdmApi.setSystemDomainName(dvsDevice, virtualSwitch.getDomainName());
        }
        return dvsDevice;
    }

    /**
     * Builds a DT_HOST_ROUTER device from a host logical router in the same way getVeriflowDevice
     * builds a switch device. It then adds an interface per resolvable port, ARP entries, routes
     * and consume behavior, validates and stores the device, and returns the model key of its id.
     */
    public ModelKey processHostRouter(HostLogicalRouter logicalRouter, long timestamp) throws Exception {
        String drMor = logicalRouter.getName();
        String hostMoref = logicalRouter.getNode().getName();
        int cid = new ModelKey(logicalRouter.getModelKey()).getCustomerId();
        logger.info("Start processing for DR {}, host {}, mk {}", drMor, hostMoref, logicalRouter.getModelKey());
        Pair<String, String> ids = VfConfigStoreUtils.getManagerVendorIdPair(new ModelKey(logicalRouter.getModelKey()), configStore);
        String managerId = ids.getLeft();
        String routerDeviceVendorId = ids.getRight();
        Device routerDevice = new Device(logicalRouter.getModelKey(), Device.generateDeterministicUuid(String.valueOf(cid)),
                drMor, managerId, DeviceType.DT_HOST_ROUTER, VendorType.vmware.name(), "NSX", null, String.valueOf(timestamp));
        DdmApi.setVendorIdOverride(routerDevice, routerDeviceVendorId);
        // Set the hypervisor to the underlying host.
        DdmApi.setHypervisor(routerDevice, hostMoref);
        // Collects the router's own port addresses without prefix, used to filter ARP entries
        // below.
        Set<String> portIps = new HashSet<>();
        for(Port port : logicalRouter.getPortsList()) {
            String portName = port.getName();
            String portGroupName = VeriflowVmwareConverterUtils.getPortGroupName(port);
            // A port whose group name cannot be resolved is skipped entirely: it gets no interface
            // and its IP is not added to portIps.
            if (portGroupName == null) {
                logger.error("Unable to resolve PG name for port {}. Skipping", port.getName());
                continue;
            }
            // Unlike the switch path, next-hop names are not trimmed, so blank names stay as they
            // are.
            Neighbor neighbor = new Neighbor(port.getNextHopDeviceName(), port.getNextHopInterfaceName());
            String ipAddress = port.getNetworkAddress();
            String macAddress = port.getHardwareAddress();
            // Ports without an address add nothing to portIps.
            if(NullOrEmpty.isFalse(ipAddress)) {
                portIps.add(Util.cidrPrefixToAddressAndMask(ipAddress)[0]);
            }
            // Router interfaces are never trunks and have native id 0 with no VLAN ranges.
            Interface intf = VeriflowVmwareConverterUtils.createInterface(routerDevice, port.getModelKey(), portName,
                    macAddress, ipAddress, null, port.getIsLinkUp(),
                    false, 0, null, portGroupName,
                    neighbor, port.getNextHopDeviceModelKey(), port.getNextHopInterfaceModelKey(), false, null, null, StringUtils.trimToNull(port.getContextModelKey()));

            // Associate the interface with its shared device if it exists
            setSharedDeviceId(intf, port, managerId);
            VeriflowVmwareConverterUtils.createInterfaceAcls(routerDevice, intf, port);
        }
        for(ArpEntry arpEntry : logicalRouter.getArpEntriesList()) {
            // Skip ARP entries for the router's own port addresses
            if(portIps.contains(arpEntry.getNetworkAddress())) {
                continue;
            }
            // Each remaining entry is added with its outgoing interface name and the fixed
            // "default" argument.
            DdmApi.addArpTableEntry(routerDevice, arpEntry.getNetworkAddress(),
                    arpEntry.getHardwareAddress(), arpEntry.getOutgoingInterfaceName(), 0, false, false, null, null, 0,
                    "default", null);
        }
        // Routes are added after all interfaces exist.
        VeriflowVmwareConverterUtils.addRoutes(routerDevice, logicalRouter.getRoutesList());
        // logical routers are consumers
        routerDevice.addLogicalConsumeInterfaces();
        // Validation runs only after interfaces, ARP entries, routes and consume interfaces are
        // all in place.
        routerDevice.inferAndUpdateSupplementaryInformationAndValidate(true, false);
        VfConfigStoreUtils.storeDeviceAsVendorObject(cid, routerDevice, timestamp, configStore);
        return ModelKey.create(routerDevice.getId());
    }

    /**
     * Looks up the shared device of the port and, if one exists, sets it as an associated entity of the interface.
     *
     * @param intf Veriflow interface.
     * @param port Nsx port.
     * @param managerId Nsx manager id.
     */
    private void setSharedDeviceId(Interface intf, Port port, String managerId) throws Exception {
        // A null result means the port has no shared device, and the interface is left unchanged;
        // otherwise the interface is associated with a one-element set holding that key.
        ModelKey sharedDeviceMk = VeriflowNsxTSharedDeviceConverter.getSharedDeviceMk(port, managerId, configStore);
        if (sharedDeviceMk != null) {
            DdmApi.setInterfaceAssociatedEntities(intf, Sets.newHashSet(sharedDeviceMk));
        }
    }
}

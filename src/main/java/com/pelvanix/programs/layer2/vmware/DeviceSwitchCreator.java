/*
 * Builds per-host device L2 switches, switch port groups and switch ports for one VMware
 * distributed switch, then links them and stores them through the session. createDeviceL2Switches
 * drives everything. It looks up the portgroups of the switch by key, creates one device L2 switch
 * per portgroup per host from the connected ports and from the host members, and sorts the ports
 * into VM/vmk ports and physical NIC ports. It then attaches uplink, server and underlay ports
 * using the private map helpers. All objects are built and linked in local maps during one call,
 * so nothing is stored until every linking pass has finished.
 */
package com.pelvanix.programs.layer2.vmware;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.ISwitchPort;
import com.pelvanix.model.core.ISwitchPortBase;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.SwitchPortBase;
import com.pelvanix.model.core.SwitchPortGroup;
import com.pelvanix.model.core.SwitchType;
import com.pelvanix.model.core.VendorWrapperObject;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.Connectee;
import com.pelvanix.model.protobufs.DVPort;
import com.pelvanix.model.protobufs.DVSwitch;
import com.pelvanix.model.protobufs.ManagedObjectReferenceDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.Vlan;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.vcenter.DistributedVirtualSwitchPortConnecteeConnecteeType;
import com.pelvanix.model.vmware.vcenter.HostSystem;
import com.pelvanix.model.vmware.vcenter.HostVirtualNic;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.DistributedVirtualSwitchData;
import com.pelvanix.model.vmware.vcenter.core.IVmwareHostDeviceL2Switch;
import com.pelvanix.model.vmware.vcenter.core.VmwareHostDeviceL2Switch;
import com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DeviceSwitchCreator
 * performs bulk of the work of link creation between Device L2 Switch, Switch Port Group and Switch Port.
 *
 */

public class DeviceSwitchCreator {
    public final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * The vendor snapshot of the distributed switch supplies ports, hosts, the manager id and the
     * MOR. The stored data object is read only for its GUID in log lines and for its portgroup
     * references.
     */
    private  DVSwitch vendorObj;
    private  DistributedVirtualSwitchData dataObj;
    private int customerId;
    private final ISession session;
    private final SessionUtils sessionUtils;

    /**
     * The SessionUtils helper wraps the same session, so objects fetched or created through either
     * one go through the same store.
     */
    public DeviceSwitchCreator(DVSwitch vendorObj, DistributedVirtualSwitchData dataObj, int customerId, ISession session) {
        this.vendorObj = vendorObj;
        this.dataObj = dataObj;
        this.customerId = customerId;
        this.session = session;
        this.sessionUtils = new SessionUtils(session);
    }
    /**
     * Null-guard helper: when the value is null it logs the path at info level and returns true,
     * and callers then skip the item or stop. Nothing is thrown.
     */
    private boolean objIsNull(final Object object, final String path) {
        DVSwitch me = this.vendorObj;

        if (object == null) {
            String message = logPathMessage(path, me);
            logger.info(message);
            return true;
        }

        return false;
    }

    /**
     * Builds the log text from the given switch's manager id, MOR value and type, and name, so
     * every "unspecified path" message identifies the switch it came from.
     */
    private String logPathMessage(final String path, DVSwitch vendorObj) {
        return String.format("Path [%s] is unspecified for vendor object [%s]", path, getObjectIdentifierString(vendorObj.getManagerId(), vendorObj.getMor(), vendorObj.getName()));
    }

    /**
     * Expects a non-null MOR because its value and type are read directly.
     */
    private String getObjectIdentifierString(final String managerId, final ManagedObjectReferenceDO mor, final String name) {
        return String.format("Manager %s MOR %s Type %s Name %s", managerId, mor.getVal(), mor.getType(), name);
    }


    /**
     * We create or update SPG, DL2S, and links
     * 1> Map port key to DVPortGroupData
     * 2> Create DL2S per PG Key per DVS - Process Ports and Hosts
     * 3> Update SPGs
     * 4> Map ports to DL2S, SPGs
     * 5> Save
     */
    Optional<Collection<VmwareHostDeviceL2Switch>> createDeviceL2Switches() throws Exception {
        // A missing port list ends the run with Optional.absent() and nothing is stored; an empty
        // list still runs every pass and returns an Optional of an empty collection.
        if(objIsNull(vendorObj.getPortList(), "ports")) return Optional.absent();
        logger.info("Processing DVS {}, ports.size {}", dataObj.getObjectGuid(), vendorObj.getPortCount());
        // Keys are the prefixed portgroup keys. Ports carry raw portgroup keys, so every lookup
        // below applies appendPortKeyPrefix first to match.
        Map<String, DistributedVirtualPortgroupData> pgKeyToDVPGMap = populatePortgroupKeyNameMap();
        Map<String, VmwareHostDeviceL2Switch> deviceL2SwitchMap = new HashMap<>();
        // Each portgroup collects a set of references to the device L2 switches made for it in
        // this run. This set later replaces the device L2 switches stored on that portgroup.
        HashMultimap<ModelKey, Reference> dvpgToDl2SMap = HashMultimap.create();
        // Host GUID to every device L2 switch created for that host by either creation loop. The
        // uplink pass walks this map to decide which switches get a host's physical NIC ports.
        Map<String, List<VmwareHostDeviceL2Switch>> hostDeviceL2SwitchMap = new HashMap<>();
        // Holds every port in a VTEP portgroup, grouped by host GUID, and later supplies the
        // underlay ports of logical switches on that host.
        Multimap<String, DVPort> hostVtepPortMap = HashMultimap.create();
        // Holds one VTEP device L2 switch per host: the last one created there from a port in a
        // VTEP portgroup.
        Map<String, VmwareHostDeviceL2Switch> hostVtepDeviceL2SwitchMap = new HashMap<>();
        // Switch port groups built in this run, keyed by GUID. mapServerSwitchPort shares this
        // map, so a portgroup created for a host member is reused rather than rebuilt when a port
        // of the same host and portgroup is processed.
        Map<String, SwitchPortGroup> switchPortGroupMap = new HashMap<>();
        // Create Device L2 Switches from DV Port Connectee
        for(DVPort port : vendorObj.getPortList()) {
            // Ports with no connectee are skipped in both port passes, so they never create a
            // switch or a link.
            if(objIsNull(port.getConnectee(), "ports.port.connectee")) continue;
            String portgroupKey = VMwareModelUtils.appendPortKeyPrefix(port.getPgKey());
            logger.debug("Processing DVS {}, pgKey {}", dataObj.getObjectGuid(), portgroupKey);
            // Ports whose portgroup was not returned by populatePortgroupKeyNameMap are skipped
            // here and again in the classification pass.
            if(!pgKeyToDVPGMap.containsKey(portgroupKey)) {
                logger.error("Skipping Portgroup {} for DVS {} in Host Switch Creation as it has not yet arrived ", portgroupKey,  vendorObj.getUuid());
                continue;
            }
            DistributedVirtualPortgroupData dvpg = pgKeyToDVPGMap.get(portgroupKey);
            String type = port.getConnectee().getNicType();
            String  connectedEntityMor = null;
            ManagedObjectReferenceDO connectedEntity = port.getConnectee().getConnectedEntity();
             if(connectedEntity != null) connectedEntityMor = connectedEntity.getVal();
            logger.debug("Processing DVS Port Type {} pgKey {} Connectee {}, entityMor {}", type, portgroupKey, port.getConnectee().getNicKey(), connectedEntityMor);
            // Only VM vNIC and host vmkernel NIC ports create switches here. Physical NIC (uplink)
            // ports are handled later by host instead.
            if(!(type.equals(DistributedVirtualSwitchPortConnecteeConnecteeType.VM_VNIC.value()) || type.equals(DistributedVirtualSwitchPortConnecteeConnecteeType.HOST_VMK_VNIC.value()))) {
                logger.debug("Skipping Portgroup {} for Device L2 Switch creation on DVS {} Host {} as Type of Port is {} ", dvpg.getObjectGuid(), vendorObj.getUuid(), port.getProxyHost().getVal(), port.getConnectee().getNicType());
                continue;
            }
            // Key built from the DVS MOR, the portgroup key, the port's proxy host and the manager
            // id. All ports of one portgroup on one host share a key. For example, ten VM ports of
            // the same portgroup on the same host create one switch, and the other nine find it in
            // the map.
            String switchKey = VMwareModelUtils.getDeviceL2SwitchObjectGUID(vendorObj.getMor().getVal(), portgroupKey, port.getProxyHost().getVal(), vendorObj.getManagerId() );
            logger.debug("Creating Host L2 Switch for {}", switchKey);
            VmwareHostDeviceL2Switch dl2s = deviceL2SwitchMap.get(switchKey);
            String pgName = dvpg.getName();
            String hostKey = VMwareModelUtils.getObjectGuid(port.getProxyHost().getVal(), vendorObj.getManagerId());
            // Creation and registration happen once per key. The reference goes into the
            // portgroup's set, and the switch goes into the key map and the host list.
            if(dl2s == null) {
                logger.debug("Creating Device L2 Switch from DVS {} DVS UUID {} MOR {}", vendorObj.getName(), vendorObj.getUuid(), vendorObj.getMor().getVal());
                dl2s = DeviceSwitchUtils.createDeviceL2SwitchForDVPG(session, customerId, vendorObj.getManagerId(), vendorObj.getMor().getVal(), vendorObj.getName(), dvpg, port.getProxyHost().getVal(), pgName);
                Reference dl2sRef = sessionUtils.createRef(customerId, dl2s.getObjectGuid(), ObjectType.VMWARE_HOST_DEVICE_L2_SWITCH);
                dvpgToDl2SMap.put(dvpg.getModelKey(), dl2sRef);
                deviceL2SwitchMap.put(switchKey, dl2s);
                addSwitchTohostDeviceL2SwitchMap(hostDeviceL2SwitchMap, hostKey, dl2s);
                // Only the switch that creates the entry is recorded as the host's VTEP switch. A
                // later VTEP switch on the same host overwrites it.
                if (VMwareModelUtils.isVTEP(pgName)) {
                    hostVtepDeviceL2SwitchMap.put(hostKey, dl2s);
                }
            }
            // Unlike the switch registration above, this runs for every VTEP port, including ports
            // whose switch already existed.
            if (VMwareModelUtils.isVTEP(pgName)) {
                hostVtepPortMap.put(hostKey, port);
            }
        }
        // Create Device L2 Switches from Hosts Associated to DV Switch. Ex Host in management Network
        logger.info("Processing DVS {}, vendorObj.getHost.count {}", dataObj.getObjectGuid(), vendorObj.getHostCount());
        // Covers hosts that are members of the switch but have no connected VM or vmk port on some
        // portgroup. Each host member is crossed with every known portgroup, so a switch with 3
        // hosts and 4 non-uplink portgroups yields up to 12 keys.
        for(ManagedObjectReferenceDO hostMember :  vendorObj.getHostList()) {
            Iterable<DistributedVirtualPortgroupData> dvpgs = pgKeyToDVPGMap.values();
            for(DistributedVirtualPortgroupData dvpg : dvpgs) {
                if(dvpg == null) {
                    logger.warn("Portgroup {} has not yet arrived", dvpg.getModelKey());
                    continue;
                }
                // Uplink portgroups never get a device L2 switch of their own.
                if(dvpg.isUplink()) {
                    logger.info("Skipping uplink portgroup {} for DVS {}", dvpg.getModelKey(), vendorObj.getUuid());
                    continue;
                }
                // The same key formula as the port loop, so pairs already created from ports are
                // found and left untouched.
                String portgroupKey = VMwareModelUtils.appendPortKeyPrefix(dvpg.getKey());
                String hostId = hostMember.getVal();
                String switchKey = VMwareModelUtils.getDeviceL2SwitchObjectGUID(vendorObj.getMor().getVal(), portgroupKey, hostId, vendorObj.getManagerId());
                VmwareHostDeviceL2Switch hs = deviceL2SwitchMap.get(switchKey);
                // Only switches created in this loop also get a default switch port group here.
                // Port-created switches get theirs in the server-port pass.
                if (hs == null) {
                    String pgName = dvpg.getName();
                    logger.debug("Creating Device L2 Switch from DVS {} DVS UUID {}", vendorObj.getName(), vendorObj.getUuid());
                    hs = DeviceSwitchUtils.createDeviceL2SwitchForDVPG(session, customerId, vendorObj.getManagerId(), vendorObj.getMor().getVal(), vendorObj.getName(), dvpg, hostId, pgName);
                    Reference hsRef = sessionUtils.createRef(customerId, hs.getObjectGuid(), ObjectType.VMWARE_HOST_DEVICE_L2_SWITCH);
                    dvpgToDl2SMap.put(dvpg.getModelKey(), hsRef);

                    deviceL2SwitchMap.put(switchKey, hs);
                    String hostKey = VMwareModelUtils.getObjectGuid(hostId, vendorObj.getManagerId());
                    addSwitchTohostDeviceL2SwitchMap(hostDeviceL2SwitchMap, hostKey, hs);

                    if (VMwareModelUtils.isVTEP(pgName)) {
                        logger.error("Disconnected PG {}", pgName);
                    }
                    // Also create a default spg for the newly created device l2 switch
                    SwitchPortGroup spg = createSwitchPortgroup(hostId, portgroupKey, vendorObj.getManagerId(), session, customerId);
                    spg.setDeviceSwitch(hs.getDeviceSwitch());
                    switchPortGroupMap.put(spg.getObjectGuid(), spg);
                    Reference spgRef = sessionUtils.createRef(customerId, spg.getObjectGuid(), ObjectType.SWITCH_PORT_GROUP);
                    hs.addSwitchPortBase(spgRef);
                }
            }
        }
        // Distributed Ports Classification
        // For every DVS, there are many Distributed Ports.
        // for each port, look for host involved
        // if host involved,  look for port group involved
        // if port group involved, look for connectee type
        // if connectee type == VIRTUAL MACHINE VM VNIC, update device L2 switch created earlier
        // Create Device L2 Switch in memory first.
        // We will save it to backend db at the end
        // of the Data Object Processing
        logger.info("Processing DVS {}, vendorObj.getPorts.count {}", dataObj.getObjectGuid(), vendorObj.getPortCount());

        // TODO - come up with a common name
        Map<String, List<DVPort>> hostUplinkPortMap = new HashMap<>();
        // Second pass over the same ports. VM/vmk ports are grouped by device L2 switch key.
        // Physical NIC ports are grouped by host GUID. Any other connectee type is only logged.
        Map<String, List<DVPort>> deviceL2SwitchNonUplinkPortMap = new HashMap<>();
        for(DVPort port : vendorObj.getPortList()) {
            if(objIsNull(port.getConnectee(), "ports.port.connectee")) continue;
            String type = port.getConnectee().getNicType();
            String portgroupKey = VMwareModelUtils.appendPortKeyPrefix(port.getPgKey());
            logger.debug("Processing DVS {}, pgkey {}", dataObj.getObjectGuid(), portgroupKey);
            // The portgroup is fetched only to drop ports of unknown portgroups; its data is not
            // used further in this loop.
            DistributedVirtualPortgroupData dvpg = pgKeyToDVPGMap.get(portgroupKey);
            if(dvpg == null) {
                logger.info("Dvpg for key {} does not exist", portgroupKey);
                continue;
            }
            // Uses the same switch key formula as creation, so each group lines up with a switch
            // in deviceL2SwitchMap.
            if (type.equals(DistributedVirtualSwitchPortConnecteeConnecteeType.VM_VNIC.value()) || type.equals(DistributedVirtualSwitchPortConnecteeConnecteeType.HOST_VMK_VNIC.value())) {
                String switchKey = VMwareModelUtils.getDeviceL2SwitchObjectGUID(vendorObj.getMor().getVal(), portgroupKey, port.getProxyHost().getVal(), vendorObj.getManagerId());
                List<DVPort> ports = deviceL2SwitchNonUplinkPortMap.get(switchKey);
                if(ports == null) {
                    ports = new ArrayList<>();
                    deviceL2SwitchNonUplinkPortMap.put(switchKey, ports);
                }
                ports.add(port);
            } else if (type.equals(DistributedVirtualSwitchPortConnecteeConnecteeType.PNIC.value())) {
                String hostKey = VMwareModelUtils.getObjectGuid(port.getProxyHost().getVal(), vendorObj.getManagerId());
                List<DVPort> ports = hostUplinkPortMap.get(hostKey);
                if (ports == null) {
                    ports = new ArrayList<>();
                    hostUplinkPortMap.put(hostKey, ports);
                }
                ports.add(port);
            }else {
                logger.debug("Skipping Portgroup {} for Host Switch Distributed Port association on DVS {} Host {} as Type of Port is {} ", portgroupKey, vendorObj.getUuid(), port.getProxyHost().getVal(), port.getConnectee().getNicType());
            }
        }
        logger.info("Processing DVS {}, hostDeviceL2SwitchMap.count {}", dataObj.getObjectGuid(), hostDeviceL2SwitchMap.size());

        // Try And map Uplink Ports. 1. Find Switches for the hosts and add uplink ports
        Map<String, SwitchPort> uplinkSwitchPortMap = new HashMap<>();
        // For each host, every non-logical switch gets every physical NIC port of that host. With
        // 3 such switches and 2 NIC ports, mapSwitchSwitchPort runs 6 times and yields 2
        // SwitchPort objects, each holding 3 device L2 switch references.
        for(String hostKey : hostDeviceL2SwitchMap.keySet()) {
            List<VmwareHostDeviceL2Switch> switches = hostDeviceL2SwitchMap.get(hostKey);
            for(VmwareHostDeviceL2Switch deviceL2Switch : switches) {
                // The lookup sits inside the switch loop, so a host with no NIC ports logs this
                // warning once per switch.
                List<DVPort> uplinkPorts = hostUplinkPortMap.get(hostKey);
                if(uplinkPorts == null) {
                    logger.warn("No uplink ports found for host {}", hostKey);
                    continue;
                }
                // Logical (VxLAN) switches are excluded here; they get underlay ports in a later
                // pass instead.
                for(DVPort upPort : uplinkPorts) {
                    // VxLAN switches are skipped here
                    if(!deviceL2Switch.getType().equals(SwitchType.VMWARE_SWITCH_LOGICAL_SWITCH)) {
                        // map switch port
                        SwitchPort sp = mapSwitchSwitchPort(upPort, deviceL2Switch, uplinkSwitchPortMap);
                        // A null port means no stored switch port exists for that NIC, so the
                        // switch gets no reference for it.
                        if (sp != null) {
                            Reference switchPortRef = sessionUtils.createRef(customerId, sp.getObjectGuid(), ObjectType.SWITCH_PORT);
                            deviceL2Switch.addSwitchPortBase(switchPortRef);
                            deviceL2Switch.addUplinkPort(switchPortRef);
                        }
                    }
                }
            }
        }

        //Iterate over spgs which have server mapping to create Switch Port
        logger.info("Processing DVS {}, deviceL2SwitchNonUplinkPortMap.count {}", dataObj.getObjectGuid(), deviceL2SwitchNonUplinkPortMap.size());
        // Each VM/vmk port adds its NIC reference to the switch port group of its host and
        // portgroup, and the group is linked to the matching switch.
        for(String hostSwitchKey : deviceL2SwitchNonUplinkPortMap.keySet()) {
            List<DVPort> ports = deviceL2SwitchNonUplinkPortMap.get(hostSwitchKey);
            logger.debug("Processing L2 Switch key {} for SPG creation", hostSwitchKey);
            VmwareHostDeviceL2Switch deviceL2Switch = deviceL2SwitchMap.get(hostSwitchKey);
            for(DVPort port : ports) {
                // map spg
                SwitchPortGroup spg = mapServerSwitchPort(port, switchPortGroupMap);
                // The port group is already in switchPortGroupMap, so it is stored with its NIC
                // links even when no switch exists for the key. Only the switch links are skipped.
                if(deviceL2Switch == null) {
                    logger.warn("No device l2 switch for {} hence cannot update SPG uplinks and device l2 spgs yet", hostSwitchKey);
                    continue;
                }
                // setDeviceSwitch overwrites on every port, while addDeviceL2Switch and
                // addSwitchPortBase run once per port of the group.
                spg.setDeviceSwitch(deviceL2Switch.getDeviceSwitch());
                Reference deviceL2SwitchRef = sessionUtils.createRef(customerId, deviceL2Switch.getObjectGuid(), ObjectType.VMWARE_HOST_DEVICE_L2_SWITCH);
                spg.addDeviceL2Switch(deviceL2SwitchRef);
                Reference switchPortGroupRef = sessionUtils.createRef(customerId, spg.getObjectGuid(), ObjectType.SWITCH_PORT_GROUP);
                deviceL2Switch.addSwitchPortBase(switchPortGroupRef);
            }
        }

        //Iterate over vxlan switches to create their underlay switch ports
        logger.info("Processing DVS {}, linking deviceL2SwitchMap.count {}", dataObj.getObjectGuid(), deviceL2SwitchMap.size());
        Map<String, SwitchPort> underlaySwitchPortMap = new HashMap<>();
        // Only logical switches take part. Each one gets an underlay switch port for every VTEP
        // port on its host, looked up by the switch's host GUID.
        for(Map.Entry<String, VmwareHostDeviceL2Switch> entry : deviceL2SwitchMap.entrySet()) {
            VmwareHostDeviceL2Switch deviceL2Switch = entry.getValue();
            if(deviceL2Switch.getType().equals(SwitchType.VMWARE_SWITCH_LOGICAL_SWITCH)) {
                // A Guava multimap returns an empty collection for an unknown key, so a host
                // without VTEP ports adds nothing.
                Collection<DVPort> vtepPorts = hostVtepPortMap.get(deviceL2Switch.getHost().getObjectGuid());
                for(DVPort vtepPort : vtepPorts) {
                    if(vtepPort != null) {
                        // The underlay port's device switch comes from the host's recorded VTEP
                        // switch, not from the logical switch being linked.
                        VmwareHostDeviceL2Switch vtepSwitch = hostVtepDeviceL2SwitchMap.get(deviceL2Switch.getHost().getObjectGuid());
                        SwitchPort underlaySwitchPort = mapUnderlaySwitchPort(vtepPort, vtepSwitch, underlaySwitchPortMap);
                        Reference switchPortRef = sessionUtils.createRef(customerId, underlaySwitchPort.getObjectGuid(), ObjectType.SWITCH_PORT);
                        deviceL2Switch.addSwitchPortBase(switchPortRef);
                    } else {
                        logger.warn("Linking VxLAN {} No VTEP found for Host {} ", deviceL2Switch.getObjectGuid(), deviceL2Switch.getHost().getObjectGuid());
                    }
                }
            }
        }
        // Storing starts here, after all linking. Uplink switch ports go first, then portgroups,
        // switch port groups, underlay ports, and the device L2 switches last.
        logger.info("Processing DVS {}, uplinkSwitchPortMap.count {}", dataObj.getObjectGuid(), uplinkSwitchPortMap.size());
        for(Map.Entry<String, SwitchPort> entry : uplinkSwitchPortMap.entrySet()) {
            SwitchPort sp = entry.getValue();
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), sp, DebugContext.create(DeviceSwitchComputationProgram.class.getSimpleName()));
        }
        logger.info("Processing DVS {}, dvpg.count {}", dataObj.getObjectGuid(), dvpgToDl2SMap.size());
        for(ModelKey dvpgMK : dvpgToDl2SMap.keySet()) {
            // The portgroup is re-read from the session before it is updated. The reference set
            // from this run replaces its device L2 switch list as a whole.
            DistributedVirtualPortgroupData dvpg = session.<DistributedVirtualPortgroupData>get(dvpgMK, BaseCoreEntity.PropertyName._canonical.name()).get();
            if(dvpg != null) {
                Set<Reference> deviceL2Switches = dvpgToDl2SMap.get(dvpgMK);
                dvpg.setDeviceL2Switches(deviceL2Switches);
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), dvpg, DebugContext.create(DeviceSwitchComputationProgram.class.getSimpleName()));
            }
        }
        // Each switch port group is stored once, whichever of the two paths created it.
        logger.info("Processing DVS {}, switchPortGroupMap.count {}", dataObj.getObjectGuid(), switchPortGroupMap.size());
        for(Map.Entry<String, SwitchPortGroup> entry : switchPortGroupMap.entrySet()) {
            SwitchPortGroup spg = entry.getValue();
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), spg, DebugContext.create(DeviceSwitchComputationProgram.class.getSimpleName()));
        }
        logger.info("Processing DVS {}, underlaySwitchPortMap.count {}", dataObj.getObjectGuid(), underlaySwitchPortMap.size());
        for(Map.Entry<String, SwitchPort> entry : underlaySwitchPortMap.entrySet()) {
            SwitchPort sp = entry.getValue();
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), sp, DebugContext.create(DeviceSwitchComputationProgram.class.getSimpleName()));
        }
        // Only switches created in this run are stored and returned.
        logger.info("Processing DVS {}, deviceL2SwitchMap.count {}", dataObj.getObjectGuid(), deviceL2SwitchMap.size());
        for(Map.Entry<String, VmwareHostDeviceL2Switch> entry : deviceL2SwitchMap.entrySet()) {
            // TODO - As part of bulk operation first get them and then update and store
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), entry.getValue(), DebugContext.create(DeviceSwitchComputationProgram.class.getSimpleName()));
        }
        logger.info("END Processing DVS {}", dataObj.getObjectGuid());
        // Returns the live values view of the local map, holding every device L2 switch built in
        // this run.
        return Optional.of(deviceL2SwitchMap.values());
    }

    /**
     * Appends to the host's list, creating the list on first use. The callers' key checks keep the
     * same switch from being added twice.
     */
    private void addSwitchTohostDeviceL2SwitchMap(Map<String, List<VmwareHostDeviceL2Switch>> hostDeviceL2SwitchMap, String hostKey,  VmwareHostDeviceL2Switch hs) {
        List<VmwareHostDeviceL2Switch> switches = hostDeviceL2SwitchMap.get(hostKey);
        if(switches == null) {
            switches = new ArrayList<VmwareHostDeviceL2Switch>();
            hostDeviceL2SwitchMap.put(hostKey, switches);
        }
        switches.add(hs);
    }

    /**
     * Fetches the stored port group for the GUID built from manager, host and portgroup key, or
     * creates one. It then resets name, flags and type, and empties its vmkernel NIC, vNIC and
     * VLAN sets.
     */
    static SwitchPortGroup createSwitchPortgroup(String hostId, String portgroupKey, String managerId, ISession session, int customerId) throws Exception {
        String spgGuid = ProgramFunctions.getSwitchPortGroupGuid(managerId, hostId, portgroupKey);
        SessionUtils sessionUtils = new SessionUtils(session);
        SwitchPortGroup spg = sessionUtils.getOrCreateObject(
                customerId, spgGuid, ObjectType.SWITCH_PORT_GROUP, BaseCoreEntity.PropertyName._canonical.name());
        // The group is named after its own GUID.
        spg.setName(spg.getObjectGuid());
        spg.setConnected(true);
        spg.setPortKey(portgroupKey);
        spg.setUplink(false);
        spg.setSwitchPortType(ISwitchPortBase.SwitchPortType.STANDARD_SWITCH_PORT);
        // Membership sets start empty on every call, so the NICs and VLANs saved later come only
        // from ports seen in this run.
        spg.setVmknics(Sets.newHashSet());
        spg.setVnics(Sets.newHashSet());
        spg.setVlans(Sets.newHashSet());
        return spg;
    }

    /**
     * Loads every portgroup the stored switch references and indexes it by prefixed key. A later
     * portgroup with the same prefixed key replaces an earlier one.
     */
    private Map<String, DistributedVirtualPortgroupData> populatePortgroupKeyNameMap() throws Exception {
        Map<String, DistributedVirtualPortgroupData> pgKeyNameMap = new HashMap<>();
        Iterable<DistributedVirtualPortgroupData> dvpgs =  sessionUtils.<DistributedVirtualPortgroupData>getEntities(Reference.toModelKeys(dataObj.getDvpgs()), BaseCoreEntity.PropertyName._canonical.name()).get();
        for(DistributedVirtualPortgroupData dvpg : dvpgs) {
            String portgroupKey = VMwareModelUtils.appendPortKeyPrefix(dvpg.getKey());
            pgKeyNameMap.put(portgroupKey, dvpg);
        }
        return pgKeyNameMap;
    }

    /**
     * Switch Port Creation from Distributed Port with Host Reference
     */

    private SwitchPort mapSwitchSwitchPort(DVPort port, IVmwareHostDeviceL2Switch deviceL2Switch, Map<String, SwitchPort> switchPortMap) throws Exception {
        // The connected entity of a physical NIC port is read as the host id, so this assumes it
        // is present.
        Connectee connectee = port.getConnectee();
        ManagedObjectReferenceDO connEntity = connectee.getConnectedEntity();
        String hostId = connEntity.getVal();
        String switchPortGuid = ProgramFunctions.getHostPnicSwitchPortGuid(vendorObj.getManagerId(), hostId, connectee.getNicKey());
        // The shared map makes each physical NIC port fetched and configured once per run. Later
        // calls only add another switch reference and append VLANs.
        SwitchPort sp = switchPortMap.get(switchPortGuid);
        if(sp == null) {
            // Unlike underlay ports, uplink switch ports are never created here; they must already
            // exist in the store.
            sp =  sessionUtils.<SwitchPort>get(customerId, switchPortGuid, ObjectType.SWITCH_PORT, BaseCoreEntity.PropertyName._canonical.name()).get();
            if(sp == null) {
                logger.error("No SwitchPort present for Guid {}", switchPortGuid);
                return null;
            }
            // Marked as a switch-facing uplink. The device switch is taken from whichever device
            // L2 switch reached this NIC first.
            sp.setConnectionType(ISwitchPort.ConnectionType.SWITCH);
            sp.setConnected(true);
            sp.setUplink(true);
            sp.setDeviceSwitch(deviceL2Switch.getDeviceSwitch());
            sp.setPortKey(switchPortGuid);
            switchPortMap.put(switchPortGuid, sp);
        }
        // Runs for every caller switch, including when the port came from the map, so the port
        // collects all switches of the host.
        Reference deviceL2SwitchRef = sessionUtils.createRef(customerId, deviceL2Switch.getObjectGuid(), ObjectType.VMWARE_HOST_DEVICE_L2_SWITCH);
        sp.addDeviceL2Switch(deviceL2SwitchRef);
        // VLANs are appended on each call for this port.
        mapVlans(sp, port);
        return sp;
    }

    /**
     * Finds or creates the switch port group for the port's host and portgroup, adds the port's
     * NIC reference, and appends its VLANs.
     */
    private SwitchPortGroup mapServerSwitchPort(DVPort port, Map<String, SwitchPortGroup> spgMap) throws Exception {
        String hostId = port.getProxyHost().getVal();
        String portgroupKey = VMwareModelUtils.appendPortKeyPrefix(port.getPgKey());
        String switchPortGroupGuid = ProgramFunctions.getSwitchPortGroupGuid(this.vendorObj.getManagerId(), hostId, portgroupKey);
        // The map is shared with the host-member loop, so a port group created there is reused and
        // its NIC sets are not reset again.
        SwitchPortGroup spg = spgMap.get(switchPortGroupGuid);
        if(spg == null) {
            spg = createSwitchPortgroup(hostId, portgroupKey, vendorObj.getManagerId(), session, customerId);
            spgMap.put(switchPortGroupGuid, spg);
        }
        Connectee connectee = port.getConnectee();
        ManagedObjectReferenceDO connEntity = connectee.getConnectedEntity();
        // Without a connected entity the group is returned without a NIC reference or VLANs from
        // this port.
        if(connEntity == null) {
            logger.error("No Connected Entity found for port {}, spg {}", port.getKey(), spg.getObjectGuid());
            return spg;
        }
        // vmkernel NICs on hosts and VM vNICs go into separate sets, each with its own object
        // type.
        boolean isHost = connectee.getNicType().equals(DistributedVirtualSwitchPortConnecteeConnecteeType.HOST_VMK_VNIC.value());
        // The NIC GUID combines the connected entity's GUID under this manager with the NIC key.
        String nicGuid = ProgramFunctions.getServerNetworkInterfaceObjectGuid(VMwareModelUtils.getObjectGuid(connEntity.getVal(), vendorObj.getManagerId()), connectee.getNicKey());
        ObjectType ot = isHost ? ObjectType.VMKNIC : ObjectType.VNIC;
        Reference nicRef = sessionUtils.createRef(customerId, nicGuid, ot);
        if(isHost)
            spg.addVmknic(nicRef);
        else
            spg.addVnic(nicRef);
        mapVlans(spg, port);
        logger.debug("Data Object {} Switch Port -> Server PortKey {}", dataObj.getObjectGuid(), spg.getPortKey());
        return spg;
    }

    /**
     * Builds, or reuses from the shared map, an in-memory underlay switch port for a VTEP vmkernel
     * NIC. It takes the VTEP switch's device switch and the NIC's MTU from the host config, and
     * links the port to that vmkernel NIC.
     */
    private SwitchPort mapUnderlaySwitchPort(DVPort port, IVmwareHostDeviceL2Switch deviceL2Switch, Map<String, SwitchPort> switchPortMap) throws Exception {
        Connectee connectee = port.getConnectee();
        String hostId = port.getProxyHost().getVal();
        String hostGuid = VMwareModelUtils.getObjectGuid(hostId, vendorObj.getManagerId());
        // One underlay port per manager, host and NIC key. A host with 2 logical switches and 1
        // VTEP port yields one port, referenced by both switches.
        String switchPortGuid = ProgramFunctions.getSwitchPortUnderlayGuid(vendorObj.getManagerId(), hostId, connectee.getNicKey());
        SwitchPort sp = switchPortMap.get(switchPortGuid);
        if(sp == null) {
            // Created fresh rather than fetched, so stored fields not set here are not carried
            // over.
            sp = new SwitchPort();
            sp.setObjectSubTypesEnum(new ObjectType[]{ObjectType.UNDERLAY});
            sp.setConnectionType(ISwitchPort.ConnectionType.UNDERLAY);
            sp.setObjectGuid(switchPortGuid);
            sp.setName(connectee.getNicKey());
            sp.setConnected(true);
            sp.setUplink(true);
            sp.setDeviceSwitch(deviceL2Switch.getDeviceSwitch());
            sp.setPortKey(switchPortGuid);
            sp.setSwitchPortType(ISwitchPortBase.SwitchPortType.OTHER);
            // The host vendor object is read from the config store as of the session's start time.
            // If it is absent, speed and MTU are not set.
            Optional<VendorWrapperObject> hostOp = ConfigStoreUtils.retrieveVendorObjectByGuid(customerId, session.getConfigStore(), hostGuid, HostData.ENTITY_TYPE, VendorWrapperObject.class, session.getSessionInitTime());
            if(hostOp.isPresent()) {
                HostSystem hostSystem = (HostSystem)hostOp.get().getVmware();
                String connecteeType = port.getConnectee().getNicType();
                if(connecteeType != null) {
                    setPortIfSpeedFromHostVmKnic(port.getConnectee().getNicKey(), sp, hostSystem);
                    setPortMtuFromHostVmKnic(port.getConnectee().getNicKey(), sp, hostSystem);
                }
            }
            // Configuration happens only once per GUID; the VLAN and vmkernel NIC steps below run
            // on every call.
            switchPortMap.put(switchPortGuid, sp);
        }
        mapVlans(sp, port);
        // The vmkernel NIC reference is rebuilt from the connected entity and NIC key, and set
        // again on each call.
        String vmknicGuid = ProgramFunctions.getServerNetworkInterfaceObjectGuid(VMwareModelUtils.getObjectGuid(connectee.getConnectedEntity().getVal(), vendorObj.getManagerId()), connectee.getNicKey());
        Reference vmknicRef = sessionUtils.createRef(customerId, vmknicGuid, ObjectType.VMKNIC);
        sp.setUnderlayVmknic(vmknicRef);
        return sp;
    }

    private void setPortIfSpeedFromHostVmKnic(final String nicKey, SwitchPort sp, HostSystem host) {
    }

    /**
     * Each config level is checked through objIsNull, so a missing level logs and leaves the MTU
     * unset.
     */
    private void setPortMtuFromHostVmKnic(final String nicKey, final SwitchPort sp, HostSystem host) {
        if(objIsNull(host.getConfig(), "host.config")) return;
        if(objIsNull(host.getConfig().getNetwork(), "host.config.network")) return;
        if(objIsNull(host.getConfig().getNetwork().getVnic(), "host.config.network.vnic")) return;

        // Takes the first host virtual NIC whose device name equals the NIC key, skipping null
        // entries.
        Optional<HostVirtualNic> hvnicOp = FluentIterable.from(host.getConfig().getNetwork().getVnic()).firstMatch(new Predicate<HostVirtualNic>() {
            @Override
            public boolean apply(@Nullable HostVirtualNic s) {
                return s != null && s.getDevice().equals(nicKey);
            }
        });
        // With no match the MTU keeps whatever value the port already had.
        if(hvnicOp.isPresent()) {
            sp.setMtu(hvnicOp.get().getSpec().getMtu());
        }
    }

    /**
     * Copies each VLAN range of the port's state into a core VLAN with the same start and end and
     * adds it to the port or port group. A port without state adds nothing.
     */
    private void mapVlans(SwitchPortBase sp, DVPort port) {
        if(port.getState() != null) {
            for(Vlan v : port.getState().getVlanList()) {
                com.pelvanix.model.core.Vlan vlan = new com.pelvanix.model.core.Vlan();
                vlan.setStart(v.getStart());
                vlan.setEnd(v.getEnd());
                sp.addVlan(vlan);
            }
        }
    }
}

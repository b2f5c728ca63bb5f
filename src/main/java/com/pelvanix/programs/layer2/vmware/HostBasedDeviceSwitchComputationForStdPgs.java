/*
 * Handles one message naming a host and, for each standard portgroup on each of that host's
 * virtual switches, builds and stores a device L2 switch along with the portgroup, uplink switch
 * ports and switch portgroup it links. execute parses the host key, opens a session and loads the
 * host. processHost then validates the host config and fills two lookup maps through initMaps. It
 * walks every vswitch and portgroup, calling processUplinkPorts and createSwitchPortGroup before
 * storing each switch, and execute passes the resulting keys to saveAllDeviceSwitches. The
 * currentCustomerId field is set in execute and read by every helper, so an instance handles one
 * message at a time.
 */
package com.pelvanix.programs.layer2.vmware;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.ISwitchPort;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.SwitchPortGroup;
import com.pelvanix.model.core.VendorWrapperObject;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.vcenter.HostSystem;
import com.pelvanix.model.vmware.vcenter.HostVirtualSwitch;
import com.pelvanix.model.vmware.vcenter.ManagedObjectReference;
import com.pelvanix.model.vmware.vcenter.core.HostVirtualSwitchData;
import com.pelvanix.model.vmware.vcenter.core.StandardPortgroupData;
import com.pelvanix.model.vmware.vcenter.core.VmwareHostDeviceL2Switch;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.programs.store.vmware.vcenter.functions.ProgramFunctions;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

public class HostBasedDeviceSwitchComputationForStdPgs extends AbstractDeviceSwitchComputationProgram {

    /**
     * Simple class name, used as the debug context tag for most of the stores below.
     */
    public static final String PROGRAM_NAME = HostBasedDeviceSwitchComputationForStdPgs.class.getSimpleName();
    /**
     * Customer id of the host being processed; execute sets it before any helper runs, and every
     * lookup and store below uses it.
     */
    private int currentCustomerId = 0;
    private ModelKey hostMK;

    /**
     * Expects exactly one payload, a serialized KeyMessage holding the host key; returns absent on
     * every path, since results are written through the session rather than returned.
     */
    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM)
            throws Exception {
        logger.info("HostBasedDeviceSwitchComputationForStdPgs Message Type {}", inputSDM.getType());
        KeyMessage keyMessage = null;
        // Zero payloads or more than one are rejected, so getPayloads(0) below always has an
        // element.
        if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
            logger.error("Payloads size unexpected {}", inputSDM.getPayloadsCount());
            return Optional.absent();
        }
        ByteString payload = inputSDM.getPayloads(0);
        try {
            keyMessage = KeyMessage.parseFrom(payload);
        } catch (InvalidProtocolBufferException ex) {
            logger.error("Exception occured", ex);
            return Optional.absent();
        }
        ModelKey hostMK = ModelKey.create(keyMessage.getKey());
        logger.info("Processing HostBasedDeviceSwitchComputationForStdPgs Computation message for host {}", hostMK.getKey());
        currentCustomerId = hostMK.getCustomerId();
        // The session reads the latest versions as of the current time and queues change events;
        // every read and store in this run goes through it.
        ISession session =
                SessionFactory.getInstance().getVersionMaxTimeSession(configStore, dataModel, Clock.instance().getCurrentTimeMillis(), changeEventQueue);
        SessionUtils sessionUtils = new SessionUtils(session);
        Optional<VendorWrapperObject> op = ConfigStoreUtils.retrieveVendorObject(session.getConfigStore(), hostMK, VendorWrapperObject.class, session.getSessionInitTime());
        if (op.isPresent()) {
            try {
                // Holds at most one entry, keyed by the host's guid; it stays empty when no
                // switches were produced, and saveAllDeviceSwitches is still called with it.
                Map<String, Set<ModelKey>> hostToDeviceL2SwitchMap = new HashMap<>();
                VendorWrapperObject host = op.get();
                HostSystem hostSystem = (HostSystem) host.getVmware();
                String hostGuid = VMwareModelUtils.getObjectGuid(hostSystem.getMor().getValue(), hostSystem.getManagerId());
                Set<ModelKey> dl2s = processHost(hostSystem, session, sessionUtils);
                if (NullOrEmpty.isFalse(dl2s)) {
                    hostToDeviceL2SwitchMap.put(hostGuid, dl2s);
                }
                saveAllDeviceSwitches(currentCustomerId, session, hostToDeviceL2SwitchMap);
            } catch (Exception e) {
                logger.error("Exception generating events for host=" + hostMK.getKey(), e);
            }

        } else {
            logger.info("Did not find vendor object for host {}", hostMK);
        }
        logger.info("Finished Processing HostBasedDeviceSwitchComputationForStdPgs Computation message for host {}", hostMK.getKey());
        return Optional.absent();
    }

    /**
     * Creates a device L2 switch for each standard portgroup on each host virtual switch of the host
     * and returns the model keys of the created device L2 switches.
     */
    private Set<ModelKey> processHost(HostSystem host, ISession session, SessionUtils sessionUtils) throws Exception {
        // Returns an empty set when the host's config, network, portgroup list or vswitch list is
        // missing.
        Set<ModelKey> retVal = new HashSet<>();
        if (skipProcessing(host)) return retVal;
        // standard portgroup network label -> standard portgroup key
        Map<String, String> standardPgNamePgKey = new HashMap<>();
        // standard portgroup key -> standard portgroup
        Map<String, StandardPortgroupData> standardPgKeyPg = new HashMap<>();

        // Only standard portgroups found in the store are mapped, so a portgroup name with no
        // stored data reaches the error log below.
        initMaps(host, sessionUtils, standardPgNamePgKey, standardPgKeyPg);
        for (HostVirtualSwitch hostVirtualSwitch : host.getConfig().getNetwork().getVswitch()) {
            HostVirtualSwitchData hostVirtualSwitchData = getHostVirtualSwitchData(host, hostVirtualSwitch, session, sessionUtils);
            if(null==hostVirtualSwitchData){
                logger.warn("HVS not found. Skipping and continuing.");
                continue;
            }
            Reference hvsRef = Reference.createCanonicalRef(hostVirtualSwitchData);
            Set<Reference> dl2Refs = new HashSet<>();
            // Portgroup entries carry a key prefix; for example "key-vim.host.PortGroup-VM
            // Network" becomes "VM Network", which is matched against network labels.
            for (String portgroupName : hostVirtualSwitch.getPortgroup()) {
                // Strip the key prefix to get the portgroup name
                portgroupName = portgroupName.replace("key-vim.host.PortGroup-", "");

                String pgKey = standardPgNamePgKey.get(portgroupName);
                if (pgKey != null) {
                    StandardPortgroupData stdPg = standardPgKeyPg.get(pgKey);
                    if (stdPg != null) {
                        VmwareHostDeviceL2Switch deviceL2Switch = DeviceSwitchUtils.createDeviceL2SwitchForStandardPG(session,currentCustomerId, host.getManagerId(), hostVirtualSwitch.getName(), pgKey, host.getMor().getValue());
                        deviceL2Switch.setHostVirtualSwitch(hvsRef);
                        Reference deviceL2SwitchRef = sessionUtils.createRef(currentCustomerId, deviceL2Switch.getObjectGuid(), ObjectType.VMWARE_HOST_DEVICE_L2_SWITCH);
                        dl2Refs.add(deviceL2SwitchRef);
                        // The portgroup's device L2 switch set is replaced by a set holding only
                        // this switch's ref, not merged with the old one, so a later vswitch
                        // carrying the same portgroup overwrites it.
                        Set<Reference> oldDeviceL2Switches = stdPg.getDeviceL2Switches();
                        Set<Reference> deviceL2Switches = new HashSet<>();
                        if (null != deviceL2SwitchRef) {
                            deviceL2Switches.add(deviceL2SwitchRef);
                        }
                        stdPg.setDeviceL2Switches(deviceL2Switches);
                        // The portgroup is stored only when its set actually changed, so rerunning
                        // for an unchanged host skips that write.
                        boolean changedDL2 = !Objects.equals(oldDeviceL2Switches, deviceL2Switches);
                        // Both calls add switch port bases to deviceL2Switch, and the first also
                        // sets its uplink ports, so the switch must be stored after them, as it is
                        // below.
                        processUplinkPorts(host, hostVirtualSwitch, deviceL2Switch, deviceL2SwitchRef, session);
                        Reference switchPortGroupRef = createSwitchPortGroup(host, pgKey, stdPg, deviceL2Switch, deviceL2SwitchRef, session);
                        deviceL2Switch.addSwitchPortBase(switchPortGroupRef);
                        session.store(currentCustomerId, BaseCoreEntity.PropertyName._canonical.name(), deviceL2Switch, DebugContext.create(DeviceSwitchComputationProgram.class.getSimpleName()));
                        retVal.add(deviceL2Switch.getModelKey());
                        if (changedDL2) {
                            session.store(currentCustomerId, BaseCoreEntity.PropertyName._canonical.name(), stdPg, DebugContext.create(PROGRAM_NAME));
                        }

                    } else {
                        logger.warn("No std pg found for key {} host {}", pgKey, host.getMor());
                    }
                } else {
                    logger.error("No mapping from portgroup name to key {} host {}", portgroupName, host.getMor());
                }
            }

        }
        return retVal;
    }



    /**
     * Adds every pnic ref as a switch port base, even when its switch port is not found. Only
     * found ports join the uplink set and are updated, and the switch's uplink ports are replaced
     * by that set, which is empty when the vswitch has no pnics.
     */
    private void processUplinkPorts(HostSystem host, HostVirtualSwitch hostVirtualSwitch, VmwareHostDeviceL2Switch deviceL2Switch, Reference deviceL2SwitchRef, ISession session) throws Exception {
        List<Reference> pnicPorts = getPnicRefsFromHostVirtualSwitch(hostVirtualSwitch, host);
        Set<Reference> pnicPortSet = new HashSet<>();
        if(NullOrEmpty.isFalse(pnicPorts)) {
            for (Reference pnicPort : pnicPorts) {
                deviceL2Switch.addSwitchPortBase(pnicPort);
                // Each found port is marked as an uplink with SWITCH connection type, linked to
                // this device switch and device L2 switch, and stored.
                SwitchPort pnic = (SwitchPort) session.get(pnicPort.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                if (pnic != null) {
                    pnicPortSet.add(pnicPort);
                    pnic.setUplink(true);
                    pnic.setConnectionType(ISwitchPort.ConnectionType.SWITCH);
                    pnic.setDeviceSwitch(deviceL2Switch.getDeviceSwitch());
                    pnic.addDeviceL2Switch(deviceL2SwitchRef);
                    session.store(currentCustomerId, BaseCoreEntity.PropertyName._canonical.name(), pnic, DebugContext.create(PROGRAM_NAME));
                } else {
                    logger.error("Did not find switchport {} to mark as uplink", pnicPort.getModelKey());
                }
            }
        }
        deviceL2Switch.setUplinkPorts(pnicPortSet);
    }

    /**
     * The HVS guid is built from the manager id, host MOR value and vswitch name; returns null
     * when no HVS is stored, and processHost then skips that vswitch.
     */
    private HostVirtualSwitchData getHostVirtualSwitchData(HostSystem host, HostVirtualSwitch hostVirtualSwitch, ISession session, SessionUtils sessionUtils) throws Exception {
        String vSwitchGuid = VMwareModelUtils.getHostVirtualSwitchGuid(host.getManagerId(), host.getMor().getValue(), hostVirtualSwitch.getName());
        HostVirtualSwitchData hvs = (HostVirtualSwitchData) sessionUtils.get(currentCustomerId, vSwitchGuid, ObjectType.HVS, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (hvs == null) {
            logger.warn("Unble to find HVS for guid={}, customerId={}, property={}", new Object[]{vSwitchGuid, currentCustomerId, BaseCoreEntity.PropertyName._canonical.name()});
            return null;
        }
        return hvs;
    }

    /**
     * Creates and stores a switch portgroup carrying the vnics, vmknics and vlans of the standard portgroup.
     * @return canonical reference to the stored switch portgroup
     */
    private Reference createSwitchPortGroup(HostSystem host, String pgKey, StandardPortgroupData stdPg, VmwareHostDeviceL2Switch deviceL2Switch, Reference deviceL2SwitchRef,ISession session) throws Exception {
        // The switch portgroup is identified by host MOR value, portgroup key and manager id, and
        // takes its vnics, vmknics and vlans from the standard portgroup. It is stored before its
        // canonical ref is built.
        SwitchPortGroup switchPortgroup = DeviceSwitchCreator.createSwitchPortgroup(host.getMor().getValue(), pgKey, host.getManagerId(), session, currentCustomerId);
        switchPortgroup.setVnics(stdPg.getVnics());
        switchPortgroup.setVmknics(stdPg.getVmknics());
        switchPortgroup.setVlans(stdPg.getVlans());
        switchPortgroup.setDeviceSwitch(deviceL2Switch.getDeviceSwitch());
        switchPortgroup.addDeviceL2Switch(deviceL2SwitchRef);
        session.store(currentCustomerId, BaseCoreEntity.PropertyName._canonical.name(), switchPortgroup, DebugContext.create(PROGRAM_NAME));
        Reference switchPortGroupRef = ProgramUtils.createCanonicalRef(session.getConfigStore(), currentCustomerId, switchPortgroup.getObjectGuid(), switchPortgroup.getEntityType());
        return switchPortGroupRef;
    }

    /**
     * Strips the physical NIC key prefix, for example "key-vim.host.PhysicalNic-vmnic0" becomes
     * "vmnic0", and maps it to the host pnic switch port guid. Refs are built without checking
     * that the port exists; processUplinkPorts does that check.
     */
    private List<Reference> getPnicRefsFromHostVirtualSwitch(HostVirtualSwitch hostVirtualSwitch, HostSystem host) {
        List<Reference> retVal = new ArrayList<>();
        for (String pnicId : hostVirtualSwitch.getPnic()) {
            pnicId = pnicId.replace("key-vim.host.PhysicalNic-", "");
            String hostPnicSwitchPortGuid = ProgramFunctions.getHostPnicSwitchPortGuid(host.getManagerId(), host.getMor().getValue(), pnicId);
            Reference pnicRef = ProgramUtils.createCanonicalRef(configStore, currentCustomerId, hostPnicSwitchPortGuid, SwitchPort.ENTITY_TYPE);
            retVal.add(pnicRef);
        }
        return retVal;
    }
    /**
     * Only host network refs of type "Network" are taken as standard portgroups, and their MOR
     * values serve as portgroup keys.
     */
    private List<String> getStandardPgKeys(HostSystem host) {
        List<String> standardPgKeys = new ArrayList<>();
        for (ManagedObjectReference mor : host.getNetwork()) {
            if (mor.getType().equals("Network")) {
                standardPgKeys.add(mor.getValue());
            }
        }
        return standardPgKeys;
    }

    /**
     * Checks config, network, portgroup list and vswitch list in that order, logging only the
     * first one missing.
     */
    private boolean skipProcessing(HostSystem host) {
        if (host.getConfig() == null) {
            logger.error("Missing configuration for host {}", host.getMor().getValue());
            return true;
        } else if (host.getConfig().getNetwork() == null) {
            logger.error("Missing Network configuration for host {}", host.getMor().getValue());
            return true;
        } else if (host.getConfig().getNetwork().getPortgroup() == null) {
            logger.error("Missing Portgroup configuration for host {}", host.getMor().getValue());
            return true;
        } else if (host.getConfig().getNetwork().getVswitch() == null) {
            logger.error("Missing Vswitch configuration for host {}", host.getMor().getValue());
            return true;
        }
        return false;
    }

    /**
     * For each standard portgroup key, loads the stored StandardPortgroupData and indexes it by
     * key, and the key by network label; if two portgroups share a label, the later one wins the
     * name entry.
     */
    private void initMaps(HostSystem host, SessionUtils sessionUtils, Map<String, String> standardPgNamePgKey, Map<String, StandardPortgroupData> standardPgKeyPg) throws Exception {
        List<String> standardPgKeys = getStandardPgKeys(host);
        for (String standardPgKey : standardPgKeys) {
            String standardPgGuid = VMwareModelUtils.getStandardPortGroupGuid(host.getManagerId(), host.getMor().getValue(), standardPgKey);
            StandardPortgroupData spg = (StandardPortgroupData) sessionUtils.get(currentCustomerId, standardPgGuid, ObjectType.STANDARD_PORT_GROUP, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (spg != null) {
                standardPgNamePgKey.put(spg.getNetworkLabel(), standardPgKey);
                standardPgKeyPg.put(standardPgKey, spg);
            }
        }
    }
}

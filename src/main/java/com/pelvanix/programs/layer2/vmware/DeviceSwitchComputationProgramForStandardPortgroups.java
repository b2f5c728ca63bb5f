/*
 * For each customer, builds or refreshes a device L2 switch for every standard portgroup attached
 * to a virtual switch on each host, and stores it through that customer's session. Each switch
 * ties together the host, the virtual switch and the portgroup. While doing so it marks the
 * virtual switch's physical NIC ports as uplinks and creates a switch port group that copies the
 * portgroup's vNICs, VMkernel NICs and VLANs. processHost drives the work for one host, using the
 * lookups built by initMaps and then the helper methods for each matched portgroup. The customer
 * being processed is held in a field that every helper reads. The model keys of the stored
 * switches are grouped by host guid and passed to saveAllDeviceSwitches once per customer.
 */
package com.pelvanix.programs.layer2.vmware;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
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

public class DeviceSwitchComputationProgramForStandardPortgroups extends AbstractDeviceSwitchComputationProgram {

    public static final String PROGRAM_NAME = DeviceSwitchComputationProgramForStandardPortgroups.class.getSimpleName();
    public static final String PORTGROUP_PREFIX = "key-vim.host.PortGroup-";

    /**
     * Set at the top of each customer iteration and read by every helper for its get, store and
     * reference calls. It starts at 0, and after a run it keeps the last customer processed.
     */
    private int currentCustomerId = 0;
    
    /**
     * @return - Optional<ImmutableList<SelfDescribingMessageDO>> - Changeset of objects modified by the method. 
     *  In this case, we return no changing items, so return optional.absent()
     * @throws Exception
     */
    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> scheduledExecute() throws Exception {

        for (Integer customerId : configStore.getCustomerStore().listCustomers().get()) {
            logger.info("Running DeviceSwitchComputationProgramForStandardPortgroups for cid {}", customerId);
            currentCustomerId = customerId;

            // A new session is opened for each customer at the current clock time, so that
            // customer's reads and stores all go through one session.
            ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(configStore, dataModel,
                    Clock.instance().getCurrentTimeMillis(), changeEventQueue);
            SessionUtils sessionUtils = new SessionUtils(session);

            // Only the latest host vendor objects of the current customer are returned.
            Iterable<VendorWrapperObject> hostList = ConfigStoreUtils.retrieveAllLatest(session.getConfigStore(), 
                    BaseCoreEntity.PropertyName._vendor.name(), ObjectType.HOST.getNumber(), VendorWrapperObject.class, 
                    currentCustomerId);
            
            Map<String, Set<ModelKey>> hostToDeviceL2SwitchMap = new HashMap<>();
            
            for (VendorWrapperObject host : hostList) {
                // The cast expects every HOST vendor wrapper to hold a HostSystem; any other type
                // throws and ends the run, including for customers not yet processed.
                HostSystem hostSystem = ((HostSystem)host.getVmware());
                String hostGuid = VMwareModelUtils.getObjectGuid(hostSystem.getMor().getValue(), hostSystem.getManagerId());
                Set<ModelKey> dl2s = processHost(hostSystem, session, sessionUtils);

                // Hosts that produce no switches, whether skipped or without matching portgroups,
                // are left out of the map rather than mapped to an empty set.
                if (NullOrEmpty.isFalse(dl2s)) {
                    hostToDeviceL2SwitchMap.put(hostGuid, dl2s);
                }
            }
            
            // Runs once per customer after all of its hosts, even when the map is empty.
            saveAllDeviceSwitches(currentCustomerId, session, hostToDeviceL2SwitchMap);

            logger.info("Completed DeviceSwitchComputationProgramForStandardPortgroups for cid {}", customerId);

        }
        return Optional.absent();
    }

    /**
     * Returns the model key of each device L2 switch stored for the host, or an empty set when
     * skipProcessing rejects the host's configuration.
     */
    private Set<ModelKey> processHost(HostSystem host, ISession session, SessionUtils sessionUtils) throws Exception {
        Set<ModelKey> retVal = new HashSet<>();

        if (skipProcessing(host)) {
            return retVal;
        }

        //Standard PG names strip key-vim.host.PortGroup- and are expected to be unique across the host.
        Map<String, String> standardPgNamePgKey = new HashMap<>();
        Map<String, StandardPortgroupData> standardPgKeyPg = new HashMap<>();
        // The lookups must be filled before the loop, because each portgroup name on a virtual
        // switch is resolved first to a key and then to a stored portgroup.
        initMaps(host, sessionUtils, standardPgNamePgKey, standardPgKeyPg);

        for (HostVirtualSwitch hostVirtualSwitch : host.getConfig().getNetwork().getVswitch()) {

            HostVirtualSwitchData hostVirtualSwitchData = getHostVirtualSwitchData(host, hostVirtualSwitch, session, sessionUtils);
            // A virtual switch with no stored HVS record is skipped as a whole, so none of its
            // portgroups get a device L2 switch.
            if (null == hostVirtualSwitchData) {
                logger.warn("HVS not found. Skipping and continuing.");
                continue;
            }
            // This canonical reference to the loaded HVS later replaces the reference that
            // createDeviceL2SwitchForStandardPG builds from a guid.
            Reference hvsRef = Reference.createCanonicalRef(hostVirtualSwitchData);
            Set<Reference> dl2Refs = new HashSet<>();
            for (String portgroupName : hostVirtualSwitch.getPortgroup()) {
                // For example, "key-vim.host.PortGroup-VM Network" becomes "VM Network", which is
                // then matched against the network labels collected by initMaps.
                portgroupName = portgroupName.replace(PORTGROUP_PREFIX, "");
                String pgKey = standardPgNamePgKey.get(portgroupName);
                if (pgKey != null) {
                    StandardPortgroupData stdPg = standardPgKeyPg.get(pgKey);
                    // The switch guid is derived from the manager id, the host moref value, the
                    // virtual switch name and the portgroup key, so each run produces the same
                    // guid for the same combination.
                    if (stdPg != null) {
                        //###################################################################################################################
                        // STEP 3 create DL2S object that connects HVS + Portgroup + Host.
                        VmwareHostDeviceL2Switch deviceL2Switch = DeviceSwitchUtils.createDeviceL2SwitchForStandardPG(
                                session, currentCustomerId, host.getManagerId(), hostVirtualSwitch.getName(), pgKey, host.getMor().getValue());
                        deviceL2Switch.setHostVirtualSwitch(hvsRef);
                        Reference deviceL2SwitchRef = sessionUtils.createRef(currentCustomerId, deviceL2Switch.getObjectGuid(), ObjectType.VMWARE_HOST_DEVICE_L2_SWITCH);
                        dl2Refs.add(deviceL2SwitchRef);
                        // The old set is kept before it is overwritten, so the change check below
                        // can compare against it.
                        Set<Reference> oldDeviceL2Switches = stdPg.getDeviceL2Switches();
                        Set<Reference> deviceL2Switches = new HashSet<>();
                        if(null != deviceL2SwitchRef) {
                            deviceL2Switches.add(deviceL2SwitchRef);
                        }
                        // This replaces the set rather than adding to it, so the portgroup ends up
                        // referencing only the switch built here. If the same portgroup appears
                        // under several virtual switches, the last one processed wins.
                        stdPg.setDeviceL2Switches(deviceL2Switches);
                        // Objects.equals compares the sets by content, so a null old set against a
                        // one-element new set counts as a change.
                        boolean changedDL2 = !Objects.equals(oldDeviceL2Switches, deviceL2Switches);
                        //###################################################################################################################

                        //###################################################################################################################
                        //STEP 4 Fill in switch port

                        processUplinkPorts(host, hostVirtualSwitch, deviceL2Switch, deviceL2SwitchRef, session);

                        //###################################################################################################################
                        //STEP 5 CREATE SWITCHPORTGROUP AND LINK TO SWITCH

                        Reference switchPortGroupRef = createSwitchPortGroup(host, pgKey, stdPg, deviceL2Switch, deviceL2SwitchRef, session);
                        // The port group is added after processUplinkPorts has added the physical
                        // NIC ports, so the switch port base holds the NICs first.
                        deviceL2Switch.addSwitchPortBase(switchPortGroupRef);

                        // The switch is stored only after its uplinks and port group are attached,
                        // so the stored copy includes them.
                        session.store(currentCustomerId, BaseCoreEntity.PropertyName._canonical.name(),
                                deviceL2Switch, DebugContext.create(DeviceSwitchComputationProgram.class.getSimpleName()));
                        retVal.add(deviceL2Switch.getModelKey());

                        // The portgroup is written back only when its device L2 switch set
                        // actually changed, which avoids a redundant store on repeat runs.
                        if (changedDL2) {
                            session.store(currentCustomerId, BaseCoreEntity.PropertyName._canonical.name(), stdPg,
                                    DebugContext.create(PROGRAM_NAME));
                        }
                    }else {
                        logger.warn("No std pg found for key {} host {}", pgKey, host.getMor());
                    }                    
                }else {
                    logger.error("No mapping from portgroup name to key {} host {}", portgroupName, host.getMor());
                }
            }
        }
        return retVal;
    }

    /**
     * Every physical NIC reference is added to the switch's port base, even when no stored port is
     * found for it. Only the ports that are found are marked as uplinks, stored again and placed
     * in the uplink set.
     */
    private void processUplinkPorts(HostSystem host, HostVirtualSwitch hostVirtualSwitch, VmwareHostDeviceL2Switch deviceL2Switch,
            Reference deviceL2SwitchRef, ISession session) throws Exception {

        List<Reference> pnicPorts = getPnicRefsFromHostVirtualSwitch(hostVirtualSwitch, host);
        Set<Reference> pnicPortSet = new HashSet<>();
        if (NullOrEmpty.isFalse(pnicPorts)) {
            for (Reference pnicPort : pnicPorts) {
                deviceL2Switch.addSwitchPortBase(pnicPort);
                // Lookup & set uplink to true
                SwitchPort pnic = (SwitchPort) session.get(pnicPort.getModelKey(), 
                        BaseCoreEntity.PropertyName._canonical.name()).get();
                // Each port that is found is flagged as an uplink with a SWITCH connection. It is
                // tied to the same device switch and to this L2 switch, then stored one at a time.
                if (pnic != null) {
                    pnicPortSet.add(pnicPort);
                    pnic.setUplink(true);
                    pnic.setConnectionType(ISwitchPort.ConnectionType.SWITCH);
                    pnic.setDeviceSwitch(deviceL2Switch.getDeviceSwitch());
                    pnic.addDeviceL2Switch(deviceL2SwitchRef);
                    session.store(currentCustomerId, BaseCoreEntity.PropertyName._canonical.name(), pnic, 
                            DebugContext.create(PROGRAM_NAME));
                } else {
                    logger.error("Did not find switchport {} to mark as uplink", pnicPort.getModelKey());
                }
            }            
        }
        // The uplink set is replaced, not merged, so a virtual switch with no physical NICs leaves
        // it empty.
        deviceL2Switch.setUplinkPorts(pnicPortSet);
    }

    /**
     * Looks up the stored HVS by a guid built from the manager id, the host moref value and the
     * virtual switch name. When the lookup yields null it logs and returns null, and the caller
     * skips that virtual switch.
     */
    private HostVirtualSwitchData getHostVirtualSwitchData(HostSystem host, HostVirtualSwitch hostVirtualSwitch, 
            ISession session, SessionUtils sessionUtils) throws Exception {
        String vSwitchGuid = VMwareModelUtils.getHostVirtualSwitchGuid(host.getManagerId(), host.getMor().getValue(), 
                hostVirtualSwitch.getName());
        HostVirtualSwitchData hvs = (HostVirtualSwitchData) sessionUtils.get(currentCustomerId, vSwitchGuid, ObjectType.HVS, 
                BaseCoreEntity.PropertyName._canonical.name()).get();
        if (hvs == null) {
            logger.warn("Unble to find HVS for guid={}, customerId={}, property={}", vSwitchGuid, currentCustomerId, 
                    BaseCoreEntity.PropertyName._canonical.name());
            return null;
        }
        return hvs;
    }

    /**
     * Copies the standard portgroup's vNICs, VMkernel NICs and VLANs onto a switch port group
     * keyed by the host moref value, the portgroup key and the manager id. It links the group to
     * the same device switch and L2 switch, stores it, and returns a canonical reference built
     * from its guid and entity type.
     */
    private Reference createSwitchPortGroup(HostSystem host, String pgKey, StandardPortgroupData stdPg, 
            VmwareHostDeviceL2Switch deviceL2Switch, Reference deviceL2SwitchRef, ISession session) 
                    throws Exception {
        SwitchPortGroup switchPortgroup = DeviceSwitchCreator.createSwitchPortgroup(host.getMor().getValue(), pgKey, host.getManagerId(), 
                session, currentCustomerId);
        switchPortgroup.setVnics(stdPg.getVnics());
        switchPortgroup.setVmknics(stdPg.getVmknics());
        switchPortgroup.setVlans(stdPg.getVlans());
        switchPortgroup.setDeviceSwitch(deviceL2Switch.getDeviceSwitch());
        switchPortgroup.addDeviceL2Switch(deviceL2SwitchRef);
        session.store(currentCustomerId, BaseCoreEntity.PropertyName._canonical.name(), switchPortgroup, 
                DebugContext.create(PROGRAM_NAME));

        Reference switchPortGroupRef = ProgramUtils.createCanonicalRef(session.getConfigStore(), 
                currentCustomerId, switchPortgroup.getObjectGuid(), switchPortgroup.getEntityType());
        return switchPortGroupRef;
    }

    /**
     * For example, "key-vim.host.PhysicalNic-vmnic0" becomes "vmnic0" before the switch port guid
     * is built. The references are built from the program's configStore without checking that the
     * port exists; processUplinkPorts handles ports that are not found.
     */
    private List<Reference> getPnicRefsFromHostVirtualSwitch(HostVirtualSwitch hostVirtualSwitch, HostSystem host) {
        List<Reference> retVal = new ArrayList<Reference>();
        for (String pnicId : hostVirtualSwitch.getPnic()) {
            pnicId = pnicId.replace("key-vim.host.PhysicalNic-", "");
            String hostPnicSwitchPortGuid = ProgramFunctions.getHostPnicSwitchPortGuid(host.getManagerId(), host.getMor().getValue(), pnicId);
            Reference pnicRef = ProgramUtils.createCanonicalRef(configStore, currentCustomerId, hostPnicSwitchPortGuid, SwitchPort.ENTITY_TYPE);
            retVal.add(pnicRef);
        }
        return retVal;
    }

    private List<String> getStandardPgKeys(HostSystem host) {
        List<String> standardPgKeys = new ArrayList<>();
        for (ManagedObjectReference mor : host.getNetwork()) {
            // Only network references whose type is exactly "Network" are kept, and their values
            // are used as standard portgroup keys.
            if (mor.getType().equals("Network")) {
                standardPgKeys.add(mor.getValue());
            }
        }
        return standardPgKeys;
    }

    /**
     * The checks run from the outermost level inward, and the first missing level logs and returns
     * true. The vswitch null check protects the loop in processHost from iterating over null.
     */
    private boolean skipProcessing(HostSystem host) {
        if (host.getConfig() == null) {
            logger.error("Missing configuration for host {}", host.getMor().getValue());
            return true;
        }
        if (host.getConfig().getNetwork() == null) {
            logger.error("Missing Network configuration for host {}", host.getMor().getValue());
            return true;
        }
        if (host.getConfig().getNetwork().getPortgroup() == null) {
            logger.error("Missing Portgroup configuration for host {}", host.getMor().getValue());
            return true;
        }
        if (host.getConfig().getNetwork().getVswitch() == null) {
            logger.error("Missing Vswitch configuration for host {}", host.getMor().getValue());
            return true;
        }
        return false;
    }

    /**
     * Portgroups missing from the store are left out, so their names later log the "No mapping"
     * error. Both maps are keyed by network label and key, so a duplicate label overwrites the
     * earlier key and the last one wins.
     */
    private void initMaps(HostSystem host, SessionUtils sessionUtils, Map<String, String> standardPgNamePgKey, 
            Map<String, StandardPortgroupData> standardPgKeyPg) throws Exception {
        List<String> standardPgKeys = getStandardPgKeys(host);
        for (String standardPgKey : standardPgKeys) {
            String standardPgGuid = VMwareModelUtils.getStandardPortGroupGuid(host.getManagerId(), host.getMor().getValue(), standardPgKey);
            StandardPortgroupData spg = (StandardPortgroupData) sessionUtils.get(currentCustomerId, standardPgGuid, 
                    ObjectType.STANDARD_PORT_GROUP, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (spg != null) {
                standardPgNamePgKey.put(spg.getNetworkLabel(), standardPgKey);
                standardPgKeyPg.put(standardPgKey, spg);
            }
        }
    }
    
}

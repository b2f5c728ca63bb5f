/*
 * Turns one Nexus 5K interface record, a JSON map whose interface details are XML, into stored
 * canonical entities: a router interface when the interface has an IPv4 address, then a switch
 * port, or a bundled switch port for port channels. The routed pass must run first because the
 * switch port links to the router interface it returns and takes over its sub-interface VLAN. Side
 * steps update shared records as well: the router device, parent ports of sub-interfaces and
 * member ports of port channels. Everything goes through the inherited session, sessionUtils,
 * customerId and coreObj, and each record is written with the canonical property name.
 */
package com.pelvanix.programs.store.cisco.n5k.mapper;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.common.utils.XMLUtils;
import com.pelvanix.model.RouterInterfaceHelper;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.CiscoN5KDevice;
import com.pelvanix.model.cisco.core.N5KEntityData;
import com.pelvanix.model.cisco.n5k.EthernetInterfaceDetails;
import com.pelvanix.model.cisco.n5k.core.N5KEntity;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BundledSwitchPort;
import com.pelvanix.model.core.IfSpeedStatus;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.SwitchPortMode;
import com.pelvanix.model.core.Vlan;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.routing.RouterGuidUtils;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.cisco.n5k.VlanBridgingService;
import com.pelvanix.programs.store.vmware.nsx.mapper.RouterMapperUtil;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Maps ethernet interface data for nexus 5k to the internal representation.
 * 
 */
public class EthernetInterfaceMapper extends BaseEthernetInterfaceMapper {

    /**
     * Policy manager
     */
    private final IPolicyManager policyManager;

    /**
     * Default MTU regex to match
     */
    private static final Pattern MTU_PATTERN = Pattern.compile("[ \t]*MTU[ \t]*([0-9]+).*$");

    /**
     * The policy manager is read only by the two sub-interface VLAN switches at the end of the
     * class; everything else is passed to the base mapper.
     */
    public EthernetInterfaceMapper(N5KEntity coreObj, ISession session, int customerId, ListeningExecutorService executor,
            IPolicyManager policyManager, List<SelfDescribingMessageDO> sdms) {
        super(coreObj, session, customerId, executor, sdms);
        this.policyManager = policyManager;
    }

    @Override
    public void map() {
        logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}", coreObj.getObjectGuid(),
                coreObj.getEntityType(), coreObj.getDataObject().getVendorId(),
                coreObj.getVendorObject().getEntityType());

        // Runtime exceptions from any step pass through unchanged; checked exceptions are wrapped
        // in a RuntimeException, so a caller only ever sees unchecked failures.
        try {
            String content = coreObj.getVendorObject().getEntityData();
            String entityId = coreObj.getVendorObject().getEntityId();
            // An empty payload ends mapping quietly, with nothing created or stored.
            if (isEmpty(content, coreObj.getVendorObject().getEntityType(), entityId)) {
                return;
            }
            Map<String, Object> info = CommonUtils.jsonObjectToHashMap(content);
            Integer systemMTU = (Integer) info.get("SystemMTU");
            String ethInterfaceContent = (String) info.get("InterfaceDetails");
            String portVlans = (String) info.get("PortVlans");

            // if the port has secondary IP addresses, they'll appear in this list
            String secondaryIP = (String) info.get("SecondaryIP");

            // Without interface details neither the router interface nor the switch port can be
            // built, so the record is skipped after logging.
            if (NullOrEmpty.isTrue(ethInterfaceContent)) {
                logger.error("NullOrEmptyEthernetInterfaceContent {} for {}", ethInterfaceContent, coreObj.getDataObject()
                        .getVendorId());
                return;
            }
            EthernetInterfaceDetails ifc = new EthernetInterfaceDetails();
            // Fields of the details bean are filled from the first matching ROW_interface element
            // under TABLE_interface in the XML text.
            XMLUtils.reflectAndPopulate(ifc, "//*[name() = 'TABLE_interface']/*[name() = 'ROW_interface']", ethInterfaceContent);
            RouterInterface ri = null;
            // A non-empty IPv4 address is the only signal for a routed port; ri stays null
            // otherwise, and also when processRoutedPort rejects the address or mask.
            if (!Strings.isNullOrEmpty(ifc.getEthIpAddr())) {
                logger.info("Interface {} is a RoutedInterface", entityId);
                ri = processRoutedPort(ifc, secondaryIP);

                // NVE extra addresses are added only once the router interface exists and has been
                // stored.
                if (null != ri && CiscoUtils.isNVE(entityId)) {
                    processNVE(ri, info);
                }

            }
            logger.info("Interface {} is a SwitchPort", entityId);
            // Runs for routed and plain ports alike; ri, when present, is linked from the switch
            // port.
            processSwitchPort(ifc, systemMTU, portVlans, ri);

        } catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            String msg = String.format("Error in mapping vendor type [%s] canonical type [%s]",
                    EthernetInterfaceDetails.class, SwitchPort.ENTITY_TYPE);
            logger.error(msg);
            throw new RuntimeException(msg, e);
        }
    }

    /**
     * Creates or updates the router interface for a routed port, including its primary and secondary Ip addresses
     * 
     * @param ifc
     *            {@link EthernetInterfaceDetails} Ethernet interface details
     * @param secondaryIP
     *            {@link String} Secondary Ip address in CIDR form, may be empty
     */
    private RouterInterface processRoutedPort(EthernetInterfaceDetails ifc, String secondaryIP) throws Exception {
        // The GUID comes from the manager id and interface name, so repeated runs for the same
        // interface update one router interface rather than making new ones.
        String managerId = coreObj.getVendorObject().getManagerId();
        String interfaceName = ifc.getInterface();
        String guid = CiscoUtils.getRoutedPortGuid(managerId, interfaceName);

        RouterInterface ri = (RouterInterface) sessionUtils.getOrCreateObject(customerId, guid, ObjectType.ROUTER_INTERFACE,
                BaseCoreEntity.PropertyName._canonical.name());
        ri.setVendorId(coreObj.getDataObject().getVendorId());

        String ethIpAddr = ifc.getEthIpAddr();
        // On an invalid address or a missing mask the method returns null before storing, so map
        // skips NVE handling and the switch port gets no router interface link.
        if (!IpAddressUtils.isIPv4Address(ethIpAddr)) {
            logger.error("Invalid IpV4Address {} on port {}", ethIpAddr, ifc.getInterface());
            return null;
        }

        Integer ethIpMask = ifc.getEthIpMask();
        if (ethIpMask == null) {
            logger.error("Mask Is Null on port {}", ifc.getInterface());
            return null;
        }

        // set the primary IP address
        RouterInterfaceHelper.addIpAddress(ethIpAddr, ethIpMask, ri);

        if (NullOrEmpty.isFalse(secondaryIP)) { // parse and populate the value in an IpAddress object
            // e.g. 203.0.113.1/24
            String[] parts = secondaryIP.split("/");
            IpAddress secondaryIpAddress = IpAddress.create(parts[0], Integer.parseInt(parts[1]), IPAddressType.ENDPOINT);

            RouterInterfaceHelper.addSecondaryIpAddress(secondaryIpAddress, ri);
        }

        updateManagerRef(ri, coreObj.getVendorObject().getManagerId(), customerId, ObjectType.L3SWITCH_MANAGER);
        ri.setName(ifc.getInterface());
        ri.setInterfaceName(ifc.getInterface());
        ri.setObjectSubTypesEnum(new ObjectType[] { ObjectType.PHYSICAL_ROUTER_INTERFACE });
        // The raw MTU text may be a phrase such as "  MTU 1500 bytes", where group 1 captures
        // 1500, or a bare number such as "9216", which the fallback parses; anything else leaves
        // the MTU unset and is only logged.
        Matcher matcher = MTU_PATTERN.matcher(ifc.getEthMtu());
        if (matcher.find()) {
            ri.setMtu(Integer.parseInt(matcher.group(1)));
        } else {
            try {
                int mtu = Integer.parseInt(ifc.getEthMtu());
                ri.setMtu(mtu);
            } catch (NumberFormatException e) {
                logger.error("MTU number parse error [{}] [{}]", ifc.getEthMtu(), e.getMessage());
            }
        }
        logger.info("Parse MTU result [{}] raw string [{}]", ri.getMtu(), ifc.getEthMtu());

        // Administrative and operational status both come from the single state field: "up" after
        // trimming maps to UP, every other value to DOWN.
        ri.setAdministrativeStatus(ifc.getState().trim().equals("up") ? AdministrativeStatus.UP : AdministrativeStatus.DOWN);
        ri.setDuplex(CiscoUtils.getDuplexType(ifc.getEthDuplex()));
        ri.setOperationalStatus(ifc.getState().trim().equals("up") ? OperationalStatus.UP : OperationalStatus.DOWN);
        // A port counts as connected unless the state reason reads exactly "SFP not inserted"; a
        // missing reason also counts as connected.
        ri.setConnected(ifc.getStateRsnDesc() == null || !ifc.getStateRsnDesc().trim().equals("SFP not inserted"));
        // The router interface prefers the burned-in address and falls back to the hardware
        // address; the switch port below uses the reverse order.
        ri.setPhysicalAddress(NullOrEmpty.isFalse(ifc.getEthBiaAddr()) ? ifc.getEthBiaAddr() : ifc.getEthHwAddr());
        // The long multiplier keeps the product in long arithmetic, so a bandwidth of 10000000
        // gives 10000000000 with no int overflow.
        ri.setIfSpeed(ifc.getEthBw() * 1000L);
        ri.setIfSpeedStatus(IfSpeedStatus.SET);

        // The entity id is checked against both ethernet and port-channel sub-interface forms;
        // either one marks this interface as a sub-interface.
        boolean isSubInterface = CiscoUtils.isCiscoEthChannelSubInterface(coreObj.getVendorObject().getEntityId())
                || CiscoUtils.isCiscoPortChannelSubInterface(coreObj.getVendorObject().getEntityId());

        ri.setSubInterface(isSubInterface);

        if (isSubInterface) {
            processSubInterfaceVlan(ri, coreObj.getVendorObject().getEntityId());
        }

        // Stored before updateRouterRef runs, so the router device can reference a saved
        // interface; updateRouterRef stores again only if the device reference changes.
        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), ri, debugContext);
        updateRouterRef(ri);
        return ri;
    }

    /**
     * Given subInterface, lookup for vlanId and sets
     * 
     * @param ri
     *            {@link RouterInterface} Router interface
     * @param entityId
     *            {@link String} Entity Id for e.g., <b>Eth1/1.100</b>
     */
    private void processSubInterfaceVlan(RouterInterface ri, String entityId) {
        logger.info("In processSubInterfaceVlan for {}", entityId);

        // Each sub-interface kind has its own policy switch, and both default to false, so by
        // default no VLAN is taken from the name.
        if (CiscoUtils.isCiscoPortChannelSubInterface(entityId) && (!shouldProcessPortChannelSubInterfaceVlan())) {
            logger.info("Returning as shouldProcessPortChannelSubInterfaceVlan is false");
            return;
        }

        if (CiscoUtils.isCiscoEthChannelSubInterface(entityId) && !shouldProcessEthernetSubInterfaceVlan()) {
            logger.info("Returning as shouldProcessEthernetSubInterfaceVlan is false");
            return;
        }

        try {
            // The VLAN is the text after the last dot: "Eth1/1.100" gives 100, stored as a
            // one-value range with start and end both 100. Without a dot nothing is set.
            int index = entityId.lastIndexOf(".");
            if (index == -1) {
                return;
            }
            String suffix = entityId.substring(index + 1);
            int vlanId = Integer.parseInt(suffix);

            // Ids outside 1 to 4095 are ignored; a suffix that isn't a number throws inside the
            // try and is only logged, so mapping continues.
            if (vlanId >= 1 && vlanId <= 4095) {
                Vlan vlan = new Vlan();
                vlan.setStart(vlanId);
                vlan.setEnd(vlanId);
                ri.setVlan(vlan);
            }
        } catch (Exception e) {
            logger.error("Exception processing subInterface", e);
        }
    }

    /**
     * Updates the router refs if not already done
     */
    private void updateRouterRef(RouterInterface ri) throws Exception {

        String managerId = coreObj.getVendorObject().getManagerId();
        // The manager id serves as both parts of the router device GUID, so all routed ports under
        // one manager share one router device.
        String routerDeviceGuid = RouterGuidUtils.getRouterDeviceGuid(managerId, managerId);
        Reference routerDeviceRef = sessionUtils.createRef(customerId, routerDeviceGuid, ObjectType.ROUTER_DEVICE);

        // add routerdevice reference to interface
        if (!routerDeviceRef.equals(ri.getRouterDevice())) {
            ri.setRouterDevice(routerDeviceRef);
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), ri, debugContext);
        } else {
            logger.debug("No change to routerDeviceRef");
        }

        // add routerInterfaceRef
        RouterDevice routerDevice = (RouterDevice) sessionUtils
                .get(customerId, routerDeviceGuid, ObjectType.ROUTER_DEVICE, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (routerDevice == null) {
            String deviceGuid = CommonUtils.getObjectGuid(managerId, managerId);
            Reference device = sessionUtils.createRef(customerId, deviceGuid, ObjectType.CISCO_N5K_DEVICE);

            RouterMapperUtil util = new RouterMapperUtil(customerId, session);
            // A missing router device is created as a physical router device, linked to the N5K
            // device record keyed by the same manager id, and stored before the interface
            // reference is added.
            routerDevice = util.getOrCreateRouterDevice(customerId, managerId, managerId, managerId,
                    ObjectType.PHYSICAL_ROUTER_DEVICE);
            routerDevice.addAssociatedDevice(device);

            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), routerDevice, debugContext);
        }
        Reference routerInterfaceRef = Reference.createCanonicalRefWithName(ri);
        // The membership check keeps the device's interface list free of duplicates when the same
        // port is mapped again.
        if (!routerDevice.hasRouterInterface(routerInterfaceRef)) {
            routerDevice.addRouterInterface(routerInterfaceRef);
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), routerDevice, debugContext);
        }

    }

    /**
     * Updates the NVE info for a given router interface
     */
    private void processNVE(RouterInterface ri, Map<String, Object> info) throws Exception {
        @SuppressWarnings("unchecked")
        Map<String, Object> nveProps = (Map<String, Object>) info.get("AdditionalProps");
        // The extra properties map must hold the nveSecondaryIp key or be able to return null for
        // it; a null value means there is nothing to add.
        String secondaryIp = (String) nveProps.get("nveSecondaryIp");
        boolean shouldStore = false;

        if (null != secondaryIp) {
            if (IpAddressUtils.isIPv4CIDR(secondaryIp)) {
                shouldStore = ri.addIpAddress(IpAddress.createFromCidr(secondaryIp));
            } else if (IpAddressUtils.isIPv4Address(secondaryIp)) {
                shouldStore = ri.addIpAddress(IpAddress.create(secondaryIp, 32));
            } else {
                logger.info("Invalid Secondary Ip Address {}", secondaryIp);
            }

            // The boolean from addIpAddress decides whether to store, so the interface is written
            // again only when an address was actually added.
            if (shouldStore) {
                logger.info("Setting the secondary ip address {} for ri ", secondaryIp);
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), ri, debugContext);
            }
        }
    }

    private void processSwitchPort(EthernetInterfaceDetails ifc, Integer systemMTU, String portVlans, RouterInterface ri)
            throws Exception {
        // A system-wide MTU replaces the per-interface MTU text with a bare number, which the
        // fallback parse below handles. This runs after processRoutedPort has already read the
        // interface's own MTU, so only the switch port gets the system value.
        if (null != systemMTU) {
            ifc.setEthMtu(String.valueOf(systemMTU));

        }

        boolean portChannel = CiscoUtils.isCiscoPortChannelPort(coreObj.getVendorObject().getEntityId());

        boolean isSubInterface = CiscoUtils.isCiscoEthChannelSubInterface(coreObj.getVendorObject().getEntityId())
                || CiscoUtils.isCiscoPortChannelSubInterface(coreObj.getVendorObject().getEntityId());

        // The object type depends on whether the entity id names a port channel: port channels
        // become bundled switch ports, with the PORT_CHANNEL subtype set below.
        SwitchPort sp = (SwitchPort) sessionUtils.getOrCreateObject(customerId, coreObj.getObjectGuid(),
                portChannel ? ObjectType.BUNDLED_SWITCH_PORT : ObjectType.SWITCH_PORT,
                BaseCoreEntity.PropertyName._canonical.name());
        sp.setVendorId(coreObj.getDataObject().getVendorId());

        sp.setObjectSubTypesEnum(portChannel ? new ObjectType[] { ObjectType.PORT_CHANNEL }
                : new ObjectType[] { ObjectType.STANDARD_SWITCH_PORT });

        sp.setName(ifc.getInterface());

        if (portChannel) {
            logger.info("Interface {} is a port channel, attempting to add its member references", ifc.getInterface());
            // Member active-port references are added to this in-memory bundled port here and
            // saved with it at the end; each member's back-reference is stored right away.
            addMemberPortsToPortChannel(ifc, (BundledSwitchPort) sp);
        }
        if (isSubInterface) {
            logger.info("Interface {} is a sub interface, attempting to add its reference to its parent", ifc.getInterface());
            // The parent port is updated and stored before this sub-interface is, using references
            // built from its GUID and name.
            addSIandRIToParentInterface(sp, ri);
        }

        updateManagerRef(sp, coreObj.getVendorObject().getManagerId(), customerId, ObjectType.L3SWITCH_MANAGER);
        sp.setAssetIdentifier(sp.getName());
        sp.setPortKey(ifc.getInterface());

        Matcher matcher = MTU_PATTERN.matcher(ifc.getEthMtu());
        if (matcher.find()) {
            sp.setMtu(Integer.parseInt(matcher.group(1)));
        } else {
            try {
                int mtu = Integer.parseInt(ifc.getEthMtu());
                sp.setMtu(mtu);
            } catch (NumberFormatException e) {
                logger.error("MTU number parse error [{}] [{}]", ifc.getEthMtu(), e.getMessage());
            }
        }
        logger.info("Parse MTU result [{}] raw string [{}]", sp.getMtu(), ifc.getEthMtu());
        // Prefers the hardware address and falls back to the burned-in address.
        sp.setPhysicalAddress(NullOrEmpty.isFalse(ifc.getEthHwAddr()) ? ifc.getEthHwAddr() : ifc.getEthBiaAddr());

        sp.setAdministrativeStatus(ifc.getState().trim().equals("up") ? AdministrativeStatus.UP : AdministrativeStatus.DOWN);
        sp.setDuplex(CiscoUtils.getDuplexType(ifc.getEthDuplex()));
        sp.setOperationalStatus(ifc.getState().trim().equals("up") ? OperationalStatus.UP : OperationalStatus.DOWN);
        sp.setConnected(ifc.getStateRsnDesc() == null || !ifc.getStateRsnDesc().trim().equals("SFP not inserted"));
        sp.setIfSpeed(ifc.getEthBw() * 1000L);
        sp.setIfSpeedStatus(IfSpeedStatus.SET);
        sp.setMode(CiscoUtils.getSwitchPortMode(ifc.getEthMode()));
        // Runs after the mode is set, so it sees the mode parsed from the interface details.
        updateRoutedPortTrunkMode(sp);
        // FEX ports are not attached to the N5K device here; the vendor id decides this.
        boolean belongsToFex = CiscoUtils.portBelongsToFex(sp.getVendorId());
        String[] parts = sp.getVendorId().split("/");
        String chasId = parts[0];

        logger.info("FEX Port Id {} Y/N {}", sp.getVendorId(), belongsToFex);

        // get the parent device
        CiscoN5KDevice n5kDevice = getParentDevice();
        // Without a parent device the switch port is not stored at all, although any member-port
        // or parent-port changes made above have already been saved.
        if (n5kDevice == null) {
            logger.error("Parent n5kDevice not yet created, not creating sp {}", sp.getObjectGuid());
            return;
        }

        if (!belongsToFex) {
            logger.info("Attempting to add port to {} n5k {}", sp.getVendorId(), n5kDevice.getObjectGuid());
            Reference n5kDevRef = updateN5KPortRef(sp, portChannel, n5kDevice);
            sp.setDevice(n5kDevRef);
        }
        // VLANs from the port list replace the stored set first; the router interface's VLAN is
        // added afterwards, so it survives that replacement. The access VLAN is worked out before
        // that VLAN is added.
        setPortVlans(sp, portVlans);
        if (ri != null) {
            sp.addRouterInterface(Reference.createCanonicalRef(ri));
            if (null != ri.getVlan()) {
                sp.addVlan(ri.getVlan());
            }
        }

        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), sp, debugContext);

    }

    /**
     * if the port is a subInterface, add respective subInterface and respective RI to its parent
     * 
     * @param subInterface
     *            {@link SwitchPort} Subinterface
     * @param subRouterInterface
     *            {@link RouterInterface} Sub-interface router interface
     */
    private void addSIandRIToParentInterface(SwitchPort subInterface, RouterInterface subRouterInterface) {
        try {
            // The parent name is the text before the first dot, so "Eth1/1.100" gives parent
            // "Eth1/1"; a port-channel parent name selects the bundled switch port type.
            String parentPortName = subInterface.getName().split("\\.")[0];
            logger.info("For subInterface {}, referring to {} as parent", subInterface.getName(), parentPortName);
            String parentPortId = CiscoUtils.getCiscoCatalystPortEntityId(parentPortName);
            String parentGuid = CiscoUtils.getObjectGuid(coreObj.getVendorObject().getManagerId(), parentPortId);

            ObjectType ot = ObjectType.SWITCH_PORT;
            if (CiscoUtils.isCiscoPortChannelPort(parentPortName)) {
                ot = ObjectType.BUNDLED_SWITCH_PORT;
            }
            logger.info("Concluded that {} is the type for the port", ot);

            Reference parentSPRef = sessionUtils.createRefWithName(customerId, parentGuid, ot, parentPortName);
            // The parent must already be stored; if it isn't, the links are skipped and nothing is
            // retried here.
            SwitchPort parentSwitchPort = (SwitchPort) session.get(parentSPRef.getModelKey(),
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if (parentSwitchPort == null) {
                logger.info("failed to find parent subInterface for {}", parentGuid);
                return;
            }
            logger.info("Adding reference of {} to parent interface {}", subInterface.getObjectGuid(), parentGuid);
            parentSwitchPort.addSubInterface(Reference.createCanonicalRef(subInterface));
            if (subRouterInterface != null) {
                logger.info("Adding reference of Router Interface {} to parent interface {}", subInterface.getObjectGuid(),
                        parentGuid);
                parentSwitchPort.addRouterInterface(Reference.createCanonicalRef(subRouterInterface));
            }

            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), parentSwitchPort, debugContext);

        } catch (Exception e) {
            logger.info("Failed while adding sub interface {} to parent switch port", subInterface.getName(), e);
        }
    }

    /**
     * Add membership references of switch ports to its parent port channel interface
     * 
     * @param ifc
     *            {@link EthernetInterfaceDetails} Ethernet interface details
     * @param sp
     *            {@link BundledSwitchPort} bundled switch port
     */
    private void addMemberPortsToPortChannel(EthernetInterfaceDetails ifc, BundledSwitchPort sp) {

        List<Pair<String, String>> guidNames = new ArrayList<Pair<String, String>>();

        // Members come as one comma-separated list such as "Eth1/1, Eth1/2"; each name is trimmed
        // and turned into a port GUID under the same manager.
        String s = ifc.getEthMembers();
        if (!StringUtils.isEmpty(s)) {
            String[] members = s.split(","); // comma separated
            for (String m : members) {
                m = m.trim();
                String portId = CiscoUtils.getCiscoCatalystPortEntityId(m);
                String guid = CiscoUtils.getObjectGuid(coreObj.getVendorObject().getManagerId(), portId);
                guidNames.add(Pair.of(guid, m));
            }
        }

        Reference bspRef = sessionUtils.createRefWithName(customerId, sp.getObjectGuid(), ObjectType.BUNDLED_SWITCH_PORT,
                sp.getName());

        // Every listed member becomes an active port reference, whether or not that member has
        // been stored yet.
        for (Pair<String, String> guidId : guidNames) {

            Reference memberSPRef = sessionUtils.createRefWithName(customerId, guidId.getLeft(), ObjectType.SWITCH_PORT,
                    guidId.getRight());
            sp.addActivePort(memberSPRef);

            /**
             * set bundled switch port reference on port
             */

            try {
                SwitchPort switchPortInPortChannel = (SwitchPort) session.get(memberSPRef.getModelKey(),
                        BaseCoreEntity.PropertyName._canonical.name()).get();
                if (switchPortInPortChannel != null) {
                    // Each member is stored only when its bundled-port back-reference differs, and
                    // a failure on one member is logged without stopping the loop.
                    if (!bspRef.equals(switchPortInPortChannel.getBundledSwitchPortReference())) {
                        switchPortInPortChannel.setBundledSwitchPortReference(bspRef);
                        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), switchPortInPortChannel,
                                DebugContext.create(this.getClass().getSimpleName()));
                    }
                } else {
                    logger.info("Unable to find switch port {}", memberSPRef.getModelKey());
                }
            } catch (Exception e) {
                logger.error("Exception while setting reference to parent bsp in member", e);
            }

        }
    }

    /**
     * Set the vlans for the port.
     * 
     * @param sp
     *            {@link SwitchPort} switch port
     * @param portVlans
     *            {@link String}port vlans
     */
    private void setPortVlans(SwitchPort sp, String portVlans) {
        logger.info("SwitchPort {} updating VLANs {}", sp.getObjectGuid(), portVlans);
        // The literal "NONE" means no VLANs, so the existing set is cleared. A null value leaves it as it is.
        if (null != portVlans && !"NONE".equals(portVlans)) {

            // A value such as "10, 20" becomes [10, 20]; any entry that isn't a number throws, and
            // map rethrows that as a runtime exception.
            int[] vlans = Arrays.asList(portVlans.split(",")).stream()
                    .map(String::trim)
                    .mapToInt(Integer::parseInt).toArray();

            // The set is cleared first, so the stored VLANs always match the latest list and never
            // build up across runs.
            sp.setVlans(Sets.newHashSet());
            for (int vlan : vlans) {
                // Each raw VLAN id is passed through the bridging service together with the
                // manager id, and the returned id is stored as a one-value range.
                int vlanId = VlanBridgingService.getBridgedVlan(vlan, coreObj.getVendorObject().getManagerId());
                Vlan v = new Vlan();
                v.setStart(vlanId);
                v.setEnd(vlanId);
                sp.addVlan(v);
            }
            setAccessVlan(sp);
        } else {
            if ("NONE".equals(portVlans)) {
                sp.setVlans(Sets.newHashSet());
                sp.setAccessVlan(null);
            }
            logger.info("No port vlans");
        }
    }

    /**
     * Sets the access vlan if port mode is access.
     *
     */
    private void setAccessVlan(SwitchPort sp) {
        // Only an access port holding exactly one VLAN gets an access VLAN: a set of {10} gives
        // 10, while {10, 20} or a trunk port clears it.
        if (SwitchPortMode.ACCESS.equals(sp.getMode())) {
            if (sp.getVlans().size() == 1) {
                sp.setAccessVlan(sp.getVlans().iterator().next());
            } else {
                sp.setAccessVlan(null);
                logger.error("More than 1 vlans set on access port {}, vlans {}", sp.getModelKey(), sp.getVlans());
            }
        } else {
            sp.setAccessVlan(null);
        }
    }

    /**
     * Policy switch for ethernet sub-interface VLAN extraction, read per customer and false when
     * unset.
     */
    private boolean shouldProcessEthernetSubInterfaceVlan() {
        return policyManager.getSystemValue(customerId, IPolicyManager.NAMESPACE.POLICY.value,
                IPolicyManager.PROPERTY.PROCESS_ETHERNET_SUB_INTERFACE_VLAN.value, false);
    }

    /**
     * Policy switch for port-channel sub-interface VLAN extraction, read per customer and false
     * when unset.
     */
    private boolean shouldProcessPortChannelSubInterfaceVlan() {
        return policyManager.getSystemValue(customerId, IPolicyManager.NAMESPACE.POLICY.value,
                IPolicyManager.PROPERTY.PROCESS_PORTCHANNEL_SUB_INTERFACE_VLAN.value, false);
    }
}

/*
 * Turns the text of one Force10 interface entity into a canonical switch port and, when the
 * interface carries an IPv4 address, a routed interface. map() first runs processContent, whose
 * line rules each fill fields of one EthernetInterfaceInfoHolder. That holder decides the rest of
 * the flow. processRoutedPort runs only for ethernet or management interfaces that have an
 * address, and stores the router interface. processSwitchPort runs for every interface not
 * skipped, links the router interface if there is one, and ends in updatePortRef.
 */
package com.pelvanix.programs.store.force10.mapper;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.text.processor.Action;
import com.pelvanix.common.text.processor.TextProcessor;
import com.pelvanix.common.text.processor.TextProcessorBuilder;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.RouterInterfaceHelper;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.EthernetInterfaceInfoHolder;
import com.pelvanix.model.cisco.core.CiscoL3SwitchEntityData;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BundledSwitchPort;
import com.pelvanix.model.core.ISwitchPortBase;
import com.pelvanix.model.core.IfSpeedStatus;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.force10.Force10Entity;
import com.pelvanix.model.force10.Force10SwitchEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.programs.store.vmware.nsx.mapper.RouterMapperUtil;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;

import java.io.StringReader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Every call to map() builds a new holder, so no parsed state is kept between calls on one
 * instance.
 */
public class Force10EthernetInterfaceMapper extends Force10BaseEthernetInterfaceMapper {

    /**
     * Built per customer and session, and used after the router interface is stored to attach its
     * router reference.
     */
    protected final RouterMapperUtil util;
    protected final EntityUtils entityUtils = new EntityUtils();

    public Force10EthernetInterfaceMapper(Force10SwitchEntity coreObj, ISession session,
                                         int customerId, ListeningExecutorService executor, List<SelfDescribingMessageDO> sdms) {
        super(coreObj, session, customerId, executor, sdms);
        util = new RouterMapperUtil(customerId, session);
    }

    /**
     * Interfaces with no name line are skipped rather than stored. A RuntimeException raised
     * anywhere inside passes through unchanged; checked exceptions are wrapped in a
     * RuntimeException that names the vendor type.
     */
    public void map() {
        logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}", coreObj.getObjectGuid(), coreObj.getEntityType(), ((CiscoL3SwitchEntityData) coreObj.getDataObject()).getVendorId(),
                ((Force10Entity) coreObj.getVendorObject()).getEntityType());
        String content = ((Force10Entity) coreObj.getVendorObject()).getEntityData();
        final String entityId = ((Force10Entity) coreObj.getVendorObject()).getEntityId();

        // Returns before any parsing when the inherited isEmpty check holds for this content.
        if (this.isEmpty(content, ((Force10Entity) coreObj.getVendorObject()).getEntityType(), entityId)) {
            return;
        }

        try {
            EthernetInterfaceInfoHolder ethIntfInfoHolder = processContent(content);
            // A holder without a name means no "line protocol" line was parsed, and a switch port
            // cannot be keyed without one.
            if (!ethIntfInfoHolder.skipInterface && ethIntfInfoHolder.name == null) {
                ethIntfInfoHolder.skipInterface = true;
            }
            if (ethIntfInfoHolder.skipInterface) {
                logger.info("Skipping processing of vendor object {} type {} vendor id {} Underlying type {}", coreObj.getObjectGuid(), coreObj.getEntityType(), ((CiscoL3SwitchEntityData) coreObj.getDataObject()).getVendorId(),
                        ((Force10Entity) coreObj.getVendorObject()).getEntityType());
                return;
            }
            // The vendor id also becomes the routed interface's guid component and name in
            // processRoutedPort.
            ethIntfInfoHolder.vendorId = ((CiscoL3SwitchEntityData) this.coreObj.getDataObject()).getVendorId();
            RouterInterface ri = null;
            // A routed interface needs an address, plus either an ethernet interface that is not a
            // port-channel sub-interface or a management interface. Every other interface gets
            // only a switch port.
            if (NullOrEmpty.isFalse(ethIntfInfoHolder.ipAddresses) && ((CiscoUtils.isEthernetInterface(entityId) && !CiscoUtils.isCiscoEthChannelSubInterface(entityId)) || isManagementInterface(entityId))) {
                logger.info("Interface {} is a RoutedInterface", entityId);
                ri = processRoutedPort(ethIntfInfoHolder);
            }
            logger.info("Interface {} is a SwitchPort", entityId);
            // Runs for routed interfaces too. The switch port keeps the entity's own guid, while
            // the router interface uses a guid built from the manager id.
            ethIntfInfoHolder.guid = this.coreObj.getObjectGuid();
            processSwitchPort(ethIntfInfoHolder, ri);
        } catch (Exception e) {
            // Rethrows unchecked exceptions such as the IllegalArgumentException from the
            // single-IP precondition; only checked exceptions reach the wrapping below.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            String msg = String.format("Error in mapping vendor type [%s] canonical type [%s]", ((Force10Entity) coreObj.getVendorObject()).getEntityType(), SwitchPort.ENTITY_TYPE);
            logger.error(msg);
            throw new RuntimeException(msg, e);
        }
    }


    /**
     * Reuses the stored router interface for this manager and interface when one exists, otherwise
     * creates one with the derived guid. It then fills in the address and the fields from the
     * holder, and stores it before setting the router reference.
     */
    protected RouterInterface processRoutedPort(EthernetInterfaceInfoHolder ethIntfInfoHolder) throws Exception {
        final String managerId = ((Force10Entity) coreObj.getVendorObject()).getManagerId();
        final String interfaceName = ethIntfInfoHolder.vendorId;
        final String guid = CiscoUtils.getRoutedPortGuid(managerId, interfaceName);
        ModelKey riMK = entityUtils.getModelKeyFromGuid(session.getConfigStore(), customerId, guid, "com.pelvanix.model.core.RouterInterface.config", true);
        RouterInterface ri = (RouterInterface) session.get(riMK,
                BaseCoreEntity.PropertyName._canonical.name()).get();

        if (ri == null) {
            ri = new RouterInterface();
            ri.setObjectGuid(guid);
        }
        RouterInterfaceHelper.cloneWithIp(ri);
        if (NullOrEmpty.isFalse(ethIntfInfoHolder.ipAddresses)) {
            // processContent replaces the address set on each valid address line and adds a single
            // entry each time, so a non-empty set here holds one address.
            Preconditions.checkArgument(ethIntfInfoHolder.ipAddresses.size() == 1, "1 Primary Ip Address expected");
            IpAddress ipAddress = (IpAddress) ethIntfInfoHolder.ipAddresses.iterator().next();
            RouterInterfaceHelper.addIpAddress(ipAddress.getIpAddress(), ipAddress.getPrefixLength(), ri);
        }
        updateManagerRef(ri, managerId, customerId, ObjectType.L3SWITCH_MANAGER);
        ethIntfInfoHolder.populateRouterInterfaceInfo(ri);
        // Name and interface name are set after populateRouterInterfaceInfo, so the vendor id wins
        // over anything the holder set.
        ri.setName(interfaceName);
        ri.setInterfaceName(interfaceName);
        ri.setObjectSubTypesEnum(new ObjectType[]{ObjectType.PHYSICAL_ROUTER_INTERFACE});
        // Must be stored before updateRouterRef so that the router side can reference a persisted
        // interface.
        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), ri, DebugContext.create(this.getClass().getSimpleName()));
        // Get Router Device Object and set reference
        this.util.updateRouterRef(customerId, ri, ethIntfInfoHolder.vrfName, managerId);
        return ri;
    }


    protected void processSwitchPort(EthernetInterfaceInfoHolder ethIntfInfoHolder, RouterInterface routerInterface) throws Exception {
        // Port channels are looked up and created as BundledSwitchPort, so the entity type and the
        // object class always agree.
        final String enType = ethIntfInfoHolder.isPortChannel ? BundledSwitchPort.ENTITY_TYPE : SwitchPort.ENTITY_TYPE;
        ModelKey spMK = entityUtils.getModelKeyFromGuid(session.getConfigStore(), customerId, ethIntfInfoHolder.guid, enType, true);
        SwitchPort sp = (SwitchPort) session.get(spMK,
                BaseCoreEntity.PropertyName._canonical.name()).get();

        // A new port gets the entity guid. An existing port keeps its stored fields unless later
        // steps overwrite them.
        if (sp == null) {
            sp = ethIntfInfoHolder.isPortChannel ? new BundledSwitchPort() : new SwitchPort();
            sp.setObjectGuid(ethIntfInfoHolder.guid);
        }
        sp.setObjectSubTypesEnum(new ObjectType[]{ethIntfInfoHolder.isPortChannel ? ObjectType.PORT_CHANNEL
                : ObjectType.STANDARD_SWITCH_PORT});
        sp.setSwitchPortType(ethIntfInfoHolder.isPortChannel ? ISwitchPortBase.SwitchPortType.PORT_CHANNEL
                : ISwitchPortBase.SwitchPortType.STANDARD_SWITCH_PORT);
        updateManagerRef(sp, coreObj, customerId);
        ethIntfInfoHolder.populateSwitchPortInfo(sp);
        // Asset identifier and port key copy the name only after populateSwitchPortInfo has set it
        // from the parsed name.
        sp.setAssetIdentifier(sp.getName());
        sp.setPortKey(sp.getName());

        // Adds a reference to the stored router interface only when this interface was treated as
        // routed.
        if (routerInterface != null) {
            Reference riRef = Reference.createCanonicalRef(routerInterface);
            sp.addRouterInterface(riRef);
        }
        // Stored before updatePortRef, which may store it a second time with its device reference.
        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), sp, DebugContext.create(this.getClass().getSimpleName()));
        this.updatePortRef(sp);
    }


    /**
     * Runs every rule over each line of the content, writing into one shared holder. When several
     * lines match one rule, the last line wins, except where a rule returns early on bad input.
     */
    protected EthernetInterfaceInfoHolder processContent(String content) {
        final EthernetInterfaceInfoHolder ethIntfInfoHolder = new EthernetInterfaceInfoHolder();
        // Port-channel status comes from the entity id, not from the parsed text.
        ethIntfInfoHolder.isPortChannel = CiscoUtils.isCiscoPortChannelPort(((Force10Entity) coreObj.getVendorObject()).getEntityId());
        TextProcessor tp = new TextProcessorBuilder()
                .rule(new TextProcessorBuilder.Rule().pattern("line protocol").action(new Action() {

                    @Override
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                        // Lines with fewer than eight fields are only logged, so a holder whose
                        // name was never set is skipped in map().
                        if (FIELDS.length < 8) {
                            logger.info("Unexpected fields line {}", LINE);
                            return;
                        }
                        // Joins interface type and number without a space, for example
                        // "TenGigabitEthernet" and "0/1" give "TenGigabitEthernet0/1".
                        ethIntfInfoHolder.name = FIELDS[0] + FIELDS[1];
                        ethIntfInfoHolder.isConnected = FIELDS[7].equalsIgnoreCase("up");
                        // Strips the trailing comma, so "up," counts as UP. Any other word,
                        // including an empty one, gives DOWN.
                        String adminStatus = FIELDS[3].replaceAll(",", "");
                        if ("up".equalsIgnoreCase(adminStatus)) {
                            ethIntfInfoHolder.administrativeStatus = AdministrativeStatus.UP;
                        } else {
                            ethIntfInfoHolder.administrativeStatus = AdministrativeStatus.DOWN;
                        }
                        // Operational status reads the last field of the line, whatever the line's
                        // length.
                        if ("up".equalsIgnoreCase(FIELDS[FIELDS.length - 1])) {
                            ethIntfInfoHolder.operationalStatus = OperationalStatus.UP;
                        } else {
                            ethIntfInfoHolder.operationalStatus = OperationalStatus.DOWN;
                        }
                    }
                })).rule(new TextProcessorBuilder.Rule().pattern("MTU").action(new Action() {
                    @Override
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                        if (FIELDS.length < 5) {
                            logger.info("Unexpected fields line {}", LINE);
                            return;
                        }
                        try {
                            // A value that is not a number is logged and the MTU is left
                            // unchanged.
                            ethIntfInfoHolder.mtu = Integer.parseInt(FIELDS[1]);
                        } catch (NumberFormatException e) {
                            logger.error("Error in parsing MTU {}", LINE);
                        }
                    }
                })).rule(new TextProcessorBuilder.Rule().pattern("Current address is").action(new Action() {
                    @Override
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM) {

                        if (FIELDS.length < 4) {
                            logger.info("Unexpected fields line {}", LINE);
                            return;
                        }
                        ethIntfInfoHolder.physicalAddress = FIELDS[3];
                    }
                })).rule(new TextProcessorBuilder.Rule().pattern("LineSpeed").action(new Action() {
                    @Override
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                        if (FIELDS.length < 3) {
                            logger.info("Unexpected fields line {}", LINE);
                            return;
                        }
                        try {
                            // Auto negotiation sets only the speed status and leaves ifSpeed
                            // untouched.
                            if (FIELDS[1].toLowerCase().contains("auto")) {
                                ethIntfInfoHolder.ifSpeedStatus = IfSpeedStatus.AUTO;

                            } else {
                                // Multiplies by 1000, for example a LineSpeed of 10000 becomes
                                // 10000000. Any parse failure is caught and logged below.
                                ethIntfInfoHolder.ifSpeed = Long.parseLong(FIELDS[1]) * 1000;
                            }
                        } catch (Exception ex) {
                            logger.error("Exception in parsing ifSpeed ", ex);
                        }
                    }
                })).rule(new TextProcessorBuilder.Rule().pattern("Internet address is").action(new Action() {

                    @Override
                    public void execute(String[] FIELDS, String LINE, int LINE_NUM) {
                        if (FIELDS.length < 4) {
                            logger.info("Unexpected fields line {}", LINE);
                            return;
                        }
                        // An unset address leaves any address from an earlier line in place.
                        if (LINE.contains("not set")) {
                            return;
                        }
                        Set<IpAddress> ipAddresses = new HashSet<>();
                        IpAddress newIp;

                        if (IpAddressUtils.isIPv4CIDR(FIELDS[3])) {
                            final String cidr = FIELDS[3];
                            String[] parts = cidr.split("/");
                            if (parts.length == 2) {
                                newIp = IpAddress.create(parts[0], Integer.parseInt(parts[1]), IPAddressType.ENDPOINT);
                                ipAddresses.add(newIp);
                            }
                        } else if (IpAddressUtils.isIPv4Address(FIELDS[3])) {
                            // A bare IPv4 address is treated as a host address with prefix 32.
                            newIp = IpAddress.create(FIELDS[3], 32, IPAddressType.ENDPOINT);
                            ipAddresses.add(newIp);
                        }
                        // Anything that is not IPv4 keeps the earlier address set instead of
                        // clearing it.
                        if (NullOrEmpty.isTrue(ipAddresses)) {
                            logger.warn("Invalid Ip Address in line {}", LINE);
                            return;

                        }
                        // Replaces rather than merges, so only the last valid address line
                        // survives.
                        ethIntfInfoHolder.ipAddresses = ipAddresses;
                    }
                })).build();
        tp.process(new StringReader(content));
        return ethIntfInfoHolder;
    }

    /**
     * A protected hook that subclasses can override to change which interfaces may become routed
     * ports.
     */
    protected boolean isManagementInterface(String interfaceName) {
        return CiscoUtils.isMgmtInterface(interfaceName);
    }
}

/*
 * Maps one vendor Ethernet interface record of a Cisco L3 switch into stored canonical entities.
 * map() has the subclass's processContent parse the vendor text into an
 * EthernetInterfaceInfoHolder, and skips unnamed or flagged interfaces. When the interface has an
 * IP address and is an ethernet, port-channel or management interface, map() first builds and
 * stores a RouterInterface. It then loads or creates the SwitchPort or BundledSwitchPort under the
 * vendor object's guid. It links that port to the router interface, to its parent port when it is
 * a sub-interface, to its member ports when it is a port channel, and to the owning L3 switch
 * device.
 */
package com.pelvanix.programs.store.common.switchentity.mapper;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Throwables.propagateIfInstanceOf;
import static com.pelvanix.model.protobufs.ObjectType.L3SWITCH_MANAGER;
import static com.pelvanix.model.protobufs.ObjectType.PHYSICAL_ROUTER_INTERFACE;
import static com.pelvanix.model.protobufs.ObjectType.PORT_CHANNEL;
import static com.pelvanix.model.protobufs.ObjectType.STANDARD_SWITCH_PORT;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.RouterInterfaceHelper;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.cisco.catalyst4500.core.EthernetInterfaceInfoHolder;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.core.BaseCoreEntity.PropertyName;
import com.pelvanix.model.core.BundledSwitchPort;
import com.pelvanix.model.core.ISwitchPortBase.SwitchPortType;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.programs.store.cisco.catalyst4500.mapper.CiscoL3SwitchEntityMapper;
import com.pelvanix.programs.store.vmware.nsx.mapper.RouterMapperUtil;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.exceptions.StorageException;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.exception.SessionException;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;

public abstract class AbstractEthernetInterfaceMapper
    extends
        CiscoL3SwitchEntityMapper<CiscoL3SwitchEntity> {

    /**
     * Built in the constructor from customerId and session; processRoutedPort uses it to link the
     * stored router interface to its router through the holder's VRF name.
     */
    protected final RouterMapperUtil util;
    /**
     * Resolves object guids to ModelKeys in the config store for every lookup this mapper makes.
     */
    protected final EntityUtils entityUtils = new EntityUtils();

    public AbstractEthernetInterfaceMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId,
        ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
        util = new RouterMapperUtil(customerId, session);
    }

    @Override
    public void map() {
        logger.info("Mapping data from vendor object {} type {} vendor id {} Underlying type {}",
            coreObj.getObjectGuid(), coreObj.getEntityType(), coreObj.getDataObject().getVendorId(),
            coreObj.getVendorObject().getEntityType());
        String content = coreObj.getVendorObject().getEntityData();
        String entityId = coreObj.getVendorObject().getEntityId();
        // Empty vendor content ends mapping here, so nothing is stored for this record.
        if (isEmpty(content, coreObj.getVendorObject().getEntityType(), entityId)) {
            return;
        }
        try {
            logger.debug("Content is {}", content);
            EthernetInterfaceInfoHolder ethIntfInfoHolder = processContent(content);
            logger.debug("post parsing: {}", ethIntfInfoHolder.toString());
            // an interface without a name is skipped
            if (!ethIntfInfoHolder.skipInterface && ethIntfInfoHolder.name == null) {
                ethIntfInfoHolder.skipInterface = true;
            }
            if (ethIntfInfoHolder.skipInterface) {
                // skip this interface
                logger.info("Skipping processing of vendor object {} type {} vendor id {} Underlying type {}",
                    coreObj.getObjectGuid(), coreObj.getEntityType(), coreObj.getDataObject().getVendorId(),
                    coreObj.getVendorObject().getEntityType());
                return;
            }

            // set vendorId in ethIntfInfoHolder
            ethIntfInfoHolder.vendorId = coreObj.getDataObject().getVendorId();

            // logging purpose only
            if (NullOrEmpty.isTrue(ethIntfInfoHolder.ipAddresses)) {
                logger.info("ip address is not set for vendor object {}", coreObj.getObjectGuid());
            } else {
                logger.info("ip address is set to {} for vendor object {}", ethIntfInfoHolder.ipAddresses, coreObj.getObjectGuid());
            }
            // process Routed port
            RouterInterface ri = null;
            // ri stays null for non-routed interfaces, and processSwitchPort then skips all
            // router-interface linking.
            if (shouldProcessRI(ethIntfInfoHolder, entityId)) {
                logger.info("Interface {} is a RoutedInterface", entityId);
                ri = processRoutedPort(ethIntfInfoHolder);
            }
            logger.info("Interface {} is a SwitchPort", entityId);
            // continue on to process a switch port reference or Bundled Switch port
            ethIntfInfoHolder.guid = coreObj.getObjectGuid();
            processSwitchPort(ethIntfInfoHolder, ri);
        } catch (Exception e) {
            // Runtime exceptions, such as the IllegalArgumentException from processRoutedPort's
            // address check, pass through unchanged. Checked exceptions are wrapped with a message
            // naming the vendor type.
            propagateIfInstanceOf(e, RuntimeException.class);
            String msg = String.format("Error in mapping vendor type [%s] canonical type [%s]",
                coreObj.getVendorObject().getEntityType(), SwitchPort.ENTITY_TYPE);
            logger.error(msg);
            throw new RuntimeException(msg, e);
        }
    }

    /**
     * Returns true only when the holder has at least one IP address and the entity id passes one
     * of the three interface tests. The last test is left to the subclass.
     */
    protected boolean shouldProcessRI(EthernetInterfaceInfoHolder ethIntfInfoHolder, String entityId) {
        if (NullOrEmpty.isFalse(ethIntfInfoHolder.ipAddresses)
            && (CiscoUtils.isEthernetInterface(entityId) || CiscoUtils.isCiscoPortChannelPort(entityId)
                || isManagementInterface(entityId))) {
                    // an ethernet, port-channel or management interface with an IP address is a routed interface
                    return true;
                }
        return false;
    }

    /**
     * Overridable hook. By default it derives the guid from the manager id and interface name, so
     * the same interface on the same manager resolves to the same stored router interface on each
     * run.
     */
    protected String getRoutedPortGuid(String managerId, String interfaceName) {
        return CiscoUtils.getRoutedPortGuid(managerId, interfaceName);
    }

    /**
     * Copies the holder's ESI and ESI mode onto the port as they are, replacing whatever the
     * stored port held.
     */
    private void populateEVPNMultiHomingInfo(EthernetInterfaceInfoHolder ethIntfInfoHolder, SwitchPort sp) {
        sp.setEsi(ethIntfInfoHolder.esi);
        sp.setEsiMode(ethIntfInfoHolder.esiMode);
    }

    /**
     * Loads the router interface by its derived guid, or creates one with that guid if none is
     * stored. It then fills it and stores it, and links it to its manager and router.
     */
    protected RouterInterface processRoutedPort(EthernetInterfaceInfoHolder ethIntfInfoHolder) throws Exception {
        String managerId = coreObj.getVendorObject().getManagerId();
        String interfaceName = ethIntfInfoHolder.name;
        String guid = getRoutedPortGuid(managerId, interfaceName);

        RouterInterface ri = null;
        // fetch existing object from storage
        ModelKey riMK =
            entityUtils.getModelKeyFromGuid(session.getConfigStore(), customerId, guid, "com.pelvanix.model.core.RouterInterface.config", true);
        ri = session.<RouterInterface>get(riMK, RouterInterface.PropertyName._canonical.name()).get();

        if (ri == null) {
            // no such object create a new object
            ri = new RouterInterface();
            ri.setObjectGuid(guid);
        }

        // add IP address; we expect only single IP address for an Ethernet Interface
        if (NullOrEmpty.isFalse(ethIntfInfoHolder.ipAddresses)) {
            // More than one address throws IllegalArgumentException; for example, a holder with
            // two addresses stops mapping before anything is stored.
            checkArgument(ethIntfInfoHolder.ipAddresses.size() == 1, "1 Primary Ip Address expected");
            IpAddress ipAddress = ethIntfInfoHolder.ipAddresses.iterator().next();
            // set IP address
            RouterInterfaceHelper.addIpAddress(ipAddress.getIpAddress(), ipAddress.getPrefixLength(), ri);
        }
        // The manager reference points at the L3 switch manager identified by the vendor object's
        // manager id.
        updateManagerRef(ri, managerId, customerId, L3SWITCH_MANAGER);
        // set name
        ri.setName(interfaceName);

        // set interface name
        ri.setInterfaceName(interfaceName);
        // set sub type
        ri.setObjectSubTypesEnum(PHYSICAL_ROUTER_INTERFACE);// physical router interface

        // Runs after name, interface name and subtype are set, so any of those fields the holder
        // sets replaces these values.
        ethIntfInfoHolder.populateRouterInterfaceInfo(ri);
        // store routed interface
        session.store(customerId, PropertyName._canonical.name(), ri, DebugContext.create(getClass().getSimpleName()));

        // Runs only after the router interface has been stored.
        util.updateRouterRef(customerId, ri, ethIntfInfoHolder.vrfName, managerId);
        return ri;
    }

    /**
     * Builds or updates the port for the holder's guid and stores it. It then propagates
     * references to the parent port, the member ports and the L3 device.
     */
    protected void processSwitchPort(EthernetInterfaceInfoHolder ethIntfInfoHolder, RouterInterface routerInterface) throws Exception {
        // The isPortChannel flag picks the entity type here and also the class, subtype and port
        // type below, so these four choices always agree.
        String enType = ethIntfInfoHolder.isPortChannel ? BundledSwitchPort.ENTITY_TYPE : SwitchPort.ENTITY_TYPE;

        ModelKey spMK =
            entityUtils.getModelKeyFromGuid(session.getConfigStore(), customerId, ethIntfInfoHolder.guid, enType, true);
        SwitchPort sp = session.<SwitchPort>get(spMK, PropertyName._canonical.name()).get();

        if (sp == null) {
            // no such object create a new object
            sp = ethIntfInfoHolder.isPortChannel ? new BundledSwitchPort() : new SwitchPort();
            // set guid
            sp.setObjectGuid(ethIntfInfoHolder.guid);
        }
        // Subtype and port type are reset on every run, including for ports that were already
        // stored.
        sp.setObjectSubTypesEnum(ethIntfInfoHolder.isPortChannel ? PORT_CHANNEL : STANDARD_SWITCH_PORT);
        sp.setSwitchPortType(ethIntfInfoHolder.isPortChannel ? SwitchPortType.PORT_CHANNEL : SwitchPortType.STANDARD_SWITCH_PORT);

        // set manager ref
        updateManagerRef(sp, coreObj, customerId);

        // The holder fills the port before the asset identifier and port key are copied from its
        // name. Both therefore follow the name the holder sets.
        ethIntfInfoHolder.populateSwitchPortInfo(sp);

        // set asset identifier
        sp.setAssetIdentifier(sp.getName());

        // set portkey
        sp.setPortKey(sp.getName());

        populateEVPNMultiHomingInfo(ethIntfInfoHolder, sp);
        // Sub-interface detection reads the raw vendor entity id, not the parsed holder.
        boolean isSubInterface =
            CiscoUtils.isCiscoEthChannelSubInterface(coreObj.getVendorObject().getEntityId())
            || CiscoUtils.isCiscoPortChannelSubInterface(coreObj.getVendorObject().getEntityId());
        // lets check if the routed interface was created successfully for sp
        if (routerInterface != null) {
            // set reference of RI
            Reference riRef = Reference.createCanonicalRef(routerInterface);
            // The reference is added on each run, with no check for duplicates.
            sp.addRouterInterface(riRef);
            // With a router interface, the parent gets the sub-interface reference and the router
            // reference. Without one, only the sub-interface's own reference is added.
            if(isSubInterface) {
                logger.info("Interface {} is a sub interface, attempting to add its reference to its parent", sp.getName() == null? null : sp.getName());
                addSIandRIToParentInterface(sp, routerInterface, riRef);
            }
        } else if(isSubInterface){
            // Without a router interface, only the sub-interface's own reference reaches the
            // parent, and only if it is not already there.
            addSubInterfaceToParent(sp);
        }
        // Runs before the store below, so the trunk-mode change is saved with the port.
        updateRoutedPortTrunkMode(sp);
        // store sp
        session.store(customerId, PropertyName._canonical.name(), sp, DebugContext.create(getClass().getSimpleName()));

        // if this is a port-channel we need to add this port-channel id reference to the member switch ports
        if (ethIntfInfoHolder.isPortChannel) {
            logger.info("Attempting to add s/w port reference to BSP");
            Reference bspRef = Reference.createCanonicalRef(sp);
            // Merging into a set drops a reference that appears in both the active and passive
            // lists, so each member is updated once.
            Set<Reference> activeAndPassiveSwitchPorts = new HashSet<>();
            activeAndPassiveSwitchPorts.addAll(ethIntfInfoHolder.activePorts);
            activeAndPassiveSwitchPorts.addAll(ethIntfInfoHolder.passivePorts);
            updateBundledSwitchPortReference(activeAndPassiveSwitchPorts, bspRef, this.getClass().getSimpleName(), customerId, session,
                logger);
            logger.info("Done with updating references in BSP");
        }
        // Runs after the port is stored, so the device reference built from the port uses its
        // stored state.
        updatePortRef(sp);
    }

    /**
     * The parent name is the sub-interface name up to the first dot; for example, "Ethernet1/1.20"
     * gives "Ethernet1/1". The parent is looked up as a bundled port when that name is a port
     * channel, and as a plain port otherwise. Any failure, including a null name, is logged and
     * yields null, which callers treat as a missing parent.
     */
    private SwitchPort getParentSwitchPort(SwitchPort subInterface) {
        // the parent port name is the part of the sub interface name before the first dot
        SwitchPort parentSp = null;
        try {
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
            parentSp = (SwitchPort) session.get(parentSPRef.getModelKey(), PropertyName._canonical.name()).get();
        } catch (Exception ex) {
            CommonUtils.logException(logger, ex, "Error occured while fetching parent interface of " + subInterface.getObjectGuid());
        }
        return parentSp;
    }
    
    /**
     * Adds the sub-interface's reference to its parent only when it has a guid and a model key and
     * the parent lacks that reference. The parent is stored only when something was added. Every
     * failure is logged and swallowed, so the sub-interface is still stored by the caller.
     */
    private void addSubInterfaceToParent(SwitchPort subInterface) {
        try {
            if (subInterface == null || NullOrEmpty.isTrue(subInterface.getObjectGuid())) {
                return;
            }
            SwitchPort parentSp = getParentSwitchPort(subInterface);
            if(parentSp == null) {
                logger.info("Failed to find parent subInterface for {}", subInterface.getObjectGuid());
                return;
            }
            if (null != subInterface.getModelKey()) {
                Reference ref = Reference.createCanonicalRefWithName(subInterface);
                if(!parentSp.getSubInterfaces().contains(ref)) {
                    parentSp.addSubInterface(ref);
                    session.store(customerId, PropertyName._canonical.name(), parentSp, debugContext);
                }
            }
        } catch(Exception ex) {
            CommonUtils.logException(logger, ex, String.format("Failed while adding subInterface %s to parent switch port", subInterface.getObjectGuid()));
        }
    }
    
    /**
     * Failures are logged and swallowed, so the caller goes on to store the sub-interface. After
     * the lookup succeeds, the parent is stored even when only the router reference was added.
     */
    private void addSIandRIToParentInterface(SwitchPort subInterface, RouterInterface subRouterInterface, Reference riRef) {
        try {
            SwitchPort parentSwitchPort = getParentSwitchPort(subInterface);
            if(parentSwitchPort == null) {
                logger.info("failed to find parent subInterface for {}", subInterface.getObjectGuid());
                return;
            }
            logger.info("Adding reference of {} to parent interface {}", subInterface.getObjectGuid(), parentSwitchPort.getObjectGuid());
            // The sub-interface reference and the router reference go into the parent's
            // sub-interface and router-interface lists, without a duplicate check. A sub-interface
            // not stored yet has no key, so its reference is added by a later run.
            if (null != subInterface.getModelKey()) {
                parentSwitchPort.addSubInterface(Reference.createCanonicalRefWithName(subInterface));
            }
            if(subRouterInterface != null) {
                logger.info("Adding reference of Router Interface {} to parent interface {}", subInterface.getObjectGuid(), parentSwitchPort.getObjectGuid());
                parentSwitchPort.addRouterInterface(riRef);
            }
            session.store(customerId, PropertyName._canonical.name(), parentSwitchPort, debugContext); 
        } catch(Exception e) {
            logger.info("Failed while adding sub interface {} to parent switch port", subInterface.getName(), e);
        }
    }

    /**
     * Static, taking session and logger as arguments, so it runs without a mapper instance. Each
     * member that is found gets the bundled port reference and is stored on its own. Members that
     * are missing are logged and skipped, and an exception from get or store stops the loop,
     * leaving later members unchanged. An empty set does nothing.
     */
    public static void updateBundledSwitchPortReference(Set<Reference> memberPorts, Reference bundledSwitchPortReference, String className,
        int customerId, ISession session, Logger logger)
            throws ExecutionException, InterruptedException, SessionException, StorageException {
        for (Reference spRef : memberPorts) {
            logger.info("Using reference {}", spRef);
            SwitchPort switchPortInPortChannel = session.<SwitchPort>get(spRef.getModelKey(), PropertyName._canonical.name()).get();
            if (switchPortInPortChannel != null) {
                switchPortInPortChannel.setBundledSwitchPortReference(bundledSwitchPortReference);
                session.store(customerId, PropertyName._canonical.name(), switchPortInPortChannel, DebugContext.create(className));
            } else {
                logger.info("Unable to find switch port {}", spRef.getModelKey());
            }
        }
    }

    /**
     * Must return a non-null holder, because map reads it right away.
     */
    protected abstract EthernetInterfaceInfoHolder processContent(String content);

    /**
     * When the L3 switch device for this manager exists, the port reference is added to it and the
     * device is stored. Only for a non-logical device does the port also get a back-reference and
     * get stored a second time. If the device key or the device is missing, nothing changes.
     */
    protected void updatePortRef(SwitchPort port) throws Exception {
        String l3DeviceGuid = CiscoUtils.getL3SwitchDeviceObjectGuid(coreObj.getVendorObject().getManagerId());
        ModelKey l3DeviceMK =
            entityUtils.getModelKeyFromGuid(session.getConfigStore(), customerId, l3DeviceGuid,
                "com.pelvanix.model.core.CiscoL3SwitchDevice.config", false);
        if (l3DeviceMK != null) {
            CiscoL3SwitchDevice device = null;

            device = session.<CiscoL3SwitchDevice>get(l3DeviceMK, PropertyName._canonical.name()).get();

            if (device != null) {

                // set the port ref
                Reference spRef = Reference.createCanonicalRef(port);
                device.addSwitchPort(spRef);
                // store device
                session.store(customerId, PropertyName._canonical.name(), device, DebugContext.create(getClass().getSimpleName()));

                if (!device.isLogical()) {
                    // add device ref from the port
                    port.setDevice(Reference.createCanonicalRef(device));
                    session.store(customerId, PropertyName._canonical.name(), port, DebugContext.create(getClass().getSimpleName()));
                }
            }
        }
    }

    /**
     * Delegates to MapperUtils with this record's manager id, session and session utilities.
     */
    protected void updateRoutedPortTrunkMode(SwitchPort sp) {
        MapperUtils.updateRoutedPortTrunkMode(sp, customerId, coreObj.getVendorObject().getManagerId(), session, sessionUtils);
    }

    /**
     * Used by shouldProcessRI as the third way to qualify an interface as routed.
     */
    protected abstract boolean isManagementInterface(String entityId);
}

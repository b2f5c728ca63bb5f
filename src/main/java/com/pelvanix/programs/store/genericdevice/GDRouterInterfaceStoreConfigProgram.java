/*
 * Maps one generic-device router interface, the vendor object of a GDRouterInterfaceCoreEntity,
 * onto a core RouterInterface for a customer and returns it as the only element of the result
 * list. transform fills the interface from its network-interface props, using fixed defaults where
 * a prop is missing. It links the interface into its RouterDevice, takes its IP address when
 * exactly one is given, and hands load-balancing state to LoadbalanceStateAndIpHandler. Its last
 * step, setRoutedPortInSwitchPort and addRIToSPIfPresent, attaches the interface to a matching
 * SwitchPort or BundledSwitchPort and, for sub-interfaces on CISCOASA or CISCOASRXR sources, to
 * the parent port. The router device and switch ports are written through session as they change,
 * and any failure is logged and rethrown unchecked.
 */
package com.pelvanix.programs.store.genericdevice;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.RouterInterfaceHelper;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.BaseCoreEntity.PropertyName;
import com.pelvanix.model.core.BundledSwitchPort;
import com.pelvanix.model.core.DuplexType;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IfSpeedStatus;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.LoadBalancedProtocol;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.routing.RouterGuidUtils;
import com.pelvanix.model.genericdevice.IPAddress;
import com.pelvanix.model.genericdevice.NetworkInterfaceProps;
import com.pelvanix.model.genericdevice.RouterInterface;
import com.pelvanix.model.genericdevice.Vlan;
import com.pelvanix.model.genericdevice.core.BaseGDCoreEntity;
import com.pelvanix.model.genericdevice.core.GDRouterInterfaceCoreEntity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.utils.ModelUtils;
import com.pelvanix.programs.routing.LoadbalanceStateAndIpHandler;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.exceptions.StorageException;
import com.pelvanix.storage.session.exception.SessionException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static com.pelvanix.model.protobufs.ObjectType.BUNDLED_SWITCH_PORT;
import static com.pelvanix.model.protobufs.ObjectType.ROUTER_DEVICE;
import static com.pelvanix.model.protobufs.ObjectType.ROUTER_INTERFACE;
import static com.pelvanix.model.protobufs.ObjectType.SWITCH_PORT;

/**
 * Store Config Program for GDRouterInterface
 *
 */
public class GDRouterInterfaceStoreConfigProgram extends BaseGDStoreConfigProgram<GDRouterInterfaceCoreEntity> {

    /**
     * Written to MTU and speed whenever the source gives no value, or one that cannot be parsed as
     * a number.
     */
    private final static int UNSET_VALUE = -1;

    /**
     * Data-source subtypes, matched case-insensitively against the result of
     * ModelUtils.getGDDSSubType; they decide whether a switch port is linked and how its id is
     * found.
     */
    public static final String CISCOASA = "CISCOASA";
    public static final String CISCOASRXR = "CISCOASRXR";
    public static final String BIGIP = "BIGIP";

    /**
     * The vendor object's cprops are read for the start log before the try block, so a failure
     * there escapes without the error log below.
     */
    @Override
    protected List<IEntity> transform(GDRouterInterfaceCoreEntity newObj, int customerId,
            List<SelfDescribingMessageDO> sdms) {
        // Elapsed time is read only by the completion log, which an exception skips.
        Stopwatch stopwatch = Stopwatch.createStarted();
        logger.info("Starting transform for {} customerId {}", newObj.getVendorObject().getCprops().getFqdn(),
                customerId);

        List<IEntity> ret = new ArrayList<IEntity>();
        try {
            RouterInterface gdRouterInterface = newObj.getVendorObject();
            String managerId = gdRouterInterface.getCprops().getManagerId();
            // The same guid is reused for the references placed in the router device and switch
            // ports, so they all point at this object.
            String routerInterfaceGuid = generateGuid(managerId, gdRouterInterface.getCprops().
                    getFqdn());
            // getOrCreateObject can hand back an object stored earlier that still carries old
            // values, so most fields below are set in both branches, to null or defaults where
            // needed, instead of only when a prop is present.
            com.pelvanix.model.core.RouterInterface routerInterface = (com.pelvanix.model.core.RouterInterface) sessionUtils
                    .
                            getOrCreateObject(customerId, routerInterfaceGuid, ROUTER_INTERFACE,
                                    PropertyName._canonical.name());

            routerInterface.setManager(getManagerRef(newObj, customerId));
            routerInterface.setName(gdRouterInterface.getCprops().getName());
            routerInterface.setObjectGuid(routerInterfaceGuid);
            routerInterface.setVendorId(gdRouterInterface.getCprops().getFqdn());
            // Replaces any earlier subtypes with the single physical-interface subtype.
            routerInterface.setObjectSubTypesEnum(new ObjectType[] { ObjectType.PHYSICAL_ROUTER_INTERFACE });
            routerInterface.setSelfIp(gdRouterInterface.getSelfIp());
            RouterInterfaceHelper.cloneWithIp(routerInterface);
            NetworkInterfaceProps niProps = gdRouterInterface.getNwIntfProps();
            // With props absent the defaults differ from those for a single missing prop: both
            // statuses become UP rather than NOT_CONFIGURED or NOT_PRESENT, duplex becomes null
            // rather than OTHER, and the router device link is skipped.
            if (null != niProps) {
                /* Populate MTU */
                if (niProps.hasMtu()) {
                    // A non-numeric MTU falls back to the unset marker, as the speed does.
                    try {
                        routerInterface.setMtu(Integer.parseInt(gdRouterInterface.getNwIntfProps().getMtu()));
                    } catch (NumberFormatException e) {
                        logger.debug("Got non-numeric MTU: {}", niProps.getMtu());
                        routerInterface.setMtu(UNSET_VALUE);
                    }
                } else {
                    routerInterface.setMtu(UNSET_VALUE);
                }
                /* Populate Speed */
                if (niProps.hasIfSpeedBps()) {
                    try {
                        // Upper-casing lets a lower-case status word match an IfSpeedStatus
                        // constant, and leaves digits unchanged. For example "1000000000" gives
                        // speed 1000000000 with status SET, "not_set" gives speed -1 with status
                        // NOT_SET, and a word with no matching constant, or a number too large for
                        // a long, gives -1 with status OTHER.
                        String tempIfSpeed = niProps.getIfSpeedBps().toUpperCase();
                        try {
                            long ifSpeed = Long.parseLong(tempIfSpeed);
                            routerInterface.setIfSpeed(ifSpeed);
                            routerInterface.setIfSpeedStatus(IfSpeedStatus.SET);
                        } catch (Exception e) {
                            /* Not numeric: set speed to default and try it as a status */
                            routerInterface.setIfSpeed(UNSET_VALUE);
                            try {
                                routerInterface.setIfSpeedStatus(IfSpeedStatus.valueOf(tempIfSpeed));
                            } catch (Exception e2) {
                                logger.debug("Got unknown IfSpeedBps: {}", tempIfSpeed);
                                routerInterface.setIfSpeedStatus(IfSpeedStatus.OTHER);
                            }
                        }
                    } catch (Exception e) {
                        // Catches failures outside the inner handlers, such as in toUpperCase, and
                        // resets both fields.
                        logger.error("Exception processing RouterInterface speed : {}", niProps.getIfSpeedBps(), e);
                        routerInterface.setIfSpeedStatus(IfSpeedStatus.NOT_SET);
                        routerInterface.setIfSpeed(UNSET_VALUE);
                    }
                } else {
                    routerInterface.setIfSpeedStatus(IfSpeedStatus.NOT_SET);
                    routerInterface.setIfSpeed(UNSET_VALUE);
                }
                /* Populate Administrative Status */
                if (niProps.hasAdministrativeStatus()) {
                    // The converter strips the generic ADMIN_ marker and falls back to OTHER for a
                    // name with no core constant.
                    routerInterface.
                            setAdministrativeStatus(GDStoreConfigUtils.
                                    convertAdminStatusFromGenericToCore(niProps.getAdministrativeStatus()));
                } else {
                    routerInterface.setAdministrativeStatus(AdministrativeStatus.NOT_CONFIGURED);
                }
                /* Populate Operational Status */
                if (niProps.hasOperationalStatus()) {
                    routerInterface.
                            setOperationalStatus(GDStoreConfigUtils.
                                    convertOperStatusFromGenericToCore(niProps.getOperationalStatus()));
                } else {
                    routerInterface.setOperationalStatus(OperationalStatus.NOT_PRESENT);
                }
                /* Populate Physical Address */
                if (niProps.hasPhysicalAddress()) {
                    routerInterface.setPhysicalAddress(niProps.getPhysicalAddress());
                } else {
                    routerInterface.setPhysicalAddress(null);
                }

                // Only the first VLAN range is used and the rest are ignored. With no VLANs the
                // field is cleared, so a reused object does not keep its earlier value.
                if (NullOrEmpty.isFalse(niProps.getVlansList())) {
                    Vlan vlan = niProps.getVlansList().iterator().next();
                    routerInterface.setVlan(com.pelvanix.model.core.Vlan.create(vlan.getStart(), vlan.getEnd()));
                } else {
                    routerInterface.setVlan(null);
                }

                /* Populate duplex */
                if (niProps.hasDuplex()) {
                    routerInterface.setDuplex(GDStoreConfigUtils.
                            convertDuplexTypeFromGenericToCore(niProps.getDuplex()));
                } else {
                    routerInterface.setDuplex(DuplexType.OTHER);
                }
                /* Populate connected */
                if (niProps.hasConnected()) {
                    routerInterface.setConnected(niProps.getConnected());
                } else {
                    routerInterface.setConnected(false);
                }

                /* Populate routerDevice ref */
                String routerDeviceGuid = RouterGuidUtils.
                        getRouterDeviceGuid(managerId, niProps.getDevice().getFqdn());
                // The device guid comes from the device fqdn in the props, not from the interface;
                // this reference is set only when props are present.
                routerInterface.setRouterDevice(sessionUtils.createRef(customerId, routerDeviceGuid, ROUTER_DEVICE));

                // get() waits on the lookup, and an interrupted or failed lookup reaches the outer
                // catch. If no device is stored under the guid, no back-link is written.
                RouterDevice routerDevice = (RouterDevice) sessionUtils.get(customerId, routerDeviceGuid,
                        ROUTER_DEVICE, PropertyName._canonical.name()).get();
                if (routerDevice != null) {
                    Reference routerInterfaceRef = sessionUtils.
                            createRef(customerId, routerInterfaceGuid, ROUTER_INTERFACE);
                    // The containment check keeps repeated transforms of the same interface from
                    // adding a second reference and storing the device again.
                    if (!routerDevice.hasRouterInterface(routerInterfaceRef)) {
                        routerDevice.addRouterInterface(routerInterfaceRef);
                        session.store(customerId, PropertyName._canonical.name(), routerDevice,
                                DebugContext.create(this.getClass().getSimpleName()));
                    }
                }

            } else {
                routerInterface.setMtu(UNSET_VALUE);
                routerInterface.setIfSpeedStatus(IfSpeedStatus.NOT_SET);
                routerInterface.setIfSpeed(UNSET_VALUE);
                routerInterface.setAdministrativeStatus(AdministrativeStatus.UP);
                routerInterface.setOperationalStatus(OperationalStatus.UP);
                routerInterface.setPhysicalAddress(null);
                routerInterface.setVlan(null);
                routerInterface.setDuplex(null);
                routerInterface.setConnected(false);
            }

            /* Populate IpAddresses */
            Set<IpAddress> ipAddresses = new HashSet<>();
            // Entries equal by IpAddress.equals count once in the set, so the size test below is
            // on distinct addresses; this list is read even when the props were absent.
            for (IPAddress ipAddr : gdRouterInterface.getIpAddressesList()) {
                ipAddresses.add(IpAddress.create(ipAddr.getIpAddr(), ipAddr.getPrefixLen()));
            }

            if (ipAddresses.size() == 0) {
                /* Error case */
                logger.info("Ignorning router interface which has no ip address. {}", routerInterface.
                        getObjectGuid());
            } else if (ipAddresses.size() == 1) {
                /* Take the ip address. */
                IpAddress ipAddr = ipAddresses.iterator().next();
                RouterInterfaceHelper.addIpAddress(ipAddr.getIpAddress(), ipAddr.getPrefixLength(), routerInterface);
            } else if (ipAddresses.size() > 1) {
                /* This is unknown case. For now, do nothing */
                logger.warn("More than 1 primary ip address"
                        + " recevied for router interface. This is not expected");
            }

            /* Populate lb state and lb ip, lb protocol */

            /* Load balanced Ip address */
            String loadbalancedIpAddr = null;
            // Stays null unless both the message and its address field are present; a null address
            // is still passed to the handler below.
            if (gdRouterInterface.hasLoadBalancedIpAddress() && gdRouterInterface.getLoadBalancedIpAddress().hasIpAddr
                    ()) {
                loadbalancedIpAddr = gdRouterInterface.getLoadBalancedIpAddress().getIpAddr();
            }

            /* Load balanced Protocol */
            LoadBalancedProtocol loadbalancedProtocol = null;
            if (gdRouterInterface.hasLoadBalancedProtocol()) {

                try {
                    // valueOf needs the exact constant name, with no upper-casing; a failed lookup
                    // leaves the protocol null, which skips the handler.
                    loadbalancedProtocol = LoadBalancedProtocol.valueOf(
                            gdRouterInterface.getLoadBalancedProtocol());
                } catch (Exception e) {
                    logger.info("No mapping found. LoadBalancedProtocol {} for RI {} "
                            + "and manager {}. Skipping", gdRouterInterface.getLoadBalancedProtocol().
                            toUpperCase(), gdRouterInterface.getCprops().getFqdn(), managerId);
                }
            }

            LoadbalanceStateAndIpHandler lbHandler = new LoadbalanceStateAndIpHandler(session);
            String lbState = null;
            if (gdRouterInterface.hasLbState()) {
                lbState = gdRouterInterface.getLbState();
            }
            // Load-balance processing needs both a state and a known protocol; if either is
            // missing, the handler is not called at all.
            if (lbState != null && loadbalancedProtocol != null) {
                lbHandler.process(customerId, routerInterface, lbState, loadbalancedIpAddr, loadbalancedProtocol);
            }

            /* Populate Interface name  */
            routerInterface.setInterfaceName(gdRouterInterface.getCprops().getName());

            /* Populate logical router id */
            if (gdRouterInterface.hasLogicalRouter()) {
                // Set only when a logical router is given; otherwise any router reference already
                // on the object stays.
                routerInterface.setRouter(
                        getRef(gdRouterInterface.getLogicalRouter(), customerId, managerId));
            }
            // Must follow setInterfaceName: for source types other than CISCOASA and BIGIP, the
            // switch-port fqdn is derived from the interface name.
            setRoutedPortInSwitchPort(routerInterface, gdRouterInterface, customerId, routerInterfaceGuid);
            /* Add RouterInterface to the result */
            ret.add(routerInterface);
        } catch (Exception e) {
            logger.error("Error in mapping Generic RouterInterface {}", e);
            // Throwables.propagate rethrows unchecked exceptions as they are and wraps checked
            // ones in a RuntimeException, so callers see only unchecked failures and the
            // completion log is skipped.
            throw Throwables.propagate(e);
        }
        logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}",
                newObj.getVendorObject().getCprops().getFqdn(),
                customerId, ret.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
        // Elapsed time was already read by the log; stopping only halts the watch.
        stopwatch.stop();
        return ret;
    }

    /**
     * Retrieves Switchport/BundledSwitchPort based on guid provided in parameter
     */
    private SwitchPort getSwitchPort(int customerId, String spGuid) throws InterruptedException, ExecutionException {
        // The plain SWITCH_PORT type is tried first and BUNDLED_SWITCH_PORT only if that finds
        // nothing, under the same guid; a bundled port is returned through the SwitchPort type.
        // Null means neither exists, and callers check for it.
        SwitchPort sp = (SwitchPort) sessionUtils.get(customerId, spGuid,
                SWITCH_PORT,
                PropertyName._canonical.name()).get();

        if (sp != null) {
            return sp;
        }

        BundledSwitchPort bundledSwitchPort = (BundledSwitchPort) sessionUtils.get(customerId, spGuid,
                BUNDLED_SWITCH_PORT, PropertyName._canonical.name()).get();
        if (bundledSwitchPort != null) {
            return bundledSwitchPort;
        }

        logger.info("SwitchPort/BundledSwitchPort with guid={} not present", spGuid);
        return null;

    }

    @Override
    protected GDRouterInterfaceCoreEntity createCoreEntityInstance() {
        return new GDRouterInterfaceCoreEntity();
    }

    /**
     * The port link is attempted only when CiscoUtils accepts the interface name as a routed port
     * or the source subtype is BIGIP; otherwise no switch port is read or written. The subtype is
     * resolved from the sdmSourceId field and the manager id.
     */
    private void setRoutedPortInSwitchPort(com.pelvanix.model.core.RouterInterface routerInterface,
            RouterInterface gdRouterInterface, int customerId, String routerInterfaceGuid) throws Exception {
        String managerId = gdRouterInterface.getCprops().getManagerId();
        String dsType = ModelUtils.getGDDSSubType(sdmSourceId, managerId);
        if (CiscoUtils.isValidRoutedPort(routerInterface.getName()) || BIGIP.equalsIgnoreCase(dsType)) {
            addRIToSPIfPresent(customerId, managerId, routerInterface, gdRouterInterface, routerInterfaceGuid,
                    dsType);
        }
    }

    private void addRIToSPIfPresent(int customerId, String managerId,
            com.pelvanix.model.core.RouterInterface routerInterface,
            RouterInterface gdRouterInterface, String routerInterfaceGuid, String dsType)
            throws InterruptedException, ExecutionException, StorageException, SessionException {
        // The port id depends on the subtype through getSwitchPortFqdn, and its guid is built with
        // generateGuid from the manager id, the same way as the interface guid.
        String switchPortFqdn = GDStoreConfigUtils.getSwitchPortFqdn(routerInterface, gdRouterInterface,
                dsType);
        String switchPortGuid = generateGuid(managerId, switchPortFqdn);
        SwitchPort switchPort = getSwitchPort(customerId, switchPortGuid);

        /* If switch port is not fetched, do not setRoutedPort */
        if (switchPort == null) {
            logger.info("No SwitchPort with Guid {} fqdn={}", switchPortGuid, switchPortFqdn);
            return;
        }
        Reference riRef = sessionUtils.createRef(customerId, routerInterfaceGuid, ROUTER_INTERFACE);
        // Here the reference is added and the port stored on every call, without the containment
        // check used for the router device.
        switchPort.addRouterInterface(riRef);
        session.store(customerId, PropertyName._canonical.name(), switchPort, debugContext);

        /* For CISCOASA/CISCOASRXR sub-interface ports, also add the RI to the parent port */
        if ((CISCOASA.equalsIgnoreCase(dsType) || CISCOASRXR.equalsIgnoreCase(dsType)) && NullOrEmpty.isFalse(
                switchPort.getName()) && switchPort
                .getName()
                .contains(".")) {
            // Sub-interfaces are recognised by a dot in the port name. The parent id is the port
            // fqdn computed again, cut at its first dot, so "Gi0/1.100" would give the parent
            // "Gi0/1".
            String parentSwitchPortFqdn = GDStoreConfigUtils.getSwitchPortFqdn(routerInterface, gdRouterInterface,
                    dsType);
            if (NullOrEmpty.isFalse(parentSwitchPortFqdn.contains("."))) {
                // split returns the text before the first dot, so "a.b.c" gives "a"; the parent
                // guid is then built the same way as the port's.
                parentSwitchPortFqdn = parentSwitchPortFqdn.split("\\.")[0];
                String parentSwitchPortGuid = generateGuid(managerId, parentSwitchPortFqdn);
                SwitchPort parentSwitchPort = getSwitchPort(customerId, parentSwitchPortGuid);
                // A missing parent, or one that already lists this reference, ends the call
                // without a store, so repeated runs do not add the reference twice.
                if (parentSwitchPort == null || parentSwitchPort.getSubInterfaces().contains(riRef)) {
                    logger.info("Parent switch port is not created yet, parent port {}, switch port {}",
                            parentSwitchPortFqdn, switchPort.getName());
                    return;
                }
                /* Add Ref of port to this parent port's subInterfaces */
                parentSwitchPort.addSubInterface(riRef);
                session.store(customerId, PropertyName._canonical.name(), parentSwitchPort, debugContext);
            } else {
                // Reached when the recomputed fqdn has no dot, even though the port name has one.
                logger.info("Parent port name is empty {} ", parentSwitchPortFqdn);
            }
        }
    }
}

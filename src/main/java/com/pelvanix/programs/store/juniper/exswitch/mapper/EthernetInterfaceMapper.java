/*
 * Turns a physical-interface XML reply into an EthernetInterfaceInfoHolder and, along the way,
 * writes switch-port modes back to stored SwitchPort objects. processContent parses the first
 * physical-interface element and skips empty replies and ignored interface types. It hands base
 * field mapping to JuniperInterfaceMapperHelper, then adds the VRF name, marks IP addresses as
 * endpoints, adjusts duplex for qfx models and records LACP members as active-port references.
 * Mode handling depends on whether the holder is a port channel and whether the interface has
 * logical units. Every stored lookup is keyed by the manager id of coreObj's vendor object, and
 * the mode helpers log failures instead of throwing.
 */
package com.pelvanix.programs.store.juniper.exswitch.mapper;

import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.common.utils.XMLUtils;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.catalyst4500.core.CiscoL3SwitchEntity;
import com.pelvanix.model.cisco.catalyst4500.core.EthernetInterfaceInfoHolder;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.DuplexType;
import com.pelvanix.model.core.GenericGuid;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.SwitchPortMode;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.juniper.junos.PhysicalInterface;
import com.pelvanix.model.juniper.utils.JuniperInterfaceMapperHelper;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.veriflow.core.Util;
import com.pelvanix.programs.store.common.switchentity.mapper.AbstractEthernetInterfaceMapper;
import com.pelvanix.storage.session.ISession;

import java.util.List;

/**
 * Holds no fields of its own; coreObj, session, customerId, sessionUtils, entityUtils, logger and
 * debugContext come from the base mapper.
 */
public class EthernetInterfaceMapper extends AbstractEthernetInterfaceMapper {

    public EthernetInterfaceMapper(CiscoL3SwitchEntity coreObj, ISession session, int customerId, ListeningExecutorService executor) {
        super(coreObj, session, customerId, executor);
    }

    @Override
    protected EthernetInterfaceInfoHolder processContent(String content) {
        logger.info("Processing ethernet interface");
        // name() compares the qualified element name, so unprefixed physical-interface elements
        // match at any depth, including ones in a default namespace that a plain name step would
        // miss.
        String ethernetInterfacesBaseXPath = "//*[name() = 'physical-interface']";
        List<PhysicalInterface> interfaces = XMLUtils.reflectAndPopulateAsList(PhysicalInterface.class,
                                                                              ethernetInterfacesBaseXPath,
                                                                              content,
                                                                              true);
        // Only the first physical-interface element is used. A reply with none is skipped.
        if (interfaces.isEmpty()) {
            // A skipped holder carries only the skip flag; no other field is filled.
            EthernetInterfaceInfoHolder ethIntfInfoHolder = new EthernetInterfaceInfoHolder();
            ethIntfInfoHolder.skipInterface = true;
            return ethIntfInfoHolder;
        }
        PhysicalInterface physicalInterface = interfaces.get(0);
        // Interface that we are ignoring
        if (JuniperInterfaceMapperHelper.IGNORED_INTERFACES_TYPE.contains(physicalInterface.getIfType())) {
            EthernetInterfaceInfoHolder ethIntfInfoHolder = new EthernetInterfaceInfoHolder();
            ethIntfInfoHolder.skipInterface = true;
            return ethIntfInfoHolder;
        }
        // Later steps mutate this holder in place, so their order only matters for the mode logic,
        // which reads isPortChannel and switchPortMode set here.
        EthernetInterfaceInfoHolder ethIntfInfoHolder = JuniperInterfaceMapperHelper.processContent(physicalInterface);
        ethIntfInfoHolder.vrfName = getVrfIfExist(physicalInterface);

        // Every non-null address in the holder is tagged ENDPOINT; a null list is treated as
        // empty.
        setIpAddressEndpointType(ethIntfInfoHolder);

        // NOT_AVAILABLE becomes FULL only for a stored device whose vendor equals the juniper
        // vendor name ignoring case and whose model starts with "qfx" ignoring case. For example,
        // model "QFX5100" lowercases to "qfx5100" and gives FULL, while "EX4300" keeps
        // NOT_AVAILABLE, as does a missing device.
        if (ethIntfInfoHolder.duplex != null && ethIntfInfoHolder.duplex.equals(DuplexType.NOT_AVAILABLE)) {
            CiscoL3SwitchDevice device = getDevice(CiscoUtils.getL3SwitchDeviceObjectGuid(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject()).getManagerId()));
            if (null != device &&
                NullOrEmpty.isFalse(device.getModel()) &&
                (VendorType.juniper.getVendorName().equalsIgnoreCase(device.getVendor()) &&
                    device.getModel().toLowerCase().startsWith("qfx"))) {
                ethIntfInfoHolder.duplex = DuplexType.FULL;
            }
        }

        // Active ports
        if (null != physicalInterface.getLacpMembers() &&
            NullOrEmpty.isFalse(physicalInterface.getLacpMembers().getLacpMember())) {
            for (String lacpMember : physicalInterface.getLacpMembers().getLacpMember()) {
                // Each member name becomes a SWITCH_PORT reference whose guid is built from the
                // manager id and the member name, the same scheme getRoutedPortGuid uses.
                String pcMemberGuid = CiscoUtils.getObjectGuid(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject())
                                                                   .getManagerId(), lacpMember);
                ethIntfInfoHolder.activePorts.add(sessionUtils.createRefWithName(customerId,
                                                                                 pcMemberGuid,
                                                                                 ObjectType.SWITCH_PORT,
                                                                                 lacpMember));
            }
        }

        /**
         * For a switch port on juniper, one may specify if its the access port or trunk.
         */
        processSwitchPortModeOfInterface(physicalInterface, ethIntfInfoHolder);
        // Any mode changes on related ports have already been stored by this point; the holder
        // only carries this interface's result.
        return ethIntfInfoHolder;
    }

    @Override
    protected boolean shouldProcessRI(EthernetInterfaceInfoHolder ethIntfInfoHolder, String entityId) {
        // Returns true for every holder and entity id, so router-interface processing is never
        // filtered here.
        return true;
    }

    @Override
    protected RouterInterface processRoutedPort(EthernetInterfaceInfoHolder ethIntfInfoHolder) throws Exception {
        // The guid is built by getRoutedPortGuid from the manager id and interface name, then
        // resolved to a model key in the config store under the RouterInterface class name plus
        // ".config".
        String managerId = ((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject()).getManagerId();
        String interfaceName = ethIntfInfoHolder.name;
        String guid = getRoutedPortGuid(managerId, interfaceName);
        ModelKey riMK = entityUtils.getModelKeyFromGuid(session.getConfigStore(),
                                                        customerId,
                                                        guid,
                                                        RouterInterface.class.getName() + ".config",
                                                        true);
        // Unlike the mode helpers, any failure here propagates to the caller.
        return (RouterInterface) session.get(riMK, BaseCoreEntity.PropertyName._canonical.name()).get();
    }

    /**
     * Vrf name is getting populated in routeTableName field.
     */
    private String getVrfIfExist(PhysicalInterface physicalInterface) {
        // Only the first logical unit is consulted; no units or an empty route table name both
        // give null.
        if (physicalInterface == null || NullOrEmpty.isTrue(physicalInterface.getLogicalInterface())) {
            return null;
        }
        if (NullOrEmpty.isTrue(physicalInterface.getLogicalInterface().get(0).getRouteTableName())) {
            return null;
        }
        return physicalInterface.getLogicalInterface().get(0).getRouteTableName();
    }

    private void processSwitchPortModeOfInterface(PhysicalInterface currentInterface, EthernetInterfaceInfoHolder currentInterfaceHolder) {
        // isPortChannel comes from the helper's mapping, so a bundle and a plain port follow
        // different update paths.
        if (currentInterfaceHolder.isPortChannel) {
            handleAggregatedBundle(currentInterface, currentInterfaceHolder);
        } else {
            handleSwitchPort(currentInterface, currentInterfaceHolder);
        }
    }

    private void handleAggregatedBundle(PhysicalInterface currentInterface, EthernetInterfaceInfoHolder currentInterfaceHolder) {
        // A physical AE bundle takes its mode from its logical units and pushes it
        // to its members and their logical units.
        if (isPhysicalInterface(currentInterface)) {
            // Reads the bundle's mode from its stored logical units; for "ae0" the prefix "ae0."
            // finds units such as "ae0.0".
            currentInterfaceHolder.switchPortMode = getSwitchPortModeOfLogicalInterface(currentInterface.getName());
            List<String> lacpMembers = currentInterface.getLacpMembers() == null ? null : currentInterface.getLacpMembers()
                                                                                                         .getLacpMember();
            // Each member port and each of its stored logical units get the bundle's mode as plain
            // switch ports; a null mode leaves them untouched.
            for (String lacpMember : CollectionUtils.emptyIfNull(lacpMembers)) {
                updateSwitchPortMode(lacpMember, currentInterfaceHolder.switchPortMode, false);
                updateSwitchPortModeOfLogicalInterface(currentInterfaceHolder.switchPortMode, lacpMember, false);
            }
            return;
        }

        // Sub interface
        List<String> lacpMembers = currentInterface.getLacpMembers() == null ? null : currentInterface.getLacpMembers()
                                                                                                     .getLacpMember();
        // Set the parent switch port mode
        for (String lacpMember : CollectionUtils.emptyIfNull(lacpMembers)) {
            // The member is updated both by its own name and by its parent interface name, so the
            // physical port behind a member sub-interface also gets the mode.
            updateSwitchPortMode(lacpMember, currentInterfaceHolder.switchPortMode, false);
            updateSwitchPortMode(Util.subInterfaceToInterfaceName(lacpMember), currentInterfaceHolder.switchPortMode, false);
        }
        // Set the switch port mode of the parent AE bundle
        updateSwitchPortMode(Util.subInterfaceToInterfaceName(currentInterface.getName()), currentInterfaceHolder.switchPortMode, true);
    }

    private void handleSwitchPort(PhysicalInterface currentInterface, EthernetInterfaceInfoHolder currentInterfaceHolder) {
        if (isPhysicalInterface(currentInterface)) {
            // A plain physical port only reads its mode from its stored logical units; nothing is
            // written.
            currentInterfaceHolder.switchPortMode = getSwitchPortModeOfLogicalInterface(currentInterface.getName());
            return;
        }

        // For subinterface, first get the AE bundle and switch port mode.
        SwitchPort aeBundleLogical = getAEBundleIfExist(currentInterface.getLogicalInterface());
        if (aeBundleLogical != null) {
            currentInterfaceHolder.switchPortMode = aeBundleLogical.getMode();
        }
        // Set the switch port mode of this interface
        updateSwitchPortMode(currentInterface.getName(), currentInterfaceHolder.switchPortMode, false);
    }

    private void updateSwitchPortModeOfLogicalInterface(SwitchPortMode mode, String lacpMember, boolean isPortChannel) {
        // The trailing dot keeps "ge-0/0/1" from matching units of "ge-0/0/10", such as
        // "ge-0/0/10.0".
        List<Reference> logicalIntfReference = getAllSwitchPortsWithNamePrefix(lacpMember + ".");
        for (Reference reference : logicalIntfReference) {
            updateSwitchPortMode(reference.getName(), mode, isPortChannel);
        }
    }

    private void updateSwitchPortMode(String intfName, SwitchPortMode mode, boolean isPortChannel) {
        try {
            if (mode != null) {
                SwitchPort switchPort = getSwitchPortByName(intfName, isPortChannel);
                if (switchPort != null) {
                    // Storing only on a change avoids a write when the stored mode already
                    // matches.
                    if (switchPort.getMode() == null || !switchPort.getMode().equals(mode)) {
                        switchPort.setMode(mode);
                        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), switchPort, debugContext);
                    }
                }
            }
        } catch (Exception e) {
            // Errors are swallowed so that one failed port does not stop updates to the remaining
            // members.
            logger.error("Error while updating switch port mode for {}", intfName, e);
        }
    }

    /**
     * TRUNK wins as soon as any unit has it; otherwise the result is the mode of the last unit
     * read. For example, ACCESS then TRUNK gives TRUNK, and TRUNK then ACCESS also gives TRUNK
     * because the loop stops. No units give null.
     */
    private SwitchPortMode getSwitchPortModeOfLogicalInterface(String physicalInterfaceName) {
        SwitchPortMode mode = null;
        String prefix = physicalInterfaceName + ".";
        List<Reference> logicalInterfaceRefs = getAllSwitchPortsWithNamePrefix(prefix);
        for (Reference reference : logicalInterfaceRefs) {
            try {
                SwitchPort switchPort = (SwitchPort) session.get(reference.getModelKey(),
                                                                 BaseCoreEntity.PropertyName._canonical.name()).get();
                // A missing port keeps the previous mode, but a port with a null mode resets it to
                // null.
                mode = switchPort != null ? switchPort.getMode() : mode;
                if (mode != null && mode.equals(SwitchPortMode.TRUNK)) {
                    break;
                }
            } catch (Exception e) {
                // A failed read skips that unit and leaves the mode as it was.
                logger.error("Error while getting the canonical model for mk {}. Will use switch port mode as ACCESS.",
                             reference.getModelKey(), e);
            }
        }
        return mode;
    }

    private SwitchPort getAEBundleIfExist(List<PhysicalInterface.LogicalInterface> logicalInterfaces) {
        if (NullOrEmpty.isTrue(logicalInterfaces)) {
            return null;
        }
        // The first AE bundle name found wins, and a unit without an address family ends the
        // search with null even if later units name a bundle.
        for (PhysicalInterface.LogicalInterface logicalInterface : CollectionUtils.emptyIfNull(logicalInterfaces)) {
            PhysicalInterface.LogicalInterface.AddressFamily addressFamilies = logicalInterface.getAddressFamily();
            if (addressFamilies == null) {
                return null;
            }
            if (NullOrEmpty.isFalse(addressFamilies.getAeBundleName())) {
                String aeName = addressFamilies.getAeBundleName();
                return getSwitchPortByName(aeName, true);
            }
        }
        return null;
    }

    private SwitchPort getSwitchPortByName(String intfName, boolean isPortChannel) {
        try {
            // The guid is built from the interface name and manager id; isPortChannel picks
            // BUNDLED_SWITCH_PORT or SWITCH_PORT as the stored type.
            String guid = new GenericGuid(intfName,
                                          ((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject()).getManagerId()).getGuid();
            SwitchPort switchPort = (SwitchPort) sessionUtils.get(customerId,
                                                                  guid,
                                                                  isPortChannel ? ObjectType.BUNDLED_SWITCH_PORT : ObjectType.SWITCH_PORT,
                                                                  BaseCoreEntity.PropertyName._canonical.name()).get();
            return switchPort;
        } catch (Exception e) {
            logger.error("Exception while getting the canonical model for interface {} with manager id {} ",
                         intfName, ((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject()).getManagerId(), e);
            // Callers treat null as "no such port" and skip it.
            return null;
        }
    }

    private List<Reference> getAllSwitchPortsWithNamePrefix(String prefix) {
        List<Reference> intfReferences = Lists.newArrayList();
        try {
            // The device is fetched again on every call, so repeated prefix scans each cost a
            // session read.
            String l3SwitchDeviceObjectGuid = CiscoUtils.getL3SwitchDeviceObjectGuid(((com.pelvanix.model.cisco.catalyst4500.CiscoL3SwitchEntity) coreObj.getVendorObject())
                                                                                         .getManagerId());
            CiscoL3SwitchDevice device = (CiscoL3SwitchDevice) sessionUtils.get(customerId,
                                                                                l3SwitchDeviceObjectGuid,
                                                                                ObjectType.CISCO_L3SWITCH_DEVICE,
                                                                                BaseCoreEntity.PropertyName._canonical.name()).get();
            if (device == null) {
                return intfReferences;
            }
            for (Reference switchPort : device.getSwitchPorts()) {
                // This is a plain prefix match on the reference name, so the caller's trailing dot
                // is what limits it to logical units.
                if (switchPort.getName().startsWith(prefix)) {
                    intfReferences.add(switchPort);
                }
            }
        } catch (Exception e) {
            logger.error("Error while getting switch port model with prefix {}", prefix, e);
        }
        return intfReferences;
    }

    private boolean isPhysicalInterface(PhysicalInterface physicalInterface) {
        // Any logical unit in the reply makes the interface count as a sub-interface here.
        return NullOrEmpty.isTrue(physicalInterface.getLogicalInterface());
    }

    static void setIpAddressEndpointType(EthernetInterfaceInfoHolder interfaceInfoHolder) {
        if (interfaceInfoHolder == null) {
            return;
        }
        for (IpAddress ipAddress : CollectionUtils.emptyIfNull(interfaceInfoHolder.ipAddresses)) {
            if (ipAddress == null) {
                continue;
            }
            ipAddress.setIpAddressType(IPAddressType.ENDPOINT);
        }
    }

    @Override
    protected boolean isManagementInterface(String interfaceName) {
        return JuniperInterfaceMapperHelper.isManagementInterface(interfaceName);
    }

    @Override
    protected String getRoutedPortGuid(String managerId, String interfaceName) {
        return CiscoUtils.getObjectGuid(managerId,
                                        interfaceName);
    }

}

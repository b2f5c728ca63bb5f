/*
 * Shared template that turns an NSX hardware gateway binding on a switch into a stored hardware
 * VTEP, a VNI/VLAN L2 bridge and the related events. Subclasses only pick the object types used
 * for get-or-create. The GUIDs built here make repeated calls with the same inputs land on the
 * same objects. createHardwareVTEPL2Bridge drives the flow: it gets or creates the VTEP, then the
 * bridge with its VLAN and VXLAN references, stores the bridge, updates the L2 networks, attaches
 * and stores the VTEP, and then runs both event checks.
 */
package com.pelvanix.programs.layer2.hwvtep;

import com.pelvanix.common.Clock;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HardwareVTEP;
import com.pelvanix.model.core.HardwareVTEPL2Bridge;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsx.v4_0.HardwareGatewayBinding;
import com.pelvanix.programs.layer2.L2BridgeUtils;
import com.pelvanix.programs.layer2.Layer2Utils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HardwareVTEPUtils implements IHardwareVTEPUtils {

    protected static final Logger logger = LoggerFactory.getLogger(HardwareVTEPUtils.class.getName());

    /**
     * Yields "[switchName]-[nsxManagerId]", for example "[sw1]-[mgr7]"; the caller uses this
     * string as both the VTEP's GUID and its name.
     */
    protected String getHardwareVTEPGuid(String switchName, String nsxManagerId, String hardwareGatewayId) {
        return String.format("[%s]-[%s]", switchName,  nsxManagerId);
    }

    /**
     * Example: managerId "mgr7", vni 5001 and vlanId "10" give
     * "[mgr7]-[default-layer2-vni-vlan-bridge_5001_10]", so there is one bridge per manager and
     * VNI/VLAN pair.
     */
    protected String getL2VNIVXLANBridgeGuid(String managerId, long vni, String vlanId) {
        String guid = "default-layer2-vni-vlan-bridge";
        guid += "_"+vni+"_"+vlanId;
        return String.format("[%s]-[%s]", managerId, guid);
    }

    protected abstract ObjectType getBridgeObjectType();
    protected abstract ObjectType getVTEPObjectType();

    /**
     * Returns the bridge without storing it; the caller must fill it in and store it. Its bridged
     * network references are replaced, not merged, by exactly two: the VLAN network on the default
     * fabric and the VXLAN network for the VNI in the given domain.
     */
    protected HardwareVTEPL2Bridge getOrCreateVNIVLANL2Bridge(int customerId, String managerId, long vni, String vlanId,
                                                              String domain, SessionUtils sessionUtils) throws Exception {

        String bridgeGuid = getL2VNIVXLANBridgeGuid(managerId, vni, vlanId);
        logger.info("Creating HardwareVTEPL2Bridge GUID {}", bridgeGuid);
        HardwareVTEPL2Bridge coreL2Bridge = (HardwareVTEPL2Bridge) sessionUtils.getOrCreateObject(
                customerId, bridgeGuid, getBridgeObjectType(), BaseCoreEntity.PropertyName._canonical.name());

        coreL2Bridge.setAssetIdentifier(bridgeGuid);
        Set<Reference> l2nRefSet = new HashSet<>();

        //This bridge should reference the VLAN
        String vlanGuid = Layer2Utils.getLayer2NetworkGuid("default-layer2-fabric",
                ILayer2Network.BackingNetworkType.VLAN, vlanId);
        Reference l2ref = sessionUtils.createRef(customerId, vlanGuid, ObjectType.VLAN_L2_NETWORK);
        l2nRefSet.add(l2ref);

        //This bridge should also reference the VXLAN
        String vxlanGuid = Layer2Utils.getLayer2NetworkGuid(domain,
                ILayer2Network.BackingNetworkType.VIRTUAL_WIRE, Long.toString(vni));
        logger.info("Using vxlan guid {}",vxlanGuid);
        Reference l2vxlanref = sessionUtils.createRef(customerId, vxlanGuid, ObjectType.VXLAN_L2_NETWORK);
        logger.info("l2vxlanref = {}", l2vxlanref);
        l2nRefSet.add(l2vxlanref);
        coreL2Bridge.setBridgedVlanL2NetworkRefs(l2nRefSet);
        return coreL2Bridge;
    }

    /**
     * Works by side effects on the session and by appending events to sdms. Failures inside the
     * two try phases are logged, not thrown, so the caller cannot tell from the call how far it
     * got.
     */
    @Override
    public void createHardwareVTEPL2Bridge(int customerId, ISession session,
                                           CiscoL3SwitchDevice ciscoL3SwitchDevice,
                                           HardwareGatewayBinding hardwareGatewayBinding, String nsxManagerId,
                                           Reference nsxManagerRef, String domain,
                                           List<SelfDescribingMessageDO> sdms) {
        int vni = hardwareGatewayBinding.getVni();
        // The VLAN number is kept as a string, the form used in the bridge GUID, the VLAN network
        // GUID and the bridge's vlanId.
        String vlanId = Integer.toString(hardwareGatewayBinding.getVlan());
        String hardwareGatewayId = hardwareGatewayBinding.getHardwareGatewayId();
        String id = hardwareGatewayBinding.getId();
        String portName = hardwareGatewayBinding.getPortName();
        HardwareVTEP hardwareVTEP = null;
        SessionUtils sessionUtils = new SessionUtils(session);

        try {
            logger.info("Going to create HWVTEP with nsx {} switch {} hardwareGatewayId {}", nsxManagerId,
                    ciscoL3SwitchDevice.getName(), hardwareGatewayId);
            String objectGuid = getHardwareVTEPGuid(ciscoL3SwitchDevice.getManager().getName(), nsxManagerId,
                    hardwareGatewayId);
            hardwareVTEP = (HardwareVTEP) sessionUtils.getOrCreateObject(
                    customerId, objectGuid, getVTEPObjectType(), BaseCoreEntity.PropertyName._canonical.name());
            hardwareVTEP.setName(objectGuid);
            hardwareVTEP.setManager(nsxManagerRef);
            hardwareVTEP.setVendor(ciscoL3SwitchDevice.getVendor());
            hardwareVTEP.setSwitchDeviceRef(Reference.createCanonicalRef(ciscoL3SwitchDevice));
        } catch (Exception ex) {
            // If getOrCreateObject itself fails, hardwareVTEP stays null and the bridge phase is
            // skipped. If a later setter fails, hardwareVTEP is already set and the flow
            // continues.
            logger.info("Failed to create HWVTEP with nsx {} switch {} ", nsxManagerId, ciscoL3SwitchDevice.getName());
        }

        if (hardwareVTEP != null) {
            try {
                logger.info("Going for creating vlan bridge with vxlan {} and vlan {}", vni, vlanId);
                HardwareVTEPL2Bridge coreL2Bridge = getOrCreateVNIVLANL2Bridge(customerId, nsxManagerId, vni, vlanId,
                        domain, sessionUtils);

                Reference hardwareVTEPRef = sessionUtils.createRefWithName(customerId, hardwareVTEP.getObjectGuid(),
                        ObjectType.ARISTA_HARDWARE_VTEP, hardwareVTEP.getName());
                coreL2Bridge.setHardwareVTEP(hardwareVTEPRef);

                // The switch port reference is built from the switch manager's GUID and the
                // shortened port name without checking that the port exists. If no such port is
                // stored, the port-down check emits nothing.
                String switchPortGuid = CiscoUtils.getObjectGuid(ciscoL3SwitchDevice.getManager().getObjectGuid(),
                        CiscoUtils.shortPortName(portName));
                Reference switchPortRef = sessionUtils.createRef(customerId, switchPortGuid, ObjectType.SWITCH_PORT);
                coreL2Bridge.setSwitchPort(switchPortRef);

                coreL2Bridge.setName(id);
                coreL2Bridge.setManager(nsxManagerRef);
                coreL2Bridge.setSwitchDeviceRef(Reference.createCanonicalRef(ciscoL3SwitchDevice));
                coreL2Bridge.setVendor(ciscoL3SwitchDevice.getVendor());
                coreL2Bridge.setVlanId(vlanId);
                coreL2Bridge.setVni(vni);

                // The bridge is stored before the networks are updated and before the VTEP is
                // stored, so the mismatch check, which reloads each of the VTEP's bridges from the
                // session, can find it.
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), coreL2Bridge,
                        DebugContext.create(HardwareVTEP.class.getSimpleName()));

                logger.info("Stored L2Bridge object {}", coreL2Bridge.getObjectGuid());

                L2BridgeUtils.updateAllL2NetworkWithBridgeRef(customerId, session, coreL2Bridge);
                logger.info("Updated the references to l2bridge in the L2");

                // Add the bridge reference to the hardwareVTEP
                Reference coreL2BridgeRef = sessionUtils.createRefWithName(customerId, coreL2Bridge.getObjectGuid(),
                        ObjectType.ARISTA_HARDWARE_VTEP_L2_BRIDGE, coreL2Bridge.getName());
                // The VTEP is stored only after this reference is added, so its stored bridge list
                // includes the current binding.
                hardwareVTEP.addL2Bridge(coreL2BridgeRef);

                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), hardwareVTEP,
                        DebugContext.create(HardwareVTEP.class.getSimpleName()));

                logger.info("Generate event if port is down");
                // Events are appended to the caller's list. Each check catches its own exceptions,
                // so the stored bridge and VTEP remain even when events are missing.
                sdms.addAll(HardwareVTEPEventUtils.generateEventIfPortIsDown(coreL2Bridge, hardwareVTEP.getModelKey(),
                        switchPortRef.getModelKey(), session, Clock.instance().getCurrentTimeMillis()));
                sdms.addAll(HardwareVTEPEventUtils.generateEventIfVTEPMappingMismatch(hardwareVTEP, session,
                        Clock.instance().getCurrentTimeMillis()));
            } catch (Exception ex) {
                // A failure here keeps whatever was already stored, for example a stored bridge
                // whose VTEP was not updated.
                logger.error("Failure in creating HardwareVTEPL2Bridge map", ex);
            }
        }
    }
}

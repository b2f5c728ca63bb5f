/*
 * Builds open and close custom events for hardware VTEPs as SelfDescribingMessageDO lists, reading
 * current objects through the session. The port-down check opens an event when the bridge's switch
 * port is DOWN and closes it otherwise. The mismatch check compares the switch's VNI-to-VLAN
 * mapping with the VNI/VLAN pairs of the VTEP's stored L2 bridges. When a lookup fails, both
 * checks return an empty list instead of throwing.
 */
package com.pelvanix.programs.layer2.hwvtep;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.cisco.core.CiscoL3SwitchDevice;
import com.pelvanix.model.cisco.core.HardwareVTEPMapping;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HardwareVTEP;
import com.pelvanix.model.core.HardwareVTEPL2Bridge;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.CustomEventInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.store.vmware.nsxt.NSXTSdmUtils;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HardwareVTEPEventUtils {
    private static Logger logger = LoggerFactory.getLogger(HardwareVTEPEventUtils.class.getName());

    /**
     * Returns at most one event, keyed to the VTEP and owned by the bridge's manager. When the
     * port is DOWN it is an OPEN event with the L2 bridge as related entity; otherwise it is a
     * CLOSE event with no related entities.
     */
    public static List<SelfDescribingMessageDO> generateEventIfPortIsDown(HardwareVTEPL2Bridge l2Bridge,
                                                                          ModelKey hardwareVTEPMK, ModelKey switchPortMK,
                                                                          ISession session, long currentTime) {
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        List<ModelKey> relatedEntities;
        try {
            SwitchPort switchPort = (SwitchPort) session.get(switchPortMK, BaseCoreEntity.PropertyName._canonical.getName()).get();
            // A switch port that is not in the store yields no event at all, neither open nor
            // close.
            if (null == switchPort) {
                return sdms;
            }

            relatedEntities = new ArrayList<>();
            relatedEntities.add(l2Bridge.getModelKey());

            if (switchPort.getOperationalStatus().equals(OperationalStatus.DOWN)) {
                sdms.add(NSXTSdmUtils.createCustomEventSDM(ObjectType.HardwareVTEPPortDownEvent, hardwareVTEPMK,
                        relatedEntities, l2Bridge.getManager().getModelKey(), CustomEventInfo.OperationType.OPEN,
                        currentTime));
            } else {
                sdms.add(NSXTSdmUtils.createCustomEventSDM(ObjectType.HardwareVTEPPortDownEvent, hardwareVTEPMK,
                        new ArrayList<>(), l2Bridge.getManager().getModelKey(), CustomEventInfo.OperationType.CLOSE,
                        currentTime));
            }
        } catch (Exception ex) {
            // Any lookup or cast failure is only logged; because the event is added last, the
            // returned list is then empty.
            logger.error("Exception while generating Hardware VTEP down event", ex);
        }

        return sdms;
    }

    /**
     * Both sides are mapped from VNI to VLAN id and the whole maps are compared, so extra, missing
     * or differently mapped VNIs all count. Example: switch {5001→"10", 5002→"20"} against a
     * single bridge 5001/"10" opens an event; once the bridges also cover 5002/"20", the maps are
     * equal and a CLOSE is emitted.
     */
    public static List<SelfDescribingMessageDO> generateEventIfVTEPMappingMismatch(HardwareVTEP hardwareVTEP,
                                                                                   ISession session, long currentTime) {
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        Map<Long, String> switchVTEPMap = new HashMap<>();
        Map<Long, String> hardwareVTEPMap = new HashMap<>();

        try {
            CiscoL3SwitchDevice switchDevice = (CiscoL3SwitchDevice) session.get(hardwareVTEP.getSwitchDeviceRef().
                    getModelKey(), BaseCoreEntity.PropertyName._canonical.getName()).get();

            if (null != switchDevice) {
                // Collectors.toMap throws on a repeated VNI or a null VLAN id, and the catch below
                // turns that into an empty result.
                if (NullOrEmpty.isFalse(switchDevice.getHardwareVTEPMapping())) {
                    switchVTEPMap = switchDevice.getHardwareVTEPMapping().stream()
                            .collect(Collectors.toMap(HardwareVTEPMapping::getVni, HardwareVTEPMapping::getVlanId));
                }

                // Each bridge reference is reloaded from the session, so the bridges must already
                // be stored; if two bridges share a VNI, the last one's VLAN wins.
                for (Reference l2BridgeRef : hardwareVTEP.getL2Bridges()) {
                    HardwareVTEPL2Bridge l2Bridge = (HardwareVTEPL2Bridge) session.get(l2BridgeRef.getModelKey(),
                            BaseCoreEntity.PropertyName._canonical.getName()).get();
                    hardwareVTEPMap.put(l2Bridge.getVni(), l2Bridge.getVlanId());
                }

                List<ModelKey> relatedEntities = new ArrayList<>();
                relatedEntities.add(switchDevice.getModelKey());

                if (!hardwareVTEPMap.equals(switchVTEPMap)) {
                    sdms.add(NSXTSdmUtils.createCustomEventSDM(ObjectType.HardwareVTEPMismatchEvent,
                            switchDevice.getModelKey(), relatedEntities, switchDevice.getManager().getModelKey(),
                            CustomEventInfo.OperationType.OPEN, currentTime));
                }
            } else {
                logger.error("Related switch not found while generating event for hardwareVTEP {}",
                        hardwareVTEP.getModelKey());
            }

            // A missing switch emits nothing; an empty switch mapping together with no bridges
            // counts as equal and closes the event.
            if (null != switchDevice && hardwareVTEPMap.equals(switchVTEPMap)) {
                sdms.add(NSXTSdmUtils.createCustomEventSDM(ObjectType.HardwareVTEPMismatchEvent,
                        switchDevice.getModelKey(), new ArrayList<>(), switchDevice.getManager().getModelKey(),
                        CustomEventInfo.OperationType.CLOSE, currentTime));
            }
        } catch (Exception ex) {
            logger.error("Exception while generating Hardware VTEP down event", ex);
        }

        return sdms;
    }
}

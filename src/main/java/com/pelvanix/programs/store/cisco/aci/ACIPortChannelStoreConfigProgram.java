/*
 * Maps one ACI port channel onto a BundledSwitchPort, keyed by a guid built from the manager id
 * and the port channel id. transform copies identity, addressing, mode and MTU. It converts the
 * speed text to bits per second and turns the status strings into enums. It also resolves the
 * active member ports and the owning switch into references. The single bundled port is returned,
 * and any failure other than a bad speed aborts the transform.
 */
package com.pelvanix.programs.store.cisco.aci;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.cisco.aci.ACIReference;
import com.pelvanix.model.cisco.aci.core.ACIPortChannel;
import com.pelvanix.model.cisco.aci.core.ACIPortChannelCoreEntity;
import com.pelvanix.model.core.AdministrativeStatus;
import com.pelvanix.model.core.BundledSwitchPort;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.ISwitchPortBase;
import com.pelvanix.model.core.IfSpeedStatus;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ACIPortChannelStoreConfigProgram extends BaseACIStoreConfigProgram<ACIPortChannelCoreEntity> {

    /**
     * Always false for this program; the base class decides what the flag controls.
     */
    @Override
    protected boolean shouldStoreVendorEntity() {
        return false;
    }

    @Override
    protected List<IEntity> transform(ACIPortChannelCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        final Stopwatch sw = Stopwatch.createStarted();
        logger.debug("Starting transform for {} customerId {}", newObj.getVendorObject().getId(), customerId);
        List<IEntity> ret = new ArrayList<>();
        try {
            final ACIPortChannel aciPortChannel = newObj.getVendorObject();
            final String managerId = aciPortChannel.getManagerId();
            // The guid uses the id passed through getPortChannelId, while the vendor id and port
            // key below keep the unmodified id.
            final String portChannelGuid = generateGuid(managerId, getPortChannelId(aciPortChannel.getId()));

            // Loads the stored bundled port or creates one at currentTime, so fields skipped
            // below, such as MTU when it is null, keep their stored values.
            final BundledSwitchPort bsp = ConfigStoreUtils
                    .getOrCreateCanonicalObject(configStore, portChannelGuid, customerId,
                            BundledSwitchPort.ENTITY_TYPE, BundledSwitchPort.class, currentTime);

            bsp.setManager(getManagerRef(newObj, customerId));
            bsp.setName(aciPortChannel.getName());
            bsp.setObjectGuid(portChannelGuid);
            bsp.setVendorId(aciPortChannel.getId());
            bsp.setPortKey(aciPortChannel.getId());
            bsp.setSwitchPortType(ISwitchPortBase.SwitchPortType.PORT_CHANNEL);
            bsp.setPhysicalAddress(aciPortChannel.getPhysicalAddress());
            bsp.setMode(CiscoUtils.getSwitchPortMode(aciPortChannel.getMode()));
            bsp.setLearntMacs(aciPortChannel.getLearntMacs());
            bsp.setLearntIPs(aciPortChannel.getLearntIPs());
            if (null != aciPortChannel.getMtu()) {
                // A non-numeric MTU throws NumberFormatException here, outside the speed try
                // block, so the outer catch rethrows it and the transform fails.
                bsp.setMtu(Integer.parseInt(aciPortChannel.getMtu()));
            }

            // Speed errors are caught locally and only logged. When a value does not end in "G",
            // the status is already SET but no speed is stored.
            if (null != aciPortChannel.getIfSpeed()) {
                try {
                    String tempIfSpeed = aciPortChannel.getIfSpeed();
                    if ("inherit".equals(tempIfSpeed)) {
                        bsp.setIfSpeedStatus(IfSpeedStatus.INHERIT);
                    } else {
                        bsp.setIfSpeedStatus(IfSpeedStatus.SET);
                        if (tempIfSpeed.endsWith("G") == false) {
                            throw new RuntimeException("Unexpected IfSpeed " + tempIfSpeed);
                        }
                        // Strips "G" and scales by 10^9, so "10G" becomes 10 * 1000 * 1000 * 1000
                        // = 10000000000.
                        long ifSpeed = Long.parseLong(tempIfSpeed.replace("G","")) * 1000 * 1000 * 1000;
                        bsp.setIfSpeed(ifSpeed);
                        bsp.setIfSpeedStatus(IfSpeedStatus.SET);
                    }
                } catch (Exception e) {
                    logger.error("Exception processing port channel speed : "+aciPortChannel.getIfSpeed(), e);
                }
            }

            // Only the exact string "up" maps to UP; null or any other value, including a
            // different case, maps to DOWN.
            if ("up".equals(aciPortChannel.getAdministrativeStatus())) {
                bsp.setAdministrativeStatus(AdministrativeStatus.UP);
            } else {
                bsp.setAdministrativeStatus(AdministrativeStatus.DOWN);
            }

            if ("up".equals(aciPortChannel.getOperationalStatus())) {
                bsp.setOperationalStatus(OperationalStatus.UP);
            } else {
                bsp.setOperationalStatus(OperationalStatus.DOWN);
            }

            // Active members are collected into a set of references through getRef; the device
            // reference comes from the node via getACISwitchRef.
            Set<Reference> activePorts = new HashSet<>();
            for (ACIReference memberSwithPortRef : aciPortChannel.getActiveMembers()) {
                activePorts.add(getRef(memberSwithPortRef, customerId));
            }
            bsp.setActivePorts(activePorts);

            bsp.setDevice(getACISwitchRef(aciPortChannel.getNode(),customerId));

            ret.add(bsp);
        } catch (Exception e) {
            logger.error("Error in mapping aci port channel", e);
            // Guava's propagate rethrows unchecked exceptions unchanged and wraps checked ones, so
            // the caller sees a RuntimeException.
            throw Throwables.propagate(e);
        }
        logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}",
                newObj.getVendorObject().getId(), customerId, ret.size(), sw.elapsed(TimeUnit.MILLISECONDS));
        sw.stop();
        return ret;
    }

    @Override
    protected ACIPortChannelCoreEntity createCoreEntityInstance() {
        return new ACIPortChannelCoreEntity();
    }
}

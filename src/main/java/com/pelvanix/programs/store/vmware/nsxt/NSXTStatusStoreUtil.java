/*
 * Turns a compute manager's connection status into one custom event message for the
 * compute-manager not-up event: any status other than UP opens the event, and UP closes it. The
 * returned list holds that single message, keyed to the compute manager, with the manager key and
 * the given time attached.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.pelvanix.dp.nsxt.ComputeManagerStatus;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.CustomEventInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utils for NSXT status store programs
 *
 */
public class NSXTStatusStoreUtil {

    protected final Logger logger = LoggerFactory.getLogger(getClass().getName());

    /**
     * This raises an event, based on the connection status of compute manger.
     * @param computeManagerStatus
     * @param computeManagerMk
     * @param managerMk
     * @param currentTime
     * @return
     */
    public List<SelfDescribingMessageDO> raiseEventForComputeManagerStatus(ComputeManagerStatus computeManagerStatus, ModelKey computeManagerMk, ModelKey managerMk, long currentTime) {

        List<SelfDescribingMessageDO> sdms = new ArrayList<>();
        // Trimming plus a case-insensitive compare means " up " or "Up" take the close branch,
        // while values such as "DOWN" or "UNKNOWN" open the event.
        if (!computeManagerStatus.getConnectionStatus().trim().equalsIgnoreCase("UP")) {
            // No related entities are passed; the NSX-T manager key goes in its own argument.
            SelfDescribingMessageDO openEventSDM = NSXTSdmUtils.createCustomEventSDM(ObjectType.NSXTComputeManagerConnectionStatusNotUpEvent, computeManagerMk, Arrays.asList(new ModelKey[0]), managerMk, CustomEventInfo.OperationType.OPEN, currentTime);
            logger.info("Connection status event open for nsxt manager {} ", managerMk);
            sdms.add(openEventSDM);
        } else {
            // Same event type and keys as the open branch; only the operation type differs.
            SelfDescribingMessageDO closeEventSDM = NSXTSdmUtils.createCustomEventSDM(ObjectType.NSXTComputeManagerConnectionStatusNotUpEvent, computeManagerMk, Arrays.asList(new ModelKey[0]), managerMk, CustomEventInfo.OperationType.CLOSE, currentTime);
            logger.info("Connection Status event close for nsxt manager {} ", managerMk);
            sdms.add(closeEventSDM);
        }
        return sdms;
    }
}

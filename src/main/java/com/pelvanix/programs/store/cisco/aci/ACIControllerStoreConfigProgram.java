/*
 * Maps an ACI node vendor object into a canonical ACIControllerDevice. transform builds a GUID
 * from the manager id and node id, loads or creates the canonical device under it, and copies the
 * node's identity, hardware, address, role and state fields onto it. It returns the device as the
 * only result. Any mapping failure is logged and rethrown unchecked, so the completion log runs
 * only on success.
 */
package com.pelvanix.programs.store.cisco.aci;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.pelvanix.model.cisco.aci.ACINode;
import com.pelvanix.model.cisco.aci.core.ACINodeCoreEntity;
import com.pelvanix.model.cisco.aci.core.BaseACICoreEntity;
import com.pelvanix.model.cisco.core.aci.ACIControllerDevice;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ACIControllerStoreConfigProgram extends BaseACIStoreConfigProgram<ACINodeCoreEntity> {

    @Override
    protected boolean shouldStoreVendorEntity() {
        // Always false here; the only output of this program is the canonical controller device
        // that transform returns.
        return false;
    }

    @Override
    protected List<IEntity> transform(ACINodeCoreEntity newObj, int cid, List<SelfDescribingMessageDO> sdms) {
        Stopwatch sw = Stopwatch.createStarted();

        logger.debug("Starting transform for {} customerId {}", newObj.getVendorObject().getId(), cid);
        List<IEntity> ret = new ArrayList<>();

        try {
            ACINode aciNode =  (ACINode) newObj.getVendorObject();
            String managerId = aciNode.getManagerId();
            // The GUID is used both to look up the canonical device and as its object GUID below,
            // so lookup and stored identity agree.
            String nodeGuid = generateGuid(managerId, aciNode.getId());
            ACIControllerDevice controllerDevice = (ACIControllerDevice) ConfigStoreUtils
                    .getOrCreateCanonicalObject(configStore, nodeGuid, cid,
                            "com.pelvanix.model.core.ACIControllerDevice.config",
                            ACIControllerDevice.class, currentTime);
            // update
            controllerDevice.setManager(getManagerRef(newObj, cid));
            controllerDevice.setName(aciNode.getName());
            controllerDevice.setObjectGuid(nodeGuid);
            controllerDevice.setVendorId(aciNode.getId());

            // The node name is also used as the hostname, so the name and the hostname are equal
            // after mapping.
            controllerDevice.setHostname(aciNode.getName());
            // The vendor string is normalized through VendorType rather than copied as received.
            controllerDevice.setVendor(VendorType.getNormalizedVendorName(aciNode.getVendor()));
            controllerDevice.setModel(aciNode.getModel());
            controllerDevice.setSerial(aciNode.getSerial());
            controllerDevice.setNodeId(aciNode.getNodeId());
            // The infra, in-band and out-of-band addresses are copied one to one from the node's
            // matching fields.
            controllerDevice.setInfraIpAddress(aciNode.getInfraIpaddress());
            controllerDevice.setInbManagementAddress(aciNode.getInbMgmtIpaddress());
            controllerDevice.setOobManagementAddress(aciNode.getOobMgmtIpaddress());
            controllerDevice.setRole(aciNode.getRole());
            controllerDevice.setAdminState(aciNode.getAdminState());
            controllerDevice.setOperationalState(aciNode.getOperationalState());
            controllerDevice.setHealthState(aciNode.getHealthState());
            ret.add(controllerDevice);
        } catch (Exception e) {
            logger.error("Error in mapping aci controller", e);
            throw Throwables.propagate(e);
        }
        logger.info("Completed transform for {} customerId {}, ret size {}, time taken(ms) {}",
                newObj.getVendorObject().getId(), cid, ret.size(), sw.elapsed(TimeUnit.MILLISECONDS));
        sw.stop();
        return ret;
    }

    @Override
    protected ACINodeCoreEntity createCoreEntityInstance() {
        // The core entity is the generic ACI node type; this program maps each such node to a
        // controller device.
        return new ACINodeCoreEntity();
    }

}

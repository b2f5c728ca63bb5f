/*
 * Applies a threshold rule to a vnic only when the vnic's virtual machine, looked up through the
 * entity source, carries an NSXT_TRANSPORT_NODE or EDGE_DEVICE role.
 */
package com.pelvanix.programs.threshold;

import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.IEntitySource;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.vcenter.core.Vnic;

public class EdgeInterfaceThresholdRuleHandler extends DefaultThresholdRuleHandler {

    @Override
    protected boolean isApplicable(IEntity anchorEntity, IEntitySource entitySource) {
        // The anchor must be a Vnic; any other entity type throws ClassCastException here, outside
        // the try block.
        Vnic vnic = (Vnic) anchorEntity;
        if (vnic.getVirtualMachine() == null) {
            logger.error("VM is not set for Vnic - {}", vnic.getModelKey());
            return false;
        }
        try {
            // Any exception thrown by the lookup, by unwrapping its result or by the cast to
            // VirtualMachineData lands in the catch below, and the method returns false.
            VirtualMachineData vm = (VirtualMachineData) entitySource.get(vnic.getVirtualMachine().getModelKey()).get();
            if (vm == null) {
                logger.error("Couldn't fetch vm - {} for vnic - {}", vnic.getVirtualMachine().getModelKey(), vnic.getModelKey());
                return false;
            }
            // Null or empty roles leave nothing to match, so the rule does not apply.
            if (NullOrEmpty.isTrue(vm.getRoles())) {
                logger.info("No role is set in vm - {} for vnic - {}", vnic.getVirtualMachine().getModelKey(), vnic.getModelKey());
                return false;
            }
            // applicable only when the VM has one of these role object types
            return vm.getRoles().stream()
                     .anyMatch(reference -> reference.getModelKey().getObjectType() == ObjectType.NSXT_TRANSPORT_NODE_VALUE
                            || reference.getModelKey().getObjectType() == ObjectType.EDGE_DEVICE_VALUE) ? true : false;
        } catch (Exception e) {
            logger.error("Error processing threshold event for vm - {} for vnic - {}", vnic.getVirtualMachine().getModelKey(), vnic.getModelKey(), e);
        }
        return false;
    }
}

/*
 * Two static, stateless helpers for VM network mapping: one reads a system-wide policy flag saying
 * whether the VM network toggle should be ignored, the other checks whether a VM's runtime info
 * reports it as powered on.
 */
package com.pelvanix.programs.store.vmware.vcenter.mapper.util;

import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.model.core.ServerRuntime;
import com.pelvanix.model.vmware.vcenter.VirtualMachineRuntimeInfo;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.session.ISession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VMNetworkMappingUtils {

    private static final Logger logger = LoggerFactory.getLogger(VMNetworkMappingUtils.class.getName());

    public final static boolean shouldIgnoreVMNetworkToggle(int customerId, ISession session) {
        try {
            // Loading the policy manager and reading the flag share one try block, so a failure in
            // either step falls through to the same catch.
            PolicyManager policyManager = PolicyManager.loadFromSystemProperties(session.getConfigStore());
            boolean vmNetworkToggleIgnore = policyManager.getSystemValue(0, IPolicyManager.NAMESPACE.VMNETWORKTOGGLE.value,
                    IPolicyManager.PROPERTY.IGNORE_VM_NETWORK_TOGGLE.value, false);
            return vmNetworkToggleIgnore;
        } catch (Exception ex) {
            // Any exception here is logged and the method returns false, so callers cannot tell a
            // read failure from a flag that is set to false.
            logger.error("Unable to read policy setting for VM Network toggle. Returning false", ex);
            return false;
        }
    }

    /**
     * Util method to check if VM is powered on.
     * @param runtime VM Run time info
     * @return true if VM is powered on, else false
     */
    public static boolean isVMPoweredOn(VirtualMachineRuntimeInfo runtime) {
        if (runtime == null) {
            return false;
        }
        // The check compares against the enum constant's name and ignores case, so both
        // "poweredOn" and "POWEREDON" count as on. A null power state never equals the name, so it
        // returns false.
        if (!ServerRuntime.PowerState.POWEREDON.name().equalsIgnoreCase(runtime.getPowerState())) {
            return false;
        }
        return true;
    }
}

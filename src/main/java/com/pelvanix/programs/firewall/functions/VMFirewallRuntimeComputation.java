/*
 * Sets whether a virtual machine counts as behind the firewall, based on its own flags and the
 * firewall state of its host. Special and service VMs, VMs on hosts where the firewall is
 * uninstalled or disabled, and excluded VMs get false; the rest get true.
 */
package com.pelvanix.programs.firewall.functions;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostFirewallState;
import com.pelvanix.model.core.HostRuntime;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.VirtualMachineDataHelper;
import com.pelvanix.model.core.VirtualMachineRuntime;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.storage.session.ISession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VMFirewallRuntimeComputation {

    public final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * When the host reference or the host runtime is missing, the method returns without setting
     * the flag, so the runtime keeps whatever value it already held.
     */
    public void setFirewallStatus(VirtualMachineData virtualMachineData, VirtualMachineRuntime rt,
            ISession session) throws Exception {
        ModelKey vmMk = virtualMachineData.getModelKey();
        if (virtualMachineData.isSpecial() || VirtualMachineDataHelper.isServiceVM(virtualMachineData)) {
            logger.info("Setting VM's behindFirewall state to false for special VM {}", vmMk);
            rt.setBehindFirewall(false);
            return;
        }
        // The special-VM check runs first, so such VMs are marked false even when no host is set.
        if (virtualMachineData.getHost() == null) {
            logger.warn("Host not set for VM {}", virtualMachineData.getModelKey());
            return;
        }
        ModelKey hostMK = virtualMachineData.getHost().getModelKey();
        HostRuntime hostRuntime = (HostRuntime) session.get(hostMK,
                BaseCoreEntity.PropertyName._runtime.name()).get();
        if (hostRuntime == null) {
            logger.warn("Host runtime not created for {}", hostMK);
            return;
        }
        /*
         * If the firewall is not installed or is disabled on the VM's host, the VM is not
         * behind the firewall.
         */
        if (hostRuntime.getFirewallState() == HostFirewallState.UNINSTALLED
                || hostRuntime.getFirewallState() == HostFirewallState.DISABLED) {
            logger.info(
                    "Setting VM's behindFirewall to false for VM {} as firewall is not installed on Host",
                    vmMk);
            rt.setBehindFirewall(false);
        } else {
            /*
             * if service VM or excluded then set behind_firewall to false otherwise behind_firewall
             * status set to true
             */
            if (isVMExcluded(virtualMachineData, rt)) {
                logger.info("Setting VM's behindFirewall to false for VM {} as it is excluded", vmMk);
                rt.setBehindFirewall(false);
            } else {
                rt.setBehindFirewall(true);
            }
        }
    }

    /**
     * Because && binds tighter than ||, a VM is excluded if it is a service VM or if its firewall
     * info is present and marked excluded; null firewall info counts as not excluded.
     */
    private boolean isVMExcluded(VirtualMachineData vmData, VirtualMachineRuntime vmRuntime) {
        return VirtualMachineDataHelper.isServiceVM(vmData)
                || vmRuntime.getFirewallInfo() != null && vmRuntime.getFirewallInfo().isExcluded();
    }
}

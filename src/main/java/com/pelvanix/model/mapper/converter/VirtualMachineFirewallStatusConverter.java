/*
 * Derives a virtual machine's firewall status label from its host's firewall state, then lets the
 * VM's own data override it. The host runtime is read first and mapped to a label. The VM
 * runtime's exclusion flag and the service-VM test are applied afterwards in that order, so either
 * one forces the excluded label whatever the host state. Any exception from the session reads is
 * rethrown wrapped in a RuntimeException.
 */
package com.pelvanix.model.mapper.converter;

import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostFirewallState;
import com.pelvanix.model.core.HostRuntime;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VMFirewallStatus;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.VirtualMachineDataHelper;
import com.pelvanix.model.core.VirtualMachineRuntime;
import com.pelvanix.model.mapper.PropertyMap;
import com.pelvanix.model.mapper.SchemaToProtoTypeMapper;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.storage.session.IReadSession;

public class VirtualMachineFirewallStatusConverter implements PropertyConverter<VirtualMachineData, String> {
    @Override
    public String convert(IReadSession session, Schema sourceSchema, VirtualMachineData source, PropertyMap propertyMap,
                          SchemaToProtoTypeMapper typeMapper) {
        try {
                       
            Reference reference = source.getHost();
            
            // Without a host reference, the VM runtime and service-VM checks never run, so even a
            // service VM reports unknown in this case.
            if(reference == null) {
                return VMFirewallStatus.UNKNOWN.getName();
            }
            
            HostRuntime hostRuntime = (HostRuntime) session.get(reference.getModelKey(), BaseCoreEntity.PropertyName._runtime.name()).get();
            
            String firewallStatus = null;
            // A missing host runtime and any host state not matched below, including a null state,
            // both end up as unknown.
            if(hostRuntime == null) {
                firewallStatus = VMFirewallStatus.UNKNOWN.getName();
            } else if(hostRuntime.getFirewallState() == HostFirewallState.ACTIVE){
                firewallStatus = VMFirewallStatus.PROTECTED.getName();
            } else if(hostRuntime.getFirewallState() == HostFirewallState.UNINSTALLED || hostRuntime.getFirewallState() == HostFirewallState.DISABLED) {
                firewallStatus =  VMFirewallStatus.UNPROTECTED.getName();
            } else if(hostRuntime.getFirewallState() == HostFirewallState.OLD_RULES){
                firewallStatus =  VMFirewallStatus.OLD_FW_RULES.getName();
            } else {
                firewallStatus =  VMFirewallStatus.UNKNOWN.getName();
            }
            
            VirtualMachineRuntime vmRuntime = (VirtualMachineRuntime) session.get(source.getModelKey(), BaseCoreEntity.PropertyName._runtime.name()).get();
            
            if(vmRuntime != null &&  vmRuntime.getFirewallInfo() != null) {
                if (vmRuntime.getFirewallInfo().isExcluded()) {
                    firewallStatus =  VMFirewallStatus.EXCLUDED.getName();
                }
            }       
            
            // Checked last so it overrides every earlier result, including protected from an
            // active host firewall.
            if (  VirtualMachineDataHelper.isServiceVM(source)) {
                firewallStatus = VMFirewallStatus.EXCLUDED.getName();
            }  
            
            return firewallStatus;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

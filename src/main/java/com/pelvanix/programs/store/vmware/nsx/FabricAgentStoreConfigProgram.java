/*
 * Turns one NSX fabric agent record into canonical config entities: a fabric agent data object
 * and, when the agent's VM is already stored, that VM updated with the agent role and an appliance
 * link. transform first resolves the NSX manager and its vCenter from the agent's manager id, and
 * stops with an empty list if either is missing. It then builds references to the agent, its host
 * and its VM, and queues a change that adds the agent to the host's managementDevices. Finally it
 * links the agent to a partner firewall manager and device, chosen by service vendor. Lookups go
 * through VmwareUtils and ConfigStoreUtils against the inherited configStore and session.
 */
package com.pelvanix.programs.store.vmware.nsx;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.OperationalStatus;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.VendorType;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.firewall.core.GenericFirewallDeviceData;
import com.pelvanix.model.firewall.core.GenericFirewallManagerData;
import com.pelvanix.model.pan.core.PANManager;
import com.pelvanix.model.pan.core.PANNSXVMSeriesDevice;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.core.FabricAgentAppliance;
import com.pelvanix.model.vmware.nsx.core.FabricAgentCoreEntity;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsx.v4_0.AllocatedIpAddress;
import com.pelvanix.model.vmware.nsx.v4_0.FabricAgent;
import com.pelvanix.model.vmware.nsx.v4_0.FabricAgentEntity;
import com.pelvanix.model.vmware.nsx.v4_0.NSXEntity;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.FieldUpdateData;
import com.pelvanix.programs.store.GenericStoreConfigProgram;
import com.pelvanix.programs.store.vmware.GenericReferenceUtils;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FabricAgentStoreConfigProgram extends GenericStoreConfigProgram<FabricAgentCoreEntity> {


    @Override
    protected boolean shouldStoreVendorEntity() {
        return false;
    }

    /**
     * The manager id is reduced to its host name, which then serves as both the guid and the
     * display name of the canonical NSX manager reference.
     */
    @Override
    protected Reference getManagerRef(FabricAgentCoreEntity newObj, int customerId) {
        NSXEntity vendorObject = (NSXEntity) newObj.getVendorObject();
        String managerId = CommonUtils.extractHostname(vendorObject.getManagerId());
        return ProgramUtils.createCanonicalRef(configStore, customerId, managerId, NSXManager.ENTITY_TYPE, managerId);
    }

    @Override
    protected void storeVendorEntity(FabricAgentCoreEntity entity, String configName, long currentTime, ConfigKey configKey) {

    }

    @Override
    protected List<IEntity> transform(FabricAgentCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        logger.info("Starting FabricAgentStoreConfigProgram ...");
        List<IEntity> ret = new ArrayList<>();
        // The vendor payload wraps the raw agent record; every agent field read below comes from
        // agent, while the manager id comes from the wrapper.
        FabricAgentEntity fabricAgentEntity = (FabricAgentEntity) newObj.getVendorObject();
        FabricAgent agent = fabricAgentEntity.getEntity();
        VmwareUtils vmwareUtils = new VmwareUtils(session);
        try {
            String nsxManagerId = fabricAgentEntity.getManagerId();
            NSXManager nsx = vmwareUtils.getNSXManagerByManagerId(customerId, nsxManagerId);
            // Without a stored NSX manager nothing can be linked, so an empty list is returned
            // before any entity is built or any sdm is queued.
            if (nsx == null) {
                logger.info("No NSX Manager found for id {} at time {}", nsxManagerId, currentTime);
                return ret;
            }

            // The vCenter is required because host and VM guids below are keyed by the vCenter
            // manager id, not by the NSX manager id.
            Optional<VCManager> vcOp = vmwareUtils.getVCForNSX(customerId, nsxManagerId);
            if (!vcOp.isPresent()) {
                logger.error("Failed to find VC for NSX {} at time {}", nsxManagerId, currentTime);
                return ret;
            }

            VCManager vcManager = vcOp.get();
            // The agent counts as a PAN service when its service name appears in this list of PAN
            // service names for the NSX manager.
            List<String> panServices = vmwareUtils.getPANService(nsxManagerId, customerId);
            PANManager panManager = vmwareUtils.getPANManagerByNSXManagerId(customerId, nsxManagerId);

            Set<ModelKey> associatePANVMMks = new HashSet<>();
            // When a canonical fabric agent with the same guid is already stored it is reused, so
            // fields not set in this method keep their stored values.
            com.pelvanix.model.vmware.nsx.core.FabricAgent fabricAgent = getOrCreateDataEntityInstance(newObj, customerId);
            fabricAgent.setManager(Reference.createCanonicalRef(nsx));
            // The three vendor tests are computed up front. The branch further down checks
            // Checkpoint first, then PAN, then Fortinet, so an agent matching several gets only
            // the first manager link.
            boolean isCheckpointService = vmwareUtils.isCheckpointService(agent.getServiceName(), agent.getServiceVendor());
            boolean isPANService = panServices.contains(agent.getServiceName());
            boolean isFortinetService = isFortinetService(agent);

            String hostId = agent.getHost();
            String agentName = agent.getAgentName();
            fabricAgent.setName(agentName);
            fabricAgent.setServiceName(agent.getServiceName());
            logger.info("service id {} fabric agent {} found on host {}", agent.getServiceId(), agentName, hostId);
            // The agent guid combines the vendor agent id with the NSX manager id, so the same
            // agent id reported by two managers yields two distinct objects.
            String fabricAgentGuid = VMwareModelUtils.getObjectGuid(agent.getAgentId(), nsxManagerId);
            fabricAgent.setObjectGuid(fabricAgentGuid);
            Reference fabricAgentRef = ConfigStoreUtils.getOrCreateReference(configStore, customerId, fabricAgentGuid, ObjectType.NSX_FABRIC_AGENT, agentName);

            // Host ids are vCenter ids, so the host guid is keyed by the vCenter manager id found
            // above.
            String hostGuid = VMwareModelUtils.getObjectGuid(hostId, vcManager.getManagerId());
            //store host reference
            String hostName = agent.getHostInfo() != null ? agent.getHostInfo().getName() : "";
            // An agent without host info still gets a host reference, with an empty name.
            Reference hostRef = ConfigStoreUtils.getOrCreateReference(configStore, customerId, hostGuid, ObjectType.HOST, hostName);
            fabricAgent.setHost(hostRef);

            //add managementDeviceMks to host
            SelfDescribingMessageDO sdm = GenericReferenceUtils.getGenericRefSdm(hostRef.getModelKey(), Lists.newArrayList(fabricAgentRef.getModelKey()),
                    customerId, "managementDevices", session, FieldUpdateData.ActionTypeEnum.ADD, "com.pelvanix.model.update.managementHostFieldRef");
            // The sdm is appended to the caller's list rather than applied here. When it cannot be
            // built, the host misses the management link but the agent is still processed.
            if (sdm != null) {
                sdms.add(sdm);
            } else {
                logger.error("Couldn't get Generic Ref Sdm to add managementDeviceMks to host - {}", hostRef.getModelKey());
            }

            String vmId = agent.getVmId();
            String vmGuid = VMwareModelUtils.getObjectGuid(vmId, vcManager.getManagerId());
            // The VM is read as of currentTime. If it is not stored yet, the agent still gets a VM
            // reference below, but no role, appliance or VM update is produced.
            Optional<VirtualMachineData> vmOp = ConfigStoreUtils.retrieveCanonicalObjectByGuid(customerId, configStore, vmGuid,
                    "com.pelvanix.model.core.VirtualMachineData.config", VirtualMachineData.class, currentTime);
            String vmName = "";
            if (vmOp.isPresent()) {
                VirtualMachineData vm = vmOp.get();
                vmName = vm.getName();
                vm.addRole(fabricAgentRef);
                fabricAgentRef.getModelKey();
                String initialData = agent.getInitialData();
                // Returns the value of the hostname key in the agent's initial data, or null when
                // there is none.
                String serviceOSHostName = getHostOsName(initialData);
                String guid;
                // Checkpoint appliances are keyed by the host name from the initial data, so VMs
                // reporting the same host name share one appliance. Every other case, including
                // Checkpoint without a host name, is keyed by the VM guid.
                if (isCheckpointService && serviceOSHostName != null) {
                    guid = GuidUtils.getApplianceInfoGuid(serviceOSHostName, ObjectType.FABRIC_AGENT_APPLIANCE);
                } else {
                    guid = GuidUtils.getApplianceInfoGuid(vm.getObjectGuid(), ObjectType.FABRIC_AGENT_APPLIANCE);
                }
                FabricAgentAppliance appliance = sessionUtils.getOrCreateObject(customerId, guid,
                        ObjectType.FABRIC_AGENT_APPLIANCE, BaseCoreEntity.PropertyName._canonical.name());
                appliance.setDevice(Reference.createCanonicalRef(vm));
                appliance.setRole(fabricAgentRef);
                // The appliance is stored before the VM points to its model key. The VM itself is
                // only returned in ret, for the caller to store.
                session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), appliance, debugContext);
                vm.setAppliance(new Reference(appliance.getModelKey()));
                ret.add(vm);
            } else {
                logger.error("Failed to find vm {} for fabric agent {} in nsx {} at time {}", vmId, agentName, nsxManagerId, currentTime);
            }
            // This reference is created even when the VM lookup failed, and in that case it
            // carries an empty name.
            Reference vmRef = ConfigStoreUtils.getOrCreateReference(configStore, customerId, vmGuid, ObjectType.VM, vmName);
            Set<Reference> refs = Sets.newHashSet(vmRef);
            fabricAgent.setServiceDevices(refs);

            AllocatedIpAddress allocatedIpAddress = agent.getAllocatedIpAddress();
            if (allocatedIpAddress != null && allocatedIpAddress.getIpAddress() != null) {
                Integer prefixLength = allocatedIpAddress.getPrefixLength();
                if (prefixLength == null) prefixLength = 32;
                fabricAgent.setServiceDeviceIp(IpAddress.create(allocatedIpAddress.getIpAddress(), prefixLength, IPAddressType.ENDPOINT));
            }

            if (isCheckpointService) {
                updateFabricAgentWithCheckpointManagerRef(customerId, fabricAgent, vmwareUtils, nsxManagerId, agentName, allocatedIpAddress);
            } else if (isPANService) {
                // The PAN manager link, the PAN device lookup and the VM association happen only
                // when a PAN manager was found for this NSX manager.
                if (panManager != null) {
                    Reference panManagerRef = Reference.createCanonicalRef(panManager);
                    updateFabricAgentWithPanManagerRef(customerId, fabricAgent, panManagerRef, agentName, allocatedIpAddress);
                    // associate vm to pan
                    if (vmOp.isPresent()) {
                        associatePANVMMks.add(vmOp.get().getModelKey());
                    }
                }
            } else if (isFortinetService) {
                updateFabricAgentWithFortinetADOMRef(customerId, fabricAgent, vmwareUtils, nsxManagerId);
            }
            fabricAgent.setOperationalStatus(OperationalStatus.valueOf(agent.getOperationalStatus()));
            fabricAgent.setVendorId(agent.getAgentId());
            // The fabric agent is added last, after the VM when one was found, so the list holds
            // at most two entities.
            ret.add(fabricAgent);
            return ret;
        } catch (Exception e) {
            // Throwables.propagate rethrows runtime exceptions unchanged and wraps checked ones in
            // a RuntimeException, so callers always see an unchecked failure.
            logger.error(String.format("Fabric agent processing failed for manager: %s", fabricAgentEntity.getManagerId()), e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * Sets the PAN manager as partner service manager. When an allocated IP exists, it also sets
     * the PAN VM-series device at that IP under that manager, which is null when no device
     * matches.
     */
    private void updateFabricAgentWithPanManagerRef(int customerId, com.pelvanix.model.vmware.nsx.core.FabricAgent fabricAgent, Reference panManagerRef,
                                                   String agentName, AllocatedIpAddress allocatedIpAddress) throws Exception {
        if (panManagerRef != null) {
            fabricAgent.setPartnerServiceManager(panManagerRef);
            if (allocatedIpAddress != null && allocatedIpAddress.getIpAddress() != null) {
                Reference panDevice = getPanDevice(customerId, allocatedIpAddress.getIpAddress(), panManagerRef);
                fabricAgent.setPanDevice(panDevice);
            }
        } else {
            logger.error("Failed to find PAN manager for fabric agent {} at time {}", agentName, currentTime);
        }
    }

    /**
     * Looks up the Checkpoint manager for the NSX manager and sets it as partner service manager.
     * With an allocated IP, it also sets the gateway found at that IP, possibly null.
     */
    private void updateFabricAgentWithCheckpointManagerRef(int customerId, com.pelvanix.model.vmware.nsx.core.FabricAgent fabricAgent, VmwareUtils vmwareUtils,
                                                      String nsxManagerId, String agentName, AllocatedIpAddress allocatedIpAddress) throws Exception {
        GenericFirewallManagerData cpManager = vmwareUtils.getCheckpointManagerByNSXManagerId(customerId, nsxManagerId);
        if (cpManager != null) {
            Reference cpManagerRef = Reference.createCanonicalRef(cpManager);
            fabricAgent.setPartnerServiceManager(cpManagerRef);
            if (allocatedIpAddress != null && allocatedIpAddress.getIpAddress() != null) {
                Reference checkpointGateway = getCheckpointGateway(customerId, allocatedIpAddress.getIpAddress(), cpManagerRef);
                fabricAgent.setCheckpointGateway(checkpointGateway);
            }
        } else {
            logger.error("Failed to find checkpoint manager for fabric agent {} in nsx {} at time {}", agentName, nsxManagerId, currentTime);
        }
    }

    /**
     * Unlike the PAN and Checkpoint paths, only the manager-level link is set here; no device is
     * looked up by IP.
     */
    private void updateFabricAgentWithFortinetADOMRef(int customerId, com.pelvanix.model.vmware.nsx.core.FabricAgent fabricAgent, VmwareUtils vmwareUtils,
                                                      String nsxManagerId) throws Exception {
        GenericFirewallManagerData fortinetADOM = vmwareUtils.getFortinetADOMByNSXManagerId(customerId, nsxManagerId);
        if (fortinetADOM != null) {
            Reference fortinetADOMRef = Reference.createCanonicalRef(fortinetADOM);
            fabricAgent.setPartnerServiceManager(fortinetADOMRef);
            logger.info("Fortinet ADOM {} found for fabric agent {}", fortinetADOM.getModelKey(), fabricAgent.getName());
        }else{ //Error case. We cannot attach at this point.
            logger.error("Failed to find fortinet ADOM for fabric agent {} in nsx {} at time {}", fabricAgent.getName(), nsxManagerId, currentTime);
        }
    }

    /**
     * The match is exact and case-sensitive, so a vendor of "fortinet" or "Fortinet Inc" does not
     * count.
     */
    private boolean isFortinetService(FabricAgent fabricAgent) {
        String serviceVendor =  fabricAgent.getServiceVendor();
        if (serviceVendor == null) return false;
        return serviceVendor.equals("Fortinet");
    }

    private String getHostOsName(String initialData) {
        String hostname = null;
        if (initialData != null) {
            String[] parts = initialData.split(";");
            for (String part : parts) {
                String[] keyVal = part.split("=");
                if (keyVal.length > 1) {
                    if (keyVal[0].equals("hostname")) {
                        hostname = keyVal[1];
                        return hostname;
                    }
                }
            }
        }
        return hostname;
    }

    /**
     * Scans every latest canonical PAN NSX VM-series device of the customer. It returns the first
     * one whose IP string equals ipAddress and whose manager key equals the given manager's key,
     * or null when none does.
     */
    private Reference getPanDevice(int customerId, String ipAddress, Reference panManagerRef) throws Exception {
        try {
            Iterable<PANNSXVMSeriesDevice> panVMDevices = ConfigStoreUtils.retrieveAllLatest(configStore, BaseCoreEntity.PropertyName._canonical.name(), ObjectType.PAN_NSX_VMSERIES_DEVICE.getNumber(),
                    PANNSXVMSeriesDevice.class, customerId);
            for (PANNSXVMSeriesDevice panVMDevice : panVMDevices) {
                if (panVMDevice.getIpAddress() != null && panVMDevice.getIpAddress().getIpAddress().equals(ipAddress)) {
                    if (panVMDevice.getManager() != null && panVMDevice.getManager().getModelKey().getKey().equals(panManagerRef.getModelKey().getKey())) {
                        return Reference.createCanonicalRef(panVMDevice);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Failed to fetch PANNSXVMSeriesDevice {} for ip {} at time {}", e.getMessage(), ipAddress, currentTime);
            throw Throwables.propagate(e);
        }
        return null;
    }

    /**
     * Scans every latest canonical Checkpoint gateway of the customer. It returns the first one
     * whose IP string equals ipAddress and that VmwareUtils.isCheckpointManaged accepts for the
     * manager's model key, or null when none qualifies.
     */
    private Reference getCheckpointGateway(int customerId, String ipAddress, Reference checkpointManagerRef) throws Exception {
        try {
            Iterable<GenericFirewallDeviceData> checkpointGateways = ConfigStoreUtils.retrieveAllLatest(configStore, BaseCoreEntity.PropertyName._canonical.name(),
                    ObjectType.CHECKPOINT_GATEWAY.getNumber(), GenericFirewallDeviceData.class, customerId);
            for (GenericFirewallDeviceData checkpointGateway : checkpointGateways) {
                if (checkpointGateway.getIpAddress() != null && checkpointGateway.getIpAddress().equals(ipAddress)) {
                    if (VmwareUtils.isCheckpointManaged(checkpointGateway, checkpointManagerRef.getModelKey())) {
                        return Reference.createCanonicalRef(checkpointGateway);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Failed to fetch Checkpoint Gateways {} for ip {} at time {}", e.getMessage(), ipAddress, currentTime);
            throw Throwables.propagate(e);
        }
        return null;
    }

    /**
     * Looks up the stored canonical object by the core entity's guid and entity type, and falls
     * back to a fresh, empty fabric agent.
     */
    protected com.pelvanix.model.vmware.nsx.core.FabricAgent getOrCreateDataEntityInstance(FabricAgentCoreEntity newObj, int customerId) {
        com.pelvanix.model.vmware.nsx.core.FabricAgent fabricAgent = getOldDataObject(newObj.getObjectGuid(), customerId, newObj.getEntityType(),
                com.pelvanix.model.vmware.nsx.core.FabricAgent.class, BaseCoreEntity.PropertyName._canonical.name());
        if (fabricAgent != null) {
            return fabricAgent;
        }
        return new com.pelvanix.model.vmware.nsx.core.FabricAgent();
    }

    @Override
    protected FabricAgentCoreEntity createCoreEntityInstance() {
        return new FabricAgentCoreEntity();
    }

    @Override
    protected String getVendorType() {
        return VendorType.vmware.getVendorName();
    }
}

/*
 * Turns one NSX flow-configuration message into updates on the matching NSX manager entity.
 * execute parses the single payload into a FlowConfigurationEntity and stops if neither the IPFIX
 * nor the flow config is present. It then stops unless both a VC manager and an NSX manager are
 * found for the customer and host. Next it dispatches on the entity type to mapIpfixConfig or
 * mapFlowConfig, which copy vendor fields onto core objects set on the manager, and finally stores
 * the manager. execute fills the instance fields before the mappers run, so they can read
 * managerId for error messages, and it returns absent on every path.
 */
package com.pelvanix.programs.store.vmware.nsx;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsx.core.FlowEntityContainer;
import com.pelvanix.model.vmware.nsx.core.FlowService;
import com.pelvanix.model.vmware.nsx.core.NSXManager;
import com.pelvanix.model.vmware.nsx.v4_0.Container;
import com.pelvanix.model.vmware.nsx.v4_0.FlowConfiguration;
import com.pelvanix.model.vmware.nsx.v4_0.FlowConfigurationEntity;
import com.pelvanix.model.vmware.nsx.v4_0.IpfixConfiguration;
import com.pelvanix.model.vmware.vcenter.core.IpfixCollector;
import com.pelvanix.model.vmware.vcenter.core.IpfixState;
import com.pelvanix.model.vmware.vcenter.core.VCManager;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.store.vmware.utils.VmwareUtils;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

public class NSXFlowConfigStoreProgram extends BaseSDMProcessor {
    
    /**
     * Set from each message in execute; these fields carry per-message state, so one instance
     * holds only the latest message's values.
     */
    private int customerId;
    
    private long currentTime;
    
    /**
     * Hostname part of the entity's manager id; the mappers include it in their exception
     * messages.
     */
    private String managerId;

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {
        logger.info("NSX Flow Config entity message type {}", inputSDM.getType());
        // Both conditions together accept exactly one payload; zero or several payloads go to the
        // error branch.
        if (inputSDM.getPayloadsCount() <= 1 && inputSDM.getPayloadsCount() != 0) {
            ByteString payload = inputSDM.getPayloads(0);
            customerId = inputSDM.getCustomerId();
            currentTime = inputSDM.getTimestamp();
            // The message timestamp is passed to the session and later used as the store time, so
            // entity reads and the write share one point in time.
            ISession session = SessionFactory.getInstance().getInitTimeSession(this.configStore, dataModel, this.currentTime, changeEventQueue);
            VmwareUtils vmwareUtils = new VmwareUtils(session);
            try {
                // A payload that fails to parse throws here and is handled by the catch below, so
                // nothing is stored.
                FlowConfigurationEntity entity = (FlowConfigurationEntity) CommonUtils.parseObject(payload.toByteArray(), FlowConfigurationEntity.class);

                if (entity.getNsxFlowConfig() == null && entity.getNsxIpfixConfig() == null) {
                    logger.error("Both ipfix and flow config data is not present.");
                    return Optional.absent();
                }

                // The raw manager id is reduced to its hostname before lookup, so the VC and NSX
                // lookups both use that hostname.
                managerId = CommonUtils.extractHostname(entity.getManagerId());
                Optional<VCManager> vcManagerOptional = vmwareUtils.getVCForNSX(customerId, managerId);
                // The VC manager is only checked for existence and never used afterwards; both a
                // null Optional and an absent one stop processing.
                if(vcManagerOptional == null || !vcManagerOptional.isPresent() ){
                    logger.error("Failed to find VC manager of NSX {}",managerId);
                    return Optional.absent();
                }

                NSXManager nsxManager = vmwareUtils.getNSXManager(customerId, managerId);
                if (nsxManager == null) {
                    logger.error("Retrieved NULL NSX Manager");
                    return Optional.absent();
                }
                String mgrId = nsxManager.getManagerId();
                logger.info("NSX Manager mgr id {}",mgrId);
                // An unknown type is only logged and does not return, so the manager is still
                // stored below without changes. A known type whose matching config is null throws
                // in its mapper, which skips the store.
                switch (entity.getEntityType()) {
                    case "IpfixConfiguration":
                        mapIpfixConfig(entity, nsxManager);
                        break;
                    case "FlowConfiguration":
                        mapFlowConfig(entity, nsxManager);
                        break;
                    default:
                        logger.error("Invalid entity type for NSX Flow Configs {}", entity.getEntityType());
                }
                // Runs only when both lookups succeeded and the mapping did not throw; the manager
                // is written under the canonical property.
                ConfigStoreUtils.store(customerId, configStore, nsxManager, BaseCoreEntity.PropertyName._canonical.name(),
                        currentTime, true, this.changeEventQueue);
            } catch (Exception e) {
                // Every failure in parsing, lookup, mapping or storing ends here and is only
                // logged, so the caller sees the same absent result as on success.
                logger.error(String.format("Error in processing NSX Flow configs : [%s] ", e.getMessage()), e);
            }
        } else {
            logger.error("Invalid payloads size {}", inputSDM.getPayloadsCount());
        }
        return Optional.absent();
    }

    /**
     * Copies the vendor flow config onto a new core FlowConfiguration and replaces the manager's
     * existing one with it. Flags, IP lists and ports are copied as they are, and the containers
     * are converted through getCoreFlowContainer.
     */
    private void mapFlowConfig(FlowConfigurationEntity entity, NSXManager nsxManager) {
        try {
            FlowConfiguration flowConfigVendorObj = entity.getNsxFlowConfig();
            com.pelvanix.model.vmware.nsx.core.FlowConfiguration flowConfigCoreObj = new com.pelvanix.model.vmware.nsx.core.FlowConfiguration();
            flowConfigCoreObj.setCollectFlows(flowConfigVendorObj.isCollectFlows());
            flowConfigCoreObj.setIgnoreBlockedFlows(flowConfigVendorObj.isIgnoreBlockedFlows());
            flowConfigCoreObj.setIgnoreLayer2Flows(flowConfigVendorObj.isIgnoreLayer2Flows());
            flowConfigCoreObj.setDestinationIPs(flowConfigVendorObj.getDestinationIPs());
            flowConfigCoreObj.setSourceIPs(flowConfigVendorObj.getSourceIPs());
            flowConfigCoreObj.setDestinationPorts(flowConfigVendorObj.getDestinationPorts());

            // For a null or empty container list this sets null, not an empty set.
            Set<FlowEntityContainer> destFlowContainer = getCoreFlowContainer(flowConfigVendorObj.getDestinationContainer());
            flowConfigCoreObj.setDestinationContainer(destFlowContainer);
            Set<FlowEntityContainer> sourceFlowContainer = getCoreFlowContainer(flowConfigVendorObj.getSourceContainer());
            flowConfigCoreObj.setSourceContainer(sourceFlowContainer);

            List<com.pelvanix.model.vmware.nsx.v4_0.FlowConfiguration.Service> serviceList = flowConfigVendorObj.getService();
            // The service set is set only when the vendor list has entries; otherwise the core
            // object's service field is left at its default.
            if(NullOrEmpty.isFalse(serviceList)){
                Set<FlowService> flowServiceSet = new HashSet<>();
                for (FlowConfiguration.Service service : serviceList) {
                    FlowService flowService = new FlowService();
                    flowService.setName(service.getName());
                    flowService.setId(service.getId());
                    // Services are kept in a HashSet, so entries that compare equal collapse into
                    // one. For example, three vendor services give three core services unless some
                    // are equal.
                    flowServiceSet.add(flowService);
                }
                flowConfigCoreObj.setService(flowServiceSet);
            }

            nsxManager.setFlowConfiguration(flowConfigCoreObj);
        } catch (Exception e) {
            String msg = String.format("Error in mapping NSX flow config object [%s] error [%s]", this.managerId, e.getMessage());
            // RuntimeExceptions are rethrown unchanged. Only checked exceptions get wrapped with a
            // message naming the manager.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            throw new RuntimeException(msg, e);
        }
    }

    /**
     * Converts vendor containers into core containers by copying id, name and type, and returns
     * null for a null or empty list.
     */
    private Set<FlowEntityContainer> getCoreFlowContainer(List<Container> flowContainer) {
        Set<FlowEntityContainer> flowEntityContainerSet = null;
        if(NullOrEmpty.isFalse(flowContainer)){
            flowEntityContainerSet = new HashSet<>();
            for (Container container : flowContainer) {
                FlowEntityContainer flowEntityContainer = new FlowEntityContainer();
                flowEntityContainer.setId(container.getId());
                flowEntityContainer.setName(container.getName());
                flowEntityContainer.setType(container.getType());
                flowEntityContainerSet.add(flowEntityContainer);
            }
        }
        return flowEntityContainerSet;
    }
    /**
     * Builds a core IpfixConfiguration from the vendor IPFIX config and replaces the manager's
     * existing one. The enabled flag becomes ENABLED when true and DISABLED otherwise, and the
     * timeout and ids are copied directly.
     */
    private void mapIpfixConfig(FlowConfigurationEntity entity, NSXManager nsxManager) {
        try{
            IpfixConfiguration ipfixVendorObject = entity.getNsxIpfixConfig();
            com.pelvanix.model.vmware.vcenter.core.IpfixConfiguration ipfixCoreObj = new com.pelvanix.model.vmware.vcenter.core.IpfixConfiguration();
            ipfixCoreObj.setIpfixState(ipfixVendorObject.isIpfixEnabled() ? IpfixState.ENABLED : IpfixState.DISABLED);
            ipfixCoreObj.setFlowTimeout(ipfixVendorObject.getFlowTimeout());
            ipfixCoreObj.setContextId(ipfixVendorObject.getContextId());
            ipfixCoreObj.setObservationDomainId(ipfixVendorObject.getObservationDomainId());

            List<IpfixConfiguration.Collector> ipfixCollectorList = ipfixVendorObject.getCollector();
            // Collectors are mapped only when present; each vendor ip and port becomes one
            // IpfixCollector. If the list is empty, the collector field is left unset.
            if(NullOrEmpty.isFalse(ipfixCollectorList)){
                Set<IpfixCollector> coreColObjSet = new HashSet<>();
                for (IpfixConfiguration.Collector col : ipfixCollectorList) {
                    IpfixCollector ipfixCol = new IpfixCollector();
                    ipfixCol.setIpAddress(col.getIp());
                    ipfixCol.setPort(col.getPort());
                    coreColObjSet.add(ipfixCol);
                }
                ipfixCoreObj.setCollector(coreColObjSet);
            }
            nsxManager.setIpfixConfiguration(ipfixCoreObj);
        }catch(Exception e){
            String msg = String.format("Error in mapping NSX flow config object [%s] error [%s]", this.managerId, e.getMessage());
            // Same handling as in mapFlowConfig: unchecked exceptions pass through, and checked
            // ones are wrapped with the manager id.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            throw new RuntimeException(msg, e);
        }
    }
}

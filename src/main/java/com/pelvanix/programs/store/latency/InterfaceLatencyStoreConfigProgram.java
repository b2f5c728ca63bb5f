/*
 * Dispatches latency configuration messages by type to an interface-pair or an interface-pnic-pair
 * handler. Each handler parses the payload and picks a store service by data source: the NSX-V
 * service or the NSX-T service, which also gets the entity map. Services add their output messages
 * to a list that is returned as the result. doStart must run first because it builds the guid
 * finder the services use, and execute must set the session field before a handler runs.
 */
package com.pelvanix.programs.store.latency;

import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.pelvanix.latency.InterfacePairInfo;
import com.pelvanix.latency.InterfacePnicPairInfo;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.programs.flow.ReporterCache;
import com.pelvanix.programs.flow.lookup.FlowStatsEntityGuidFinder;
import com.pelvanix.programs.store.latency.mapper.NSXLatencyStoreService;
import com.pelvanix.programs.store.latency.mapper.NSXTLatencyStoreService;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.programs.utils.NetopaGuidFinder;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class InterfaceLatencyStoreConfigProgram extends BaseSDMProcessor {
    /**
     * Built in doStart and handed to every store service.
     */
    private NetopaGuidFinder netopaGuidFinder;
    private Layer3DomainHelper l3DomainHelper;
    private DebugContext debugContext;
    /**
     * Message type strings matched in execute to choose a handler.
     */
    private static final String INTERFACE_PAIR_LATENCY_CONFIG_TYPE = "com.pelvanix.model.vmware.netopa.interfacepairlatency.config";
    private static final String INTERFACE_PNIC_PAIR_LATENCY_CONFIG_TYPE = "com.pelvanix.model.vmware.netopa.interfacepniclatency.config";
    /**
     * Replaced on every execute call and read by both handlers when they construct the store
     * services.
     */
    private ISession session;

    @Override
    public boolean doStart() {
        // If the base start fails, no helpers are built and false is returned.
        boolean retVal = super.doStart();
        if (!retVal) {
            return false;
        }
        // The layer 3 domain helper is built first because both finders take it, and the flow
        // stats finder is then a dependency of the netopa finder.
        l3DomainHelper = Layer3DomainHelper.getInstance(configStore);
        FlowStatsEntityGuidFinder flowStatsEntityGuidFinder = FlowStatsEntityGuidFinder.getInstance(configStore, l3DomainHelper, ReporterCache.getInstance(configStore));
        netopaGuidFinder = NetopaGuidFinder.getInstance(configStore, l3DomainHelper, ReporterCache.getInstance(configStore), flowStatsEntityGuidFinder);
        debugContext = DebugContext.create(getClass().getName());
        return true;
    }

    @Override
    public final Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {
        try {
            if (inputSDM.getPayloadsCount() == 0 || inputSDM.getPayloadsCount() > 1) {
                logger.info("No payload for input sdm");
                return Optional.absent();
            }
            int customerId = inputSDM.getCustomerId();
            logger.info("Inside InterfaceLatencyStoreConfigProgram, SDM Type:{}, customerId:{}", inputSDM.getType(), customerId);
            long sdmTime = inputSDM.getTimestamp();
            // The session is pinned to the message timestamp rather than the current time.
            session = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, sdmTime, changeEventQueue);
            // Built over the same session, and only the NSX-T services use it.
            IEntityAssociationService.EntityMap entityMap = new EntityAssociationService.EntityMap(session);
            switch (inputSDM.getType()) {
                case INTERFACE_PAIR_LATENCY_CONFIG_TYPE:
                    return processInterfacePairConfig(inputSDM, entityMap);
                case INTERFACE_PNIC_PAIR_LATENCY_CONFIG_TYPE:
                    return processInterfacePnicPairConfig(inputSDM, entityMap);
                default:
                    logger.info("SDM Type not supported");
            }
        } catch (Exception e) {
            logger.error("Failure in creation of Entity type:{}, error:{}", inputSDM.getType(), e);
        }
        return Optional.absent();
    }

    /**
     * Returns the collected messages even when the service reports failure, and an unsupported
     * source yields a present but empty list. Parse or service exceptions are rethrown unchecked
     * through Throwables.propagate and are then caught in execute.
     */
    private Optional<ImmutableList<SelfDescribingMessageDO>> processInterfacePairConfig(SelfDescribingMessageDO inputSDM, IEntityAssociationService.EntityMap entityMap) {
        try {
            List<SelfDescribingMessageDO> sdms = new ArrayList<>();
            InterfacePairInfo interfacePairConfigInfo = InterfacePairInfo.parseFrom(inputSDM.getPayloads(0));
            boolean result = false;
            switch (interfacePairConfigInfo.getSource()) {
                case NSXV:
                    NSXLatencyStoreService nsxLatencyStoreService = new NSXLatencyStoreService(inputSDM.getCustomerId(), session, netopaGuidFinder);
                    result = nsxLatencyStoreService.processInterfacePairConfig(interfacePairConfigInfo, sdms);
                    break;
                case NSXT:
                    NSXTLatencyStoreService nsxtLatencyStoreService = new NSXTLatencyStoreService(inputSDM.getCustomerId(), session, netopaGuidFinder, entityMap);
                    result = nsxtLatencyStoreService.processInterfacePairConfig(interfacePairConfigInfo, sdms);
                    break;
                default:
                    logger.warn("DataSource not supported, interfacePairConfigInfo dataSource:{}", interfacePairConfigInfo.getSource());
            }

            // A false result is only logged, and any messages already added are still returned.
            if (!result) {
                logger.warn("Failed to create entity for sdm {}", interfacePairConfigInfo);
            }
            return Optional.of(ImmutableList.copyOf(sdms));
        } catch (Exception e) {
            Throwables.propagate(e);
        }
        return Optional.absent();
    }

    /**
     * Same flow as the interface-pair handler, applied to interface-pnic pairs, with the same
     * outputs on failure or an unsupported source.
     */
    private Optional<ImmutableList<SelfDescribingMessageDO>> processInterfacePnicPairConfig(SelfDescribingMessageDO inputSDM, IEntityAssociationService.EntityMap entityMap) {
        try {
            List<SelfDescribingMessageDO> sdms = new ArrayList<>();
            InterfacePnicPairInfo interfacePnicPairConfigInfo = InterfacePnicPairInfo.parseFrom(inputSDM.getPayloads(0));
            boolean result = false;
            switch (interfacePnicPairConfigInfo.getSource()) {
                case NSXV:
                    NSXLatencyStoreService nsxLatencyStoreService = new NSXLatencyStoreService(inputSDM.getCustomerId(), session, netopaGuidFinder);
                    result = nsxLatencyStoreService.processInterfacePnicPairConfig(interfacePnicPairConfigInfo, sdms);
                    break;
                case NSXT:
                    NSXTLatencyStoreService nsxtLatencyStoreService = new NSXTLatencyStoreService(inputSDM.getCustomerId(), session, netopaGuidFinder, entityMap);
                    result = nsxtLatencyStoreService.processInterfacePnicPairConfig(interfacePnicPairConfigInfo, sdms);
                    break;
                default:
                    logger.warn("DataSource not supported, interfacePairConfigInfo dataSource:{}", interfacePnicPairConfigInfo.getSource());
            }


            if (!result) {
                logger.warn("Failed to create entity for sdm {}", interfacePnicPairConfigInfo);
            }
            return Optional.of(ImmutableList.copyOf(sdms));
        } catch (Exception e) {
            Throwables.propagate(e);
        }
        return Optional.absent();
    }
}

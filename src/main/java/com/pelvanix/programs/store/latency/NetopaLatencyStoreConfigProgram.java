/*
 * Stores latency pair configs, each arriving as a message with exactly one payload. The message
 * type string decides whether the payload is parsed as a pnic pair or an interface pair, and which
 * store-service method receives it. doStart must run first because it builds the guid finder that
 * every per-message store service is given. Each message gets a new service bound to its customer
 * and to a session opened at its timestamp. Any messages the service adds to the list are
 * returned, even when it reports failure; exceptions are logged and produce an absent result.
 */
package com.pelvanix.programs.store.latency;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.pelvanix.latency.InterfacePairInfo;
import com.pelvanix.latency.InterfacePnicPairInfo;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.flow.ReporterCache;
import com.pelvanix.programs.flow.lookup.FlowStatsEntityGuidFinder;
import com.pelvanix.programs.store.latency.mapper.NSXLatencyStoreService;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.programs.utils.NetopaGuidFinder;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.SessionFactory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Stores the NSX vnic-pnic, VTEP-VTEP (tunnel) and vnic-vnic latency configs, each routed by its
 * SDM type to the NSX latency store service.
 */
public class NetopaLatencyStoreConfigProgram extends BaseSDMProcessor {

    /**
     * Built once in doStart and shared by every call to execute.
     */
    private NetopaGuidFinder netopaGuidFinder;

    private Layer3DomainHelper l3DomainHelper;

    private DebugContext debugContext;

    /**
     * These three type strings are matched exactly against the message type in execute; any other
     * type is rejected before parsing.
     */
    private static final String NETOPA_VNICPNIC_CONFIG_TYPE = "com.pelvanix.model.vmware.netopa.vnicpniclatency.config";
    private static final String NETOPA_TUNNEL_CONFIG_TYPE = "com.pelvanix.model.vmware.netopa.vtepvteplatency.config";
    private static final String NETOPA_VNICVNIC_CONFIG_TYPE = "com.pelvanix.model.vmware.netopa.vnicvniclatency.config";

    @Override
    public boolean doStart() {
        boolean retVal = super.doStart();
        // On a failed base start, none of the helpers are built, so execute must not run.
        if (!retVal) {
            return false;
        }

        l3DomainHelper = Layer3DomainHelper.getInstance(configStore);

        // Built first because the netopa guid finder takes it as a dependency, together with the
        // same configStore and l3DomainHelper.
        FlowStatsEntityGuidFinder flowStatsEntityGuidFinder =
                FlowStatsEntityGuidFinder.getInstance(configStore, l3DomainHelper,
                        ReporterCache.getInstance(configStore));

        netopaGuidFinder =
                NetopaGuidFinder.getInstance(configStore, l3DomainHelper, ReporterCache.getInstance(configStore),
                        flowStatsEntityGuidFinder);

        debugContext = DebugContext.create(this.getClass().getName());

        return true;
    }

    @Override
    public final Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {
        try {
            // Zero payloads and more than one payload are both rejected, although the log text
            // mentions only the empty case.
            if (inputSDM.getPayloadsCount() != 1) {
                logger.info("No payload for input sdm");
                return Optional.absent();
            }
            List<SelfDescribingMessageDO> sdms = new ArrayList<>();
            // A new service for each message, tied to this customer and to a session at the
            // message timestamp.
            NSXLatencyStoreService storeService = new NSXLatencyStoreService(inputSDM.getCustomerId(),
                    SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, inputSDM.getTimestamp(),
                            changeEventQueue), netopaGuidFinder);
            boolean result;
            switch (inputSDM.getType()) {
                case NETOPA_VNICPNIC_CONFIG_TYPE:
                    // The payload is parsed inside the case, so a malformed payload throws and
                    // reaches the catch below.
                    result = storeService.processVnicPnicConfig(InterfacePnicPairInfo.parseFrom(inputSDM.getPayloads(0)), sdms);
                    break;
                case NETOPA_TUNNEL_CONFIG_TYPE:
                    result = storeService.processVtepVtepConfig(InterfacePairInfo.parseFrom(inputSDM.getPayloads(0)), sdms);
                    break;
                case NETOPA_VNICVNIC_CONFIG_TYPE:
                    result = storeService.processVnicVnicConfig(InterfacePairInfo.parseFrom(inputSDM.getPayloads(0)), sdms);
                    break;
                default:
                    logger.info("SDM Type not supported");
                    return Optional.absent();
            }
            // A false result is only logged; the messages already added to sdms are still
            // returned.
            if (!result) {
                logger.warn("Failed to create entity for sdm type:{}, hashKey:{}", inputSDM.getType(), inputSDM.getHashKey());
            }
            return Optional.of(ImmutableList.copyOf(sdms));
        } catch (Exception e) {
            logger.error("Failure in creation of Entity type:{}, error:{}", inputSDM.getType(), e);
        }
        return Optional.absent();
    }
}

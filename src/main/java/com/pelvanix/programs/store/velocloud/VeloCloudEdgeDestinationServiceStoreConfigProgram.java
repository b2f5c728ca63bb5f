/*
 * Handles destination-service key messages for VeloCloud edges. It dispatches on the message type
 * string to create or delete an edge destination service through VeloCloudApplicationService and
 * returns whatever messages that service produces. The SD-WAN flow helper cache it needs is built
 * in doStart from shared reporter and layer-3 domain caches, and those singletons are torn down in
 * postShutdown. Each message gets its own session at the message's timestamp.
 */
package com.pelvanix.programs.store.velocloud;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.dp.flow.SDWanDestinationServiceKey;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.flow.ReporterCache;
import com.pelvanix.programs.flow.SDWanFlowHelperCache;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class VeloCloudEdgeDestinationServiceStoreConfigProgram  extends BaseSDMProcessor {
    /**
     * Set in doStart and shared by every message, so execute depends on doStart having succeeded
     * first.
     */
    private SDWanFlowHelperCache sdWanHelper;

    @Override
    protected boolean doStart() {
        boolean retVal = super.doStart();
        if (!retVal) {
            return false;
        }
        sdWanHelper = SDWanFlowHelperCache.getInstance(configStore,
                ReporterCache.getInstance(configStore), Layer3DomainHelper.getInstance(configStore));
        return true;
    }

    /**
     * Destroys the three cache singletons obtained in doStart before the base shutdown runs.
     */
    @Override
    protected void postShutdown() {
        ReporterCache.destroy();
        Layer3DomainHelper.destroy();
        SDWanFlowHelperCache.destroy();
        super.postShutdown();
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM)
            throws Exception {
        int cid = inputSDM.getCustomerId();
        logger.info("VeloCloud Edge Destination Store message Type {} for customerId {} at time {}",
                inputSDM.getType(), cid, inputSDM.getTimestamp());
        // Only a single payload, the serialized service key, is accepted; zero or several give an
        // absent result rather than an empty list.
        if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
            logger.error("Payloads size unexpected {}, payload={}, source={}, hash={}",
                    inputSDM.getPayloadsCount(), inputSDM.getPayloadsList(),
                    inputSDM.getSourceId(), inputSDM.getHashKey());
            return Optional.absent();
        }

        List<SelfDescribingMessageDO> retSdms = new ArrayList<>();
        ISession session = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel,
                inputSDM.getTimestamp(), changeEventQueue);
        // Parsed outside the try, so a malformed key throws out of execute instead of being logged
        // below.
        SDWanDestinationServiceKey serviceKey = SDWanDestinationServiceKey.parseFrom(inputSDM.getPayloads(0));
        String sdmType = inputSDM.getType();
        try {
            VeloCloudApplicationService service = new VeloCloudApplicationService(cid, session, sdWanHelper);
            List<SelfDescribingMessageDO> sdms = new ArrayList<>();
            // The config type creates the service and the inactive type deletes it using the
            // message hash key; any other type is logged and returns an empty result.
            switch (sdmType) {
                case "com.pelvanix.model.vmware.vds.veloclouddestinationservice.config":
                    sdms = service.createEdgeDestinationService(serviceKey);
                    break;
                case "com.pelvanix.model.vmware.vds.veloclouddestinationserviceinactive.config":
                    sdms = service.deleteEdgeDestinationService(serviceKey, inputSDM.getHashKey());
                    break;
                default:
                    logger.error("SDM Type not supported={} for customer={}", sdmType, cid);
            }
            if (NullOrEmpty.isFalse(sdms)) {
                retSdms.addAll(sdms);
            }
        } catch (Exception e) {
            logger.error("Error in handling velocloud destination service for key={}, type={}, cid={}",
                    serviceKey, sdmType, cid, e);
        }
        return Optional.of(ImmutableList.copyOf(retSdms));
    }
}

/*
 * Handles VeloCloud tunnel trigger messages. execute accepts a self-describing message that
 * carries exactly one payload and parses that payload as a tunnel key. It then asks a
 * VeloCloudTunnelHelper, bound to the customer id and a max-time versioned session, to create or
 * delete the tunnel entity, depending on the message type. Messages with any other payload count
 * yield an absent result. doStart and postShutdown only defer to the base processor.
 */
package com.pelvanix.programs.store.velocloud;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.pelvanix.dp.flow.VeloCloudTunnelTupleInfo;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * VeloCloud Artifacts cloud program. Stores VeloCloud Edge Tunnel information.
 */
public class VeloCloudTunnelStoreProgram extends BaseSDMProcessor {

    /**
     * Message types compared in execute's switch: the first creates a tunnel entity, the second
     * deletes one.
     */
    private static final String TRIGGER_ACTIVE = "com.pelvanix.model.vmware.vds.velocloudtunnel.config";
    private static final String TRIGGER_INACTIVE = "com.pelvanix.model.vmware.vds.velocloudtunnelinactive.config";

    @Override
    protected boolean doStart() {
        // Returns whatever the base start returns; the branch adds no extra start-up work.
        boolean retVal = super.doStart();
        if(!retVal) {
            return false;
        }
        return true;
    }

    @Override
    protected void postShutdown() {
        super.postShutdown();
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(
            @Nonnull SelfDescribingMessageDO inputSDM)
            throws Exception {
        int cid = inputSDM.getCustomerId();
        logger.info("Velocloud tunnel store message Type {} for customerId {} at time {}", inputSDM.getType(),
                cid, inputSDM.getTimestamp());

        // Payload counts are never negative, so this holds only for exactly one payload; 0 or 2
        // falls through to the error log and an absent result.
        if (inputSDM.getPayloadsCount() <= 1 && inputSDM.getPayloadsCount() != 0) {
            final List<SelfDescribingMessageDO> retSdms = new ArrayList<>();
            // The session is read at the message's timestamp, so the helper sees configuration as
            // of that time.
            ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(
                    configStore, dataModel, inputSDM.getTimestamp(), changeEventQueue);
            // Parsing happens outside the try, so a malformed payload propagates without the error
            // log below.
            final VeloCloudTunnelTupleInfo.Key key =
                            VeloCloudTunnelTupleInfo.Key.parseFrom(
                                            inputSDM.getPayloads(0));
            String sdmType = inputSDM.getType();
            // Failures inside the helper are logged and rethrown to the caller.
            try {
                final VeloCloudTunnelHelper service =
                        new VeloCloudTunnelHelper(cid, session);
                switch (sdmType) {
                    case TRIGGER_ACTIVE:
                        service.createTunnelEntity(key);
                        break;
                    case TRIGGER_INACTIVE:
                        service.deleteTunnelEntity(key);
                        break;
                    // An unknown type is only logged; the method still returns a present, empty
                    // list rather than absent.
                    default:
                        logger.error("SDM Type not supported={} for customer={}", sdmType, cid);
                }
            } catch (final Exception e) {
                logger.error("Error in handling velocloudTunnel for key={}, type={}, cid={}",
                        key, sdmType, cid, e);
                throw e;
            }
            // Nothing is added to retSdms here, so a handled message yields an empty list.
            return Optional.of(ImmutableList.copyOf(retSdms));
        }
        logger.error("Payloads size unexpected {}, payload={}, source={}, hash={}",
                inputSDM.getPayloadsCount(), inputSDM.getPayloadsList(), inputSDM.getSourceId(),
                inputSDM.getHashKey());
        return Optional.absent();
    }
}
